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
        super((ejbReferenceClass == null) ?
              (ejbReferenceClass = loadClass("com.hp.mwlabs.j2ee.containers.deployment.EjbReference")) :
              ejbReferenceClass,
              deploymentDescriptor);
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
        return (EjbReference) get(name);
    }

    /**
       Name of this class.
    */    
    public static final String CLASS = EjbReferences.class.getName();

    /**
       This method load requested class.

       @param className name of the class to be loaded.
       @return class to be loaded.
    */    
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    /**
       Cached class object of the stored elements.
    */    
    static Class ejbReferenceClass = null;
}
