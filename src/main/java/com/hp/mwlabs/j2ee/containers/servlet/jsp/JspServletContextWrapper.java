/*
 * Delegates every ServletContext method to the wrapped context and changes only the three methods
 * that hand out dispatchers or other contexts. getRequestDispatcher and getNamedDispatcher wrap
 * any result in JspRequestDispatcherWrapper, and getContext wraps another context in this class,
 * so code that reaches a second context through it still gets wrapped dispatchers. All other
 * calls, including attributes, resources and logging, pass straight through, and the wrapper keeps
 * no state beyond the wrapped context.
 */
package com.hp.mwlabs.j2ee.containers.servlet.jsp;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * Override behaviour of {@link RequestDispatcher} objects used by JSPs.
 * <p>
 * Every RequestDispatcher and ServletContext handed out is wrapped, so that
 * the JSP response restrictions are managed around <i>forward()</i> and
 * <i>include()</i>.
 * 
 * @see JspRequestWrapper
 * @see JspServletConfigWrapper
 */
public class JspServletContextWrapper implements ServletContext
{
    /**
     * Set once in the constructor and never checked for null, so every delegating call needs a
     * non-null context.
     */
    protected ServletContext m_impl;
    
    public JspServletContextWrapper(ServletContext impl) {
        m_impl = impl;
    }
    
    public Object getAttribute(String name) {
        return m_impl.getAttribute(name);
    }
    
    public Enumeration getAttributeNames() {
        return m_impl.getAttributeNames();
    }
    
    public ServletContext getContext(String uripath) {
        ServletContext context = m_impl.getContext(uripath);
        // A null result passes through unchanged; a non-null one is wrapped again so the
        // dispatchers it creates also toggle the JspIdentifier flags.
        return context != null ? new JspServletContextWrapper(context) : null;
    }
    
    public String getInitParameter(String name) {
        return m_impl.getInitParameter(name);
    }
    
    public Enumeration getInitParameterNames() {
        return m_impl.getInitParameterNames();
    }
    
    public int getMajorVersion() {
        return m_impl.getMajorVersion();
    }
    
    public String getMimeType(String file) {
        return m_impl.getMimeType(file);
    }
    
    public int getMinorVersion() {
        return m_impl.getMinorVersion();
    }
    
    public RequestDispatcher getNamedDispatcher(String name) {
        RequestDispatcher dispatcher = m_impl.getNamedDispatcher(name);
        // Named dispatchers get the same wrapping as path dispatchers, so forward and include
        // through either route set the executing-JSP flag to false and back to true afterwards.
        return dispatcher != null ? new JspRequestDispatcherWrapper(dispatcher) : null;
    }
    
    public String getRealPath(String path) {
        return m_impl.getRealPath(path);
    }
    
    public RequestDispatcher getRequestDispatcher(String path) {
        RequestDispatcher dispatcher = m_impl.getRequestDispatcher(path);
        // Same pattern as getNamedDispatcher: only a non-null dispatcher is wrapped.
        return dispatcher != null ? new JspRequestDispatcherWrapper(dispatcher) : null;
    }
    
    public URL getResource(String path) throws MalformedURLException {
        return m_impl.getResource(path);
    }
    
    public InputStream getResourceAsStream(String path) {
        return m_impl.getResourceAsStream(path);
    }
    
    public Set getResourcePaths(String path) {
        return m_impl.getResourcePaths(path);
    }
    
    public String getServerInfo() {
        return m_impl.getServerInfo();
    }
    
    public Servlet getServlet(String name) throws ServletException {
        return m_impl.getServlet(name);
    }
    
    public String getServletContextName() {
        return m_impl.getServletContextName();
    }
    
    public Enumeration getServletNames() {
        return m_impl.getServletNames();
    }
    
    public Enumeration getServlets() {
        return m_impl.getServlets();
    }
    
    public void log(Exception exception, String msg) {
        m_impl.log(exception, msg);
    }
    
    public void log(String msg) {
        m_impl.log(msg);
    }
    
    public void log(String message, Throwable throwable) {
        m_impl.log(message, throwable);
    }
    
    public void removeAttribute(String name) {
        m_impl.removeAttribute(name);
    }
    
    public void setAttribute(String name, Object object) {
        // Attributes are stored on the wrapped context, so values set here are visible to callers
        // using that context directly.
        m_impl.setAttribute(name, object);
    }    
}
