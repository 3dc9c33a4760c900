/*
 * Binds one request's servlet, config, context, request, response and optional session to an
 * instance through initialize, which must come before any other call, and unbinds them in release
 * so the instance can be bound again. The page scope is a private map that also holds the implicit
 * objects under their standard names. The request, session and application scopes are delegated to
 * the servlet objects themselves. Output goes to a root writer tied to the response, or to the top
 * of a stack of body contents. The OUT attribute is kept pointing at whichever writer is current.
 * Forwarding and error handling finish by swapping the root writer's response for one that
 * discards output.
 */
package com.hp.mwlabs.j2ee.containers.servlet.jsp;

import com.hp.mw.common.lang.LocalizedIllegalArgumentException;
import com.hp.mw.common.lang.LocalizedIllegalStateException;
import com.hp.mwlabs.j2ee.containers.servlet.jsp.tagext.BodyContentImpl;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Stack;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.ServletResponseWrapper;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.ExpressionEvaluator;
import javax.servlet.jsp.el.VariableResolver;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * The page context of a running JSP page: its implicit objects, the four
 * attribute scopes, its writers, and include, forward and error handling.
 * Instances are pooled by {@link JspFactoryImpl}.
 */
public class PageContextImpl extends PageContext
{
    public static final String CLASS = PageContextImpl.class.getName();

    private static final String MESSAGE_INVALID_SCOPE = "invalidScope";
    private static final String MESSAGE_NO_SESSION = "noSession";

    private Servlet m_servlet;
    private ServletConfig m_config;
    private ServletContext m_context;
    private ServletRequest m_request;
    private ServletResponse m_response;
    private HttpSession m_session;
    private String m_errorPageURL;
    /**
     * Created once and kept across release; initialize and release only change its response,
     * buffer size and auto-flush settings.
     */
    private JspWriterImpl m_out = new JspWriterImpl();
    /**
     * BodyContent objects from pushBody; the top one is the current writer, and an empty stack
     * means the root writer is current.
     */
    private Stack m_bodies = new Stack();
    /**
     * Page scope; it is never cleared by initialize, so it relies on a prior release to start a
     * new request empty.
     */
    private HashMap m_attributes = new HashMap();

    public PageContextImpl()
    {
    }

    /**
     * Fills the page scope with the implicit objects so that findAttribute and getAttribute can
     * reach them by name.
     */
    public void initialize(Servlet servlet, ServletRequest request, ServletResponse response, String errorPageURL,
                           boolean needsSession, int bufferSize, boolean autoFlush)
        throws IOException, IllegalStateException, IllegalArgumentException
    {
        m_servlet = servlet;
        m_config = servlet.getServletConfig();
        m_context = m_config.getServletContext();
        m_request = request;
        m_response = response;
        m_errorPageURL = errorPageURL;
        // With needsSession false the session stays null even if the request has one, so
        // session-scope access later throws. With true, the request must be an HttpServletRequest,
        // and a session is created if none exists.
        m_session = needsSession ? ((HttpServletRequest) request).getSession(true) : null;

        m_out.setResponse(response);
        m_out.setBufferSize(bufferSize);
        m_out.setAutoFlush(autoFlush);

        m_attributes.put(PAGE, servlet);
        m_attributes.put(PAGECONTEXT, this);
        m_attributes.put(REQUEST, request);
        m_attributes.put(RESPONSE, response);
        m_attributes.put(CONFIG, m_config);
        // SESSION is stored only when a session exists, so a sessionless page has no session
        // implicit object.
        if (m_session != null)
        {
            m_attributes.put(SESSION, m_session);
        }
        m_attributes.put(OUT, m_out);
        m_attributes.put(APPLICATION, m_context);
    }

    public void release()
    {
        m_bodies.clear();
        // Unhooks the root writer from the response of the finished request before the instance is
        // reused.
        m_out.setResponse(null);
        m_attributes.clear();
        m_servlet = null;
        m_config = null;
        m_context = null;
        m_request = null;
        m_response = null;
        m_session = null;
        m_errorPageURL = null;
    }

    public HttpSession getSession()
    {
        return m_session;
    }

    public Object getPage()
    {
        return m_servlet;
    }

    public ServletRequest getRequest()
    {
        return m_request;
    }

    public ServletResponse getResponse()
    {
        return m_response;
    }

