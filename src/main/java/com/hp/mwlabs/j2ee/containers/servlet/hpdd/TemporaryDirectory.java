package com.hp.mwlabs.j2ee.containers.servlet.hpdd;

import com.hp.mw.common.xml.DomUtils;

import org.w3c.dom.Element;

/**
 * Defines the path of a directory to be used when temporary files have to
 * be created.
 *
 */
public class TemporaryDirectory
{
  /** Class name for localization purposes. */
  private static final String CLASS = TemporaryDirectory.class.getName();

  //------- MEMBER - PROTECTED VARIABLES --------
  protected String m_tempDirectory = null;

  //------- PUBLIC METHODS --------

  /** Constructor for the class TemporaryDirectory. */
  public TemporaryDirectory()
  {
  }

  /**
   * Constructor for the class TemporaryDirectory.
   *
   * @param element The element containing temporary directory information.
   */
  public TemporaryDirectory(Element element)
  {
    this();
    initialize(element);
  }

  //------- PROTECTED METHODS --------

  /**
   * Initialize the temporary directory.
   *
   * @param element The element containing temporary directory information.
   */
  protected void initialize(Element element)
  {
    setTempDirectory(DomUtils.getNodeText(element));
  }

  //------- ACCESSORS --------

  /**
   * Set the tempDirectory property.
   * @member m_tempDirectory Set m_tempDirectory to tempDirectory.
   *
   * @param tempDirectory The new tempDirectory to set.
   */
  public void setTempDirectory(String tempDirectory)
  {
    m_tempDirectory = tempDirectory;
  }

  /**
   * Return the tempDirectory property.
   * @member m_tempDirectory Return m_tempDirectory.
   * @return String The tempDirectory property.
   */
  public String getTempDirectory()
  {
    return m_tempDirectory;
  }
}
