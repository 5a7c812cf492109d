package com.obvotor.speechinterface;

import java.util.Base64;

/**
 * Encodes binary data, such as a recording, as a Base64 string for the browser.
 */
public class Base64Encoder {
  /**
   * Standard alphabet with "=" padding and no line breaks, so the result is one line.
   */
  public static String encode(byte[] data) {
    return Base64.getEncoder().encodeToString(data);
  }
}
