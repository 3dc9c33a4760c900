package com.hp.mwlabs.j2ee.containers.servlet.jsp;

import com.hp.mw.common.io.LocalizedIOException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspWriter;

/**
 * Servlet JspWriter implementation.
 *
 */
public final class JspWriterImpl extends JspWriter {

	/**
	 * Class identifier.
	 */
	public static final String CLASS = JspWriterImpl.class.getName();

	/**
	 * {@link IOException IOException} message identifier: writer is closed.
	 * 
	 * @see IOException
	 */
	private static final String MESSAGE_CLOSED_WRITER		= "closedWriter";
	/**
	 * {@link IOException IOException} message identifier: writer has already
	 * been flushed.
	 * 
	 * @see IOException
	 */
	private static final String MESSAGE_ALREADY_FLUSHED	= "alreadyFlushed";
	/**
	 * {@link IOException IOException} message identifier: buffer has overflowed.
	 * 
	 * @see IOException
	 */
	private static final String MESSAGE_BUFFER_OVERFLOW	= "bufferOverflow";

	/**
	 * Servlet Response object to which this writer is attached.
	 *
	 * @see ServletResponse
	 */
	private ServletResponse m_response;
	/**
	 * In-memory buffer used to store output until flush.
	 *
	 * @see StringBuffer
	 */
	private StringBuffer m_buffer;
	/**
	 * Characters used to begin a new line.
	 */
	private String m_newLine;
	/**
	 * Flag used to indicate if writer is closed.
	 */
	private boolean m_closed;
	/**
	 * Print writer used by this writer.
	 */
	private PrintWriter m_writer;
	/**
	 * Flag used to indicate if writer has been flushed.
	 */
	private boolean m_flushed;


	/**
	 * Constructs a new <code>JspWriterImpl</code>.
	 *
	 * @see javax.servlet.jsp.JspWriter#JspWriter(int,boolean)
	 */
	public JspWriterImpl() {
		// JspWriter.NO_BUFFER is 0, so until setBufferSize is called every write reaches the size
		// limit at once and is either flushed or rejected.
		super(JspWriter.NO_BUFFER, false);

		m_response = null;
		m_buffer = new StringBuffer(8192);

		m_newLine = System.getProperty("line.separator", "\n");

		// Starts closed: every write throws until setResponse is given a non-null response.
		m_closed = true;
		m_writer = null;
		m_flushed = false;
	}

	/**
	 * Sets the servlet response to which this writer is bound. All output is
	 * directed to this response.
	 *
	 * @param response ServletResponse
	 * @see ServletResponse
	 */
	public void setResponse(ServletResponse response) {
		// Resets all state so one instance can serve successive responses. Anything still buffered
		// is discarded, not sent.
		if (response != null) {
			m_response = response;
			m_closed = false;
		} else {
			m_response = null;
			m_closed = true;
		}
		m_buffer.setLength(0);
		// The response's writer is obtained lazily on the first flush.
		m_writer = null;
		m_flushed = false;
	}

	/**
	 * Sets the writer's buffer size.
	 *
	 * @param newSize <code>int</code> new size
	 */
	public void setBufferSize(int newSize) {
		// Only the limit changes; the buffer is not reallocated, and the new size applies from the
		// next write.
		super.bufferSize = newSize;
	}

	/**
	 * Sets the writer's auto-flush setting.
	 *
	 * @param autoFlush If <code>true</code>, auto-flush is enabled.
	 * @see #isAutoFlush() 
	 */
	public void setAutoFlush(boolean autoFlush) {
		super.autoFlush = autoFlush;
	}

	/** 
	 * Gets the number of remaining characters in this writer's buffer.
	 * 
	 * @return <code>int</code>, number of characters
	 */
	public final int getRemaining() {
		// The size may be set below what is already buffered, so the difference is clamped.
		// Example: size 100 with 120 buffered gives 0.
		int remaining = getBufferSize() - m_buffer.length();
		if (remaining < 0) {
			remaining = 0;
		}
		return remaining;		
	}

	/**
	 * Clears the buffer and prepares this object for the next streaming session.
	 * <p>
	 * Note: If this writer has already been flushed, it cannot be cleared.
	 * 
	 * @throws IOException If the writer is closed or has already been flushed
	 */
	public final synchronized void clear() throws IOException {
		checkClosed();
		// Once anything has been flushed, clear() refuses, since that output has already gone to
		// the response. clearBuffer() still empties what remains.
		if (m_flushed == false) {
			m_buffer.setLength(0);
		} else {
			// Buffer has already been flushed!
			throw new LocalizedIOException(CLASS, MESSAGE_ALREADY_FLUSHED);
		}
	}

