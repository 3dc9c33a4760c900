package com.hp.mwlabs.j2ee.containers.servlet.hpdd;

import com.hp.mw.common.lang.LocalizedIllegalArgumentException;
import com.hp.mwlabs.j2ee.containers.servlet.HPServlets;
import com.hp.mwlabs.j2ee.containers.servlet.dd.DeploymentDescriptor;
import com.hp.mwlabs.j2ee.containers.servlet.dd.ServletDescriptor;
import com.hp.mwlabs.j2ee.containers.servlet.dd.ServletDescriptors;
import com.hp.mwlabs.j2ee.containers.servlet.dd.ServletMapping;
import com.hp.mwlabs.j2ee.containers.servlet.dd.ServletMappings;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stores web application container specific configuration parameters.
 * <p>
 * Contains information about Servlet configuration (ServletDescriptors and
 * ServletMappings), the input character encoding and the temporary
 * directory.
 *
 */
public class WebContainer
{
  /** Class name for localization purposes. */
  private static final String CLASS = WebContainer.class.getName();

  //------- STATIC - PRIVATE CONSTANTS --------
  private static final String MESSAGE_NOT_HP_WEB_APP = "notHpWebApp";
  private static final String WEB_CONTAINER = "web-container";
  private static final String SERVLET = "servlet";
  private static final String SERVLET_MAPPING = "servlet-mapping";
  private static final String TEMP_DIRECTORY = "temp-directory";
  private static final String INPUT_CHARACTER_ENCODING = "input-character-encoding";

  //------- MEMBER - PROTECTED VARIABLES --------
  protected ServletDescriptors m_servletDescriptors;
  protected ServletMappings m_servletMappings;
  protected InputCharacterEncoding m_inputCharacterEncoding;
  protected TemporaryDirectory m_tempDirectory;
  protected DeploymentDescriptor m_dummy = new DeploymentDescriptor();

  //------- PUBLIC METHODS --------

  /**
   * Constructor for the class WebContainer.
   */
  public WebContainer()
  {
    m_servletDescriptors = new ServletDescriptors(m_dummy);
    m_servletMappings = new ServletMappings(m_dummy);
    m_tempDirectory = new TemporaryDirectory();
    m_inputCharacterEncoding = new InputCharacterEncoding();
  }

  /**
   * Constructor for the class WebContainer.
   *
   * @param element Element holding servlet configuration specific 
   * information.
   */
  public WebContainer(Element element)
  {
    this();
    initialize(element);
  }

  //------- PROTECTED METHODS --------

  /**
   * Initialize this web container from a web-container element.
   *
   * @param element The Deployment Descriptor element holding configuration 
   * parameters for the web container.
   * @throws LocalizedIllegalArgumentException If element is not a
   * web-container element.
   */
  protected void initialize(Element element)
  {
    Element child = null;
    String tagName = null;
    ServletDescriptor servletd = null;
    ServletMapping servletMapping = null;

    if (element.getTagName().equals(WEB_CONTAINER) == false)
    {
      throw new LocalizedIllegalArgumentException(CLASS,
						  MESSAGE_NOT_HP_WEB_APP);
    }

    for (Node n = element.getFirstChild(); n != null;
	 n = n.getNextSibling())
    {
      if (n.getNodeType() != Node.ELEMENT_NODE)
      {
	continue;
      }

      child = (Element)n;
      tagName = child.getTagName();

      if (tagName.equals(SERVLET))
      {
	servletd = new ServletDescriptor(m_dummy, child);

	if (HPServlets.isValid(servletd))
	{
	  m_servletDescriptors.put(servletd);
	}
      }
      else if (tagName.equals(SERVLET_MAPPING))
      {
	servletMapping = new ServletMapping(m_dummy, child);

	if (HPServlets.isValid(servletMapping))
	{
	  m_servletMappings.put(servletMapping);
	}
      }
      else if (tagName.equals(INPUT_CHARACTER_ENCODING))
      {
	m_inputCharacterEncoding = new InputCharacterEncoding(child);
      }
      else if (tagName.equals(TEMP_DIRECTORY))
      {
	m_tempDirectory = new TemporaryDirectory(child);
      }
    }
  }

  //------- ACCESSORS --------

  /**
   * Return the servletDescriptors property.
   * @member m_servletDescriptors Return m_servletDescriptors.
   * @return ServletDescriptors The servletDescriptors property.
   */
  public ServletDescriptors getServletDescriptors()
  {
    return m_servletDescriptors;
  }

  /**
   * Set the servletDescriptors property.
   * @member m_servletDescriptors Set m_servletDescriptors to 
   * servletDescriptors.
   *
   * @param servletDescriptors The new servletDescriptors to set.
   */
  public void setServletDescriptors(ServletDescriptors servletDescriptors)
  {
    m_servletDescriptors = servletDescriptors;
  }

  /**
   * Return the servletMappings property.
   * @member m_servletMappings Return m_servletMappings.
   * @return ServletMappings The servletMappings property.
   */
  public ServletMappings getServletMappings()
  {
    return m_servletMappings;
  }

  /**
   * Set the servletMappings property.
   * @member m_servletMappings Set m_servletMappings to servletMappings.
   *
   * @param servletMappings The new servletMappings to set.
   */
  public void setServletMappings(ServletMappings servletMappings)
  {
    m_servletMappings = servletMappings;
  }

  /**
   * Return the inputCharacterEncoding property.
   * @member m_inputCharacterEncoding Return m_inputCharacterEncoding.
   * @return InputCharacterEncoding The inputCharacterEncoding property.
   */
  public InputCharacterEncoding getInputCharacterEncoding()
  {
    return m_inputCharacterEncoding;
  }

  /**
   * Set the inputCharacterEncoding property.
   * @member m_inputCharacterEncoding Set m_inputCharacterEncoding to
   * inputCharEnc.
   *
   * @param inputCharEnc The new inputCharacterEncoding to set.
   */
  public void setInputCharacterEncoding(InputCharacterEncoding inputCharEnc)
  {
    m_inputCharacterEncoding = inputCharEnc;
  }

  /**
   * Return the temporaryDirectory property.
   * @member m_tempDirectory Return m_tempDirectory.
   * @return TemporaryDirectory The temporaryDirectory property.
   */
  public TemporaryDirectory getTemporaryDirectory()
  {
    return m_tempDirectory;
  }

  /**
   * Set the temporaryDirectory property.
   * @member m_tempDirectory Set m_tempDirectory to tempDirectory.
   *
   * @param tempDirectory The new tempDirectory to set.
   */
  public void setTemporaryDirectory(TemporaryDirectory tempDirectory)
  {
    m_tempDirectory = tempDirectory;
  }
}
