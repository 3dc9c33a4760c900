// Stand-in for HP's J2EE server: builds a component's java: context from its deployment descriptor.
package com.hp.mwlabs.j2ee.containers.naming.java;

import com.hp.mwlabs.j2ee.containers.deployment.ComponentDescriptor;
import com.hp.mwlabs.j2ee.containers.deployment.EnvEntry;

import java.util.Enumeration;

import javax.naming.NamingException;

/**
 * The basic context holds java:comp/env with the env-entries as typed values.
 * EJB and resource references need the J2EE server and stay unbound.
 */
public class BasicContextFactory
{
    private static final String ENV = "comp/env";

    public static JavaContext createContext(ComponentDescriptor cd) throws NamingException
    {
        JavaContext root = new JavaContext();
        root.add(ENV, new JavaContext());
        JavaContext env = (JavaContext)root.lookup(ENV);
        Enumeration entries = cd.getEnvEntries();
        while (entries.hasMoreElements())
        {
            EnvEntry entry = (EnvEntry)entries.nextElement();
            String value = entry.getEnvEntryValue();
            // an entry without a value is left for the deployer: not bound
            if (value != null)
            {
                env.add(entry.getEnvEntryName(), toValue(entry.getEnvEntryType(), value));
            }
        }
        return root;
    }

    /** The value as an instance of type, a java.lang wrapper class name (String when null). */
    private static Object toValue(String type, String value) throws NamingException
    {
        try
        {
            if (type == null || type.equals("java.lang.String"))
            {
                return value;
            }
            if (type.equals("java.lang.Character"))
            {
                return Character.valueOf(value.charAt(0));
            }
            return Class.forName(type).getMethod("valueOf", new Class[] { String.class }).invoke(null, new Object[] { value.trim() });
        }
        catch (Exception e)
        {
            NamingException ne = new NamingException("env-entry type " + type + ", value " + value);
            ne.setRootCause(e);
            throw ne;
        }
    }
}
