/*
 * Shared string constants: charset names, the charset parameter name of a content type, two HTTP
 * header names and a namespaced key.
 */
package com.hp.mwlabs.j2ee.containers.servlet;

public interface ServletConstants {

  public static final String CONTENT_TYPE_CHARSET = "charset";
  /**
   * ISO-8859-1 is the Servlet specification's default charset when a content type names none.
   */
  public static final String DEFAULT_CHARACTER_ENCODING = "ISO-8859-1";
  public static final String UTF8_CHARACTER_ENCODING = "UTF-8";

  public static final String CONTENT_TYPE_HEADER = "Content-Type";
  public static final String CONTENT_LANGUAGE_HEADER = "Content-Language";

  public static final String INPUT_CHARACTER_ENCODING = "com.hp.servlet.input-character-encoding";
}
