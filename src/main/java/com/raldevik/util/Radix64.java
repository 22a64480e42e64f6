package com.raldevik.util;

import java.util.Base64;

/**
 * <p>Converts between bytes and their Base-64 (radix-64) text.</p>
 */
public final class Radix64 {

  private Radix64() { }

  /**
   * <p>Decode Base-64 text into bytes.</p>
   *
   * @throws IllegalArgumentException if the text is not valid Base-64
   */
  public static byte[] radix64ToBytes(String text) {
    return Base64.getDecoder().decode(text);
  }

  /**
   * <p>Encode bytes as Base-64 text.</p>
   */
  public static String bytesToRadix64(byte[] bytes) {
    return Base64.getEncoder().encodeToString(bytes);
  }
}
