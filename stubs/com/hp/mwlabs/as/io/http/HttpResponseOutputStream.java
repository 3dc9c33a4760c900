// Stand-in for HP's application server: an HTTP/1.x response written to a connection: buffered body, status line and headers on commit.
package com.hp.mwlabs.as.io.http;

import com.hp.mwlabs.as.io.BasicHeaders;
import com.hp.mwlabs.as.io.ResponseOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * The host closes the connection after each response, so a response that is
 * committed before its length is known is sent with "Connection: close" and
 * ends with the connection; otherwise close() sends its Content-Length.
 */
public class HttpResponseOutputStream extends ResponseOutputStream
{
    private static final int DEFAULT_BUFFER_SIZE = 8192;

    private OutputStream m_out;
    private String m_protocol;
    private int m_statusCode = 200;
    private String m_reasonPhrase = "OK";
    private BasicHeaders m_headers = new BasicHeaders();
    private byte[] m_buffer = new byte[DEFAULT_BUFFER_SIZE];
    private int m_count;
    private boolean m_bodyWritten;
    private boolean m_committed;
    private boolean m_closed;

    /**
     * @param out the connection's stream
     * @param protocol the request's protocol, e.g. "HTTP/1.1"
     */
    public HttpResponseOutputStream(OutputStream out, String protocol)
    {
        m_out = out;
        m_protocol = protocol;
    }

    public void write(int b) throws IOException
    {
        write(new byte[] { (byte)b }, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        if (m_closed)
        {
            throw new IOException("response closed");
        }
        m_bodyWritten = true;
        if (m_count + len > m_buffer.length)
        {
            commit();
            m_out.write(m_buffer, 0, m_count);
            m_count = 0;
            if (len > m_buffer.length)
            {
                m_out.write(b, off, len);
                return;
            }
        }
        System.arraycopy(b, off, m_buffer, m_count, len);
        m_count += len;
    }

    public void flush() throws IOException
    {
        if (!m_closed)
        {
            commit();
            m_out.write(m_buffer, 0, m_count);
            m_count = 0;
            m_out.flush();
        }
    }

    /** Finishes the message; the connection itself is left to the host. */
    public void close() throws IOException
    {
        if (!m_closed)
        {
            if (!m_committed)
            {
                m_headers.setHeader("Content-Length", Integer.toString(m_count));
            }
            flush();
            m_closed = true;
        }
    }

    public void reset() throws IOException
    {
        resetBuffer();
        m_headers = new BasicHeaders();
        m_statusCode = 200;
        m_reasonPhrase = "OK";
    }

    public void resetBuffer() throws IOException
    {
        if (m_committed)
        {
            throw new IOException("response committed");
        }
        m_count = 0;
    }

    public void setBufferSize(int size) throws IOException
    {
        if (m_bodyWritten || m_committed)
        {
            throw new IOException("body already written");
        }
        m_buffer = new byte[Math.max(size, 1)];
    }

    public int getBufferSize()
    {
        return m_buffer.length;
    }

    public boolean areHeadersWritten()
    {
        return m_committed;
    }

    /** Ignored once committed. */
    public void setHeader(String name, String value)
    {
        if (!m_committed)
        {
            m_headers.setHeader(name, value);
        }
    }

    /** @throws IllegalStateException once committed */
    public void addHeader(String name, String value)
    {
        if (m_committed)
        {
            throw new IllegalStateException("response committed");
        }
        m_headers.addHeader(name, value);
    }

    public String getHeader(String name)
    {
        return m_headers.getHeader(name);
    }

    public boolean containsHeader(String name)
    {
        return m_headers.containsHeader(name);
    }

    public void setStatusCode(int statusCode)
    {
        if (!m_committed)
        {
            m_statusCode = statusCode;
        }
    }

    public void setReasonPhrase(String reasonPhrase)
    {
        if (!m_committed)
        {
            m_reasonPhrase = reasonPhrase;
        }
    }

    private void commit() throws IOException
    {
        if (m_committed)
        {
            return;
        }
        m_committed = true;
        if (!m_headers.containsHeader("Connection"))
        {
            m_headers.addHeader("Connection", "close");
        }
        StringBuffer head = new StringBuffer();
        head.append(m_protocol == null ? "HTTP/1.0" : m_protocol).append(' ').append(m_statusCode)
            .append(' ').append(m_reasonPhrase == null ? "" : m_reasonPhrase).append("\r\n");
        Enumeration names = m_headers.getHeaderNames();
        while (names.hasMoreElements())
        {
            String name = (String)names.nextElement();
            Enumeration values = m_headers.getHeaders(name);
            while (values.hasMoreElements())
            {
                head.append(name).append(": ").append(values.nextElement()).append("\r\n");
            }
        }
        head.append("\r\n");
        m_out.write(head.toString().getBytes("ISO-8859-1"));
    }
}
