// Stand-in for HP's application server: an optional package (installed extension) that a module's manifest asks for.
package com.hp.mwlabs.as.services.library;

import java.net.URL;

public class OptionalPackage
{
    private URL m_implementationURL;

    public OptionalPackage(URL implementationURL)
    {
        m_implementationURL = implementationURL;
    }

    /** Where the package's jar is, or null. */
    public URL getImplementationURL()
    {
        return m_implementationURL;
    }
}
