package com.hp.mwlabs.j2ee.containers.servlet.dd;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class represents authorization constraints.
 *
 * @associates <{com.hp.mwlabs.j2ee.containers.servlet.dd.DeploymentDescriptor}>
 * @associates <{java.lang.String}>
 */
public class AuthorizationConstraint extends AbstractDeploymentEntity
{
    /**
       Authorization constraints description.
    */
    private String m_description = null;

    /**
       Authorized role names.
    */
    private Vector m_roleNames = new Vector(4, 1);

    /**
       This method sets description for this element.
       @param description description for this authorization constraints.
    */    
    public void setDescription(String description)
    {
        m_description = description;
    }
    
    /**
       This method retrieves description for this element.
       @return description for this authorization constraints.
    */    
    public String getDescription()
    {
        return m_description;
    }

    /**
       This method adds new authorized role.
       @param roleName role name to be added.
    */
    public void putRoleName(String roleName)
    {
        m_roleNames.add(roleName);
    }

    /**
       This method tests whether the role specified is authorized.
       @param roleName role name to be tested.
       @return true if role is authorized, false otherwise.
    */    
    public boolean hasRoleName(String roleName)
    {
        return m_roleNames.contains(roleName);
    }

    /**
       This method retrieves an enumeration of role names.
       @return enumeration of role names.
    */    
    public Enumeration getRoleNames()
    {
        return m_roleNames.elements();
    }

    /**
       This method removes all role names.
    */
    public void removeRoleNames()
    {
        m_roleNames.clear();
    }

    /**
       This method retrieves count of role names.
       @return count of role names.
    */    
    public int getRoleNameCount()
    {
        return m_roleNames.size();
    }

    /**
       This method retrieves list of role names.
       @return list of role names.
    */    
    protected Vector getRoleNameStore()
    {
        return m_roleNames;
    }
    
    /**
       This method returns a string representation of this object.
    */
    public String toString()
    {
        return (getClass().getName() + "[" +
                "deploymentDescriptor=" + getDeploymentDescriptor() +
                ", description=" + getDescription() +
                ", roleNames=" + getRoleNameStore() +
                "]");
    }

    /**
       This constructor creates AuthorizationConstraint object.
       @param deploymentDescriptor descriptor parent.
    */
    public AuthorizationConstraint(DeploymentDescriptor deploymentDescriptor)
    {
        super(deploymentDescriptor);
    }

    /**
       Name of this class.
    */    
    public static final String CLASS = AuthorizationConstraint.class.getName();
}
