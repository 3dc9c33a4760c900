// Stand-in for HP's J2EE server: a deployment descriptor's ejb-ref or ejb-local-ref.
package com.hp.mwlabs.j2ee.containers.deployment;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EjbReference
{
    private String m_name;

    public EjbReference(Element element)
    {
        NodeList names = element.getElementsByTagName("ejb-ref-name");
        if (names.getLength() > 0)
        {
            m_name = names.item(0).getTextContent().trim();
        }
    }

    /** The ejb-ref-name. */
    public String getName()
    {
        return m_name;
    }
}
