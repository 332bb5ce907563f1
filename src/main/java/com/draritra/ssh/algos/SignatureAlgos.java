/*
 * Builds a catalog of signature algorithms keyed by SSH tag, finding a JCE Signature provider
 * through each supported entry's signer, and chooses a signature algorithm for a key pair.
 * getNamed keeps the caller's order and skips unknown tags. getSupported keeps only supported
 * entries that have a provider, sorted. choose tries the session's negotiated algorithm first and
 * then goes through the session's supported list. It accepts the first algorithm that the
 * session's own catalog marks supported and whose signer type equals the key pair's type.
 */
package com.draritra.ssh.algos;

import com.glide.util.Log;
import com.google.common.collect.Lists;
import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.enums.EAlgorithmStatus;
import com.draritra.ssh.keys.SSHKeyPair;
import com.draritra.ssh.signers.ASigner;
import com.draritra.ssh.signers.DSA_PGP_Signer;
import com.draritra.ssh.signers.DSA_SSH_Signer;
import com.draritra.ssh.signers.RSA_PGP_Signer;
import com.draritra.ssh.signers.RSA_SSH_Signer;

import java.security.Provider;
import java.security.Signature;
import java.util.List;

public class SignatureAlgos extends Algos
   {
   private boolean fShouldLog;

   public SignatureAlgos(boolean shouldLog)
      {
      fShouldLog = shouldLog;
      add("ssh-dss",      1, true,  EAlgorithmStatus.REQUIRED,        false, DSA_SSH_Signer.class);
      add("ssh-rsa",      2, true,  EAlgorithmStatus.RECOMMENDED,     true,  RSA_SSH_Signer.class);
      // Both PGP entries are marked unsupported, so they get no provider and never appear in
      // getSupported, though getNamed and getSigningAlgo still return them.
      add("pgp-sign-rsa", 3, false, EAlgorithmStatus.OPTIONAL,        true,  RSA_PGP_Signer.class);
      add("pgp-sign-dss", 4, false, EAlgorithmStatus.OPTIONAL,        false, DSA_PGP_Signer.class);
      }

   public SignatureAlgos(SignatureAlgos src)
      {
      // Each entry is copied with SignatureAlgo's copy constructor, which carries the encrypt flag
      // and the signer class.
      for (String tag : src.fBySSHTag.keySet())
         fBySSHTag.put(tag, new SignatureAlgo((SignatureAlgo) src.fBySSHTag.get(tag)));
      }

   /**
    * Returns all algorithms regardless of supportability
    */
   public List<SignatureAlgo> getNamed(String[] names)
      {
      List<SignatureAlgo> result = Lists.newArrayList();
      for (String name : names)
         {
         SignatureAlgo algo = (SignatureAlgo) fBySSHTag.get(name);
         if (algo != null)
            result.add(algo);
         }
      return result;
      }

   /**
    * Returns algorithms available for use and ordered by priority.
    */
   public List<SignatureAlgo> getSupported()
      {
      List<SignatureAlgo> result = Lists.newArrayList();
      for (Algo algo : fBySSHTag.values())
         {
         if (algo.isSupported() && algo.getProvider() != null)
            result.add((SignatureAlgo) algo);
         }
      sort(result);
      return result;
      }

   private void add(String sshTag, int order, boolean supported, EAlgorithmStatus status, boolean encrypts, Class<? extends ASigner> signer)
         {
         Provider provider = null;
         if (supported)
            {
            try
               {
               // The provider is found through the signer's JCE algorithm name; if no signer is
               // returned or the lookup throws, provider stays null.
               ASigner sgr = ASigner.getInstance(signer);
               if (sgr != null)
                  {
                  Signature signature = Signature.getInstance(sgr.getAlgorithm());
                  provider = signature.getProvider();
                  }
               }
            catch (Exception e)
               {
               // ignore it
               }
            }
         if (fShouldLog)
            Log.info("Signature algorithm " + sshTag + " provider: " + (provider == null ? "none" : provider.getName()));
         // Stored even when no provider was found, so lookups by tag still work for that entry.
         fBySSHTag.put(sshTag, new SignatureAlgo(sshTag, order, supported, status, provider, encrypts, signer));
         }

   public static SignatureAlgo choose(SSHSessionState state, SSHKeyPair keyPair)
      {
      // The negotiated algorithm is checked first, so the agreed choice is used whenever the key
      // pair fits it.
      SignatureAlgo negAlgo = state.getSigningAlgorithm();
      if (isSignatureMatch(state, keyPair, negAlgo))
         return negAlgo;
      // try to find a match if negotiated algorithm wont work
      for (SignatureAlgo algo : state.getAlgorithms().getSigningAlgos().getSupported())
         {
         if (isSignatureMatch(state, keyPair, algo))
            return algo;
         }
      // Null means that no supported algorithm matches the key pair's type.
      return null;
      }

   private static boolean isSignatureMatch(SSHSessionState state, SSHKeyPair keyPair, SignatureAlgo testAlgo)
      {
      // The tag is looked up again in the session's own catalog, so a tested algorithm matches
      // only if that catalog has it and marks it supported.
      SignatureAlgo clientAlgo = state.getAlgorithms().getSigningAlgos().getSigningAlgo(testAlgo.getSSHTag());
      if (clientAlgo == null || !clientAlgo.isSupported())
         return false;
      // A key pair matches only when its type is the same as the signer type of the tested
      // algorithm.
      if (keyPair.getType() != testAlgo.getType())
         return false;
      return true;
      }

   public SignatureAlgo getSigningAlgo(String tag)
      {
      return (SignatureAlgo) fBySSHTag.get(tag);
      }
   }
