/*
 * Extends java.util.Properties so that the keys under one prefix can be taken out as new
 * Properties.
 */
package edu.cmu.lti.util;

/**
 * Properties that can be narrowed to the keys under a prefix.
 */
public class Properties extends java.util.Properties {
  private static final long serialVersionUID = 1L;

  /**
   * Returns new properties holding only the keys that start with prefix; when
   * strip is true, the prefix is cut off the keys.
   */
  public Properties filterProperties(String prefix, boolean strip) {
    Properties result = new Properties();
    for (String key : stringPropertyNames()) {
      if (key.startsWith(prefix))
        result.setProperty(strip ? key.substring(prefix.length()) : key,
            getProperty(key));
    }
    return result;
  }
}
