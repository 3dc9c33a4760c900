package com.hp.mwlabs.j2ee.containers.servlet.dd;

import com.hp.mwlabs.j2ee.containers.deployment.EjbReference;

/**
 * This class represents enterprise bean references.
 *
 * @associates <{com.hp.mwlabs.j2ee.containers.deployment.EjbReference}>
 */
public class EjbReferences extends KeyedStore
{
    /**
       This constructor creates EjbReferences.
       @param deploymentDescriptor deployment descriptor parent.
    */    
    public EjbReferences(DeploymentDescriptor deploymentDescriptor)
    {
        super(EjbReference.class, deploymentDescriptor);
    }

    /**
       This method adds a new referenced enterprise bean.
       @param ejbReference Reference to be added.
    */    
    public void putEjbReference(EjbReferenceAdapter ejbReference)
    {
        put(ejbReference);
    }
    
    /**
       This method retrieves referenced enterprise bean.
       @param name reference name.
       @return referenced reference or null if not found.
    */    
    public EjbReference getEjbReference(String name)
    {
        // Every stored entry must be an EjbReference, since each hit is cast to that type. A null
        // from a miss passes through the cast unchanged.
        return (EjbReference) get(name);
    }

    /**
       Name of this class.
    */    
    public static final String CLASS = EjbReferences.class.getName();
}
