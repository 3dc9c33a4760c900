package com.hp.mwlabs.j2ee.containers.servlet.jsp;

import com.hp.mwlabs.j2ee.containers.servlet.jsp.tagext.TagLibraryInfoImpl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * What the translators need from their surroundings: the pages of the web
 * application, the compiler settings and the tag libraries.
 */
public interface TranslatorContext
{
    /**
     * Returns the URL of a page or include inside the web application, or
     * <code>null</code> if there is none.
     */
    URL getResource(String path);

    /**
     * Returns the class path used to compile the generated pages.
     */
    String getClassPath();

    /**
     * Returns the extension directories used to compile the generated pages.
     */
    String getExtDirs();

    /**
     * Returns the tag library that a page refers to by prefix and uri.
     */
    TagLibraryInfoImpl getTagLibraryInfo(String prefix, String uri)
        throws MalformedURLException, ParserConfigurationException, IOException, SAXException;
}
