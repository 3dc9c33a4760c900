/*
 * Derives the request path from the URI stored in the request context, recording any jsessionid or
 * hplbb values found in the URI's parameter part on the way, and caches the path both in this
 * adapter and in the context. It also supplies the HTTP servlet request and response objects. The
 * query string is only filled when getPath itself parses the URI, so it stays null until getPath
 * is called, and also when the context already held a path.
 */
package com.hp.mwlabs.j2ee.containers.servlet.http;

import com.hp.mw.common.net.PathUtils;
import com.hp.mwlabs.j2ee.containers.servlet.AbstractProtocolPropertyAdapter;
import com.hp.mwlabs.j2ee.containers.servlet.ServletRequestImpl;
import com.hp.mwlabs.j2ee.containers.servlet.ServletResponseImpl;

import java.util.StringTokenizer;

public class HttpPropertyAdapter extends AbstractProtocolPropertyAdapter {
    public static final String CLASS = HttpPropertyAdapter.class.getName();

    private String m_path = null;
    private String m_queryString = null;

    /** 
     * Return the resource path of the request
     */
    public String getPath() {
        if (m_path != null) {
            return m_path;
        }

        // A path already stored in the context is reused without parsing the URI.
        m_path = (String) getRequestContext().getProperty("$PATH$");
        if (m_path == null) {
            String uri = (String) getRequestContext().getProperty("$URI$");
            getRequestContext().setProperty("$URI$", uri);
            HttpURLCracker urlcr = new HttpURLCracker(uri);
            String paramString = urlcr.getParameters();
            if (paramString != null) {                    
                // process parameters information
                StringTokenizer st = new StringTokenizer(paramString, ";");
                while(st.hasMoreTokens()) { // parse further
                    String param = st.nextToken().trim();
                    int index = param.indexOf('=');
                    if (index >0) {
                        String key = param.substring(0, index);
                        if(key.equalsIgnoreCase("jsessionid")) {
                            String sessionID = param.substring(index+1);
                            // The source marker records that the session ID came from the URL.
                            getRequestContext().setProperty("$JSESSIONID$", sessionID);
                            getRequestContext().setProperty("$JSESSIONID_SOURCE$", "URL");
                        } else if(key.equalsIgnoreCase("hplbb")) { // now, use sessionAffinityID
                            String sessionAffinityID = param.substring(index+1);
                            getRequestContext().setProperty("$SESSION_AFFINITY_ID$", sessionAffinityID);
                            getRequestContext().setProperty("$SESSION_AFFINITY_ID_SOURCE$", "URL");
                        }
                    }
                }
            }
            m_path = urlcr.getPath();
            // The canonical form is what gets cached in both the field and the context.
            m_path = PathUtils.canonicalizePath(m_path);
            m_queryString = urlcr.getQueryString();
            // Publishing the path lets later calls, here or on other adapters sharing this
            // context, skip the URI parse.
            getRequestContext().setProperty("$PATH$", m_path);
        }
        return m_path;
    }

    /** 
     * Return the query portion of the request URL
     */    
    public String getQueryString() {
        return m_queryString;
    }

    //
    // ProtocolPropertyAdapter overrides
    //
    
    /** 
     * Return an HTTP servlet request object to use.
     */
    public ServletRequestImpl getRequest() {
        // Each call builds a new object over the same request and response contexts.
        return new HttpServletRequestImpl(getRequestContext(), getResponseContext());
    }

    /** 
     * Return an HTTP servlet response object to use.
     */
    public ServletResponseImpl getResponse() {
        return new HttpServletResponseImpl(getRequestContext(), getResponseContext());
    }    
    
    public String toString() {
        return getClass().getName();
    }
}
