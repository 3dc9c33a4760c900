package com.hp.mwlabs.j2ee.containers.servlet.event;

/**
 * Interface of a listener to deploy/undeploy events of a WebApplicationBean.
 */
public interface WebApplicationLifeCycleListener
{
  /**
   * Method called when a web-application has been deployed.
   *
   * @param evt The event describing the web application just deployed.
   */
  public void deployed(WebApplicationLifeCycleEvent evt);

  /**
   * Method called when a web-application has been undeployed.
   *
   * @param evt The event describing the web application just undeployed.
   */
  public void undeployed(WebApplicationLifeCycleEvent evt);
}
