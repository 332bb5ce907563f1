// Stand-in for the unavailable outside library com.glide.collections: only the members this project calls.
package com.glide.collections;

import java.util.ArrayList;

/** A list of strings. */
public class StringList extends ArrayList<String> {

    private static final long serialVersionUID = 1L;
}