	/** 
	 * Empties the buffer without setting a fixed state.
	 * 
	 * @throws IOException If the writer is closed
	 * @see #clear()
	 */
	public final synchronized void clearBuffer() throws IOException {
		checkClosed();
		m_buffer.setLength(0);
	}

	/**
	 * Inserts a newline into the JSP stream.
	 *
	 * @throws IOException If an I/O error occurs
	 * @see #m_newLine
	 */
	public final void newLine() throws IOException {
		write(m_newLine);
	}


	/**
	 * Prints a boolean value into the JSP stream.
	 *
	 * @param b <code>boolean</code> value
	 * @throws IOException If an I/O error occurs
	 */
	public final void print(boolean b) throws IOException {
		write(b ? "true" : "false");
	}

	/**
	 * Prints a character into the JSP stream.
	 *
	 * @param c <code>char</code> value
	 * @throws IOException If an I/O error occurs
	 */
	public final void print(char c) throws IOException {
		write(new char[] { c });
	}

	/**
	 * Prints a character array into the JSP stream.
	 *
	 * @param s <code>char[]</code> array
	 * @throws IOException If an I/O error occurs
	 */
	public final void print(char[] s) throws IOException {
		write(s);
	}

	/**
	 * Prints a double value into the JSP stream.
	 *
	 * @param d <code>double</code> value
	 * @throws IOException If an I/O error occurs
	 */
	public final void print(double d) throws IOException {
		print(Double.toString(d));
	}

	/**
	 * Prints a float value into the JSP stream.
	 *
	 * @param f <code>float</code> value
	 * @throws IOException If an I/O error occurs
	 */
	public final void print(float f) throws IOException {
		print(Float.toString(f));
	}

	/**
	 * Prints an int value into the JSP stream.
	 *
	 * @param i <code>int</code> value
	 * @throws IOException If an I/O error occurs
	 */
	public final void print(int i) throws IOException {
		print(Integer.toString(i));
	}

	/**
	 * Prints a long value into the JSP stream.
	 *
	 * @param l <code>long</code> value
	 * @throws IOException If an I/O error occurs
	 */
	public final void print(long l) throws IOException {
		print(Long.toString(l));
	}

	/**
	 * Prints an object value into the JSP stream.
	 *
	 * @param obj <code>Object</code> value
	 * @throws IOException If an I/O error occurs
	 */
	public final void print(Object obj) throws IOException {
		// A null object prints as "null", the same as a null String.
		print((obj != null) ? obj.toString() : "null");
	}

	/**
	 * Prints a string into the JSP stream.
	 * 
	 * @param s <code>String</code> value
	 * @throws IOException If an I/O error occurs
	 */
	public final void print(String s) throws IOException {
		write((s != null) ? s : "null");
	}


	/**
	 * Prints a line termination sequence into the JSP stream.
	 *
	 * @throws IOException If an I/O error occurs
	 */
	public final void println() throws IOException {
		newLine();
	}

	/**
	 * Prints a boolean value into the JSP stream.
	 *
	 * @param b <code>boolean</code> value
	 * @throws IOException If an I/O error occurs
	 */
	public final void println(boolean b) throws IOException {
		// Value and line separator are joined first so they go out in one write with one size
		// check.
		print((b == true) ? new StringBuffer().append("true").append(m_newLine).toString() : new StringBuffer().append("false").append(m_newLine).toString());
	}

	/**
	 * Prints a character into the JSP stream.
	 *
	 * @param c <code>char</code> value
	 * @throws IOException If an I/O error occurs
	 */
	public final void println(char c) throws IOException {
		println(new char[] { c });
	}

	/**
	 * Prints a character array into the JSP stream.
	 *
	 * @param s <code>char[]</code> array
	 * @throws IOException If an I/O error occurs
	 */
	public final void println(char[] s) throws IOException {
		print(new StringBuffer().append(new String(s)).append(m_newLine).toString());
	}

	/**
	 * Prints a double value into the JSP stream.
	 *
	 * @param d <code>double</code> value
	 * @throws IOException If an I/O error occurs
	 */
	public final void println(double d) throws IOException {
		print(new StringBuffer().append(Double.toString(d)).append(m_newLine).toString());
	}

	/**
	 * Prints a float value into the JSP stream.
	 *
	 * @param f <code>float</code> value
	 * @throws IOException If an I/O error occurs
	 */
	public final void println(float f) throws IOException {
		print(new StringBuffer().append(Float.toString(f)).append(m_newLine).toString());
	}

