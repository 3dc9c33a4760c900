/*
 * Wraps a ServletConfig so JSP code sees the same init parameters and servlet name, but receives
 * its servlet context wrapped in a JspServletContextWrapper instead of the raw one.
 */
package com.hp.mwlabs.j2ee.containers.servlet.jsp;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * Simple delegation class.
 * <p>
 * @see JspRequestWrapper
 * @see JspServletContextWrapper
 */
public class JspServletConfigWrapper implements ServletConfig
{
    protected ServletConfig m_impl;
    
    public JspServletConfigWrapper(ServletConfig impl) {
        m_impl = impl;
    }
    
    public String getInitParameter(String name) {
        return m_impl.getInitParameter(name);
    }
    
    public Enumeration getInitParameterNames() {
        return m_impl.getInitParameterNames();
    }
    
    public ServletContext getServletContext() {
        // Each call builds a new wrapper around the delegate's context, so two calls return
        // distinct objects.
        return new JspServletContextWrapper(m_impl.getServletContext());
    }
    
    public String getServletName() {
        return m_impl.getServletName();
    }
}
