// Stand-in for HP's application server: an optional package (installed extension) that a module's manifest asks for.
package com.hp.mwlabs.as.services.library;

import java.net.URL;

public class OptionalPackage
{
    private String m_extensionName;
    private String m_specificationVersion;
    private String m_implementationVersion;
    private String m_implementationVendorId;
    private URL m_implementationURL;

    public OptionalPackage(String extensionName, String specificationVersion, String implementationVersion,
                           String implementationVendorId, URL implementationURL)
    {
        m_extensionName = extensionName;
        m_specificationVersion = specificationVersion;
        m_implementationVersion = implementationVersion;
        m_implementationVendorId = implementationVendorId;
        m_implementationURL = implementationURL;
    }

    public String getExtensionName()
    {
        return m_extensionName;
    }

    public String getSpecificationVersion()
    {
        return m_specificationVersion;
    }

    public String getImplementationVersion()
    {
        return m_implementationVersion;
    }

    public String getImplementationVendorId()
    {
        return m_implementationVendorId;
    }

    /** Where the package's jar is, or null. */
    public URL getImplementationURL()
    {
        return m_implementationURL;
    }
}
