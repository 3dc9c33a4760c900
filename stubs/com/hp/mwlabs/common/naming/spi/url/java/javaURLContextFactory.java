// Stand-in for HP's server naming service: the JNDI factory of java: URLs (the host names this package's parent in java.naming.factory.url.pkgs).
package com.hp.mwlabs.common.naming.spi.url.java;

import com.hp.mwlabs.common.naming.spi.url.URLContextManager;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

public class javaURLContextFactory implements ObjectFactory
{
    private static final URLContextManager s_manager = new URLContextManager("java");

    /** The java: context of the thread's provider, or null when there is none. */
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment)
    {
        return s_manager.getURLContext();
    }
}
