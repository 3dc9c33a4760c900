/*
 * Pairs a request context with its response context and keeps one pair per thread in a static
 * ThreadLocal, so code on the same thread can fetch the current pair without passing it along. A
 * thread that never set a pair gets null.
 */
package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mw.as.RequestContext;
import com.hp.mw.as.ResponseContext;

public class ContextPair {
    public final static String CLASS = ContextPair.class.getName();
    private static ThreadLocal m_local = new ThreadLocal();

    public static void setContextPair(ContextPair contextPair) {
        ContextPair.m_local.set(contextPair);
    }

    public static ContextPair getContextPair() {
        return (ContextPair)ContextPair.m_local.get();
    }
    private RequestContext m_requestContext;
    private ResponseContext m_responseContext;

    public ContextPair(RequestContext requestContext, ResponseContext responseContext) {
        m_requestContext = requestContext;
        m_responseContext = responseContext;
    }

    public RequestContext getRequestContext() {
        return m_requestContext;
    }

    public ResponseContext getResponseContext() {
        return m_responseContext;
    }
}
