/*
 * Holds a request context and a response context that callers inject through the public setters,
 * and leaves subclasses to build the servlet request and response objects and to report the
 * request path and query string. Subclasses read the stored contexts through the protected
 * getters, so the setters must run before any subclass logic that needs them. Until then both
 * getters return null.
 */
package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mw.as.RequestContext;
import com.hp.mw.as.ResponseContext;

public abstract class AbstractProtocolPropertyAdapter implements ProtocolPropertyAdapter {

    public final static String CLASS = AbstractProtocolPropertyAdapter.class.getName();

    /**
     * Stays null until setRequestContext is called; nothing here checks it before use.
     */
    private RequestContext m_requestContext = null;
    private ResponseContext m_responseContext = null;

    /**
     * Constructor for AbstractProtocolPropertyAdapter.
     */
    public AbstractProtocolPropertyAdapter() {
        super();
    }

    // ------------------------------------------------------------------------
    // Accessors
    // ------------------------------------------------------------------------

    public void setRequestContext(RequestContext requestContext) {
        m_requestContext = requestContext;
    }

    protected RequestContext getRequestContext() {
        return m_requestContext;
    }

    public void setResponseContext(ResponseContext responseContext) {
        m_responseContext = responseContext;
    }

    protected ResponseContext getResponseContext() {
        return m_responseContext;
    }

    public abstract ServletRequestImpl getRequest();

    public abstract ServletResponseImpl getResponse();

    // ------------------------------------------------------------------------
    // URI Information
    // ------------------------------------------------------------------------

    public abstract String getPath();

    public abstract String getQueryString();

    // ------------------------------------------------------------------------
    // Object Overrides
    // ------------------------------------------------------------------------

    public String toString() {
        // Reads through the getters, so a subclass that overrides them changes this output;
        // contexts that were never set print as null.
        return getClass().getName() + "[requestContext=" + getRequestContext() + ", responseContext="
            + getResponseContext() + "]";
    }

}
