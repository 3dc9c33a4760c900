/*
 * Collects everything written to a tag body in an in-memory character buffer instead of passing it
 * on to the enclosing writer. Every print and println variant turns its value into text and hands
 * it to write, whose default Writer paths end in the synchronized write(char[], int, int) that
 * appends to the buffer. getString, getReader and writeOut read the whole buffer, while clear and
 * clearBuffer empty it.
 */
package com.hp.mwlabs.j2ee.containers.servlet.jsp.tagext;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

/** 
 * Body content of a JSP tag that keeps everything written to it
 * in an in-memory buffer.
 */
public final class BodyContentImpl extends BodyContent {

    public static final String CLASS = BodyContentImpl.class.getName();

    /**
     * Starts with room for 8*1024 = 8192 characters and grows as more text is appended.
     */
    private StringBuffer m_buffer = new StringBuffer(8*1024);
    private String m_newLine = System.getProperty("line.separator");

    public BodyContentImpl(JspWriter writer) {
        super(writer);
        // System.getProperty returns null when the property is unset, so "\n" is used instead and
        // println never appends the text "null".
        if (m_newLine == null) {
            m_newLine = "\n";
        }
    }

    // JspWriter Implementation

    public final synchronized void clear() throws IOException {
        clearBuffer();
    }

    public final synchronized void clearBuffer() throws IOException {
        m_buffer.setLength(0);
    }

    /**
     * There is no fixed-size buffer to count against, so no remaining space is reported.
     */
    public final int getRemaining() {
        return 0;
    }

    public final void newLine() throws IOException {
        write(m_newLine);
    }

    public final void print(boolean b) throws IOException {
        write(b ? "true" : "false");
    }

    public final void print(char c) throws IOException {
        char[] cbuf = { c };
        write(cbuf);
    }

    public final void print(char cbuf[]) throws IOException {
        write(cbuf);
    }

    public final void print(double d) throws IOException {
        print(Double.toString(d));
    }

    public final void print(float f) throws IOException {
        print(Float.toString(f));
    }

    public final void print(int i) throws IOException {
        print(Integer.toString(i));
    }

    public final void print(long l) throws IOException {
        print(Long.toString(l));
    }

    public final void print(Object obj) throws IOException {
        // A null object prints as the text "null", the same as a null String in print(String).
        print(obj != null ? obj.toString() : "null");
    }

    public final void print(String str) throws IOException {
        write(str != null ? str : "null");
    }

    public void println() throws IOException {
        newLine();
    }

    public final void println(boolean b) throws IOException {
        print(b ? "true"+m_newLine : "false"+m_newLine);
    }

    public final void println(char c) throws IOException {
        char[] cbuf = { c };
        print(new String(cbuf)+m_newLine);
    }

    public final void println(char cbuf[]) throws IOException {
        print(new String(cbuf)+m_newLine);
    }

    public final void println(double d) throws IOException {
        print(Double.toString(d)+m_newLine);
    }

    public final void println(float f) throws IOException {
        print(Float.toString(f)+m_newLine);
    }

    public final void println(int i) throws IOException {
        print(Integer.toString(i)+m_newLine);
    }

    public final void println(long l) throws IOException {
        print(Long.toString(l)+m_newLine);
    }

    public final void println(Object obj) throws IOException {
        print((obj != null ? obj.toString() : "null")+m_newLine);
    }

    public final void println(String str) throws IOException {
        write((str != null ? str : "null")+m_newLine);
    }

    public final synchronized void write(char cbuf[], int off, int len)
        throws IOException {

        // All output ends up here, and it is synchronized like clearBuffer so that an append and a
        // reset cannot interleave.
        m_buffer.append(cbuf, off, len);
    }

    // BodyContent Public Abstract Method Implementation

    public final void close() throws IOException {
        // the content stays in memory for the tag: nothing to flush or release
    }

    public final Reader getReader() {
        // The reader sees a copy of the buffer taken now, so text written later does not show up
        // in it.
        return new StringReader(m_buffer.toString());
    }

    public final String getString() {
        return m_buffer.toString();
    }

    /**
     * The buffer is not cleared afterwards, so calling this twice writes the content twice.
     */
    public final void writeOut(Writer writer) throws IOException {
        writer.write(m_buffer.toString());
    }

    public String toString() {
        // Returns only the class name, not the buffered text, which getString gives.
        return this.getClass().getName();
    }

} // class BodyContentImpl
