/*
 * Thin wrappers over the JDK's basic Base64 codec: encoding adds no line breaks, and decoding
 * rejects characters outside the alphabet.
 */
package com.solvora.mime;

/**
 * Standard Base64 of byte arrays.
 */
public class Base64
{
   public static byte[] encode(byte[] data)
   {
      return java.util.Base64.getEncoder().encode(data);
   }

   public static byte[] decode(byte[] data)
   {
      return java.util.Base64.getDecoder().decode(data);
   }

   private Base64()
   {
   }
}
