package com.hp.mwlabs.j2ee.containers.servlet.jsp;

import org.xml.sax.EntityResolver;

/**
 * This interface exposes the JSP container runtime environment service access
 */
public interface JspContainerRuntimeEnvironment {
    /**
     * This method retrieves EntityResolver
     * @return EntityResolver
     */
    EntityResolver getEntityResolver();
}
