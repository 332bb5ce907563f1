/*
 * Builds a catalog of MAC algorithms keyed by SSH tag, asks the JCE for a provider for each entry
 * marked supported, and answers lookups from that catalog. getNamed keeps the caller's order and
 * skips unknown tags. getSupported returns only entries that are marked supported and found a
 * provider, ordered by the inherited sort. The copy constructor gives each tag a fresh MACAlgo, so
 * the copy does not share Mac instances with the source.
 */
package com.draritra.ssh.algos;

import com.glide.util.Log;
import com.google.common.collect.Lists;
import com.draritra.ssh.enums.EAlgorithmStatus;

import java.security.Provider;
import java.util.List;

import javax.crypto.Mac;

public class MACAlgos extends Algos
   {
   private boolean fShouldLog;

   public MACAlgos(boolean shouldLog)
      {
      fShouldLog = shouldLog;

      // The arguments are the tag, its order, the supported flag, the status, the key bits,
      // the output bits kept, and the JCE name.
      add("hmac-sha1",     1, true,  EAlgorithmStatus.REQUIRED,        160, 160, "HmacSHA1");
      // Uses the same key length as hmac-sha1 but keeps only 96 output bits, which gives a 12-byte
      // MAC.
      add("hmac-sha1-96",  2, true,  EAlgorithmStatus.RECOMMENDED,     160,  96, "HmacSHA1");
      add("hmac-sha2-256", 3, true,  EAlgorithmStatus.RECOMMENDED,     256, 256, "HmacSHA256");
      add("hmac-sha2-512", 4, true,  EAlgorithmStatus.OPTIONAL,        512, 512, "HmacSHA512");
      add("hmac-md5",      5, true,  EAlgorithmStatus.OPTIONAL,        128, 128, "HmacMD5");
      add("hmac-md5-96",   6, true,  EAlgorithmStatus.OPTIONAL,        128,  96, "HmacMD5");
      // Marked unsupported, so no provider lookup runs and it never appears in getSupported.
      add("none",          100, false, EAlgorithmStatus.NOT_RECOMMENDED, 0, 0, "NONE");
      }

   public MACAlgos(MACAlgos src)
      {
      // Each entry is copied with MACAlgo's copy constructor, which carries the settings but not
      // the Mac instances.
      for (String tag : src.fBySSHTag.keySet())
         fBySSHTag.put(tag, new MACAlgo((MACAlgo) src.fBySSHTag.get(tag)));
      }

   /**
    * Returns all algorithms regardless of supportability
    */
   public List<MACAlgo> getNamed(String[] names)
      {
      List<MACAlgo> result = Lists.newArrayList();
      for (String name : names)
         {
         // An unknown name gives null and is skipped, so the result can be shorter than names.
         MACAlgo algo = (MACAlgo) fBySSHTag.get(name);
         if (algo != null)
            result.add(algo);
         }
      return result;
      }

   /**
    * Returns algorithms available for use and ordered by priority.
    */
   public List<MACAlgo> getSupported()
      {
      List<MACAlgo> result = Lists.newArrayList();
      for (Algo algo : fBySSHTag.values())
         {
         // A supported tag whose Mac lookup failed has a null provider and is left out here.
         if (algo.isSupported() && algo.getProvider() != null)
            result.add((MACAlgo) algo);
         }
      sort(result);
      return result;
      }

   private void add(String sshTag, int order, boolean supported, EAlgorithmStatus status, int keyBits, int blockBits, String algo)
         {
         Provider provider = null;
         if (supported)
            {
            try
               {
               // Mac.getInstance returns the algorithm from the first installed provider that
               // offers the name; if it throws, provider stays null.
               Mac mac = Mac.getInstance(algo);
               provider = mac.getProvider();
               }
            catch (Exception e)
               {
               // ignore it
               }
            }
         if (fShouldLog)
            Log.info("MAC algorithm " + sshTag + " provider: " + (provider == null ? "none" : provider.getName()));
         // Unsupported and unavailable entries are still stored, so getNamed and getMACAlgo can
         // return them.
         fBySSHTag.put(sshTag, new MACAlgo(sshTag, order, supported, status, provider, keyBits, blockBits, algo));
         }

   public MACAlgo getMACAlgo(String tag)
      {
      return (MACAlgo) fBySSHTag.get(tag);
      }
   }
