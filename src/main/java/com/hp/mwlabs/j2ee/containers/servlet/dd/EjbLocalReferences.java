package com.hp.mwlabs.j2ee.containers.servlet.dd;

/**
 * This class represents enterprise bean local references.
 *
 * @associates <{com.hp.mwlabs.j2ee.containers.deployment.EjbReference}>
 */
public class EjbLocalReferences extends KeyedStore
{
    /**
       This constructor creates EjbLocalReferences.
       @param deploymentDescriptor deployment descriptor parent.
    */    
    public EjbLocalReferences(DeploymentDescriptor deploymentDescriptor)
    {
        super(EjbLocalReferenceAdapter.class, deploymentDescriptor);
    }

    /**
       This method adds a new referenced enterprise bean.
       @param ejbLocalReference local reference to be added.
    */    
    public void putEjbLocalReference(EjbLocalReferenceAdapter ejbLocalReference)
    {
        put(ejbLocalReference);
    }
    
    /**
       This method retrieves referenced enterprise bean.
       @param name local reference name.
       @return referenced local reference or null if not found.
    */    
    public EjbLocalReferenceAdapter getEjbLocalReference(String name)
    {
        // Every stored entry must be an EjbLocalReferenceAdapter, since each hit is cast to that
        // type. A miss returns null, which the cast passes through unchanged.
        return (EjbLocalReferenceAdapter) get(name);
    }

    /**
       Name of this class.
    */    
    public static final String CLASS = EjbLocalReferences.class.getName();
}
