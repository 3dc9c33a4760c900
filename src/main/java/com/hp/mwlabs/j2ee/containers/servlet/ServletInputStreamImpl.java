/*
 * Servlet-facing input stream for a request body that reads from the wrapped RequestInputStream
 * but stops at the declared content length. Before every read, a running count of bytes read is
 * compared with that length, so the stream reports end of data even if more bytes follow on the
 * connection. A content length of -1 removes the limit. After close the wrapped reference is
 * dropped, and every read fails through checkClosed.
 */
package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mw.common.io.LocalizedIOException;
import com.hp.mwlabs.as.io.RequestInputStream;

import java.io.IOException;

import javax.servlet.ServletInputStream;

public final class ServletInputStreamImpl extends ServletInputStream {

    private static final String MESSAGE_CLOSED = "closed";
    public static final String CLASS = ServletInputStreamImpl.class.getName();

    private RequestInputStream  m_requestInputStream;
    private int                 m_contentLength;
    /**
     * Bytes handed out so far; only reads that return data increase it.
     */
    private int                 m_bytesRead;


    public ServletInputStreamImpl(RequestInputStream requestInputStream, int contentLength) {
        super();
        m_requestInputStream = requestInputStream;
        m_contentLength = contentLength;
        m_bytesRead = 0;
    }

    public final RequestInputStream getRequestInputStream() {
        return m_requestInputStream;
    }

    public synchronized final int read() throws IOException {
        checkClosed();
        int value;
        if ((m_bytesRead >= m_contentLength) && (m_contentLength >= 0)) {
            value = -1;
        } else {
            value = m_requestInputStream.read();
            if (value != -1) m_bytesRead++;
        }
        return value;
    }

    public synchronized final int read(byte[] b, int offset, int length) throws IOException {
        checkClosed();
        int readLength;
        if ((m_bytesRead >= m_contentLength) && (m_contentLength >= 0)) {
            readLength = -1;
        } else {
            int l;
            if (m_contentLength != -1) {
                // Caps the request at the bytes still allowed: with contentLength 100, 90 bytes
                // read and length 50, only 10 bytes are asked for.
                l = Math.min(length, m_contentLength - m_bytesRead);
            } else {
                l = length;
            }
            readLength = m_requestInputStream.read(b, offset, l);
            if (readLength > 0) m_bytesRead += readLength;
        }
        return readLength;
    }

    public synchronized final void close() throws IOException {
        // Closing only discards the reference; the underlying request stream is not closed here.
        if (m_requestInputStream != null) m_requestInputStream = null;
    }

    protected final void checkClosed() throws IOException {
        if (m_requestInputStream == null) throw new LocalizedIOException(CLASS, MESSAGE_CLOSED);
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer(this.getClass().getName());
        buffer.append("[");
        buffer.append("requestInputStream=");
        buffer.append(getRequestInputStream());
        buffer.append("]");
        return buffer.toString();
    }

}
