/*
 * Presents an HTTP request to servlets as a view over a shared RequestContext, whose "$NAME$"
 * properties hold the method, paths, query strings, headers stream, application, cached
 * parameters, cookies and bound session. Headers come from the HttpRequestInputStream stored in
 * the context, while parameters and cookies are parsed on first use and cached back into the
 * context. Cookie parsing records any JSESSIONID, which the session methods then use to find or
 * create a session in the session manager. Sessions are either per-application, keyed "owner/id",
 * or single sign-on, where the cookie names a parent session that maps each application to its own
 * child session. Security queries take the Subject from that session without ever creating one.
 */
package com.hp.mwlabs.j2ee.containers.servlet.http;

import com.hp.mw.as.RequestContext;
import com.hp.mw.as.ResponseContext;
import com.hp.mw.as.session.BasicSessionParent;
import com.hp.mw.as.session.SessionInfo;
import com.hp.mw.as.session.SessionManagerConnection;
import com.hp.mw.as.session.SessionManagerException;
import com.hp.mw.as.session.SessionParent;
import com.hp.mw.common.lang.LocalizedIllegalArgumentException;
import com.hp.mw.common.lang.LocalizedIllegalStateException;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mwlabs.as.io.http.HttpRequestInputStream;
import com.hp.mwlabs.j2ee.containers.servlet.BasicHeader;
import com.hp.mwlabs.j2ee.containers.servlet.BasicParameters;
import com.hp.mwlabs.j2ee.containers.servlet.ServletRequestImpl;
import com.hp.mwlabs.j2ee.containers.servlet.WebApplicationBean;
import com.hp.mwlabs.j2ee.containers.servlet.dd.SecurityRoleReference;
import com.hp.mwlabs.j2ee.containers.servlet.dd.SecurityRoleReferences;
import com.hp.mwlabs.j2ee.containers.servlet.dd.SessionConfiguration;
import com.hp.mwlabs.j2ee.containers.servlet.session.DefaultSessionIdentifier;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.security.Principal;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.security.auth.Subject;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * State lives in two places: the cookie flag in this object and everything else in the request
 * context, so methods read each other's results only through context properties.
 */
public class HttpServletRequestImpl extends ServletRequestImpl implements HttpServletRequest {
    
    /**
     * The class name is the source tag passed with every message key to the channel log and the
     * localized exceptions below.
     */
    public static final String CLASS =
        HttpServletRequestImpl.class.getName();    
    /**
     * Each of these constants is a message key handed to a localized exception or to the log,
     * never shown to the caller directly.
     */
    private static final String MESSAGE_SESSION_PARENT_LOOKUP =
        "sessionParentLookup";
    private static final String MESSAGE_INVALID_SESSION_PARENT =
        "invalidSessionParent";
    private static final String MESSAGE_NULL_SESSION_PARENT =
        "nullSessionParent";
    private static final String MESSAGE_SESSION_LOOKUP =
        "sessionLookup";
    private static final String MESSAGE_CREATE_SESSION_ID =
        "createSessionId";
    private static final String MESSAGE_ADD_SESSION_PARENT =
        "addSessionParent";
    private static final String MESSAGE_ADD_SESSION =
        "addSession";
    private static final String MESSAGE_SESSION_UPDATE =
        "sessionUpdate";
    private static final String MESSAGE_READ_POST_DATA_ERR =
        "readPostDataErr";
    private static final String MESSAGE_INVALID_DATE_HEADER =
        "invalidDateHeader";
    /**
     * True once the Cookie headers have been scanned; after that, cookies are read back from the
     * $COOKIES$ context property instead of being parsed again.
     */
    private boolean m_cookiesParsed;

    public HttpServletRequestImpl(RequestContext requestContext, ResponseContext responseContext) {
        super(requestContext, responseContext);
        // Starting false makes the first cookie or session-id query parse the headers.
        setCookiesParsed(false);
    }
    
    protected void setCookiesParsed(boolean cookiesParsed)
    {
      m_cookiesParsed = cookiesParsed;
    }
    
    protected boolean areCookiesParsed()
    {
      return m_cookiesParsed;
    }
    
