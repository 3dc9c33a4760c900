package com.hp.mwlabs.j2ee.containers.servlet.dd;

/**
 * This interface implements deployment entity.
 */
public interface DeploymentEntity
{
    /**
       This methods sets deploment descriptor parent.
       @param deploymentDescriptor deployment descriptor parent.
    */    
    void setDeploymentDescriptor(DeploymentDescriptor deploymentDescriptor);

    /**
       This methods returns deployment descriptor parent.
       @return deployment descriptor parent.
    */    
    DeploymentDescriptor getDeploymentDescriptor();
}
