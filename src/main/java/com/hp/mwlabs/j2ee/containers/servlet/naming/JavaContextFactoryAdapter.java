package com.hp.mwlabs.j2ee.containers.servlet.naming;

import com.hp.mwlabs.j2ee.Application;
import com.hp.mwlabs.j2ee.containers.deployment.ComponentDescriptor;
import com.hp.mwlabs.j2ee.containers.naming.java.JavaContext;

import javax.naming.NamingException;
import javax.transaction.UserTransaction;

import org.w3c.dom.Document;

/**
 * Builds the java:comp/env naming context of a web application from its
 * deployment descriptor; plugged in by ServletJavaContextFactory.
 */
public interface JavaContextFactoryAdapter
{
    /**
     * Returns the context for the component, or null to let the caller
     * fall back to the basic context.
     */
    public JavaContext createContext(ComponentDescriptor cd, Document xmlDescriptor, Application app, UserTransaction ut)
        throws NamingException;
}
