/*
 * Holds the web application's SecurityRole entries in a KeyedStore tied to one deployment
 * descriptor; createSecurityRole makes a role bound to that same descriptor, which the caller
 * fills in and then passes to putSecurityRole.
 */
package com.hp.mwlabs.j2ee.containers.servlet.dd;

import java.util.Enumeration;

/**
 * The security roles of a web application, keyed by role name.
 */
public class SecurityRoles extends KeyedStore
{
    public SecurityRoles(DeploymentDescriptor dd)
    {
        super(SecurityRole.class, dd);
    }

    public SecurityRole createSecurityRole()
    {
        return (new SecurityRole(getDeploymentDescriptor()));
    }

    public void putSecurityRole(SecurityRole role)
    {
        put(role);
    }

    public boolean hasSecurityRole(String roleName)
    {
        return (has(roleName));
    }

    public Enumeration getSecurityRoleNames()
    {
        return (keys());
    }

    public Enumeration getSecurityRoles()
    {
        return (elements());
    }
}
