package com.hp.mwlabs.j2ee.containers.servlet.http;

import com.hp.mw.common.lang.LocalizedIllegalArgumentException;

/**
 * This object allocates the protocol, host, port, path, parameters, location informations
 * from a supplied URL.
 */
public class HttpURLCracker
{
    static public final String CLASS = HttpURLCracker.class.getName();

    private String m_url;
    private String m_protocol;
    private String m_host;
    private int m_port;
    private String m_path;
    private String m_parameters;
    private String m_queryString;
    private String m_location;
	
    /**
     * Constructs an url cracker object.
     * @param  url contains a supplied URL that should be used. The URL may not be null or empty.
     */
    public HttpURLCracker(String url)
    {
	super();
	if (url != null && url.length() > 0) {
	    m_url = url;
	    m_protocol = null;
	    m_host = null;
	    m_port = -1;
	    m_parameters = null;
	    m_queryString = null;
	    m_location = null;
	    initialize();
	} else {
	    // Null and empty URLs are both rejected.
	    throw new LocalizedIllegalArgumentException(LocalizedIllegalArgumentException.CLASS, 2, "url");
	}
    }

    /**
     * Allocates the information available in the URL to the cracker object. 
     */
    protected void initialize()
    {
	String url = m_url;
	int protocolEnd = url.indexOf("://");
	int queryStart = url.indexOf('?');
	if (protocolEnd > 0 && (queryStart == -1 || protocolEnd < queryStart)) {
	    setProtocol(m_url.substring(0, protocolEnd));
	    url = url.substring(protocolEnd + 3);
	    // the host ends at the path, the query string or the location
	    protocolEnd = url.split("[/?#]", 2)[0].length();
	    String host;
	    if (protocolEnd > 0) {
		host = url.substring(0, protocolEnd);
		url = url.substring(protocolEnd);
	    } else {
		host = url;
		url = "";
	    }
	    int port;
	    protocolEnd = host.indexOf(':');
	    if (protocolEnd > 0) {
		try {
		    // A non-numeric port gives -1, but the host is still cut at the colon.
		    port = Integer.parseInt(host.substring(protocolEnd + 1));
		}
		catch (NumberFormatException e) {
		    port = -1;
		}
		host = host.substring(0, protocolEnd);
	    } else {
		port = -1;
	    }
	    setHost(host);
	    setPort(port);
	}
	if (url.length() > 0) {
	    String path;
	    String restUrl;
	    int pathEnds;
	    // the query start must refer to the remaining url
	    queryStart = url.indexOf('?');
	    pathEnds = url.indexOf(';');
	    // The path ends at the first ';' unless that ';' comes after a '?'. Otherwise it ends at
	    // '?', or failing that at '#'.
	    if (pathEnds == -1 || queryStart > -1 && pathEnds > queryStart) {
		pathEnds = url.indexOf('?');
		if (pathEnds == -1) {
		    pathEnds = url.indexOf('#');
		}
	    }
	    if (pathEnds > -1) {
		path = url.substring(0, pathEnds); 
		restUrl = url.substring(pathEnds);
	    } else {
		path = url;
		restUrl = "";
	    }
	    setPath(path);
	    String parameters;
	    if (restUrl.length() > 0 && restUrl.startsWith(";")) {
		pathEnds = restUrl.indexOf('?');
		if (pathEnds == -1) {
		    pathEnds = restUrl.indexOf('#');
		}
		// Index 0 holds the ';', so a positive index means a '?' or '#' follows the parameters.
		if (pathEnds > 0) {
		    parameters = restUrl.substring(1, pathEnds);
		    restUrl = restUrl.substring(pathEnds);
		} else {
		    parameters = restUrl.substring(1);
		    restUrl = "";
		}
		setParameters(parameters);
	    }
	    String queryString;
	    if (restUrl.length() > 0 && restUrl.startsWith("?")) {
		pathEnds = restUrl.indexOf('#');
		if (pathEnds > 0) {
		    queryString = restUrl.substring(1, pathEnds);
		    restUrl = restUrl.substring(pathEnds);
		} else {
		    queryString = restUrl.substring(1);
		    restUrl = "";
		}
		setQueryString(queryString);
	    }
	    if (restUrl.length() > 0 && restUrl.startsWith("#")) {
		setLocation(restUrl.substring(1));
	    }
	}
    }
	
    /**
     * Sets the protocol of the URL.
     */
    public void setProtocol(String protocol)
    {
	m_protocol = protocol;
    }
		
    /**
     * @return  the protocol retrieved from the URL if specified; otherwise null is returned.
     */
    public String getProtocol()
    {
	return m_protocol;
    }
    
    /**
     * Sets the host of the URL.
     */
    public void setHost(String host)
    {
	m_host = host;
    }
		
    /**
     * @return  the host retrieved from the URL if specified; otherwise null is returned.
     */
    public String getHost()
    {
	return m_host;
    }
    
    /**
     * Sets the port of the URL.
     */
    public void setPort(int port)
    {
	m_port = port;
    }
		
    /**
     * @return  the port retrieved from the URL if specified; otherwise -1 is returned.
     */
    public int getPort()
    {
	return m_port;
    }
    
    /**
     * Sets the path of the URL.
     */
    public void setPath(String path)
    {
	m_path = path;
    }
		
    /**
     * @return  the path retrieved from the URL if specified; otherwise null is returned.
     */
    public String getPath()
    {
	return m_path;
    }

    /**
     * Sets the parameters of the URL.
     */
    public void setParameters(String parameters)
    {
	m_parameters = parameters;
    }
			
    /**
     * @return  the parameters retrieved from the URL if specified; otherwise null is returned.
     */
    public String getParameters()
    {
	return m_parameters;
    }

    /**
     * Sets the query string of the URL.
     */
    public void setQueryString(String queryString)
    {
	m_queryString = queryString;
    }
			
    /**
     * @return  the query string retrieved from the URL if specified; otherwise null is returned.
     */
    public String getQueryString()
    {
	return m_queryString;
    }

    /**
     * Sets the location [the reference within a document; rule wise surrounded by a #-sign] of the URL.
     */
    public void setLocation(String location)
    {
	m_location = location;
    }
			
    /**
     * @return  the location (reference within a document) retrieved from the URL if specified;
     *          otherwise null is returned.
     */
    public String getLocation()
    {
	return m_location;
    }

    public String getURL()
    {
	StringBuffer url = new StringBuffer();
	if (m_protocol != null) {
	    url.append(m_protocol);
	    url.append("://");
	    url.append(m_host);
	    if (m_port != -1) {
		url.append(':');
		url.append(m_port);
	    }
	}
	if (m_path != null) {
	    url.append(m_path);
	}
	if (m_parameters != null) {
	    url.append(';');
	    url.append(m_parameters);
	}
	if (m_queryString != null) {
	    url.append('?');
	    url.append(m_queryString);
	}
	if (m_location != null) {
	    url.append('#');
	    url.append(m_location);
	}
	return url.toString();
    }
    
    public String toString()
    {
	return new StringBuffer().append(getClass().getName()).append("[url=").append(getURL()).append("]").toString();
    }

}
