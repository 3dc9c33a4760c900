// Stand-in for HP's application server: an HTTP/1.x request read from a connection: request line, headers, then the body.
package com.hp.mwlabs.as.io.http;

import com.hp.mwlabs.as.io.BasicHeaders;
import com.hp.mwlabs.as.io.RequestInputStream;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;

public class HttpRequestInputStream extends RequestInputStream
{
    private InputStream m_in;
    private String m_method;
    private String m_uri;
    private String m_protocol;
    private BasicHeaders m_headers = new BasicHeaders();
    private boolean m_chunked;
    // body bytes left: in the message (Content-Length) or in the current chunk
    private long m_remaining;
    private boolean m_ended;

    /**
     * Reads the request line and the headers.
     * @throws EOFException if the connection ends before a request line
     * @throws IOException if the request is malformed
     */
    public HttpRequestInputStream(InputStream in) throws IOException
    {
        m_in = new BufferedInputStream(in);
        String line = readLine();
        while (line != null && line.length() == 0)
        {
            line = readLine();
        }
        if (line == null)
        {
            throw new EOFException("no request");
        }
        StringTokenizer tokens = new StringTokenizer(line, " ");
        if (tokens.countTokens() != 3)
        {
            throw new IOException("bad request line: " + line);
        }
        m_method = tokens.nextToken();
        m_uri = tokens.nextToken();
        m_protocol = tokens.nextToken();
        readHeaders(true);

        String encoding = m_headers.getHeader("Transfer-Encoding");
        String length = m_headers.getHeader("Content-Length");
        m_chunked = encoding != null && encoding.toLowerCase().indexOf("chunked") >= 0;
        if (!m_chunked)
        {
            try
            {
                m_remaining = length == null ? 0 : Long.parseLong(length.trim());
            }
            catch (NumberFormatException e)
            {
                throw new IOException("bad Content-Length: " + length);
            }
            m_ended = m_remaining <= 0;
        }
    }

    public String getMethod()
    {
        return m_method;
    }

    public String getURI()
    {
        return m_uri;
    }

    public String getProtocol()
    {
        return m_protocol;
    }

    public int read() throws IOException
    {
        byte[] b = new byte[1];
        int n = read(b, 0, 1);
        return n < 0 ? -1 : (b[0] & 0xff);
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        if (len == 0)
        {
            return 0;
        }
        if (m_chunked && !m_ended && m_remaining == 0)
        {
            nextChunk();
        }
        if (m_ended)
        {
            return -1;
        }
        int n = m_in.read(b, off, (int)Math.min(len, m_remaining));
        if (n < 0)
        {
            throw new EOFException("request body cut short");
        }
        m_remaining -= n;
        if (m_chunked && m_remaining == 0)
        {
            readLine(); // CRLF after the chunk data
        }
        else if (!m_chunked && m_remaining == 0)
        {
            m_ended = true;
        }
        return n;
    }

    public String getHeader(String name)
    {
        return m_headers.getHeader(name);
    }

    public Enumeration getHeaders(String name)
    {
        return m_headers.getHeaders(name);
    }

    public Enumeration getHeaderNames()
    {
        return m_headers.getHeaderNames();
    }

    public boolean containsHeader(String name)
    {
        return m_headers.containsHeader(name);
    }

    public BasicHeaders getHeaders()
    {
        return new BasicHeaders(m_headers);
    }

    public void setHeaders(BasicHeaders headers)
    {
        m_headers = new BasicHeaders(headers);
    }

    private void nextChunk() throws IOException
    {
        String line = readLine();
        if (line == null)
        {
            throw new EOFException("request body cut short");
        }
        int end = line.indexOf(';');
        String size = (end < 0 ? line : line.substring(0, end)).trim();
        try
        {
            m_remaining = Long.parseLong(size, 16);
        }
        catch (NumberFormatException e)
        {
            throw new IOException("bad chunk size: " + line);
        }
        if (m_remaining == 0)
        {
            m_ended = true;
            readHeaders(false); // trailer
        }
    }

    /**
     * Reads header lines up to the empty line, joining continuation lines.
     * Values of the Accept* headers are lists: each element is kept as one value.
     */
    private void readHeaders(boolean keep) throws IOException
    {
        String line = readLine();
        String name = null;
        String value = null;
        while (line != null && line.length() > 0)
        {
            if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && name != null)
            {
                value = value + " " + line.trim();
            }
            else
            {
                addHeader(name, value, keep);
                int colon = line.indexOf(':');
                if (colon <= 0)
                {
                    throw new IOException("bad header: " + line);
                }
                name = line.substring(0, colon).trim();
                value = line.substring(colon + 1).trim();
            }
            line = readLine();
        }
        addHeader(name, value, keep);
    }

    private void addHeader(String name, String value, boolean keep)
    {
        if (name == null || !keep)
        {
            return;
        }
        if (name.regionMatches(true, 0, "Accept", 0, 6))
        {
            StringTokenizer elements = new StringTokenizer(value, ",");
            while (elements.hasMoreTokens())
            {
                String element = elements.nextToken().trim();
                if (element.length() > 0)
                {
                    m_headers.addHeader(name, element);
                }
            }
        }
        else
        {
            m_headers.addHeader(name, value);
        }
    }

    /** A line in ISO-8859-1 without its CRLF or LF; null at the end of the stream. */
    private String readLine() throws IOException
    {
        StringBuffer line = new StringBuffer();
        int c = m_in.read();
        if (c < 0)
        {
            return null;
        }
        while (c >= 0 && c != '\n')
        {
            line.append((char)c);
            c = m_in.read();
        }
        int length = line.length();
        if (length > 0 && line.charAt(length - 1) == '\r')
        {
            line.setLength(length - 1);
        }
        return line.toString();
    }
}