    public Exception getException()
    {
        // Checks the JSP exception attribute first and then the servlet container's error
        // attribute. A Throwable that is not an Exception, such as an Error, is wrapped in a
        // JspException.
        Object exception = m_request.getAttribute(EXCEPTION);
        if (exception == null)
        {
            exception = m_request.getAttribute("javax.servlet.error.exception");
        }
        if (exception == null || exception instanceof Exception)
        {
            return (Exception) exception;
        }
        return new JspException((Throwable) exception);
    }

    public ServletConfig getServletConfig()
    {
        return m_config;
    }

    public ServletContext getServletContext()
    {
        return m_context;
    }

    public JspWriter getOut()
    {
        // Returns the innermost body pushed by pushBody, else the root writer.
        return m_bodies.isEmpty() ? m_out : (JspWriter) m_bodies.peek();
    }

    public BodyContent pushBody()
    {
        // The new body wraps the current writer as its enclosing writer: after two pushes, the
        // second body wraps the first and the first wraps the root writer.
        BodyContent body = new BodyContentImpl(getOut());
        m_bodies.push(body);
        m_attributes.put(OUT, body);
        return body;
    }

    public JspWriter popBody()
    {
        // Calls must pair with pushBody; on an empty stack, Stack.pop throws EmptyStackException.
        m_bodies.pop();
        JspWriter out = getOut();
        m_attributes.put(OUT, out);
        return out;
    }

    public ExpressionEvaluator getExpressionEvaluator()
    {
        return null;
    }

    public VariableResolver getVariableResolver()
    {
        return null;
    }

    public void include(String relativeUrlPath) throws ServletException, IOException
    {
        include(relativeUrlPath, true);
    }

    public void include(String relativeUrlPath, boolean flush) throws ServletException, IOException
    {
        // Only the root writer is flushed, so the page's earlier output reaches the response
        // before the included output. Inside a pushed body, nothing is flushed and the body keeps
        // its content.
        if (flush && m_bodies.isEmpty())
        {
            m_out.flush();
        }
        m_request.getRequestDispatcher(relativeUrlPath).include(m_request, m_response);
    }

