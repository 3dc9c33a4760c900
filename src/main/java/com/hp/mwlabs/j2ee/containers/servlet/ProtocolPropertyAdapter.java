package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mw.as.RequestContext;
import com.hp.mw.as.ResponseContext;

/**
 * Adapter for obtaining properties as strings.
 *
 */
public interface ProtocolPropertyAdapter
{
    /**
     * Set request context.
     *
     * @param requestContext request context.
     */
    void setRequestContext(RequestContext requestContext);
    /**
     * Set response context.
     *
     * @param responseContext response context.
     */
    void setResponseContext(ResponseContext responseContext);
    /**
     * Get path.
     *
     * @return String path.
     */
    String getPath();
    /**
     * Get query string.
     *
     * @return String query string.
     */
    String getQueryString();
    /**
     * Get servlet request.
     *
     * @return ServletRequestImpl servlet request.
     */
    ServletRequestImpl getRequest();
    /**
     * Get servlet response.
     *
     * @return ServletResponseImpl servlet response.
     */
    ServletResponseImpl getResponse();
}
