/*
 * Derives a key of keyBytes bytes from a password and a salt. The result is filled block by block,
 * with blocks numbered from 1. Each block is a chain of HMAC-SHA1 results XORed together.
 */
package com.solvora.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based key derivation, PBKDF2 of RFC 2898, with HMAC-SHA1 as the pseudo-random function.
 */
public class PBKDF2
{
   public static byte[] deriveKey(byte[] password, byte[] salt, int iterations, int keyBytes)
           throws NoSuchAlgorithmException, InvalidKeyException
   {
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec(password, "HmacSHA1"));
      byte[] key = new byte[keyBytes];
      // Each block gives 20 bytes, so a 32-byte key takes 20 bytes from block 1 and 12 from block
      // 2. A keyBytes of 0 returns an empty array.
      for (int block = 1, offset = 0; offset < keyBytes; block++)
      {
         // U1 = PRF(P, S || INT(i)), Uj = PRF(P, Uj-1); the block is U1 ^ U2 ^ ... ^ Uc
         mac.update(salt);
         // The block number is written as four big-endian bytes. doFinal resets the Mac, so each
         // block starts afresh.
         mac.update(new byte[] { (byte) (block >>> 24), (byte) (block >>> 16), (byte) (block >>> 8), (byte) block });
         byte[] u = mac.doFinal();
         byte[] t = u.clone();
         // With iterations of 1 or less, only U1 is used.
         for (int j = 1; j < iterations; j++)
         {
            u = mac.doFinal(u);
            for (int k = 0; k < t.length; k++)
            {
               t[k] ^= u[k];
            }
         }
         int length = Math.min(t.length, keyBytes - offset);
         System.arraycopy(t, 0, key, offset, length);
         offset += length;
      }
      return key;
   }

   private PBKDF2()
   {
   }
}
