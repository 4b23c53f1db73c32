/*
 * Encrypts and decrypts the HTTP DNS query with one cipher factory, and the two are inverses for
 * one key. Both catch any Exception, log it through LogOut and return null, so callers must handle
 * null.
 */
package com.tencent.special.httpdns;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/* The HTTP DNS query's cipher (DES, ECB, PKCS5 padding, carried as hex) and an IPv4 check. */
final class HttpDnsUtil
{
  static String encrypt(String text, String key)
  {
    try
    {
      byte[] bytes = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder();
      for (byte b : bytes) {
        // Masking with 0xff and %02x writes two lowercase digits per byte, so byte -1 becomes "ff"
        // and the hex is twice the ciphertext length.
        hex.append(String.format("%02x", b & 0xff));
      }
      return hex.toString();
    }
    catch (Exception localException)
    {
      LogOut.e("encrypt error:" + localException.getMessage());
      return null;
    }
  }
  
  static String decrypt(String hex, String key)
  {
    try
    {
      // An odd length drops the last digit; a non-hex pair throws NumberFormatException, which the
      // catch turns into null.
      byte[] bytes = new byte[hex.length() / 2];
      for (int i = 0; i < bytes.length; i++) {
        bytes[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
      }
      return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(bytes), StandardCharsets.UTF_8);
    }
    catch (Exception localException)
    {
      LogOut.e("decrypt error:" + localException.getMessage());
      return null;
    }
  }
  
  private static Cipher cipher(int mode, String key) throws Exception
  {
    Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
    // The key's UTF-8 bytes become the DES key, so a key DES rejects (eight bytes is accepted)
    // makes init throw and the caller return null.
    cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "DES"));
    return cipher;
  }
  
  static boolean isIpAddress(String s)
  {
    // Limit -1 keeps trailing empty parts, so "1.2.3.4." splits into five parts and is rejected
    // rather than passing as four.
    String[] parts = s.split("\\.", -1);
    if (parts.length != 4) {
      return false;
    }
    for (String part : parts)
    {
      if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) {
        return false;
      }
    }
    return true;
  }
}
