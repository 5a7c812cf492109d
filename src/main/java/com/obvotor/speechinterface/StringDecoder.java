/*
 * Turns encoded recognizer output into readable text. A static table maps five-letter codes to
 * accented letters and punctuation; decode substitutes each code, removes sentence markers and
 * trims the result.
 */
package com.obvotor.speechinterface;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class StringDecoder {
  public static Logger logger = Logger
    .getLogger("com.obvotor.speechinterface.StringDecoder");
  
  /**
   * Keys are the codes as they appear in the raw text, and values are their single-character
   * replacements.
   */
  public static Map<String, String> charMap;
  
  static {
    charMap = new HashMap<String, String>();
    charMap.put("xXUXx", "'");
    charMap.put("xXWXx", "-");
    charMap.put("xXmXx", "&");
    charMap.put("xXaXx", "â");
    charMap.put("xXbXx", "à");
    charMap.put("xXcXx", "À");
    charMap.put("xXdXx", "ç");
    charMap.put("xXeXx", "ê");
    charMap.put("xXfXx", "é");
    charMap.put("xXgXx", "è");
    charMap.put("xXhXx", "ï");
    charMap.put("xXiXx", "î");
    charMap.put("xXjXx", "ô");
    charMap.put("xXkXx", "û");
    charMap.put("xXlXx", "ù");
  }
  
  /**
   * Example: "<s> cafxXfXx </s>" becomes "<s> café </s>", then " café " once the markers are
   * removed, then "café" after trimming. A null argument throws NullPointerException at the first
   * contains call.
   */
  public static String decode(String raw) {
    String ret = raw;
    logger.info("Decoding " + raw + " to [" + ret + "]");
    for (String code : charMap.keySet()) {
      if (ret.contains(code)) {
        ret = ret.replace(code, charMap.get(code));
      }
    }
    ret = ret.replace("<s>", "");
    ret = ret.replace("</s>", "");
    ret = ret.trim();
    logger.info("Decoding [" + raw + "] to [" + ret + "]");
    return ret;
  }
}
