package com.hp.mwlabs.j2ee.containers.servlet.hpdd;

import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Holds vendor specific servlet container configuration.
 * <p>
 * Methods to set and retrieve the URL of the underlying descriptor and to
 * set and retrieve the web container specific properties are provided.
 *
 */
public class HPDeploymentDescriptor
{
  /** Class name for localization purposes. */
  private static final String CLASS = HPDeploymentDescriptor.class.getName();
  
  //------- STATIC - PRIVATE VARIABLES --------
  private static final String HP_WEB = "hp-web";
  private static final String WEB_CONTAINER = "web-container";

  //------- MEMBER - PROTECTED VARIABLES --------
  protected WebContainer m_webContainer;
  protected URL m_location;

  //------- PUBLIC METHODS --------

  /**
   * Constructor for the class HPDeploymentDescriptor.
   *
   * @param location The location of this descriptor.
   */
  public HPDeploymentDescriptor(URL location)
  {
    m_location = location;
    m_webContainer = new WebContainer();
  }

  /**
   * Constructor for the class HPDeploymentDescriptor.
   *
   * @param location The location of this descriptor.
   * @param document The DOM document containing the deployment descriptor
   * information.
   */
  public HPDeploymentDescriptor(URL location, Document document)
  {
    this(location);
    m_location = location;
    initialize(document);
  }

  //------- PROTECTED METHODS --------

  /**
   * Initialize this descriptor from the given document; documents whose
   * root element is not hp-web are ignored.
   *
   * @param document The XML Document containing the HP Deployment 
   * Descriptor.
   */
  protected void initialize(Document document)
  {
    Element e = document.getDocumentElement();
    Element child = null;
    String tagName = null;

    if (e.getTagName().equals(HP_WEB) == false)
    {
      return;
    }

    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n.getNodeType() != Node.ELEMENT_NODE)
      {
	continue;
      }

      child = (Element)n;
      tagName = child.getTagName();

      if (tagName.equals(WEB_CONTAINER))
      {
	setWebContainer(new WebContainer(child));
      }
    }
  }

  //------- ACCESSORS --------

  /**
   * Return the location property.
   * @member m_location Return m_location.
   * @return URL The location for this HPDeploymentDescriptor.
   */
  public URL getLocation()
  {
    return m_location;
  }

  /**
   * Return the webContainer property.
   * @member m_webContainer Return m_webContainer.
   * @return WebContainer The webContainer property.
   */
  public WebContainer getWebContainer()
  {
    return m_webContainer;
  }

  /**
   * Set the webContainer property.
   * @member m_webContainer Set m_webContainer to webContainer.
   *
   * @param webContainer The new webContainer to set.
   */
  public void setWebContainer(WebContainer webContainer)
  {
    m_webContainer = webContainer;
  }
}
