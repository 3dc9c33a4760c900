package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mw.as.RequestContext;
import com.hp.mw.as.ResponseContext;
import com.hp.mw.common.util.BASE64;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Utility methods for managing the various LBB data.
 */
public abstract class LBBUtils
{
    public static final String CLASS = LBBUtils.class.getName();
    private static final String HPLBB_CONTEXT_PATH = "HPLBB_CONTEXT_PATH";
    private static final String SCRIPT_NAME = "SCRIPT_NAME";
    private static final String HPLBB = "HPLBB";
    /**
     * Initialize LBB data in the context.
     *
     * @param requestContext request context.
     * @param responseContext response context.
     */
    public static void initLBBData(final RequestContext requestContext, final ResponseContext responseContext)
    {
        // Get LBB header, if any.
        final String lbbHeader = (String) requestContext.getProperty("$LBB_HEADER$");
	setLBBData(requestContext, responseContext, lbbHeader);
    }

    /**
     * Set QOS in the context.
     *
     * @param requestContext request context.
     * @param responseContext response context.
     * @param qos string to be set.
     */
    public static void setQOS(final RequestContext requestContext, final ResponseContext responseContext, String qos)
    {
	setLBBData(requestContext, responseContext, "qos=" + qos);
    }

    /**
     * Process LBB data and set in the context.
     * Base64-encode the LBB data string for use in ASCII-only cookie,
     * set it as the session affinity id in the request context and
     * add it as a cookie to the servlet response.
     *
     * @param requestContext request context.
     * @param responseContext response context.
     * @param lbbHeader a string representing qos.
     */
    protected static void setLBBData(RequestContext requestContext, ResponseContext responseContext, String lbbHeader)
    {
	if (lbbHeader != null) {
	    // Retrieve the servlet request and response objects
	    ServletRequest servletRequest = (ServletRequest) requestContext.getProperty("$REQUEST$");
	    ServletResponse servletResponse = (ServletResponse) responseContext.getProperty("$RESPONSE$");
	    if (servletRequest instanceof HttpServletRequest && servletResponse instanceof HttpServletResponse) {
		final String encodedLBB = BASE64.encode(lbbHeader);
		// Set affinity in the request context.
		requestContext.setProperty("$SESSION_AFFINITY_ID$", encodedLBB);
		// Mark the affinity cookie as set in the response context.
		responseContext.setProperty("$SESSION_AFFINITY_ID_COOKIE_SET$", Boolean.TRUE);
		// Obtain the context path from the servlet request headers
		final String contextPath = ((HttpServletRequest) servletRequest).getHeader(HPLBB_CONTEXT_PATH);
		final String scriptName = ((HttpServletRequest) servletRequest).getHeader(SCRIPT_NAME);
		Cookie cookie = new Cookie(HPLBB, encodedLBB);
		// Prefix the context path with the script name, if given
		if (scriptName != null) {
		    cookie.setPath(scriptName + contextPath);
		}
		else {
		// Otherwise use the context path alone
		cookie.setPath(contextPath);
		}
		// Set this cookie in the servlet response object.
		((HttpServletResponse)servletResponse).addCookie(cookie);
    	    }
        }
    }
}
