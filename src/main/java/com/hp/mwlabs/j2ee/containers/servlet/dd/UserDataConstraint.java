package com.hp.mwlabs.j2ee.containers.servlet.dd;

/**
 * A user data constraint.
 */
public class UserDataConstraint
  extends AbstractDeploymentEntity
{
  /**
   * Unlike the collections, this entity does not implement KeyedObject, so it has no key.
   */
  public static final String CLASS = UserDataConstraint.class.getName();
  
  /** Description of the user data constraint. */ 
  private String m_description = null;
  /** Transport guarantee to be applied for the user data constraint. */
  private String m_transportGuarantee = null;

  /**
   * Constructs a user data constraint.
   * 
   * @param deploymentDescriptor        the deployment descriptor for the user data constraint.
   */
  public UserDataConstraint( DeploymentDescriptor deploymentDescriptor)
  {
    super( deploymentDescriptor);
  }

  /**
   * Sets the description of the user data constraint.
   * 
   * @param description     the description.
   */
  public void setDescription( String description)
  {
    m_description = description;
  }

  /**
   * Returns the description of the user data constraint.
   * 
   * @return                the description.
   */
  public String getDescription()
  {
    return m_description;
  }
  
  /**
   * Sets the transport guarantee for the user data constraint.
   * 
   * @param transportGuarantee  the transport guarantee.
   */
  public void setTransportGuarantee( String transportGuarantee)
  {
    // Stored unchecked and with its case unchanged. It stays null until set.
    m_transportGuarantee = transportGuarantee; 
  }
  
  /**
   * Returns the transport guarantee for the user data constraint.
   * 
   * @return                    the transport guarantee.
   */
  public String getTransportGuarantee()
  {
    return m_transportGuarantee; 
  }
  
  /////////////////////////////////////////////////////////////////////////////
  // Object API
  
  public String toString()
  {
    // StringBuffer.append writes "null" for unset fields.
    return (new StringBuffer( getClass().getName())).
       append( "[deploymentDescriptor=").append( getDeploymentDescriptor()).
       append( ", description=").append( getDescription()).
       append( ", transportGuarantee=").append( getTransportGuarantee()).
       append( "]").toString();
  }
}
