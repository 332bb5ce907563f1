/*
 * Computes SSH packet MACs with one JCE Mac algorithm, keeping separate sending and receiving Mac
 * instances keyed from session key material. initSending and initReceiving must run before
 * getSendingMAC and getReceivingMAC. A failed setup leaves that direction's Mac null and records
 * the exception for getException. Each MAC covers the sequence number and then the buffer, and is
 * cut down to the configured output length.
 */
package com.draritra.ssh.algos;

import com.draritra.ssh.enums.EAlgorithmStatus;
import com.draritra.ssh.util.Bytes;
import com.draritra.ssh.util.KeyMaterial;

import java.nio.ByteBuffer;
import java.security.Provider;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MACAlgo extends Algo
   {
   /**
    * Number of output bits kept from each MAC; a value below the algorithm's full output truncates
    * the result, for example 96.
    */
   private int fBlockBits;
   private int fKeyBits;
   private String fAlgorithm;
   private Mac fSendingMAC;
   private Mac fReceivingMAC;
   private Exception fException;

   public MACAlgo(String sshTag, int order, boolean supported, EAlgorithmStatus status, Provider provider, int keyBits, int blockBits, String algo)
      {
      super(sshTag, order, supported, status, provider);
      fBlockBits = blockBits;
      fAlgorithm = algo;
      fKeyBits = keyBits;
      }

   public MACAlgo(MACAlgo src)
      {
      super(src);
      fBlockBits = src.fBlockBits;
      fAlgorithm = src.fAlgorithm;
      fKeyBits = src.fKeyBits;
      }

   public void initSending(KeyMaterial km)
      {
      fSendingMAC = init(km, 'E');
      }

   public void initReceiving(KeyMaterial km)
      {
      fReceivingMAC = init(km, 'F');
      }

   /**
    * The letter picks which key to draw from the key material: the sending side passes 'E' and the
    * receiving side passes 'F'.
    */
   private Mac init(KeyMaterial km, char macChar)
      {
      try
         {
         Mac mac = Mac.getInstance(fAlgorithm, fProvider);
         // Requests fKeyBits bits of key, for example 160 for hmac-sha1.
         byte[] key = km.get(macChar, fKeyBits);
         SecretKeySpec keyspec = new SecretKeySpec(key, fAlgorithm);
         mac.init(keyspec);
         return mac;
         }
      catch (Exception e)
         {
         // The failure is stored and null is returned instead of throwing, so that direction's Mac
         // field stays null.
         fException = e;
         return null;
         }
      }

   public byte[] getSendingMAC(int sequenceNumber, ByteBuffer buffer)
      {
      return getMAC(fSendingMAC, sequenceNumber, buffer);
      }

   public byte[] getReceivingMAC(int sequenceNumber, ByteBuffer buffer)
      {
      return getMAC(fReceivingMAC, sequenceNumber, buffer);
      }

   private byte[] getMAC(Mac mac, int sequenceNumber, ByteBuffer buffer)
      {
      // The sequence number goes in first, as the bytes from Bytes.getBytes, followed by the
      // buffer's remaining bytes.
      mac.update(Bytes.getBytes(sequenceNumber));
      mac.update(buffer);
      // Feeding the buffer to the Mac moves its position to the limit, so it is reset to 0 and the
      // caller can read the packet again.
      buffer.position(0);
      byte[] macBytes = mac.doFinal();
      // For example, hmac-sha1-96 keeps 96 bits, so 12 of HmacSHA1's 20 output bytes are returned;
      // when the kept bits equal the full output, the array comes back unchanged.
      if (getBlockBytes() < macBytes.length)
         {
         byte[] shortMac = new byte[getBlockBytes()];
         System.arraycopy(macBytes, 0, shortMac, 0, shortMac.length);
         macBytes = shortMac;
         }
      return macBytes;
      }

   public int getBlockBits()
      {
      return fBlockBits;
      }

   public int getBlockBytes()
      {
      // Integer division, so 96 bits gives 12 bytes.
      return fBlockBits / 8;
      }

   public int getKeyBits()
      {
      return fKeyBits;
      }

   public int getKeyBytes()
      {
      return fKeyBits / 8;
      }

   public String getAlgorithm()
      {
      return fAlgorithm;
      }

   public Exception getException()
      {
      return fException;
      }
   }
