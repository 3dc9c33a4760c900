package com.hp.mwlabs.j2ee.containers.servlet.tld;

import com.hp.mw.common.io.LocalizedIOException;
import com.hp.mw.common.lang.ThreadContextManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Very simple communication class.
 * 
 */

public class TagLibraryURLConnection extends URLConnection {
    // //////////////////////////////////////////////////////////////////
    // Static Constants, Data Members
    // //////////////////////////////////////////////////////////////////
    public static final String CLASS = TagLibraryURLConnection.class.getName();
    private static final String MESSAGE_INVALID_USE = "invalidUse";
    private static final String MESSAGE_TLD_NOT_FOUND = "TLDNotFound";

    // //////////////////////////////////////////////////////////////////
    // Data Members
    // //////////////////////////////////////////////////////////////////
    private URL m_url = null;

    // //////////////////////////////////////////////////////////////////
    // Construction/Destruction
    // //////////////////////////////////////////////////////////////////
    protected TagLibraryURLConnection(URL url) throws IOException {
        super(url);
    }

    // //////////////////////////////////////////////////////////////////
    // Methods
    // //////////////////////////////////////////////////////////////////
    /**
     * Converts the 'file' part of the URL into a TLD URL using the TagLibraryURLLocator currently in the context.
     * 
     * @throws IOException
     */
    public void connect() throws IOException {
        TagLibraryURLLocator locator = (TagLibraryURLLocator) ThreadContextManager.getContextProperty(
            TagLibraryURLLocator.PROPERTY_NAME, null);

        if (locator != null) {
            String id = getURL().getFile();
            URL url = locator.getTagLibraryURL(id);

            if (url != null) {
                m_url = url;
            } else {
                throw new LocalizedIOException(CLASS, MESSAGE_TLD_NOT_FOUND, id);
            }
        } else {
            throw new LocalizedIOException(CLASS, MESSAGE_INVALID_USE);
        }
    }

    /**
     * Returns an input stream for that resource. Overrides a method from 'URLConnection'.
     */
    public InputStream getInputStream() throws IOException {
        synchronized (this) {
            if (m_url == null) {
                connect();
            }
        }

        return m_url.openStream();
    }

    /**
     * Returns the date of last modification.
     * 
     * Overrides a method from 'URLConnection'.
     * 
     */
    public long getLastModified() {
        long lastModified = 0;

        synchronized (this) {
            if (m_url == null) {
                try {
                    connect();
                } catch (IOException connectException) {
                }
            }
        }

        if (m_url != null) {
            URL actualUrl = null;

            if (m_url.getProtocol().equals("jar")) {
                // strip the entry part to get the URL of the jar file itself
                String name = m_url.getFile();
                int pos = name.indexOf('!');
                if (pos > 0) {
                    name = name.substring(0, pos);
                }

                try {
                    actualUrl = new URL(name);
                } catch (MalformedURLException shouldnTHappen) {
                }
            } else {
                actualUrl = m_url;
            }

            if (actualUrl != null) {
                String protocol = actualUrl.getProtocol();

                if (protocol.equals("file")) {
                    lastModified = (new File(actualUrl.getFile())).lastModified();
                } else {
                    // do our best to get it from the network
                    if (protocol.equals("http")) {
                        try {
                            lastModified = (actualUrl.openConnection()).getLastModified();
                        } catch (IOException ignorable) {
                        }
                    }
                }
            }
        }

        return lastModified;
    }

    // //////////////////////////////////////////////////////////////////
    // Overridden Methods of Object
    // //////////////////////////////////////////////////////////////////
    /**
     * Returns the string representation of this object. Overrides a method from 'Object'.
     */
    public String toString() {
        return getClass().getName();
    }
}
