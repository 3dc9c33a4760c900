// Stand-in for HP's application server: a multi-valued, case-insensitive list of message headers, in arrival order.
package com.hp.mwlabs.as.io;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

public class BasicHeaders implements Serializable
{
    // name and value pairs
    private final ArrayList m_headers = new ArrayList();

    public BasicHeaders()
    {
    }

    public BasicHeaders(BasicHeaders headers)
    {
        m_headers.addAll(headers.m_headers);
    }

    public void addHeader(String name, String value)
    {
        m_headers.add(new String[] { name, value });
    }

    /** Replaces every value of the header. */
    public void setHeader(String name, String value)
    {
        removeHeader(name);
        addHeader(name, value);
    }

    public void removeHeader(String name)
    {
        for (int i = m_headers.size() - 1; i >= 0; i--)
        {
            if (((String[])m_headers.get(i))[0].equalsIgnoreCase(name))
            {
                m_headers.remove(i);
            }
        }
    }

    /** The first value of the header, or null. */
    public String getHeader(String name)
    {
        for (int i = 0; i < m_headers.size(); i++)
        {
            String[] header = (String[])m_headers.get(i);
            if (header[0].equalsIgnoreCase(name))
            {
                return header[1];
            }
        }
        return null;
    }

    /** All values of the header, possibly none. */
    public Enumeration getHeaders(String name)
    {
        Vector values = new Vector();
        for (int i = 0; i < m_headers.size(); i++)
        {
            String[] header = (String[])m_headers.get(i);
            if (header[0].equalsIgnoreCase(name))
            {
                values.add(header[1]);
            }
        }
        return values.elements();
    }

    public boolean containsHeader(String name)
    {
        return getHeader(name) != null;
    }

    /** Each header name once, as first received. */
    public Enumeration getHeaderNames()
    {
        Vector names = new Vector();
        for (int i = 0; i < m_headers.size(); i++)
        {
            String name = ((String[])m_headers.get(i))[0];
            boolean found = false;
            for (int j = 0; j < names.size() && !found; j++)
            {
                found = ((String)names.get(j)).equalsIgnoreCase(name);
            }
            if (!found)
            {
                names.add(name);
            }
        }
        return names.elements();
    }
}
