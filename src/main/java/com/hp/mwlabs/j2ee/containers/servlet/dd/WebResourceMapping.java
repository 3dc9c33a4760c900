package com.hp.mwlabs.j2ee.containers.servlet.dd;

/**
 * Maps an absolute URL to a WebResource.
 *
 * This entity corresponds to the <i>resource-mapping</i> DTD element.
 *
 */
public class WebResourceMapping
  extends AbstractMapping
  implements KeyedObject
{
  /** Class name of this entity. */
  public static final String CLASS = WebResourceMapping.class.getName();

  /** Create a new mapping to the specified deployment descriptor. */
  public WebResourceMapping(DeploymentDescriptor dd)
  {
    super(dd);
    return;
  }

  /** Return the key for this object. */
  public String getKey()
  {
    return getURLPattern();
  }

  /** Return the string representation of this object. */
  public String toString()
  {
    return (getClass().getName() + "["
		+ "deploymentDescriptor=" + getDeploymentDescriptor()
		+ ", urlPattern=" + getURLPattern()
		+ "]");
  }
}
