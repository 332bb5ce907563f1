package com.draritra.ssh.algos;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * This is a collection of Algo objects. It separates collections of algorithms into functional
 * groups. The sorting function initially honors the order keys, but if there are collisions, the
 * algorithms are sorted alphabetically.
 */
public abstract class Algos
{


    /**
     * Keyed by SSH tag. Putting the same tag again replaces the earlier algorithm.
     */
    protected Map<String, Algo> fBySSHTag;

    protected Algos()
    {
        fBySSHTag = Maps.newHashMap();
    }


    /**
     * This sorts based on the ordering scheme established in the subclasses.
     */
    protected void sort(List<? extends Algo> list)
    {
        // Sorts in place, ascending by order, with ties broken by tag. For example, "b" and "a"
        // both with order 2 come out as a, b. Comparing with < and > avoids the overflow an int
        // subtraction could cause.
        Collections.sort(list, new Comparator<Algo>()
        {
            @Override
            public int compare(Algo o1, Algo o2)
            {
                if (o1.fOrder > o2.fOrder)
                {
                    return 1;
                }
                else if (o1.fOrder < o2.fOrder)
                {
                    return -1;
                }
                return o1.fSSHTag.compareTo(o2.fSSHTag);
            }
        });
    }

    /**
     * Retrieve an algorithm based on the tag.
     * 
     * @param tag identifier
     * @return the algorithm for this tag, or null if there is none
     */
    public Algo get(String tag)
    {
        return fBySSHTag.get(tag);
    }

    /**
     * Get the tags for these algorithms.
     */
    public List<String> getTags()
    {
        // Returns a new list that callers may change. Its order follows the HashMap and is
        // unspecified.
        return Lists.newArrayList(fBySSHTag.keySet());
    }
}
