package com.hp.mwlabs.j2ee.containers.servlet.dd;

/**
 * This class implements deployment entity.
 */
public abstract class AbstractDeploymentEntity implements DeploymentEntity
{
    /**
       @associates <{com.hp.mwlabs.j2ee.containers.servlet.dd.DeploymentDescriptor}>
    */
    private DeploymentDescriptor m_deploymentDescriptor;

    /**
       This methods sets deploment descriptor parent.
       @param deploymentDescriptor deployment descriptor parent.
    */    
    public void setDeploymentDescriptor(DeploymentDescriptor deploymentDescriptor)
    {
        m_deploymentDescriptor = deploymentDescriptor;
    }

    /**
       This methods returns deployment descriptor parent.
       @return deployment descriptor parent.
    */    
    public DeploymentDescriptor getDeploymentDescriptor()
    {
        return m_deploymentDescriptor;
    }

    /**
       This method returns string representation of this object.
       @return string representation of this object.
    */    
    public String toString()
    {
        return (getClass().getName() + "[" +
                "deploymentDescriptor=" + getDeploymentDescriptor() +
                "]");
    }

    /**
       This constructor creates AbstractDeploymentEntity.
       @param deploymentDescriptor deployment descriptor parent.
    */    
    public AbstractDeploymentEntity(DeploymentDescriptor deploymentDescriptor)
    {
        setDeploymentDescriptor(deploymentDescriptor);
    }

    /**
       This constructor creates AbstractDeploymentEntity.
    */    
    public AbstractDeploymentEntity()
    {
        this(null);
    }

    /**
       Name of this class.
    */    
    public static final String CLASS = AbstractDeploymentEntity.class.getName();
}
