/*
 * Builds the naming context for a servlet component by first trying an adapter class loaded
 * reflectively by name. If that attempt yields null, it falls back to a basic context built from
 * the component descriptor alone. The static entry point creates a fresh instance for each call to
 * make the reflective attempt.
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
 *  Java naming context factory for the servlet container.
 *
 */

public class ServletJavaContextFactory {
	/**
	 * Resolved only at run time, so the adapter class need not be on the classpath.
	 */
	private static String J2EE_CONTEXT_FACTORY_ADAPTER_CLASS_NAME =
				"com.hp.mwlabs.j2ee.containers.servlet.naming.J2EEJavaContextFactoryAdapter";

    /**
     *  Returns a Java naming context based on the component configuration.
     *
	 *  @return the context
     */
    public static JavaContext createJavaContext(ComponentDescriptor cd, Document xmlDescriptor, Application app, UserTransaction ut) throws NamingException {
		ServletJavaContextFactory factory = new ServletJavaContextFactory();
		JavaContext result = factory.getJ2EEJavaContext(cd, xmlDescriptor, app, ut);
		// Null means loading, casting or instantiating the adapter failed, or it returned none;
		// the fallback ignores the XML descriptor, application and transaction.
		if(result ==  null)
			result = BasicContextFactory.createContext(cd);
		return result;
	}


    private JavaContext getJ2EEJavaContext(ComponentDescriptor cd, Document xmlDescriptor, Application app, UserTransaction ut) throws NamingException {
		JavaContext result = null;
		try {
			Class j2eeFactoryAdapterClass = Class.forName(J2EE_CONTEXT_FACTORY_ADAPTER_CLASS_NAME);
			JavaContextFactoryAdapter factory = (JavaContextFactoryAdapter) j2eeFactoryAdapterClass.newInstance();
			result  = factory.createContext (cd, xmlDescriptor, app, ut);
		} catch (NamingException e) {
			// Naming errors propagate to the caller instead of triggering the fallback.
			throw e;
		} catch (Throwable t) {
			// just return null;
		}
		return result;
	}
}
