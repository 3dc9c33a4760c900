package com.hp.mwlabs.as.services.servlet.descriptors;

import com.hp.mw.common.xml.DomUtils;

import org.w3c.dom.Element;

/**
 * Names the service that authenticates users and gives their roles
 * (the access-provider element of the service configuration).
 */
public class AccessProviderDescriptor
{
    protected String m_name = null;

    /**
     * Constructor for the class AccessProviderDescriptor.
     *
     * @param element The access-provider element.
     */
    public AccessProviderDescriptor(Element element)
    {
        initialize(element);
    }

    /**
     * Reads the name attribute.
     *
     * @param element The access-provider element.
     */
    protected void initialize(Element element)
    {
        m_name = DomUtils.getAttributeValue(element, "name");
    }

    /**
     * Return the name of the access provider service.
     */
    public String getName()
    {
        return m_name;
    }
}
