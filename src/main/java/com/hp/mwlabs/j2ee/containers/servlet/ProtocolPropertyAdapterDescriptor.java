package com.hp.mwlabs.j2ee.containers.servlet;

/**
 * ProtocolPropertyAdapterDescriptor is a JavaBean that maps a protocol name to
 * the corresponding protocol property adapter class used for handling specific
 * protocols.
 */

public final class ProtocolPropertyAdapterDescriptor
{
    private String m_protocol;
    private String m_className;

    public ProtocolPropertyAdapterDescriptor(String protocol, String clazz)
    {
        // Assign protocol
        if (protocol == null)
            m_protocol = "";
        else
            m_protocol = protocol;

        // Assign className
        if (clazz == null)
            m_className = "";
        else
            m_className = clazz;
    }

    /**
     * Returns the protocol name defined for this protocol property adapter.
     *
     * @return the protocol name of this adapter
     */
    public final String getProtocol()
    {
        return (m_protocol);
    }

    /**
     * Returns the name of the protocol property adapter class.
     *
     * @return the class name of this adapter
     */
    public final String getClassName()
    {
        return (m_className);
    }

    /**
     * Returns a String representation of this object
     *
     * @return a String representation of this object
     */
    public String toString()
    {
        return (getClass().getName() + "[protocol=" + getProtocol() + ", className=" + getClassName() + "]");
    }
}
