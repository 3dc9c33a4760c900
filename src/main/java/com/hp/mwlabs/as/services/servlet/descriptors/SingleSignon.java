package com.hp.mwlabs.as.services.servlet.descriptors;

import com.hp.mw.common.xml.DomUtils;

import org.w3c.dom.Element;

/**
 * Whether the container takes part in single sign-on
 * (the single-sign-on element of the service configuration).
 */
public class SingleSignon
{
    protected boolean m_enabled = false;

    /**
     * Constructor for the class SingleSignon.
     *
     * @param enabled Whether single sign-on is enabled.
     */
    public SingleSignon(boolean enabled)
    {
        m_enabled = enabled;
    }

    /**
     * Constructor for the class SingleSignon.
     *
     * @param element The single-sign-on element.
     */
    public SingleSignon(Element element)
    {
        initialize(element);
    }

    /**
     * Reads the enabled attribute ("true" or "false").
     *
     * @param element The single-sign-on element.
     */
    protected void initialize(Element element)
    {
        m_enabled = Boolean.valueOf(DomUtils.getAttributeValue(element, "enabled")).booleanValue();
    }

    /**
     * Return true if single sign-on is enabled.
     */
    public boolean getEnabled()
    {
        return m_enabled;
    }
}
