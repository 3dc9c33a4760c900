package com.hp.mwlabs.j2ee.containers.servlet.dd;

/**
 * A session configuration
 * 
 *
 */
public class SessionConfiguration
  extends AbstractDeploymentEntity
{
  public static final String CLASS = SessionConfiguration.class.getName();
  
  /**
   * Applies when setTimeout is never called.
   */
  public static final int DEFAULT_SESSION_TIMEOUT = 20;
  private int m_timeout = DEFAULT_SESSION_TIMEOUT;
  
  /**
   * Construct a session configuration.
   * 
   * @param deploymentDescriptor       the deployment descriptor for the session configuration.
   */
  public SessionConfiguration( DeploymentDescriptor deploymentDescriptor)
  {
    super( deploymentDescriptor);
  }
  
  /**
   * Set the amount of time after which a session will be timed out.
   * 
   * @param timeout         the amount of time after which a session will be timed out.
   */
  public void setTimeout( int timeout)
  {
    // No range check, so zero or negative values are stored as given.
    m_timeout = timeout;
  }
  
  /**
   * Get the amount of time after which a session will be timed out.
   * 
   * @return              the amount of time after which a session will be timed out.
   */
  public int getTimeout()
  {
    return m_timeout;
  }
  
  /////////////////////////////////////////////////////////////////////////////
  // Object API

  public String toString()
  {
    return (new StringBuffer( getClass().getName())).
       append( "[deploymentDescriptor=").append( getDeploymentDescriptor()).
       append( ", timeout=").append( getTimeout()).
       append( "]").toString();
  }
}
