package com.hp.mwlabs.j2ee.containers.servlet.dd;

/**
 * A role name used by a servlet and the security role it links to
 * (the web.xml "security-role-ref" element), keyed by role name.
 */
public class SecurityRoleReference extends AbstractDeploymentEntity implements KeyedObject
{
    private String m_description = null;
    private String m_name = null;
    private String m_link = null;

    public SecurityRoleReference(DeploymentDescriptor deploymentDescriptor)
    {
        super(deploymentDescriptor);
    }

    /**
     * ("description")
     */
    public void setDescription(String description)
    {
        m_description = description;
    }

    public String getDescription()
    {
        return m_description;
    }

    /**
     * ("role-name") the role name the servlet code uses.
     */
    public void setName(String name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    /**
     * ("role-link") the security role the name stands for.
     */
    public void setLink(String link)
    {
        m_link = link;
    }

    public String getLink()
    {
        return m_link;
    }

    public String getKey()
    {
        return getName();
    }

    public String toString()
    {
        return getClass().getName() + "[deploymentDescriptor=" + getDeploymentDescriptor() + ", description=" + getDescription()
            + ", name=" + getName() + ", link=" + getLink() + "]";
    }
}
