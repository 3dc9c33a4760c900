package com.hp.mwlabs.j2ee.containers.servlet.http;

/**
 * This class is a collection of static methods which are used in the servlet specification.
 */
public class Utils {
    static private final String CLASS = Utils.class.getName();

    static public StringBuffer getRequestURL(String scheme, String ipNumber, int port, String path)
    {
	StringBuffer url = null;
	if (scheme != null && ipNumber != null && path != null) {
	    url = new StringBuffer();
	    url.append(scheme);
	    url.append("://");
	    url.append(ipNumber);
	    url.append(':');
	    url.append(port);
	    url.append(path);
	}
	return url;
    }

}
