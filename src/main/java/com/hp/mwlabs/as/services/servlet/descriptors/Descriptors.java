package com.hp.mwlabs.as.services.servlet.descriptors;

import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.j2ee.containers.servlet.LocaleEncodingMapping;
import com.hp.mwlabs.j2ee.containers.servlet.ProtocolPropertyAdapterDescriptor;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads the service settings that lie directly under the servlet-service
 * element of the service configuration: the protocol property adapters,
 * the locale to encoding mappings and the access provider.
 */
public class Descriptors
{
    private static final String PROTOCOL_PROPERTY_ADAPTER = "protocol-property-adapter";
    private static final String LOCALE_ENCODING_MAPPING = "locale-encoding-mapping";
    private static final String ACCESS_PROVIDER = "access-provider";

    protected Vector m_protocolPropertyAdapterDescriptors = new Vector();
    protected Vector m_localeEncodingMappings = new Vector();
    protected AccessProviderDescriptor m_accessProviderDescriptor = null;

    /**
     * Constructor for the class Descriptors.
     *
     * @param document The service configuration.
     */
    public Descriptors(Document document)
    {
        initialize(document.getDocumentElement());
    }

    /**
     * Reads the settings from the children of the root element.
     *
     * @param root The servlet-service element.
     */
    protected void initialize(Element root)
    {
        for (Enumeration e = DomUtils.getChildrenWithTagName(root, PROTOCOL_PROPERTY_ADAPTER); e.hasMoreElements();)
        {
            Element element = (Element) e.nextElement();
            m_protocolPropertyAdapterDescriptors.add(new ProtocolPropertyAdapterDescriptor(
                DomUtils.getAttributeValue(element, "protocol"), DomUtils.getAttributeValue(element, "class-name")));
        }

        for (Enumeration e = DomUtils.getChildrenWithTagName(root, LOCALE_ENCODING_MAPPING); e.hasMoreElements();)
        {
            Element element = (Element) e.nextElement();
            String locale = DomUtils.getAttributeValue(element, "locale");
            String language = locale;
            String country = null;
            int separator = (locale == null) ? -1 : locale.indexOf('_');
            if (separator >= 0)
            {
                language = locale.substring(0, separator);
                country = locale.substring(separator + 1);
            }
            m_localeEncodingMappings.add(new LocaleEncodingMapping(language, country, DomUtils.getAttributeValue(element, "encoding")));
        }

        Element accessProvider = DomUtils.getFirstChildElementByTagName(root, ACCESS_PROVIDER);
        if (accessProvider != null)
        {
            m_accessProviderDescriptor = new AccessProviderDescriptor(accessProvider);
        }
    }

    /**
     * Returns the ProtocolPropertyAdapterDescriptor of each protocol-property-adapter element.
     */
    public Enumeration protocolPropertyAdapterDescriptors()
    {
        return m_protocolPropertyAdapterDescriptors.elements();
    }

    /**
     * Returns the LocaleEncodingMapping of each locale-encoding-mapping element.
     */
    public Enumeration localeEncodingMappings()
    {
        return m_localeEncodingMappings.elements();
    }

    /**
     * Returns the access-provider element, or null if there is none.
     */
    public AccessProviderDescriptor getAccessProviderDescriptor()
    {
        return m_accessProviderDescriptor;
    }
}
