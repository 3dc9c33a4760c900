/*
 * Guards the response's writer and output stream with the per-thread flag held in JspIdentifier:
 * while the current thread is marked as executing JSP code, both getters throw a localized
 * IOException instead of delegating to the wrapped response.
 */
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
    
    /** Debugging support. */
    public static final String CLASS = JspResponseWrapper.class.getName();
    
    public JspResponseWrapper(HttpServletResponse impl) {
        super(impl);
    }
    
    public PrintWriter getWriter() throws IOException {
        // isExecutingJsp stores false for a thread that has no flag yet, so a thread that never
        // set the flag gets the real writer.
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
}
