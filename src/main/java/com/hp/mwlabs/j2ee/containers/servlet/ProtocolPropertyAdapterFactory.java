package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mw.as.RequestContext;
import com.hp.mw.as.ResponseContext;
import com.hp.mw.common.lang.LocalizedIllegalArgumentException;
import com.hp.mw.common.util.ClassUtils;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Factory class for creating instances of protocol property adapter classes.
 * Maps protocols to the corresponding protocol property adapter classes
 * and creates an adapter instance on request.
 *
 */
public final class ProtocolPropertyAdapterFactory
{
    public static final String CLASS = ProtocolPropertyAdapterFactory.class.getName();
    private static final String MESSAGE_NO_INSTANTIATION = "noInstantiation";
    private static final String MESSAGE_INVALID_PPA = "invalidPPA";

    private Hashtable m_adapters;

    /**
     * Public constructor.
     *
     */
    public ProtocolPropertyAdapterFactory()
    {
        m_adapters = new Hashtable();
    }

    /**
     * Returns the internal store of adapter classes.
     *
     * @return Hashtable the internal store
     */
    protected Hashtable getAdapterStore()
    {
        return (m_adapters);
    }

    /**
     * Registers a particular class as a valid protocol property adapter
     * for the given protocol. Any adapters previously registered with
     * this protocol are unregistered.
     *
     *
     * @param protocol the protocol for which this adapter is valid
     * @param className the name of the class to map to the protocol
     */
    public final void registerProtocolPropertyAdapter(final String protocol, final String className)
    {
	Class clazz = null;
	try {
	    clazz = Class.forName(className, true, ClassUtils.getClassLoader(this));
	} catch (Throwable e) {
	    throw new LocalizedIllegalArgumentException (CLASS, MESSAGE_NO_INSTANTIATION, className);
	}
	registerProtocolPropertyAdapter(protocol, clazz);
    }

    /**
     * Registers a particular class as a valid protocol property adapter
     * for the given protocol. Any adapters previously registered with
     * this protocol are unregistered.
     *
     *
     * @param protocol the protocol for which this adapter is valid
     * @param clazz the class to map to the protocol
     */
    public final void registerProtocolPropertyAdapter(final String protocol, final Class clazz)
    {
        if ( ProtocolPropertyAdapter.class.isAssignableFrom(clazz) )
            m_adapters.put(protocol, clazz);
        else
            throw new LocalizedIllegalArgumentException (CLASS, MESSAGE_INVALID_PPA, clazz);
    }

    /**
     * Unregisters the protocol property adapter class for the given protocol.
     *
     * @param protocol the protocol for which the adapter should be unregistered
     */
    public final void unregisterProtocolPropertyAdapter(final String protocol)
    {
        m_adapters.remove(protocol);
    }

    /**
     * Unregisters all protocol property adapters.
     */
    public final void destroy()
    {
        m_adapters.clear();
    }

    /**
     * Returns an instance of a protocol property adapter for the current
     * protocol.
     *
     * @param requestContext the current request context
     * @param responseContext the current response context
     * @return the protocol property adapter, or null if no adapter is
     *          valid for the given protocol, or if it cannot be instantiated
     */
    public final ProtocolPropertyAdapter getProtocolPropertyAdapter(final RequestContext requestContext, final ResponseContext responseContext)
    {
        ProtocolPropertyAdapter adapter = null;

        final String protocol = (String)(requestContext.getProperty("$PROTOCOL$"));

        if ( protocol != null )
        {
            final Class clazz = (Class)(m_adapters.get(protocol));
            try
            {
                adapter = (ProtocolPropertyAdapter)(clazz.newInstance());
                adapter.setRequestContext(requestContext);
                adapter.setResponseContext(responseContext);
            }
            catch ( Throwable ignore )
            {
                // no usable adapter for this protocol
            }
        }

        return (adapter);
    }

    /**
     * Returns the protocol property adapter class for the given protocol.
     *
     * @param protocol the protocol for which the adapter is requested
     * @return the adapter class if one exists for the protocol, null otherwise
     */
    public final Class getProtocolPropertyAdapterClass(final String protocol)
    {
        return ((Class)(m_adapters.get(protocol)));
    }

    /**
     * Returns a boolean indicating whether a protocol property adapter
     * is defined for the given protocol.
     *
     * @param protocol the protocol for which the adapter is requested
     * @return true if an adapter is defined for the protocol, false otherwise
     */
    public final boolean hasProtocolPropertyAdapter(final String protocol)
    {
        return (m_adapters.containsKey(protocol));
    }

    /**
     * Returns an Enumeration of all protocols for which a adapters
     * are defined.
     *
     * @return the Enumeration of protocols
     */
    public final Enumeration protocols()
    {
        return (m_adapters.keys());
    }

    /**
     * Returns a String representing this protocol property adapter factory.
     *
     * @return a String representation of this factory
     */
    public String toString()
    {
        return (getClass().getName() + "[adapters=" + getAdapterStore() + "]");
    }
}
