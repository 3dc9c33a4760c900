/*
 * Wraps an HTTP request so that every dispatcher obtained through getRequestDispatcher is a
 * JspRequestDispatcherWrapper, which clears the executing-JSP flag around forward and include.
 */
package com.hp.mwlabs.j2ee.containers.servlet.jsp;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Request wrapper handing out {@link JspRequestDispatcherWrapper} objects.
 * 
 * @see JspRequestDispatcherWrapper
 */
public class JspRequestWrapper extends HttpServletRequestWrapper
{
    public JspRequestWrapper(HttpServletRequest request) {
        super(request);
    }
    
    public RequestDispatcher getRequestDispatcher(String path) {
        RequestDispatcher dispatcher = this.getRequest().getRequestDispatcher(path);
        // A null dispatcher from the wrapped request stays null instead of being wrapped, so
        // callers keep their own null check.
        return dispatcher != null ? new JspRequestDispatcherWrapper(dispatcher) : null;
    }
}
