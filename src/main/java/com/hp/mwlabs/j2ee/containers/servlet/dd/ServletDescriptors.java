/*
 * Holds a deployment descriptor's servlet declarations in a KeyedStore, looked up by servlet name,
 * which is the key each ServletDescriptor reports. createServletDescriptor returns an empty
 * descriptor bound to the same deployment descriptor; it can be found by name only after it is
 * passed to putServletDescriptor.
 */
package com.hp.mwlabs.j2ee.containers.servlet.dd;

import java.util.Enumeration;

/**
 * The servlet declarations, keyed by servlet name.
 */
public class ServletDescriptors extends KeyedStore
{
    public static final String CLASS = ServletDescriptors.class.getName();

    public ServletDescriptors(DeploymentDescriptor dd)
    {
        super(ServletDescriptor.class, dd);
    }

    public ServletDescriptor createServletDescriptor()
    {
        return (new ServletDescriptor(getDeploymentDescriptor()));
    }

    public void putServletDescriptor(ServletDescriptor servlet)
    {
        put(servlet);
    }

    public ServletDescriptor getServletDescriptor(String servletName)
    {
        return ((ServletDescriptor) get(servletName));
    }

    public boolean hasServletDescriptor(String servletName)
    {
        return (has(servletName));
    }

    public Enumeration getServletDescriptors()
    {
        return (elements());
    }
}
