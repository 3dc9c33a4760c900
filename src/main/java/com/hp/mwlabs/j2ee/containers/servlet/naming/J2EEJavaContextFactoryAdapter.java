/*
 * Builds the java: naming context for a web application component. BasicContextFactory creates the
 * context from the component descriptor, and then the user transaction, when one is given, is
 * bound under comp/UserTransaction.
 */
package com.hp.mwlabs.j2ee.containers.servlet.naming;

import com.hp.mwlabs.j2ee.Application;
import com.hp.mwlabs.j2ee.containers.deployment.ComponentDescriptor;
import com.hp.mwlabs.j2ee.containers.naming.java.BasicContextFactory;
import com.hp.mwlabs.j2ee.containers.naming.java.JavaContext;

import javax.naming.NamingException;
import javax.transaction.UserTransaction;

import org.w3c.dom.Document;

/**
 * The java: context of a web application in the J2EE server: the basic
 * context (java:comp/env) and java:comp/UserTransaction.
 */
public class J2EEJavaContextFactoryAdapter implements JavaContextFactoryAdapter
{
    public JavaContext createContext(ComponentDescriptor cd, Document xmlDescriptor, Application app, UserTransaction ut)
        throws NamingException
    {
        JavaContext result = BasicContextFactory.createContext(cd);
        // With a null transaction nothing is added, so comp/UserTransaction stays unbound in the
        // returned context.
        if (ut != null)
        {
            result.add("comp/UserTransaction", ut);
        }
        return result;
    }
}
