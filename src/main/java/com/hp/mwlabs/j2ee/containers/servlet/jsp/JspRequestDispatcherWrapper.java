package com.hp.mwlabs.j2ee.containers.servlet.jsp;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * RequestDispatcher used by JSP pages; lifts the response restrictions while
 * the wrapped dispatcher runs and restores them afterwards.
 * 
 * @see JspIdentifier
 */
public class JspRequestDispatcherWrapper implements RequestDispatcher
{
    
    protected RequestDispatcher m_impl;
    
    public JspRequestDispatcherWrapper(RequestDispatcher impl) {
        m_impl = impl;
    }
    
    public void forward(ServletRequest request, ServletResponse
    response) throws
    IOException,
    ServletException {
        
        JspIdentifier.unsetJsp();
        // disable restrictions (of allowable use of response object)
        JspIdentifier.setExecutingJsp(false);
        m_impl.forward(request, response);
        // enable restrictions (of allowable use of response object)
        JspIdentifier.setExecutingJsp(true);
        JspIdentifier.setJsp();
    }
    
    public void include(ServletRequest request, ServletResponse
    response) throws
    IOException,
    ServletException {
        JspIdentifier.setExecutingJsp(false);
        m_impl.include(request, response);
        JspIdentifier.setExecutingJsp(true);
    }
}
