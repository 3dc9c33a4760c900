package com.hp.mwlabs.j2ee.containers.servlet.tld;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Protocol handler for tag library URLs.
 * 
 */
public class Handler extends URLStreamHandler {

    //////////////////////////////////////////////////////////////////
    // Static Data Members
    //////////////////////////////////////////////////////////////////
    public static final String CLASS = Handler.class.getName();

    //////////////////////////////////////////////////////////////////
    // Construction/Destruction
    //////////////////////////////////////////////////////////////////
    public Handler() {}

    //////////////////////////////////////////////////////////////////
    // URLStreamHandler Implementation
    //////////////////////////////////////////////////////////////////
    /**
     * Creates a connection on the specified URL. Implementation of 'URLStreamHandler'
     */
    protected URLConnection openConnection(URL targetURL) throws IOException {
        return new TagLibraryURLConnection(targetURL);
    }

    //////////////////////////////////////////////////////////////////
    // Overridden Methods of 'Object'
    //////////////////////////////////////////////////////////////////
    /**
     * Returns the string representation of this object. Overrides a method from 'Object'.
     */
    public String toString() {
        return getClass().getName();
    }
}