	/**
	 * Prints an int value into the JSP stream.
	 *
	 * @param i <code>int</code> value
	 * @throws IOException If an I/O error occurs
	 */
	public final void println(int i) throws IOException {
		print(new StringBuffer().append(Integer.toString(i)).append(m_newLine).toString());
	}

	/**
	 * Prints a long value into the JSP stream.
	 *
	 * @param l <code>long</code> value
	 * @throws IOException If an I/O error occurs
	 */
	public final void println(long l) throws IOException {
		print(new StringBuffer().append(Long.toString(l)).append(m_newLine).toString());
	}

	/**
	 * Prints an object value into the JSP stream.
	 *
	 * @param obj <code>Object</code> value
	 * @throws IOException If an I/O error occurs
	 */
	public final void println(Object obj) throws IOException {
		print(new StringBuffer().append((obj != null) ? obj.toString() : "null").append(m_newLine).toString());
	}

	/**
	 * Prints a string into the JSP stream.
	 *
	 * @param s <code>String</code> value
	 * @throws IOException If an I/O error occurs
	 */
	public final void println(String s) throws IOException {
		write(new StringBuffer().append((s != null) ? s : "null").append(m_newLine).toString());
	}


	/**
	 * Writes a subset of a character array to the JSP stream.
	 * 
	 * @param s   <code>char[]</code> array
	 * @param off <code>int</code> offset within array where start of data is located
	 * @param len <code>int</code> length of data to write
	 * @throws IOException If the writer is closed or the buffer overflows
	 * @see Writer
	 */
	public final synchronized void write(char[] s, int off, int len) throws IOException {
		// print, println and newLine all reach this method through java.io.Writer's write(String)
		// and write(char[]), so the closed check and size check apply to every call.
		checkClosed();
		// The whole chunk is appended before the check, so a single write larger than the buffer
		// is accepted. Reaching exactly the size also triggers the check. Example: size 8 and 10
		// chars written: with auto-flush all 10 are sent; without it, the buffer, including
		// earlier content, is emptied and an overflow is thrown.
		m_buffer.append(s, off, len);
		// Check for flush condition - if we need too flush
		if (m_buffer.length() >= getBufferSize()) {
			if (isAutoFlush()) {
				flush();
			} else {
				m_buffer.setLength(0);
				throw new LocalizedIOException(CLASS, MESSAGE_BUFFER_OVERFLOW);
			}
		}
	}

	/**
	 * Attempts to clear out the output stream's buffer by causing any buffered
	 * data to be written out.
	 * 
	 * @throws IOException If the writer is closed or writing fails
	 */
	public synchronized void flush() throws IOException {
		checkClosed();
		if (m_writer == null) {
			// The executing-JSP flag is false only while getWriter runs and is set to true
			// afterwards regardless of its earlier value. If getWriter throws, the flag stays
			// false.
			JspIdentifier.setExecutingJsp(false);
			m_writer = m_response.getWriter();
			JspIdentifier.setExecutingJsp(true);
		}
		// If the response gives no writer, the buffer is kept, but the writer still counts as
		// flushed.
		if (m_writer != null) {
			if (m_buffer.length() > 0) {
				m_writer.write(m_buffer.toString());
				m_buffer.setLength(0);
			}
		}
		m_flushed = true;
	}

	/**
	 * Closes the JSP Stream and releases allocated resources.<br>
	 * Note: This will cause any buffered content to be flushed into Servlet output.
	 * 
	 * @throws IOException If there is an error closing the writer
	 * @see #flush()
	 */
	public synchronized void close() throws IOException {
		// Closing twice does nothing. Flush runs before state is released so buffered output
		// reaches the response; if flush throws, the writer stays open.
		if (m_closed == false) {
			flush();
			m_closed = true;
			m_response = null;
			m_writer = null;
			m_buffer.setLength(0);
		}
	}


	/**
	 * Checks to see if this writer has been closed.
	 * 
	 * @throws IOException If this writer has been closed
	 */
	protected void checkClosed() throws IOException {
		if (m_closed) {
			// Stream is closed!
			throw new LocalizedIOException(CLASS, JspWriterImpl.MESSAGE_CLOSED_WRITER);
		}
	}

	/** 
	 * Returns string representation of the object.
	 * 
	 * @return <code>String</code> representation of object
	 */
	public String toString() {
		return getClass().getName();
	}
}
