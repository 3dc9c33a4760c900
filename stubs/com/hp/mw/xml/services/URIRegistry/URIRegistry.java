// Stand-in for HP's XML services API: the registry of local copies of DTDs and schemas.
package com.hp.mw.xml.services.URIRegistry;

import org.xml.sax.EntityResolver;

public interface URIRegistry
{
    EntityResolver getEntityResolver(String registryName);
}
