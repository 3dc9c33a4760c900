/*
 * Servlet output stream that forwards writes, buffer resets and flushes to the wrapped
 * ResponseOutputStream. Every operation is synchronized and starts with checkClosed, which throws
 * once close has set the wrapped reference to null. close flushes before dropping the reference,
 * so buffered response data reaches the underlying stream first. A second close does nothing.
 */
package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mw.common.io.LocalizedIOException;
import com.hp.mwlabs.as.io.ResponseOutputStream;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

public final class ServletOutputStreamImpl extends ServletOutputStream {

    private static final String MESSAGE_STREAM_CLOSED = "streamClosed";
    public static final String CLASS = ServletOutputStreamImpl.class.getName();

    /**
     * Null marks the closed state; both isClosed and checkClosed test this field.
     */
    private ResponseOutputStream m_responseOutputStream;

    public ServletOutputStreamImpl(ResponseOutputStream outputStream) {
        super();
        m_responseOutputStream = outputStream;
    }

    public final ResponseOutputStream getResponseOutputStream() {
        return m_responseOutputStream;
    }

    public synchronized final void write(int b) throws IOException {
        checkClosed();
        m_responseOutputStream.write(b);
    }

    public synchronized final void write(byte[] b, int offset, int length) throws IOException {
        checkClosed();
        m_responseOutputStream.write(b, offset, length);
    }

    public synchronized final void reset() throws IOException {
        checkClosed();
        m_responseOutputStream.reset();
    }

    public synchronized final void resetBuffer() throws IOException {
        checkClosed();
        m_responseOutputStream.resetBuffer();
    }

    public synchronized final void flush() throws IOException {
        checkClosed();
        m_responseOutputStream.flush();
    }

    public synchronized final void close() throws IOException {
        if (m_responseOutputStream != null) {
            // The flush must run while the reference is still set, because flush itself calls
            // checkClosed.
            flush();
            // The wrapped stream is not closed, only detached from this wrapper.
            m_responseOutputStream = null;
        }
    }

    protected final void checkClosed() throws IOException {
        if (m_responseOutputStream == null) throw new LocalizedIOException(CLASS, MESSAGE_STREAM_CLOSED);
    }

    public final boolean isClosed() {
        return m_responseOutputStream == null;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer(this.getClass().getName());
        buffer.append("[");
        buffer.append("responseOutputStream=");
        buffer.append(getResponseOutputStream());
        buffer.append("]");
        return buffer.toString();
    }

}
