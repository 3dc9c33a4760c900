/*
 * Adapts the servlet HTTP response API onto the HttpResponseOutputStream stored in the response
 * context under "$RESPONSE_OUTPUT_STREAM$", and reads request-side state from the request context.
 * Headers named HPLBB_QOS go to LBBUtils.setQOS instead of the stream. Other headers are written
 * only while the request context's "$FORWARD$" flag is true. The date and int header variants
 * format their values and delegate to the string forms, so the same routing applies to them. URL
 * encoding adds jsessionid and hplbb path parameters when cookies cannot carry them, and sendError
 * and sendRedirect refuse to run once the response is committed.
 */
package com.hp.mwlabs.j2ee.containers.servlet.http;

import com.hp.mw.as.RequestContext;
import com.hp.mw.as.ResponseContext;
import com.hp.mw.common.lang.LocalizedIllegalArgumentException;
import com.hp.mw.common.lang.LocalizedIllegalStateException;
import com.hp.mw.common.net.HttpUtils;
import com.hp.mwlabs.as.io.http.HttpResponseOutputStream;
import com.hp.mwlabs.j2ee.containers.servlet.LBBUtils;
import com.hp.mwlabs.j2ee.containers.servlet.ServletRequestImpl;
import com.hp.mwlabs.j2ee.containers.servlet.ServletResponseImpl;
import com.hp.mwlabs.j2ee.containers.servlet.WebApplicationBean;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class HttpServletResponseImpl extends ServletResponseImpl implements HttpServletResponse {

	public static final String CLASS = HttpServletResponseImpl.class.getName();
	private static final String MESSAGE_INVALID_COOKIE_NAME = "invalidCookieName";
	private static final String MESSAGE_ALREADY_COMMIT = "alreadyCommit";
	private static final String SEND_REDIRECT = "sendRedirect";
	private static final String SEND_ERROR = "sendError";
	private static final String HPLBB_QOS = "HPLBB_QOS";
	private static final String LOCATION = "Location";
	private static final String OPEN_TAG = "<";
	private static final String CLOSE_TAG = " />";
	private static final String META_REFRESH = "META HTTP-EQUIV=\"refresh\" CONTENT=\"0;URL=";
	private static final String ESCAPED_QUOTE = "\"";
	private static final String HOST = "host";
	private static final String PORT = "port";
	private static final String QOS = "qos";
	private static final String EQUALS = "=";
	private static final String SEMI_COLON = ";";
	private static final String SCRIPT_NAME = "SCRIPT_NAME";

	public HttpServletResponseImpl(RequestContext requestContext, ResponseContext responseContext) {
		super(requestContext, responseContext);
	}

	public void addCookie(Cookie c){
		String name = c.getName();
		// Names beginning with "$" are rejected, and a null name fails here with a
		// NullPointerException from startsWith.
		if(name.startsWith("$")) {
			throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_COOKIE_NAME, name);
		}
		String value = c.getValue();
		StringBuffer cookie = new StringBuffer(256);
		cookie.append(name).append('=').append(value);
		String comment = c.getComment();
		if(comment != null) {
			cookie.append("; Comment=").append(comment);
		}
		String domain = c.getDomain();
		if(domain != null) {
			cookie.append("; Domain=").append(domain);
		}
		int maxAge = c.getMaxAge();
		// A negative max age such as -1 leaves out the Max-Age attribute, while 0 is written as
		// "Max-Age=0".
		if(maxAge >= 0) {
			cookie.append("; Max-Age=").append(maxAge);
		}
		String path = c.getPath();
		if(path != null) {
			cookie.append("; Path=").append(path);
		}
		boolean secure = c.getSecure();
		if(secure) {
			cookie.append("; Secure");
		}
		// Version is always appended, so name "a", value "b", path "/" and version 0 give "a=b;
		// Path=/; Version=0".
		cookie.append("; Version=").append(c.getVersion());
		((HttpResponseOutputStream) getResponseContext().getProperty("$RESPONSE_OUTPUT_STREAM$")).addHeader("Set-Cookie", cookie.toString());
	}

	public void addHeader(String name, String value) {
		if(name.equals(HPLBB_QOS)) {
			LBBUtils.setQOS(getRequestContext(), getResponseContext(), value);
		} else {
			// "$FORWARD$" must already hold a Boolean in the request context, because it is cast
			// and unboxed without a null check.
			if(((Boolean) getRequestContext().getProperty("$FORWARD$")).booleanValue()) {
				((HttpResponseOutputStream) getResponseContext().getProperty("$RESPONSE_OUTPUT_STREAM$")).addHeader(name, value);
			}
		}
	}

	/**
	 * The date is formatted by HttpDate and then passed through addHeader, so the QOS and forward
	 * rules still apply.
	 */
	public void addDateHeader(String name, long date) {
		addHeader(name, HttpDate.formatDate(new Date(date)));
	}

	public void addIntHeader(String name, int value) {
		addHeader(name, Integer.toString(value));
	}

	public void setHeader(String name, String value) {
		if(name.equals(HPLBB_QOS)) {
			LBBUtils.setQOS(getRequestContext(), getResponseContext(), value);
		} else {
			if(((Boolean) getRequestContext().getProperty("$FORWARD$")).booleanValue()) {
				((HttpResponseOutputStream) getResponseContext().getProperty("$RESPONSE_OUTPUT_STREAM$")).setHeader(name, value);
			}
		}
	}

	public void setDateHeader(String name, long date) {
		setHeader(name, HttpDate.formatDate(new Date(date)));
	}

	public void setIntHeader(String name, int value) {
		setHeader(name, Integer.toString(value));
	}

	public boolean containsHeader(String name) {
		return ((HttpResponseOutputStream) getResponseContext().getProperty("$RESPONSE_OUTPUT_STREAM$")).containsHeader(name);
	}

	/**
	 * Redirect URLs are rewritten exactly like ordinary URLs.
	 */
	public String encodeRedirectURL(String url) {
		return encodeURL(url);
	}

	public String encodeRedirectUrl(String url) {
		return encodeRedirectURL(url);
	}

	public String encodeURL(String url) {
		HttpServletRequestImpl req = (HttpServletRequestImpl) getRequestContext().getProperty("$REQUEST$");
		String sessionAffinityId = (String)getRequestContext().getProperty("$SESSION_AFFINITY_ID$");
		HttpSessionImpl ses = (HttpSessionImpl) req.getSession(false);
		// The session id is added only for a valid session, and only when the request carried no
		// cookies or "$JSESSIONID_COOKIE_SET$" is explicitly false.
		if(ses != null && ses.isValid()) {
			Boolean created = ((Boolean) getResponseContext().getProperty("$JSESSIONID_COOKIE_SET$"));
			if((req.getCookies()==null) || ((created != null && !created.booleanValue()))) {
				HttpURLCracker cracker = new HttpURLCracker(url);
				String parms = cracker.getParameters();		
				// The search is case-insensitive, so an existing "JSESSIONID=" parameter also
				// stops a second id being added.
				if(parms == null || parms.toLowerCase().indexOf("jsessionid=") == -1) {
					// The new parameter goes first: existing parameters "x=1" and id "abc" become
					// "jsessionid=abc;x=1".
					cracker.setParameters("jsessionid="+ses.getId()+(parms!=null?";"+parms:""));
					url = cracker.getURL();
				}
			}
		}
		// This runs after the session step, so existing parameters "jsessionid=abc" and affinity
		// id "S" become "hplbb=S;jsessionid=abc".
		if(sessionAffinityId != null) {
			Boolean created = ((Boolean) getResponseContext().getProperty("$SESSION_AFFINITY_ID_COOKIE_SET$"));
			if((req.getCookies()==null) || ((created != null && !created.booleanValue()))) {
				HttpURLCracker cracker = new HttpURLCracker(url);
				String parms = cracker.getParameters();		
				if(parms == null || parms.toLowerCase().indexOf("hplbb=") == -1) {
					cracker.setParameters("hplbb="+sessionAffinityId+(parms!=null?";"+parms:""));
					url = cracker.getURL();
				}
			}
		}
		return url;		
	}

	public String encodeUrl(String url) {
		return encodeURL(url);
	}

	public void setStatus(int status) {
		setStatus(status, null);
	}

	/**
	 * A null reason phrase is replaced by the standard phrase for the code from HttpUtils.
	 */
	public void setStatus(int sc, String sm){
		HttpResponseOutputStream httpos = (HttpResponseOutputStream) getResponseContext().getProperty("$RESPONSE_OUTPUT_STREAM$");
		httpos.setStatusCode(sc);
		if(sm == null) {
			sm = HttpUtils.getReasonPhrase(sc);
		}
		httpos.setReasonPhrase(sm);
	}

	public void sendError(int sc) throws IOException {
		sendError(sc, HttpUtils.getReasonPhrase(sc));
	}

	public void sendError(int sc, String msg) throws IOException {
		if(isCommitted()) {
			throw new LocalizedIllegalStateException(CLASS, MESSAGE_ALREADY_COMMIT, SEND_ERROR);
		}
		WebApplicationBean wab = (WebApplicationBean)getRequestContext().getProperty("$APPLICATION$");
		ServletRequestImpl req = (ServletRequestImpl) getRequestContext().getProperty("$REQUEST$");
		// The status is set before the application bean's error handling runs, so that handling
		// sees the error code.
		setStatus(sc);
		wab.error(req, this, sc, msg);
	}

	public void sendRedirect(String location) throws IOException {
		if(isCommitted()) {
			throw new LocalizedIllegalStateException(CLASS, MESSAGE_ALREADY_COMMIT, SEND_REDIRECT);
		}
		HttpServletRequestImpl request = (HttpServletRequestImpl)getRequestContext().getProperty("$REQUEST$");
		// Any buffered body is discarded, so only the redirect markup is sent.
		resetBuffer();
		StringBuffer url;
		// A relative location is resolved against scheme, server name and port, plus an optional
		// SCRIPT_NAME request header prefix.
		if(!isAbsolute(location)){
			url = new StringBuffer();
			url.append(request.getScheme()).append("://")
					.append(request.getServerName()).append(':')
					.append(request.getServerPort());
			String scriptName = request.getHeader(SCRIPT_NAME);
			if(!(scriptName==null || scriptName.equals(""))){
				// The prefix gets a leading slash and loses a trailing one, so "app/" becomes
				// "/app".
				if(!scriptName.startsWith("/")){
					url.append("/");
				}
				url.append(scriptName);
				if(scriptName.endsWith("/")){
					url.deleteCharAt(url.length()-1);
				}
			}
			if(location.startsWith("/")){
				url.append(location);
			} else {
				String path = null;
				// A forwarded request resolves against its request URI; otherwise the include
				// request_uri attribute is used, and that attribute must be set.
				if(((Boolean)getRequestContext().getProperty("$FORWARD$")).booleanValue()){
					path = request.getRequestURI();
				} else {
					path = (String) request.getAttribute("javax.servlet.include.request_uri");
				}
				// The path is cut after its last slash, so path "/ctx/dir/page.jsp" with location
				// "next.jsp" gives "/ctx/dir/next.jsp"; a path with no slash uses "/".
				int loc = path.lastIndexOf('/');
				String urlPathWithoutFile = "/";
				if(loc>-1){
					urlPathWithoutFile = path.substring(0,loc+1);
				}
				if(!urlPathWithoutFile.startsWith("/")){
					url.append("/");
				}
				url.append(urlPathWithoutFile).append(location);
			}
		} else {
			url = new StringBuffer(location);
		}
		// The response is a 302 with a Location header, and setHeader writes that header only
		// while "$FORWARD$" is true.
		setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
		setHeader(LOCATION, url.toString());
		// the body is markup: the URL goes into it escaped
		String escapedUrl = url.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		PrintWriter pw = null;
		// If getWriter throws LocalizedIllegalStateException, the markup is written to the output
		// stream instead.
		try{
			pw = getWriter();
		}catch(LocalizedIllegalStateException ex){
			// no writer available; fall back to the output stream
		}
		if(pw != null){
			// The body is a meta refresh tag with a zero delay pointing at the escaped URL.
			pw.println(OPEN_TAG + META_REFRESH + escapedUrl + ESCAPED_QUOTE + CLOSE_TAG);
		} else {
			ServletOutputStream sos = getOutputStream();
			if(sos == null) {
				throw new IOException();
			}
			sos.println(OPEN_TAG + META_REFRESH + escapedUrl + ESCAPED_QUOTE + CLOSE_TAG);
		}
	}

	/**
	 * Returns true only when java.net.URL accepts the string with a known protocol, so "/x" and
	 * "page.jsp" count as relative.
	 */
	protected boolean isAbsolute(String url){
		boolean absolute = false;
		try{
			new URL(url);
			absolute = true;
		}catch(MalformedURLException ex){
			// not a parseable absolute URL
		}
		return absolute;
	}
}
