package com.hp.mwlabs.j2ee.containers.servlet.dd;

import java.util.Enumeration;

/**
 * This class represents environment entries.
 */
public class EnvironmentEntries extends KeyedStore
{
    /**
       This constructor creates EnvironmentEntries collection.
       @param deploymentDescriptor deployment descriptor parent.
    */    
    public EnvironmentEntries(DeploymentDescriptor deploymentDescriptor)
    {
        super(EnvironmentEntry.class, deploymentDescriptor);
    }

    /**
       This method creates a new environment entry.
       @return created environment entry.
    */    
    public EnvironmentEntry createEnvironmentEntry()
    {
        // The new entry gets this collection's descriptor parent. This method does not store it,
        // so it is only found here after putEnvironmentEntry.
        return new EnvironmentEntry(getDeploymentDescriptor());
    }

    /**
       This method adds new environment entry.
       @param environmentEntry environment entry to be added.
    */    
    public void putEnvironmentEntry(EnvironmentEntry environmentEntry)
    {
        put(environmentEntry);
    }

    /**
       This method retrieves requested environment entry.
       @param name environment element name.
       @return envrionment entry or null if not available.
    */    
    public EnvironmentEntry getEnvironmentEntry(String name)
    {
        // The cast requires every stored value to be an EnvironmentEntry. A missing name yields
        // null, not an exception.
        return (EnvironmentEntry) get(name);
    }

    /**
       This method tests whether specified element is in the collection (i.e. based on name).
       @param name environment element name to be tested.
       @return true if the environment entry is in the collection, false otherwise.
    */    
    public boolean hasEnvironmentEntry(String name)
    {
        // This matches on the name alone. An entry with the same name but different content still
        // counts as present.
        return has(name);
    }
    
    /**
       This method tests whether specified element is in the collection (i.e. using equals).
       @param environmentEntry environment element to be tested.
       @return true if the environment entry is in the collection, false otherwise.
    */    
    public boolean hasEnvironmentEntry(EnvironmentEntry environmentEntry)
    {
        // Unlike the name overload, this matches on the entry itself. The two checks can give
        // different answers for the same name.
        return has(environmentEntry);
    }

    /**
       This method retrieves an enumeration of environment entries name.
       @return enumeration of environment entries name.
    */    
    public Enumeration getEnvironmentEntryNames()
    {
        return keys();
    }
    
    /**
       This method retrieves an enumeration of environment entries.
       @return enumeration of environment entries.
    */    
    public Enumeration getEnvironmentEntries()
    {
        return elements();
    }

    /**
       Name of this class.
    */    
    public static final String CLASS = EnvironmentEntries.class.getName();
}
