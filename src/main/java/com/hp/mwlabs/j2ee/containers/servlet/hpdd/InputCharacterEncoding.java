package com.hp.mwlabs.j2ee.containers.servlet.hpdd;

import com.hp.mw.common.xml.DomUtils;

import org.w3c.dom.Element;

/**
 * Stores the character set for the processing of request bodies for the
 * parsing of parameters on the server side.
 *
 */
public class InputCharacterEncoding
{
  /** Class name for localization purposes. */
  private static final String CLASS = InputCharacterEncoding.class.getName();

  //------- MEMBER - PROTECTED VARIABLES --------
  protected String m_encoding = null;

  //------- PUBLIC METHODS --------

  /** Constructor for the class InputCharacterEncoding. */
  public InputCharacterEncoding()
  {
  }

  /**
   * Constructor for the class InputCharacterEncoding.
   *
   * @param element Element holding input character encoding related
   * information.
   */
  public InputCharacterEncoding(Element element)
  {
    this();
    initialize(element);
  }

  //------- PROTECTED METHODS --------

  /**
   * Initialize the input character encoding.
   *
   * @param element Element holding input character encoding related 
   * information.
   */
  protected void initialize(Element element)
  {
    setEncoding(DomUtils.getNodeText(element));
  }

  //------- ACCESSORS --------

  /**
   * Set the encoding property.
   * @member m_encoding Set m_encoding to encoding.
   *
   * @param encoding The new encoding to set.
   */
  public void setEncoding(String encoding)
  {
    m_encoding = encoding;
  }

  /**
   * Return the encoding property.
   * @member m_encoding Return m_encoding.
   * @return String The encoding property.
   */
  public String getEncoding()
  {
    return m_encoding;
  }
}
