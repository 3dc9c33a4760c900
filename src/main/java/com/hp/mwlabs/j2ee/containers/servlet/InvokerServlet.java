package com.hp.mwlabs.j2ee.containers.servlet;

import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet performs the invocation of unmapped servlets in a
 * webapp.  If a request for a servlet is received which cannot be
 * mapped to an existing servlet, then the servlet class name is
 * assumed to be specified by the request URI.
 *
 * For example, if a request is received for a servlet
 * <code>foo.test</code>, but there is no servlet mapped to the
 * <code>foo.test</code>, then the container passes the request to the
 * invoker servlet which will attempt to invoke a servlet named
 * <code>foo.test</code>.
 *
 */
public class InvokerServlet
    extends HttpServlet
{
    public static final String CLASS = InvokerServlet.class.getName();
    private static final String ATTR_PATH_INFO = "javax.servlet.include.path_info";
    private static final String ATTR_SERVLET_PATH = "javax.servlet.include.servlet_path";
    /**
     * The configuration for this servlet.
     */
    protected ServletConfig m_config;
    public void init(final ServletConfig config) throws ServletException
    {
        super.init(config);
        // Kept so invoked servlets share this servlet's context.
        this.m_config = config;
    }
    public void service(final HttpServletRequest request, final HttpServletResponse response)
        throws ServletException, IOException
    {
	/**
	 * Determine the "servlet path" to the servlet to invoke.
	 * First, check for an include path info, then for an
	 * include servlet path, then for the request's own path
	 * info, and finally for the request's servlet path.
	 */
	String servletPath = (String) request.getAttribute(ATTR_PATH_INFO);
	// Include attributes win over the request's own paths so that an included invocation resolves
	// the included target, not the outer request.
	if (servletPath == null)
	{
	    servletPath = (String) request.getAttribute(ATTR_SERVLET_PATH);
	    if (servletPath == null)
	    {
		servletPath = request.getPathInfo();
		if (servletPath == null)
		    servletPath = request.getServletPath();
	    }
	}
	// For example, "/foo/test/" becomes "foo/test" and then the class name "foo.test"; an empty or
	// "/" path yields "", which fails to load and gives a 404.
	if (servletPath != null)
	{
	    /**
	     * The leading '/' character, if present, must
	     * be removed to obtain the named servlet.
	     */
	    if (servletPath.startsWith("/"))
		servletPath = servletPath.substring(1);
	    /**
	     * If there is a trailing '/', remove it.
	     */
	    if (servletPath.endsWith("/"))
		servletPath = servletPath.substring(0, servletPath.length() - 1);
	    /**
	     * Convert all '/' in the servlet name to '.' to
	     * obtain the class name.
	     */
	    final String servletClass = servletPath.replace('/', '.');
	    try
	    {
		/**
		 * Only a servlet class of the webapp itself (the context
		 * class loader's own, not one it delegates to) may be invoked.
		 */
		final ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// initialize is false so that no static initializer of the named class runs before the
		// loader and type check below has accepted it.
		final Class theClass = Class.forName(servletClass, false, loader);
		// Classes reached through a parent loader are refused even when they implement Servlet,
		// and any refusal is reported as ClassNotFoundException so it becomes a 404.
		if (theClass.getClassLoader() != loader || !Servlet.class.isAssignableFrom(theClass))
		    throw new ClassNotFoundException(servletClass);
		// A new instance is created, initialised and destroyed for every request, so invoked
		// servlets keep no state between requests.
		final Servlet servlet = (Servlet) theClass.newInstance();
		servlet.init(new AnonymousServletConfig(m_config, servletClass));
		try
		{
		    servlet.service(request, response);
		}
		finally
		{
		    // In finally so destroy runs even when service throws; it is skipped when init throws.
		    servlet.destroy();
		}
	    }
	    catch (final ClassNotFoundException exception)
	    {
		response.sendError(HttpServletResponse.SC_NOT_FOUND, exception.toString());
	    }
	    catch (final InstantiationException exception)
	    {
		response.sendError(HttpServletResponse.SC_NOT_FOUND, exception.toString());
	    }
	    catch (final IllegalAccessException exception)
	    {
		response.sendError(HttpServletResponse.SC_NOT_FOUND, exception.toString());
	    }
	}
	else
	{
	    //with no path, we send a SC_NOT_FOUND
	    response.sendError(HttpServletResponse.SC_NOT_FOUND);
	}
    }
    private class AnonymousServletConfig
        implements ServletConfig
    {
        protected final EmptyEnumeration m_emptyEnumeration = new EmptyEnumeration();
        protected ServletConfig m_parent;
        protected String m_className;
        public AnonymousServletConfig(final ServletConfig config, final String className)
        {
            m_parent = config;
            m_className = className;
        }
        /**
         * Invoked servlets never receive init parameters.
         */
        public String getInitParameter(final String name)
        {
            return null;
        }
        public Enumeration getInitParameterNames()
        {
            return m_emptyEnumeration;
        }
        public ServletContext getServletContext()
        {
            return m_parent.getServletContext();
        }
        public String getServletName()
        {
            // The servlet name is its class name.
            return m_className;
        }
        private class EmptyEnumeration
            implements Enumeration
        {
            public boolean hasMoreElements()
            {
                return false;
            }
            public Object nextElement()
                throws NoSuchElementException
            {
                throw new NoSuchElementException();
            }
        }
    }
}
