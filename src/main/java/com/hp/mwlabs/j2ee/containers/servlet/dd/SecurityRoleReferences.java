/*
 * Holds a servlet's SecurityRoleReference entries in a KeyedStore tied to one deployment
 * descriptor; the typed wrappers cast the store's results, so a lookup by role name returns a
 * SecurityRoleReference.
 */
package com.hp.mwlabs.j2ee.containers.servlet.dd;

import java.util.Enumeration;

/**
 * The security role references of a servlet, keyed by role name.
 */
public class SecurityRoleReferences extends KeyedStore
{
    public SecurityRoleReferences(DeploymentDescriptor dd)
    {
        super(SecurityRoleReference.class, dd);
    }

    public void putSecurityRoleReference(SecurityRoleReference reference)
    {
        put(reference);
    }

    public SecurityRoleReference getSecurityRoleReference(String roleName)
    {
        // The cast holds because the constructor built the store for SecurityRoleReference.
        return ((SecurityRoleReference) get(roleName));
    }

    public boolean hasSecurityRoleReference(String roleName)
    {
        return (has(roleName));
    }

    public Enumeration getSecurityRoleReferences()
    {
        return (elements());
    }
}
