package com.hp.mwlabs.j2ee.containers.servlet.jsp;

import com.hp.mw.common.io.LocalizedIOException;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Convenience class for blocking access to the Writer/OutputStream objects associated
 * with the Response. Controlled by {@link JspIdentifier} class.
 * 
 * @see JspIdentifier
 */
public class JspResponseWrapper extends HttpServletResponseWrapper
{
    
    static Class jspResponseWrapperClass;
    
    /** Debugging support. */
    public static final String CLASS = ( jspResponseWrapperClass == null ? (jspResponseWrapperClass = classForName("com.hp.mwlabs.j2ee.containers.servlet.jsp.JspResponseWrapper")) : jspResponseWrapperClass ).getName();
    
    public JspResponseWrapper(HttpServletResponse impl) {
        super(impl);
    }
    
    public PrintWriter getWriter() throws IOException {
        if ( JspIdentifier.isExecutingJsp() ) {
            throw new LocalizedIOException(CLASS, "notAllowed" );
        }
        return this.getResponse().getWriter();
    }
    
    public ServletOutputStream getOutputStream() throws IOException {
        if ( JspIdentifier.isExecutingJsp() ) {
            throw new LocalizedIOException(CLASS, "notAllowed" );
        }
        return this.getResponse().getOutputStream();
    }
    
	/**
	 * Convenience method, returns the Class object represented by the
	 * specified string.
	 * <p> 
	 * Provides a wrapper round {@link Class#forName}, resulting in a
	 * {@link NoClassDefFoundError} rather than a {@link ClassNotFoundException}.
	 * 
	 * @param className the name of the desired Class.
	 * @return the Class object represented by the specified string.
	 * 
	 * @throws NoClassDefFoundError if there was no Class for the specified name.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}

}