    /**
     * Chooses the charset from the request encoding, then getInpCharEncoding, then ISO-8859-1,
     * reads exactly contentLength body bytes, decodes them and feeds the text to parms as a query
     * string; for example an 11-byte body "a=1&b=hello" adds a and b.
     */
    private void procPostData(BasicParameters parms, int contentLength)
    {
        try
        {
            String enc = getCharacterEncoding();
            if(enc == null)
            {
                enc = getInpCharEncoding();
                if(enc == null)
                    enc = "ISO-8859-1";
            }
            DataInputStream dis = new DataInputStream(createInputStream());
            // the declared length only bounds the read: the buffer grows with the bytes that come
            byte buf[] = dis.readNBytes(contentLength);
            // A body shorter than the declared length counts as truncated and goes to the warning
            // path below.
            if(buf.length < contentLength)
                throw new EOFException();
            dis.close();
            // An unknown charset name raises UnsupportedEncodingException, an IOException, so it
            // is logged rather than thrown.
            String str = new String(buf, enc);
            parms.processQueryString(str, enc);
        }
        catch(IOException ioe)
        {
            // Failures are only logged, so the request keeps whatever the query strings already
            // supplied.
            m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, MESSAGE_READ_POST_DATA_ERR, ioe.getMessage());
        }
    }
    
    /**
     * Returns the cached $PARAMETERS$ if present, otherwise builds a chain of BasicParameters, one
     * per entry of the $QUERY_STRINGS$ stack, each wrapping the previous one, and caches the last.
     * With an empty stack the result is null, which is cached as null and so rebuilt on the next
     * call.
     */
    protected BasicParameters readParametersIfNeeded()
    {
        BasicParameters basicparameters = (BasicParameters)getRequestContext().getProperty("$PARAMETERS$");
        if(basicparameters == null)
        {
            Vector stack = (Stack)getRequestContext().getProperty("$QUERY_STRINGS$");
            for(int i = 0; i < stack.size(); i++)
            {
                // The first pass wraps null; later passes layer the next query string over
                // everything gathered so far.
                basicparameters = new BasicParameters(basicparameters);
                String queryString = (String)stack.elementAt(i);
                if(queryString != null)
                    basicparameters.processQueryString(queryString);
                // The POST body is read only for the first entry and only if no input stream or
                // reader has been handed out, since either would already own the body bytes.
                if(i == 0 && !hasInputStream() && !hasReader())
                {
                    String contentType = getContentType();
                    // Only a form-urlencoded, positive-length POST body is parsed into parameters;
                    // any other body stays for the servlet to read itself.
                    if(contentType != null && "application/x-www-form-urlencoded".equals(new BasicHeader(contentType).getValue()))
                    {
                        int contentLength = getContentLength();
                        if(contentLength > 0)
                        {
                            String method = getMethod();
                            if(method != null && method.equals("POST"))
                                procPostData(basicparameters, contentLength);
                        }
                    }
                }
            }

            // Caching here keeps later calls from reading the body a second time.
            getRequestContext().setProperty("$PARAMETERS$", basicparameters);
        }
        // The parameters-read flag is set on every call, cached or not.
        setParametersRead(true);
        return basicparameters;
    }
    
    public String getAuthType() {
        return (String)getRequestContext().getProperty("$AUTH_TYPE$");
    }
    
    /**
     * Returns null when no Cookie header yields a name=value pair.
     */
    public Cookie[] getCookies() {
        return parseCookiesIfNeeded();
    }
    
    /**
     * Splits one Cookie header on ';', trims each piece and splits it at its first '=', so values
     * may contain '='; pieces with no '=' or an empty name are skipped. For "JSESSIONID=abc; theme
     * = dark; flag" two cookies are added and $JSESSIONID$ becomes "abc" with source "COOKIE". The
     * name match ignores case, and a later JSESSIONID overwrites an earlier one.
     */
    protected void addCookiesFromCookieHeader(String cookies, Vector result) 
    {
        for(StringTokenizer cookiesTokenizer = new StringTokenizer(cookies, ";"); cookiesTokenizer.hasMoreTokens();) 
        {
            String cookieKeyValuePair = cookiesTokenizer.nextToken().trim();
            int equalSign = cookieKeyValuePair.indexOf("=");
            if(equalSign > 0) {
                String cookieName = cookieKeyValuePair.substring(0, equalSign).trim();
                String cookieValue = cookieKeyValuePair.substring(equalSign + 1).trim();
                result.add(new Cookie(cookieName, cookieValue));
                if(cookieName.toUpperCase().equals("JSESSIONID"))
                {
                    getRequestContext().setProperty("$JSESSIONID$", cookieValue);
                    getRequestContext().setProperty("$JSESSIONID_SOURCE$", "COOKIE");
                }
            }
        }
    }
    
    /**
     * The first call scans every Cookie header and stores a non-empty result in $COOKIES$; its
     * side effect of recording JSESSIONID is why the session methods call this before reading
     * $JSESSIONID$.
     */
    protected Cookie[] parseCookiesIfNeeded() 
    {
        Cookie cookies[] = null;
        if(!areCookiesParsed()) 
        {
            Vector cookieVector = null;
            Enumeration enumeration = getHeaders("Cookie");
            if(enumeration.hasMoreElements()) 
            {
                for(cookieVector = new Vector(); enumeration.hasMoreElements();)
                    addCookiesFromCookieHeader((String)enumeration.nextElement(), cookieVector);

                if(cookieVector.size() > 0) {
                    cookies = new Cookie[cookieVector.size()];
                    for(int i = 0; i < cookies.length; i++)
                        cookies[i] = (Cookie)cookieVector.get(i);
                    getRequestContext().setProperty("$COOKIES$", cookies);
                }
            }
            // The flag is set even when nothing was found, so later calls read the absent
            // $COOKIES$ property and return null without rescanning.
            setCookiesParsed(true);
        } else {
            cookies = (Cookie[])getRequestContext().getProperty("$COOKIES$");
        }
        return cookies;
    }
    
    /**
     * Returns -1 for a missing header and the parsed time in milliseconds otherwise; an
     * unparseable date becomes a LocalizedIllegalArgumentException naming the header.
     */
    public long getDateHeader(String name) 
    {
        long headerDate = -1L;
        String headerValue = getHeader(name);
        if(headerValue != null)
            try {
                headerDate = HttpDate.parseDate(headerValue).getTime();
            }
            catch(ParseException pe) {
                throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_DATE_HEADER, name);
            }
        return headerDate;
    }
    
    /**
     * The three header methods all delegate to the input stream stored under
     * $REQUEST_INPUT_STREAM$, so that property must be set before any header is read.
     */
    public String getHeader(String headerName) 
    {
        return (((HttpRequestInputStream)getRequestContext().getProperty("$REQUEST_INPUT_STREAM$"))).getHeader(headerName);
    }
    
    public Enumeration getHeaders(String headerName) 
    {
        return (((HttpRequestInputStream)getRequestContext().getProperty("$REQUEST_INPUT_STREAM$"))).getHeaders(headerName);
    }
    
    public Enumeration getHeaderNames() 
    {
        return (((HttpRequestInputStream)getRequestContext().getProperty("$REQUEST_INPUT_STREAM$"))).getHeaderNames();
    }
    
    /**
     * Returns -1 for a missing header; a value such as "12a" makes Integer.parseInt throw
     * NumberFormatException to the caller.
     */
    public int getIntHeader(String name) 
    {
        int intHeader = -1;
        String headerValue = getHeader(name);
        if(headerValue != null)
            intHeader = Integer.parseInt(headerValue);
        return intHeader;
    }
    
    public String getMethod() 
    {
        return (String)getRequestContext().getProperty("$METHOD$");
    }
    
    public String getPathInfo() 
    {
        return (String)getRequestContext().getProperty("$PATH_INFO$");
    }
    
    /**
     * Resolves the path info against the application directory, so directory /apps/shop with path
     * info /img/a.png gives /apps/shop/img/a.png; returns null when there is no path info or no
     * directory.
     */
    public String getPathTranslated() 
    {
        String translatedPath = null;
        String pathInfo = getPathInfo();
        if(pathInfo != null) 
        {
            File applicationDirectory = ((WebApplicationBean)getRequestContext().getProperty("$APPLICATION$")).getDirectory();
            if(applicationDirectory != null)
                translatedPath = (new File(applicationDirectory, pathInfo)).getAbsolutePath();
        }
        return translatedPath;
    }
    
    /**
     * The root context "/" is reported as the empty string; any other context path, such as
     * "/shop", is returned unchanged.
     */
    public String getContextPath() 
    {
        String contextPath = ((WebApplicationBean)getRequestContext().getProperty("$APPLICATION$")).getContextPath();
        return contextPath.equals("/") ? "" : contextPath;
    }
    
    public String getQueryString() 
    {
        return (String)getRequestContext().getProperty("$QUERY_STRING$");
    }
    
    /**
     * Goes through getUserPrincipal and getSubject, which call getSession(false), so asking for
     * the remote user never creates a session.
     */
    public String getRemoteUser() 
    {
        String remoteUser = null;
        Principal userPrincipal = getUserPrincipal();
        if(userPrincipal != null)
            remoteUser = userPrincipal.getName();
        return remoteUser;
    }
    
    /**
     * With single sign-on the Subject sits in the parent session under "SUBJECT", and the
     * HttpSessionImpl id is the parent identifier, so session.getId() is the key for that lookup;
     * otherwise the session holds the Subject itself. Without a session the result is null.
     */
    protected Subject getSubject() {
        Subject subject = null;
        if(((WebApplicationBean)getRequestContext().getProperty("$APPLICATION$")).isSingleSignon()) 
        {
            HttpSessionImpl session = (HttpSessionImpl)getSession(false);
            if(session != null) 
            {
                try {
                    String sessionIdentifier = session.getId();
                    SessionParent sessionParent = (SessionParent)getSessionManagerConnection().getSession(sessionIdentifier).getSessionObject();
                    subject = (Subject)((BasicSessionParent)sessionParent).get("SUBJECT");
                }
                catch(SessionManagerException exception) {
                    // A session-manager failure during the parent lookup surfaces as an
                    // IllegalStateException-style error rather than a null subject.
                    throw new LocalizedIllegalStateException(CLASS, MESSAGE_SESSION_PARENT_LOOKUP);
                }
            }
        } else 
        {
            HttpSessionImpl session = (HttpSessionImpl)getSession(false);
            if(session != null)
                subject = session.getSubject();
        }
        return subject;
    }

    /**
     * Maps the role through the $SECURITY_ROLE_REFS$ reference, using its link when one exists and
     * the name as given otherwise, so a reference "admin" linked to "manager" checks "manager".
     * The application decides membership for that single role and the request URI; without a
     * Subject the answer is false.
     */
    public boolean isUserInRole(String role)
    {
        Subject subject = getSubject();
        WebApplicationBean webApplication = (WebApplicationBean)getRequestContext().getProperty("$APPLICATION$");
        boolean inRole = false;
        if(subject != null) {
            String roleString = null;
            SecurityRoleReferences securityRoleReferences = (SecurityRoleReferences)getRequestContext().getProperty("$SECURITY_ROLE_REFS$");
            if(securityRoleReferences != null) {
                SecurityRoleReference securityRoleReference = securityRoleReferences.getSecurityRoleReference(role);
                if(securityRoleReference != null)
                    roleString = securityRoleReference.getLink();
                else
                    roleString = role;
            } else {
                roleString = role;
            }
            inRole = webApplication.isUserInRoles(subject, new String[] {
                roleString
            }, getRequestURI());
        }
        return inRole;
    }
    
    /**
     * The application picks which of the Subject's principals counts as primary.
     */
    public Principal getUserPrincipal() 
    {
        Subject subject = getSubject();
        WebApplicationBean webApplication = (WebApplicationBean)getRequestContext().getProperty("$APPLICATION$");
        Principal userPrincipal = null;
        if(subject != null)
            userPrincipal = webApplication.getPrimaryPrincipal(subject);
        return userPrincipal;
    }
    
    /**
     * A leading "//" loses one slash, so "//shop/a" becomes "/shop/a" and "///x" becomes "//x".
     */
    public String getRequestURI() 
    {
        String path = (String)getRequestContext().getProperty("$PATH$");
        return path.startsWith("//") ? path.substring(1) : path;
    }
    
    public StringBuffer getRequestURL() 
    {
        // Utils assembles the URL from scheme, server name, port and request URI.
        return Utils.getRequestURL(getScheme(), getServerName(), getServerPort(), getRequestURI());
    }
    
    public String getServletPath() 
    {
        return (String)getRequestContext().getProperty("$SERVLET_PATH$");
    }
    
    public String getRequestedSessionId() 
    {
        // Parsing cookies first is what stores a cookie-supplied id in $JSESSIONID$.
        parseCookiesIfNeeded();
        return (String)getRequestContext().getProperty("$JSESSIONID$");
    }
    
    /**
     * Trusts a session already bound to the request; otherwise looks up the requested id in the
     * session manager without building an HttpSessionImpl. Lookup errors are swallowed, giving
     * false.
     */
    public boolean isRequestedSessionIdValid() 
    {
        boolean valid = false;
        HttpSessionImpl session;
        if((session = (HttpSessionImpl)getRequestContext().getProperty("$SESSION$")) != null)
        {
            valid = session.isValid();
        } else
        {
            parseCookiesIfNeeded();
            String sessionId = (String)getRequestContext().getProperty("$JSESSIONID$");
            if(sessionId != null)
            {
                SessionManagerConnection connection = getSessionManagerConnection();
                SessionInfo sessionInfo = null;
                try
                {
                    // a single sign-on id names the parent session, stored under the bare id
                    sessionInfo = connection.getSession(((WebApplicationBean)getRequestContext().getProperty("$APPLICATION$")).isSingleSignon() ? sessionId : getSessionOwner().getOwnerName() + "/" + sessionId);
                }
                catch(SessionManagerException sessionmanagerexception) { }
                if(sessionInfo != null)
                {
                    long now = System.currentTimeMillis();
                    // Both timeouts are compared with the current time in milliseconds, so the id
                    // is valid only while both deadlines lie ahead; a lifetime or idle deadline
                    // already passed makes it false.
                    if(sessionInfo.getLifeTimeout() > now && sessionInfo.getIdleTimeout() > now)
                        valid = true;
                }
            }
        }
        return valid;
    }
    
    /**
     * The application's single sign-on flag picks between the two session schemes below, which
     * share the $SESSION$ and $JSESSIONID$ properties.
     */
    public HttpSession getSession(boolean shouldCreate) {
        if(((WebApplicationBean)getRequestContext().getProperty("$APPLICATION$")).isSingleSignon())
            return getSingleSignonSession(shouldCreate);
        else
            return getRegularSession(shouldCreate);
    }
    
    /**
     * Returns the session bound to the request if any; otherwise looks up the requested id under
     * ownerName + "/" + id, so owner "shop" and id "A1" give key "shop/A1". A valid match is
     * marked not new and its cookie is sent again. A missing or invalid match is replaced by a new
     * session only when shouldCreate is true, else the result is null.
     */
    protected HttpSession getRegularSession(boolean shouldCreate) {
        SessionInfo sessionInfo = null;
        HttpSessionImpl session = null;
        session = (HttpSessionImpl)getRequestContext().getProperty("$SESSION$");
        if(session == null) 
        {
            WebApplicationBean webApplication = (WebApplicationBean)getRequestContext().getProperty("$APPLICATION$");
            SessionManagerConnection connection = getSessionManagerConnection();
            WebApplicationBean sessionOwner = getSessionOwner();
            parseCookiesIfNeeded();
            StringBuffer sessionManagerSessionId = null;
            String httpSessionId;
            if((httpSessionId = (String)getRequestContext().getProperty("$JSESSIONID$")) != null) {
                sessionManagerSessionId = new StringBuffer();
                sessionManagerSessionId.append(sessionOwner.getOwnerName());
                sessionManagerSessionId.append("/");
                sessionManagerSessionId.append(httpSessionId);
                try {
                    sessionInfo = connection.getSession(sessionManagerSessionId.toString());
                }
                catch(SessionManagerException exception) {
                    // A lookup failure is thrown rather than treated as a missing session, so it
                    // is never silently replaced.
                    throw new LocalizedIllegalStateException(CLASS, MESSAGE_SESSION_LOOKUP, exception.getMessage());
                }
                if(sessionInfo != null) {
                    session = (HttpSessionImpl)sessionInfo.getSessionObject();
                    session.setSessionInfo(sessionInfo);
                    if(session.isValid()) {
                        session.setNew(false);
                        // The id cookie uses path "/"; if addCookie throws IllegalStateException
                        // the response records $JSESSIONID_COOKIE_SET$ as false instead of failing
                        // the call.
                        Cookie cookie = new Cookie("JSESSIONID", httpSessionId);
                        cookie.setPath("/");
                        HttpServletResponse response = (HttpServletResponse)getResponseContext().getProperty("$RESPONSE$");
                        try {
                            response.addCookie(cookie);
                            getResponseContext().setProperty("$JSESSIONID_COOKIE_SET$", new Boolean(true));
                        }
                        catch(IllegalStateException e) {
                            getResponseContext().setProperty("$JSESSIONID_COOKIE_SET$", new Boolean(false));
                        }
                    }
                }
            }
            // Also covers a session that was found but is no longer valid.
            if(session == null || !session.isValid()) {
                if(shouldCreate) {
                    String sessionId = null;
                    sessionId = connection.createSessionId();
                    if(sessionId == null)
                        throw new LocalizedIllegalStateException(CLASS, MESSAGE_CREATE_SESSION_ID);
                    session = new HttpSessionImpl(sessionId.toString());
                    session.setSessionIdentifier(new DefaultSessionIdentifier(sessionOwner.getOwnerName(), sessionId.toString()));
                    sessionManagerSessionId = new StringBuffer();
                    sessionManagerSessionId.append(sessionOwner.getOwnerName());
                    sessionManagerSessionId.append("/");
                    sessionManagerSessionId.append(sessionId);
                    // The session record and the session object are linked both ways before
                    // registration.
                    sessionInfo = connection.createSessionInfo(sessionManagerSessionId.toString(), session);
                    session.setSessionInfo(sessionInfo);
                    sessionInfo.setSessionObject(session);
                    SessionConfiguration sessionConfiguration = webApplication.getDeploymentDescriptor().getSessionConfiguration();
                    if(sessionConfiguration != null) {
                        // The deployment descriptor's timeout is in minutes and is stored as
                        // seconds, so 30 becomes 1800; a zero or negative timeout leaves the
                        // interval and the web application unset.
                        int timeout = sessionConfiguration.getTimeout();
                        if(timeout > 0) {
                            session.setWebApplication(webApplication);
                            session.setMaxInactiveInterval(timeout * 60);
                        }
                    }
                    try {
                        connection.addSession(sessionInfo);
                    }
                    catch(SessionManagerException exception) {
                        // Registration failure is thrown before the session is bound to the
                        // request, so no half-made session is cached.
                        throw new LocalizedIllegalStateException(CLASS, MESSAGE_ADD_SESSION, exception);
                    }
                    getRequestContext().setProperty("$SESSION$", session);
                    // Storing the new id makes getRequestedSessionId report it for the rest of the
                    // request.
                    getRequestContext().setProperty("$JSESSIONID$", sessionId.toString());
                    Cookie cookie = new Cookie("JSESSIONID", sessionId.toString());
                    cookie.setPath("/");
                    HttpServletResponse response = (HttpServletResponse)getResponseContext().getProperty("$RESPONSE$");
                    try {
                        response.addCookie(cookie);
                        getResponseContext().setProperty("$JSESSIONID_COOKIE_SET$", new Boolean(true));
                    }
                    catch(IllegalStateException e) {
                        getResponseContext().setProperty("$JSESSIONID_COOKIE_SET$", new Boolean(false));
                    }
                    webApplication.initializeSession(session);
                    session.fireSessionCreated();
                } else {
                    session = null;
                }
            }
            // Binding the session to $SESSION$ and giving it the request context lets later calls
            // return it directly.
            if(session != null) {
                webApplication.initializeSession(session);
                session.setRequestContext(getRequestContext());
                getRequestContext().setProperty("$SESSION$", session);
            }
        }
        return session;
    }
    
    /**
     * The requested id names a parent session shared by the single sign-on applications; the
     * parent maps each owner to a child id, and the child id alone, with no owner prefix, is the
     * key of this application's HttpSessionImpl. If no child exists and shouldCreate is true, a
     * child is added to the existing parent or a new parent is made.
     */
    protected HttpSession getSingleSignonSession(boolean shouldCreate) {
        SessionInfo sessionInfo = null;
        SessionParent sessionParent = null;
        HttpSessionImpl session = null;
        session = (HttpSessionImpl)getRequestContext().getProperty("$SESSION$");
        String sessionParentId = null;
        if(session == null) {
            WebApplicationBean webApplication = (WebApplicationBean)getRequestContext().getProperty("$APPLICATION$");
            SessionManagerConnection sessionManagerConnection = getSessionManagerConnection();
            WebApplicationBean sessionOwner = getSessionOwner();
            parseCookiesIfNeeded();
            String sessionId = null;
            String httpSessionId;
            // the requested id names the parent session shared by all single sign-on applications
            if((httpSessionId = (String)getRequestContext().getProperty("$JSESSIONID$")) != null)
            {
                sessionId = httpSessionId;
                try {
                    sessionInfo = sessionManagerConnection.getSession(sessionId.toString());
                } catch(SessionManagerException exception) {
                    throw new LocalizedIllegalStateException(CLASS, MESSAGE_SESSION_PARENT_LOOKUP, exception.getMessage());
                }
                if(sessionInfo != null) {
                    Object sessionObject = sessionInfo.getSessionObject();
                    // The stored object must be present and a SessionParent; anything else is an
                    // illegal state rather than a missing session.
                    if(sessionObject == null)
                        throw new LocalizedIllegalStateException(CLASS, MESSAGE_NULL_SESSION_PARENT);
                    if(!(sessionObject instanceof SessionParent))
                        throw new LocalizedIllegalStateException(CLASS, MESSAGE_INVALID_SESSION_PARENT, sessionObject.getClass().getName());
                    sessionParent = (SessionParent)sessionObject;
                }
                if(sessionParent != null) {
                    sessionParentId = sessionParent.getIdentifier();
                    // No child entry for this owner leaves session null, so a child is created
                    // below when allowed.
                    String childSessionId = sessionParent.getChildSession(sessionOwner);
                    if(childSessionId != null) {
                        sessionId = childSessionId;
                        try {
                            sessionInfo = sessionManagerConnection.getSession(sessionId.toString());
                        }
                        catch(SessionManagerException exception) {
                            throw new LocalizedIllegalStateException(CLASS, MESSAGE_SESSION_LOOKUP, exception.getMessage());
                        }
                        if(sessionInfo != null) {
                            session = (HttpSessionImpl)sessionInfo.getSessionObject();
                            session.setSessionInfo(sessionInfo);
                        }
                    }
                }
                if(session != null && session.isValid()) {
                    session.setNew(false);
                    // The resent cookie carries the requested parent id, not the child id.
                    Cookie cookie = new Cookie("JSESSIONID", httpSessionId);
                    cookie.setPath("/");
                    HttpServletResponse response = (HttpServletResponse)getResponseContext().getProperty("$RESPONSE$");
                    try {
                        response.addCookie(cookie);
                        getResponseContext().setProperty("$JSESSIONID_COOKIE_SET$", new Boolean(true));
                    }
                    catch(IllegalStateException e) {
                        getResponseContext().setProperty("$JSESSIONID_COOKIE_SET$", new Boolean(false));
                    }
                }
            }
            if(session == null || !session.isValid()) {
                if(shouldCreate) {
                    sessionId = sessionManagerConnection.createSessionId();
                    if(sessionId == null)
                        throw new LocalizedIllegalStateException(CLASS, MESSAGE_CREATE_SESSION_ID);
                    if(sessionParent == null)
                    {
                         // A new parent gets its id from its session-manager record and holds this
                         // application's child entry before it is registered.
                         sessionParent = new BasicSessionParent();
                         sessionInfo = sessionManagerConnection.createSessionInfo(sessionParent);
                         
                         sessionInfo.setMaxIdleTime(-1L);
                         sessionParentId = sessionInfo.getId();
                         if(sessionParentId == null)
                             throw new LocalizedIllegalStateException(CLASS, MESSAGE_CREATE_SESSION_ID);
                         sessionParent.setIdentifier(sessionParentId);
                         sessionParent.addChildSession(sessionOwner, sessionId.toString());
                         try
                         {
                             sessionManagerConnection.addSession(sessionInfo);
                         }
                         catch(SessionManagerException exception) {
                             throw new LocalizedIllegalStateException(CLASS, MESSAGE_ADD_SESSION_PARENT, exception);
                         }
                    } else
                    {
                        // With an existing parent, the new child entry must be written back with
                        // updateSession, otherwise other requests would not see it.
                        sessionParent.addChildSession(sessionOwner, sessionId.toString());
                        try
                        {
                             sessionInfo = sessionManagerConnection.getSession(sessionParentId);
                             sessionManagerConnection.updateSession(sessionInfo, sessionParent);
                        }
                        catch(SessionManagerException exception) {
                             throw new LocalizedIllegalStateException(CLASS, MESSAGE_ADD_SESSION_PARENT, exception);
                        }
                    }
                    // The session's own id is the shared parent identifier, while the
                    // DefaultSessionIdentifier carries the owner and child id used for storage.
                    session = new HttpSessionImpl(sessionParent.getIdentifier());
                    session.setSessionIdentifier(new DefaultSessionIdentifier(sessionOwner.getOwnerName(), sessionId.toString()));
                    sessionInfo = sessionManagerConnection.createSessionInfo(sessionId.toString(), session);
                    session.setSessionInfo(sessionInfo);
                    sessionInfo.setSessionObject(session);
                    SessionConfiguration sessionConfiguration = webApplication.getDeploymentDescriptor().getSessionConfiguration();
                    if(sessionConfiguration != null) {
                        int timeout = sessionConfiguration.getTimeout();
                        if(timeout > 0) {
                            session.setWebApplication(webApplication);
                            session.setMaxInactiveInterval(timeout * 60);
                        }
                    }
                    try {
                        sessionManagerConnection.addSession(sessionInfo);
                    } catch(SessionManagerException exception) {
                        throw new LocalizedIllegalStateException(CLASS, MESSAGE_ADD_SESSION, exception);
                    }
                    getRequestContext().setProperty("$SESSION$", session);
                    // Both the property and the cookie use the parent id, so every single sign-on
                    // application receives the same JSESSIONID.
                    getRequestContext().setProperty("$JSESSIONID$", sessionParentId.toString());
                    Cookie cookie = new Cookie("JSESSIONID", sessionParentId.toString());
                    cookie.setPath("/");
                    HttpServletResponse response = (HttpServletResponse)getResponseContext().getProperty("$RESPONSE$");
                    try {
                        response.addCookie(cookie);
                        getResponseContext().setProperty("$JSESSIONID_COOKIE_SET$", new Boolean(true));
                    }
                    catch(IllegalStateException e) {
                        getResponseContext().setProperty("$JSESSIONID_COOKIE_SET$", new Boolean(false));
                    }
                    webApplication.initializeSession(session);
                    session.fireSessionCreated();
                } else {
                    session = null;
                }
            }
            // Same binding step as for regular sessions.
            if(session != null) {
                webApplication.initializeSession(session);
                session.setRequestContext(getRequestContext());
                getRequestContext().setProperty("$SESSION$", session);
            }
        }
        return session;
    }
    
    public HttpSession getSession() 
    {
        // The no-argument form always creates a session when none exists.
        return getSession(true);
    }
    
    /**
     * True only when a session id was requested and its recorded source is "COOKIE";
     * getRequestedSessionId parses cookies first so the source is set.
     */
    public boolean isRequestedSessionIdFromCookie() 
    {
        boolean isFromCookie = false;
        if(getRequestedSessionId() != null) 
        {
            String jsessionIdIsFromCookie = (String)getRequestContext().getProperty("$JSESSIONID_SOURCE$");
            if(jsessionIdIsFromCookie != null)
                isFromCookie = jsessionIdIsFromCookie.equals("COOKIE");
        }
        return isFromCookie;
    }
    
    /**
     * True only when a session id was requested and its recorded source is "URL".
     */
    public boolean isRequestedSessionIdFromURL() 
    {
        boolean isFromUrl = false;
        if(getRequestedSessionId() != null)  
        {
            String jsessionIdIsFromUrl = (String)getRequestContext().getProperty("$JSESSIONID_SOURCE$");
            if(jsessionIdIsFromUrl != null)
                isFromUrl = jsessionIdIsFromUrl.equals("URL");
        }
        return isFromUrl;
    }
    
    /**
     * Older spelling, kept as a plain delegate to isRequestedSessionIdFromURL.
     */
    public boolean isRequestedSessionIdFromUrl() 
    {
        return isRequestedSessionIdFromURL();
    }
    
}
