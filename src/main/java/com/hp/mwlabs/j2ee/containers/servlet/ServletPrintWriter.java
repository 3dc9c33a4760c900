/*
 * PrintWriter over a ServletOutputStreamWriter that adds reset and resetBuffer. Both are handed to
 * that writer and from there to its response stream.
 */
package com.hp.mwlabs.j2ee.containers.servlet;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * This class isn't thread-safe.
 */
public final class ServletPrintWriter extends PrintWriter {

    public static final String CLASS = ServletPrintWriter.class.getName();

    private ServletOutputStreamWriter m_outputStreamWriter;

    public ServletPrintWriter(ServletOutputStreamWriter outputStreamWriter) {
        // Auto-flush is off, so println does not flush the response. Text goes straight to the
        // wrapped writer, and PrintWriter adds no buffering of its own.
        super(outputStreamWriter, false);
        m_outputStreamWriter = outputStreamWriter;
    }

    public final void reset() throws IOException {
        m_outputStreamWriter.reset();
    }

    public void resetBuffer() throws IOException {
        m_outputStreamWriter.resetBuffer();
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer(this.getClass().getName());
        buffer.append("[");
        buffer.append("outputStreamWriter=");
        buffer.append(m_outputStreamWriter);
        buffer.append("]");
        return buffer.toString();
    }

}