    public void forward(String relativeUrlPath) throws ServletException, IOException
    {
        try
        {
            // Discards the page's buffered output before forwarding; if clearing fails, the
            // IOException is rethrown as an IllegalStateException carrying its message.
            m_out.clear();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e.getMessage());
        }
        forwardImpl(relativeUrlPath);
    }

    /**
     * Forwards the request; the page's writer then drops what the page still
     * writes, so that its final flush leaves the forwarded response alone.
     */
    private void forwardImpl(String path) throws ServletException, IOException
    {
        m_request.getRequestDispatcher(path).forward(m_request, m_response);
        // The writer is swapped only after forward returns, so the forwarded target still writes
        // to the real response.
        m_out.setResponse(new ServletResponseWrapper(m_response)
        {
            public PrintWriter getWriter()
            {
                return new PrintWriter(Writer.nullWriter());
            }
        });
    }

    public void handlePageException(Exception e) throws ServletException, IOException
    {
        handlePageException((Throwable) e);
    }

    public void handlePageException(Throwable t) throws ServletException, IOException
    {
        // the bodies of unfinished tags are dropped, so that the page can flush its writer
        m_bodies.clear();
        // Makes the root writer current again, because the unfinished bodies were just dropped.
        m_attributes.put(OUT, m_out);

        // With no error page, ServletException, IOException, RuntimeException and Error are
        // rethrown unchanged, and any other Throwable is wrapped in a ServletException.
        if (m_errorPageURL == null)
        {
            if (t instanceof ServletException)
            {
                throw (ServletException) t;
            }
            if (t instanceof IOException)
            {
                throw (IOException) t;
            }
            if (t instanceof RuntimeException)
            {
                throw (RuntimeException) t;
            }
            if (t instanceof Error)
            {
                throw (Error) t;
            }
            throw new ServletException(t);
        }

        // Request attributes for the error page: the throwable under both names, the request URI,
        // the servlet name and status 500.
        m_request.setAttribute(EXCEPTION, t);
        m_request.setAttribute("javax.servlet.error.exception", t);
        m_request.setAttribute("javax.servlet.error.request_uri", ((HttpServletRequest) m_request).getRequestURI());
        m_request.setAttribute("javax.servlet.error.servlet_name", m_config.getServletName());
        m_request.setAttribute("javax.servlet.error.status_code", new Integer(500));
        // A committed response can no longer be forwarded, so the error page is included; include
        // flushes the root writer first because the body stack is now empty. Otherwise, unsent
        // page output is cleared and the request is forwarded.
        if (m_response.isCommitted())
        {
            include(m_errorPageURL);
        }
        else
        {
            m_out.clearBuffer();
            forwardImpl(m_errorPageURL);
        }
    }

    public void setAttribute(String name, Object value)
    {
        setAttribute(name, value, PAGE_SCOPE);
    }

    public void setAttribute(String name, Object value, int scope)
    {
        if (name == null)
        {
            throw new NullPointerException();
        }
        // A null value removes the name from that scope instead. An unknown scope still throws,
        // because removeAttribute(name, scope) checks the scope too.
        if (value == null)
        {
            removeAttribute(name, scope);
            return;
        }
        switch (scope)
        {
            case PAGE_SCOPE:
                // Page scope shares its map with the implicit objects, so a name such as the OUT
                // constant here replaces one.
                m_attributes.put(name, value);
                break;
            case REQUEST_SCOPE:
                m_request.setAttribute(name, value);
                break;
            case SESSION_SCOPE:
                getSessionForScope().setAttribute(name, value);
                break;
            case APPLICATION_SCOPE:
                m_context.setAttribute(name, value);
                break;
            default:
                throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_SCOPE, new Integer(scope));
        }
    }

    public Object getAttribute(String name)
    {
        return getAttribute(name, PAGE_SCOPE);
    }

    public Object getAttribute(String name, int scope)
    {
        if (name == null)
        {
            throw new NullPointerException();
        }
        switch (scope)
        {
            case PAGE_SCOPE:
                return m_attributes.get(name);
            case REQUEST_SCOPE:
                return m_request.getAttribute(name);
            case SESSION_SCOPE:
                return getSessionForScope().getAttribute(name);
            case APPLICATION_SCOPE:
                return m_context.getAttribute(name);
            default:
                throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_SCOPE, new Integer(scope));
        }
    }

    public Object findAttribute(String name)
    {
        // Scopes are searched in order page, request, session, application. For example, a name
        // set in both request and application scope yields the request value. 0 means it was found
        // nowhere.
        int scope = getAttributesScope(name);
        return scope == 0 ? null : getAttribute(name, scope);
    }

    public void removeAttribute(String name)
    {
        // Unlike removeAttribute(name, scope), a missing session is skipped here rather than
        // raising an error.
        m_attributes.remove(name);
        m_request.removeAttribute(name);
        if (m_session != null)
        {
            m_session.removeAttribute(name);
        }
        m_context.removeAttribute(name);
    }

    public void removeAttribute(String name, int scope)
    {
        switch (scope)
        {
            case PAGE_SCOPE:
                m_attributes.remove(name);
                break;
            case REQUEST_SCOPE:
                m_request.removeAttribute(name);
                break;
            case SESSION_SCOPE:
                getSessionForScope().removeAttribute(name);
                break;
            case APPLICATION_SCOPE:
                m_context.removeAttribute(name);
                break;
            default:
                throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_SCOPE, new Integer(scope));
        }
    }

    public int getAttributesScope(String name)
    {
        // containsKey is enough for page scope because setAttribute never stores a null value
        // there; the other scopes test for a non-null value.
        if (m_attributes.containsKey(name))
        {
            return PAGE_SCOPE;
        }
        if (m_request.getAttribute(name) != null)
        {
            return REQUEST_SCOPE;
        }
        if (m_session != null && m_session.getAttribute(name) != null)
        {
            return SESSION_SCOPE;
        }
        if (m_context.getAttribute(name) != null)
        {
            return APPLICATION_SCOPE;
        }
        return 0;
    }

    public Enumeration getAttributeNamesInScope(int scope)
    {
        switch (scope)
        {
            case PAGE_SCOPE:
                // Enumerates the live key set of the page map, implicit object names included;
                // changing page scope while enumerating makes HashMap's iterator throw
                // ConcurrentModificationException.
                return Collections.enumeration(m_attributes.keySet());
            case REQUEST_SCOPE:
                return m_request.getAttributeNames();
            case SESSION_SCOPE:
                return getSessionForScope().getAttributeNames();
            case APPLICATION_SCOPE:
                return m_context.getAttributeNames();
            default:
                throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_SCOPE, new Integer(scope));
        }
    }

    /**
     * Returns the session for an access to the session scope.
     *
     * @throws IllegalStateException if the page takes no part in a session
     */
    private HttpSession getSessionForScope()
    {
        // Every scoped accessor goes through this, so session-scope access on a sessionless page
        // fails with a localized message instead of a NullPointerException.
        if (m_session == null)
        {
            throw new LocalizedIllegalStateException(CLASS, MESSAGE_NO_SESSION);
        }
        return m_session;
    }
}
