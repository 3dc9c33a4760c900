package com.hp.mwlabs.j2ee.containers.servlet;

import java.io.File;
import java.net.URL;
import java.util.Enumeration;

/**
 * The settings a web application runs with: the container defaults,
 * possibly overridden by the application's hp-web.xml.
 */
public interface WebApplicationConfiguration
{
    /**
     * Returns the encoding applied to requests that do not name one, or null.
     */
    public String getInputCharacterEncoding();

    /**
     * Returns the directory for temporary files.
     */
    public File getTemporaryDirectory();

    /**
     * Returns the configured servlets, as ServletDescriptor elements.
     */
    public Enumeration getServletDescriptors();

    /**
     * Returns the configured servlet mappings, as ServletMapping elements.
     */
    public Enumeration getServletMappings();

    /**
     * Returns the location the configuration was read from.
     */
    public URL getConfigurationLocation();
}
