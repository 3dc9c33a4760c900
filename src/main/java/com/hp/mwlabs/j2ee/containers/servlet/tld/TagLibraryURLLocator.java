package com.hp.mwlabs.j2ee.containers.servlet.tld;

import java.net.URL;

/**
 * Finds the tag library descriptor behind a <code>tld:</code> URL; the
 * locator in use is the thread context property {@link #PROPERTY_NAME}.
 *
 * @see Handler
 * @see TagLibraryURLConnection
 */
public interface TagLibraryURLLocator
{
    /**
     * Thread context property that holds the current locator.
     */
    String PROPERTY_NAME = "com.hp.mwlabs.j2ee.containers.servlet.tld.TagLibraryURLLocator";

    /**
     * Returns the URL of the descriptor for a tag library uri, or
     * <code>null</code> if it cannot be found.
     */
    URL getTagLibraryURL(String uri);
}
