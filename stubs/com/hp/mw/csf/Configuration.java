// Stand-in for HP's service kernel (CSF) API: a service's configuration document.
package com.hp.mw.csf;

import java.net.URL;

import org.w3c.dom.Document;

public interface Configuration
{
    Document getDocument() throws ConfigurationException;

    void setDocument(Document document) throws ConfigurationException;

    URL getURL();
}
