// Stand-in for HP's J2EE server: a component's read-only java: naming context (java:comp/env and below).
package com.hp.mwlabs.j2ee.containers.naming.java;

import com.hp.mwlabs.common.naming.spi.url.URLContextAdapter;

import java.util.HashMap;
import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;

/**
 * Names are relative to this context; on the root context they may also
 * start with the "java:" scheme ("java:comp/env/x" or "comp/env/x").
 * Only lookups are supported.
 */
public class JavaContext implements Context, URLContextAdapter
{
    private static final String SCHEME = "java:";

    // component name -> value or sub-context
    private final HashMap m_bindings = new HashMap();

    /** Binds value under name, creating the sub-contexts on the way. */
    public void add(String name, Object value) throws NamingException
    {
        Name components = new CompositeName(name);
        JavaContext context = this;
        for (int i = 0; i < components.size() - 1; i++)
        {
            Object next = context.m_bindings.get(components.get(i));
            if (next == null)
            {
                next = new JavaContext();
                context.m_bindings.put(components.get(i), next);
            }
            if (!(next instanceof JavaContext))
            {
                throw new NotContextException(components.getPrefix(i + 1).toString());
            }
            context = (JavaContext)next;
        }
        context.m_bindings.put(components.get(components.size() - 1), value);
    }

    public Object lookup(String name) throws NamingException
    {
        if (name.startsWith(SCHEME))
        {
            name = name.substring(SCHEME.length());
        }
        return lookup(new CompositeName(name));
    }

    public Object lookup(Name name) throws NamingException
    {
        // For an empty name, or one whose components are all empty, this stub gives back this same
        // object, while JNDI's Context.lookup says an empty name gives a new instance of this
        // context.
        Object result = this;
        for (int i = 0; i < name.size(); i++)
        {
            String component = name.get(i);
            if (i == 0 && component.startsWith(SCHEME))
            {
                component = component.substring(SCHEME.length());
            }
            if (component.length() == 0)
            {
                continue;
            }
            if (!(result instanceof JavaContext))
            {
                throw new NotContextException(name.getPrefix(i).toString());
            }
            result = ((JavaContext)result).m_bindings.get(component);
            if (result == null)
            {
                throw new NameNotFoundException(name.toString());
            }
        }
        return result;
    }

    /**
     * Same as lookup. JNDI's lookupLink follows links except in the last component, but lookup
     * here does not follow links at all: a LinkRef bound with add comes back as it is from either
     * call.
     */
    public Object lookupLink(String name) throws NamingException
    {
        return lookup(name);
    }

    public Object lookupLink(Name name) throws NamingException
    {
        return lookup(name);
    }

    /**
     * Always a new, empty table, while JNDI's getEnvironment returns the environment properties in
     * effect for the context.
     */
    public Hashtable getEnvironment() throws NamingException
    {
        return new Hashtable();
    }

    public void close() throws NamingException
    {
    }

    public void bind(Name name, Object obj) throws NamingException
    {
        throw new OperationNotSupportedException();
    }

    public void bind(String name, Object obj) throws NamingException
    {
        throw new OperationNotSupportedException();
    }

    public void rebind(Name name, Object obj) throws NamingException
    {
        throw new OperationNotSupportedException();
    }

    public void rebind(String name, Object obj) throws NamingException
    {
        throw new OperationNotSupportedException();
    }

    public void unbind(Name name) throws NamingException
    {
        throw new OperationNotSupportedException();
    }

    public void unbind(String name) throws NamingException
    {
        throw new OperationNotSupportedException();
    }

    public void rename(Name oldName, Name newName) throws NamingException
    {
        throw new OperationNotSupportedException();
    }

    public void rename(String oldName, String newName) throws NamingException
    {
        throw new OperationNotSupportedException();
    }

    public NamingEnumeration list(Name name) throws NamingException
    {
        throw new OperationNotSupportedException();
    }

    public NamingEnumeration list(String name) throws NamingException
    {
        throw new OperationNotSupportedException();
    }

    public NamingEnumeration listBindings(Name name) throws NamingException
    {
        throw new OperationNotSupportedException();
    }

    public NamingEnumeration listBindings(String name) throws NamingException
    {
        throw new OperationNotSupportedException();
    }

    public void destroySubcontext(Name name) throws NamingException
    {
        throw new OperationNotSupportedException();
    }

    public void destroySubcontext(String name) throws NamingException
    {
        throw new OperationNotSupportedException();
    }

    public Context createSubcontext(Name name) throws NamingException
    {
        throw new OperationNotSupportedException();
    }

    public Context createSubcontext(String name) throws NamingException
    {
        throw new OperationNotSupportedException();
    }

    public NameParser getNameParser(Name name) throws NamingException
    {
        throw new OperationNotSupportedException();
    }

    public NameParser getNameParser(String name) throws NamingException
    {
        throw new OperationNotSupportedException();
    }

    public Name composeName(Name name, Name prefix) throws NamingException
    {
        throw new OperationNotSupportedException();
    }

    public String composeName(String name, String prefix) throws NamingException
    {
        throw new OperationNotSupportedException();
    }

    public Object addToEnvironment(String propName, Object propVal) throws NamingException
    {
        throw new OperationNotSupportedException();
    }

    public Object removeFromEnvironment(String propName) throws NamingException
    {
        throw new OperationNotSupportedException();
    }

    public String getNameInNamespace() throws NamingException
    {
        throw new OperationNotSupportedException();
    }
}
