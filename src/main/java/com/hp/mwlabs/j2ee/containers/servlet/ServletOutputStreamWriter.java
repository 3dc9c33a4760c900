/*
 * Character writer that encodes text with a sun.io CharToByteConverter for the requested encoding.
 * It writes the bytes straight to a ResponseOutputStream through a fixed 4096-byte buffer. Only
 * the char-array write is implemented here; Writer's other write methods reach it through Writer's
 * own defaults. reset, resetBuffer, flush and close are passed to the response stream unchanged.
 */
package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mwlabs.as.io.ResponseOutputStream;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import sun.io.CharToByteConverter;
import sun.io.ConversionBufferFullException;

/**
 * This class isn't thread-safe.
 */
public final class ServletOutputStreamWriter extends Writer {

    public static final String CLASS = ServletOutputStreamWriter.class.getName();

    private ResponseOutputStream m_responseOutputStream;
    private CharToByteConverter m_converter;
    private byte[] m_buffer;

    public ServletOutputStreamWriter(ResponseOutputStream outputStream, String encoding) throws UnsupportedEncodingException {
        // Passing the response stream to Writer makes it the lock object for this writer.
        super(outputStream);
        m_responseOutputStream = outputStream;
        // An unknown encoding name fails here with UnsupportedEncodingException, before any output
        // is written.
        m_converter = CharToByteConverter.getConverter(encoding);
        m_buffer = new byte[4096];
    }

    public final ResponseOutputStream getResponseOutputStream() {
        return m_responseOutputStream;
    }

    public final void write(char[] c, int offset, int length) throws IOException {
        if (length > 0) {
            int i = offset;
            int toI = offset + length;
            while (i < toI) {
                int bufferLength;
                try {
                    // Each pass takes at most as many characters as the buffer has bytes, so a
                    // single-byte encoding always fits in one conversion.
                    int nextI = i + m_buffer.length;
                    if (nextI > toI) nextI = toI;
                    bufferLength = m_converter.convertAny(c, i, nextI, m_buffer, 0, m_buffer.length);
                    i = nextI;
                } catch (ConversionBufferFullException e) {
                    // byte buffer filled up: write what fits and continue from where conversion stopped
                    i = m_converter.nextCharIndex();
                    bufferLength = m_converter.nextByteIndex();
                }
                // For example, 4096 characters that each encode to two bytes fill the buffer after
                // 2048 characters. Those 4096 bytes are written, and the next pass starts at the
                // 2049th character.
                m_responseOutputStream.write(m_buffer, 0, bufferLength);
            }
        }
    }

    public final void reset() throws IOException {
        m_responseOutputStream.reset();
    }

    public final void resetBuffer() throws IOException {
        m_responseOutputStream.resetBuffer();
    }

    public final void flush() throws IOException {
        m_responseOutputStream.flush();
    }

    public final void close() throws IOException {
        m_responseOutputStream.close();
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
