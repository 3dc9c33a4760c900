package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mw.as.RequestContext;
import com.hp.mw.as.ResponseContext;
import com.hp.mw.as.session.SessionManagerConnection;
import com.hp.mw.common.io.LocalizedIOException;
import com.hp.mw.common.lang.LocalizedIllegalStateException;
import com.hp.mw.common.net.PathUtils;
import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mwlabs.as.io.RequestInputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;

/**
 * Implementation of the javax.servlet.ServletRequest interface. Implements the
 * basic read interface for servlet requests.
 */
public class ServletRequestImpl implements ServletRequest 
{
    public static final String CLASS = ServletRequestImpl.class.getName();


    // message id used for exceptions 
    private static final String MESSAGE_ALREADY_READER = "alreadyReader";
    private static final String MESSAGE_ALREADY_STREAM = "alreadyStream";
    private static final String MESSAGE_BAD_ENCODING   = "badEncoding";


    /**
     * Name of the attribute which contains the request URI if the servlet
     * request is the result of a call to
     * RequestDispatcher.include(ServletRequest, ServletResponse) or
     * RequestDispatcher.include(String).
     */
    public static final String ATTR_REQUEST_URI = "javax.servlet.include.request_uri";

    /**
     * Name of attribute which contains the context path of the servlet request
     * if the servlet request is the result of a call to
     * RequestDispatcher.include(ServletRequest, ServletResponse) or
     * RequestDispatcher.include(String).
     */
    public static final String ATTR_CONTEXT_PATH = "javax.servlet.include.context_path";

    /**
     * Name of the attribute which contains the servlet path of the servlet
     * request if the serlvet request is the result of a call to
     * RequestDispatcher.include(ServletRequest, ServletResponse) or
     * RequestDispatcher.include(String).
     */
    public static final String ATTR_SERVLET_PATH = "javax.servlet.include.servlet_path";

    /**
     * Name of the attribute which contains the path information of the servlet
     * request if the servlet request is the result of a call to
     * RequestDispatcher.include(ServletRequest, ServletResponse) or
     * RequestDispatcher.include(String).
     */
    public static final String ATTR_PATH_INFO = "javax.servlet.include.path_info";

    /**
     * Name of the attribute which contains the query string of the servlet
     * request if the servlet request is the result of a call to
     * RequestDispatcher.include(ServletRequest, ServletResponse) or
     * RequestDispatcher.include(String).
     */
    public static final String ATTR_QUERY_STRING = "javax.servlet.include.query_string";

    /**
     * Used to inform servlets registered to handle error pages of the status
     * code of the error
     */
    public static final String ATTR_STATUS_CODE = "javax.servlet.error.status_code";

    /**
     * Used to inform servlets registered to handle error pages of the type of
     * exception that triggered the error
     */
    public static final String ATTR_EXCEPTION_TYPE = "javax.servlet.error.exception_type";

    /**
     * Used to inform servlets registered to handle error pages of the
     * error-related message
     */
    public static final String ATTR_MESSAGE = "javax.servlet.error.message";

    /**
     * Used to inform servlets registered to handle error pages of the
     * exception that triggered the error
     */
    public static final String ATTR_EXCEPTION = "javax.servlet.error.exception";

    /**
     * Used to inform servlets registered to handle error pages of the request URI
     */
    public static final String ATTR_ERROR_REQUEST_URI = "javax.servlet.error.request_uri";

    /**
     * Used to inform servlets registered to handle error pages of the servlet name
     */
    public static final String ATTR_SERVLET_NAME = "javax.servlet.error.servlet_name";

    /**
     * This is the quality given to an Accept-Language entry with no usable q parameter. The
     * TreeMap compares Double keys by value, so this shared instance groups with an explicit q=1.
     */
    private static final Double DEFAULT_Q = new Double(1.0);

    /**
     * Channel used by the servlets package to output warnings, errors ...
     */
    protected LogChannel m_channel;

    // The RequestContext object containing all the information
    // relative to the request
    private RequestContext m_requestContext;

    // The ResponseContext object associated with the request
    private ResponseContext m_responseContext;

    // Allow to check if the request parameters (for GET, POST, QueryString...)
    // have been read yet or not.
    private boolean m_parametersRead;

    private SessionManagerConnection m_sessMgrConn;

    /**
     * Constructs the Request Implementation.
     * @param requestContext the RequestContext object used to hold all the
     * attributes for this request
     * @param responseContext the ResponseContext instance to which the
     * response object is coupled
     */
    public ServletRequestImpl(RequestContext requestContext, ResponseContext responseContext)
    {
        m_requestContext  = requestContext;
        m_responseContext = responseContext;
        // This registers the request object in its own context under "$REQUEST$", so code holding
        // only the RequestContext can reach it.
        m_requestContext.setProperty("$REQUEST$", this);

        // Reset the parameter read flag to false in order to avoid
        // getting invalid data in getParameterXXX() methods.
        setParametersRead(false);

        m_channel = LogChannelFactory.getChannel();
    }


    /**
     * Returns the RequestContext object containing all the information
     * relative to the request
     * @return the RequestContext object or null if no RequestContext object
     * has been associated with the request
     */
    protected final RequestContext getRequestContext()
    {
        return m_requestContext;
    }

    /**
     * Returns the ResponseContext object associated with the request
     * @return the ResponseContext object
     */
    protected final ResponseContext getResponseContext()
    {
        return m_responseContext;
    }

    /**
     * Sets the status of parameter reading depending on whether parameters
     * have been read yet
     * @param status True sets the flag that indicates that the parameters
     * have been read, False otherwise
     */
    protected void setParametersRead(boolean status)
    {
        m_parametersRead = status;
    }

    /**
     * Allows to check if the parameters read operation has been done yet
     * @return True if the parameters have been read, False otherwise
     */
    protected boolean areParametersRead()
    {
        return m_parametersRead;
    }

    /**
     * Returns the value of the named attribute as an object. If it doesn't
     * exist, a null value is returned.
     * @param name the name of the attribute
     * @return the value of the named attribute as an object or null if it
     * doesn't exist
     */
    public Object getAttribute(String name)
    {
        BasicAttributes attrs =
            (BasicAttributes)(getRequestContext().getProperty("$ATTRIBUTES$"));

        Object value = null;

        if (attrs != null)
        {
            value = attrs.getAttribute(name);
        }
        return value;
    }

    /**
     * Returns the attribute names in an Enumeration of String objects
     * @return the attribute names in an Enumeration of String objects
     */
    public Enumeration getAttributeNames()
    {
        BasicAttributes attrs =
            (BasicAttributes)(getRequestContext().getProperty("$ATTRIBUTES$"));

        Enumeration names = null;

        if (attrs != null)
        {
            names = attrs.getAttributeNames();
        }
        else
        {
            names = BasicAttributes.getEmptyEnumeration();
        }
        return names;
    }

    /**
     * Removes the named attribute from the request
     * @param name the name of the attribute to remove
     */
    public void removeAttribute(String name)
    {
        BasicAttributes attrs =
            (BasicAttributes)(getRequestContext().getProperty("$ATTRIBUTES$"));

        if (attrs != null)
        {
            attrs.removeAttribute(name);
        }
    }

    /**
     * Sets an attribute with a specified name and value. If an attribute with this
     * name already exists, it is replaced by the new value.
     * @param name the name of the attribute
     * @param value the value of the attribute
     */
    public void setAttribute(String name, Object value)
    {
        BasicAttributes attrs =
            (BasicAttributes)(getRequestContext().getProperty("$ATTRIBUTES$"));

        // The attribute set is created lazily on the first write. The read methods treat a missing
        // set as empty: getAttribute returns null, getAttributeNames returns an empty enumeration
        // and removeAttribute does nothing.
        if (attrs == null)
        {
            attrs = new BasicAttributes();
            getRequestContext().setProperty("$ATTRIBUTES$", attrs);
        }
        attrs.setAttribute(name, value);
    }

    /**
     * Returns the value of a request parameter as a String, or null if the
     * parameter doesn't exist. This method should only be used if the request
     * parameter has only one value. If the parameter has multiple values, use
     * the getParameterValues(String) method.
     * @param parameter the name of the parameter whose value is to be retrieved
     * @return a String corresponding to the named parameter or null if it
     * doesn't exist
     */
    public String getParameter(String parameter)
    {
        BasicParameters params = readParametersIfNeeded();

        return params.getParameter(parameter);
    }

    /**
     * Returns a java.util.Map of the parameters of this request.
     * @return a java.util.Map containing the parameter names as keys and
     * parameter values as map values
     */
    public Map getParameterMap()
    {
        BasicParameters params = readParametersIfNeeded();

        return params.getParameterMap();
    }

    /**
     * Returns an Enumeration of String objects containing the names of the
     * parameters contained in this request.
     * @return an Enumeration or request parameter names
     */
    public Enumeration getParameterNames()
    {
        BasicParameters params = readParametersIfNeeded();

        return params.getParameterNames();
    }

    /**
     * Returns an array of String objects containing all of the values the given
     * request parameter has, or null if the parameter doesn't exist.
     * @param parameter the name of the parameter whose value is to be retrieved
     * @return an array of String objects containing all of the values the given
     * request parameter has, or null if the parameter doesn't exist
     */
    public String[] getParameterValues(String parameter)
    {
        BasicParameters params = readParametersIfNeeded();

        return params.getParameterValues(parameter);
    }

    /**
     * Returns the request parameters, creating an empty set if none exist yet
     * (may be overridden to allow special processing)
     */
    protected BasicParameters readParametersIfNeeded()
    {
        BasicParameters params =
            (BasicParameters)m_requestContext.getProperty("$PARAMETERS$");

        // This version never parses the request body or query. It installs an empty set on first
        // use and marks the parameters as read. A set already stored under $PARAMETERS$ is
        // returned as is, and the flag is left untouched.
        if (params == null)
        {
            params= new BasicParameters();
            m_requestContext.setProperty("$PARAMETERS$", params);
            setParametersRead(true);
        }
        return params;
    }

    /**
     * Returns the input character encoding configured for the web application,
     * or null if there is none.
     */
    protected String getInpCharEncoding()
    {
        String charEncoding = null;

        // Returns null when no web application is in the context, so createReader falls back to
        // ISO-8859-1.
        WebApplicationBean application = (WebApplicationBean)m_requestContext.getProperty("$APPLICATION$");

        if (application != null)
        {
            charEncoding = application.getWebApplicationConfiguration().getInputCharacterEncoding();
        }
        return charEncoding;
    }

    /**
     * Returns the name of the character encoding used in the body of this
     * request. This method returns null if the request doesn't specify a
     * character encoding.
     * @return the name of the character encoding used in the body of this
     * request or null if the request doesn't specify a character encoding
     */
    public String getCharacterEncoding()
    {
        String charEnc = (String)getRequestContext().getProperty("$CHARACTER_ENCODING$");

        // Without an explicit setting, the charset parameter of the Content-Type header is used.
        // The result is stored in the context even when no charset is found.
        if (charEnc == null)
        {
            String type = getContentType();
            if (type != null)
            {

                BasicHeader h = new BasicHeader(type);

                if (h.hasParameter("charset"))
                    charEnc = (h.getParameter("charset"));
            }

            m_requestContext.setProperty("$CHARACTER_ENCODING$", charEnc);
        }
        return charEnc;
    }

    /**
     * Overrides the name of the character encoding used in the body of this
     * request. This method must be called prior to reading request parameters
     * or reading input using getReader(). Otherwise, it has no effect.
     * @param enc a String containing the name of the character encoding
     */
    public void setCharacterEncoding(String enc)
        throws UnsupportedEncodingException
    {
        // Once a reader or stream exists the body encoding is fixed, so the call is silently
        // ignored. A null name resets the encoding to ISO-8859-1.
        if (!hasReader() && !hasInputStream())
        {
            // check validity of encoding
            if (enc != null)
            {
                // Encoding a one-character string throws UnsupportedEncodingException for an
                // unknown name before anything is stored, so an invalid name leaves the previous
                // value in place.
                new String("a").getBytes(enc);
                getRequestContext().setProperty("$CHARACTER_ENCODING$", enc);
            }
            else
                getRequestContext().setProperty("$CHARACTER_ENCODING$", "ISO-8859-1");
        }
    }

    /**
     * Returns the length, in bytes, of the request body and made available by the
     * input stream. If the body length is unknown, -1 is returned.
     * @return the length of the request in bytes or -1 if the body length is unknown
     */
    public int getContentLength()
    {
        int result          = -1;
        RequestInputStream requestInput = (RequestInputStream)getRequestContext().
            getProperty("$REQUEST_INPUT_STREAM$");

        // Requires $REQUEST_INPUT_STREAM$ in the context; unlike getContentType, this method does
        // not check it for null.
        String length = requestInput.getHeader("Content-Length");

        if (length != null)
        {
            try
            {
                // A Content-Length that does not parse as an int is treated as unknown and leaves
                // the result at -1.
                result = Integer.parseInt(length);
            }
            catch (NumberFormatException ignored)
            {
            }
        }
        else
        {
            // GET without Content-Length => assume 0
            String method = (String)getRequestContext().getProperty("$METHOD$");

            // Other methods sent without the header keep -1.
            if (method != null && method.equals("GET"))
                result = 0;
        }

        return result;
    }

    /**
     * Returns the Internet Media Type of the request body, or null if the type is
     * unknown.
     * @return the Internet Media Type of the request body, or null if it is unknown.
     */
    public String getContentType()
    {
        String result = null;
        RequestInputStream requestInput = (RequestInputStream)getRequestContext().getProperty("$REQUEST_INPUT_STREAM$");

        if (requestInput != null)
            result = requestInput.getHeader("Content-Type");
        return result;
    }

    /**
     * Returns an input stream for reading binary data in the request body. If the
     * request is such that getReader() has already been called on it, the input
     * stream is not created and the method will throw an IllegalStateException.
     * Otherwise, this method creates the input stream.
     * @return a ServletInputStream for reading binary data
     * @exception IOException in case of an I/O error
     */
    public ServletInputStream getInputStream()
        throws IOException
    {

        // The reader and the input stream exclude each other. Once getReader has stored a reader
        // this call throws, and getReader throws in the reverse case.
        if (!hasReader())
        {
            ServletInputStreamImpl inputStream =
                (ServletInputStreamImpl) getRequestContext().
                getProperty("$INPUT_STREAM$");

            // The first call creates the stream and caches it, so every later call returns the
            // same instance and reading continues from where the caller stopped.
            if (inputStream == null)
            {
                inputStream = createInputStream();
                getRequestContext().setProperty("$INPUT_STREAM$", inputStream);
            }
            return inputStream;

        }
        throw new LocalizedIllegalStateException(CLASS, MESSAGE_ALREADY_READER);
    }

    /**
     * Creates an input stream for reading binary data in the request body.
     * @return a ServletInputStream for reading binary data
     * @exception IOException in case of an I/O error
     */
    public ServletInputStreamImpl createInputStream()
        throws IOException
    {
        // Each call builds a new wrapper over the same raw request stream, given the current
        // getContentLength. Callers that need one shared stream must go through getInputStream.
        RequestInputStream stream =
            (RequestInputStream) getRequestContext().
            getProperty("$REQUEST_INPUT_STREAM$");

        return new ServletInputStreamImpl(stream, getContentLength());
    }

    /**
     * Returns true if an input stream has been generated for this request.
     * @return true if an input stream exists or false otherwise
     */
    public boolean hasInputStream()
    {
        return getRequestContext().hasProperty("$INPUT_STREAM$");
    }

    /**
     * Returns a boolean indicating whether getInputStream() can be called or not.
     * @return true if getInputStream can be called, false otherwise
     */
    public boolean canGetInputStream()
    {
        // Only an existing reader blocks the input stream, so this is true before either has been
        // obtained.
        return (hasReader() == false);
    }

    /**
     * Returns a buffered reader for reading text in the request body. If the
     * request is such that getInputStream() has already been called on it, the
     * reader is not created and the method will throw an IllegalStateException.
     * Otherwise, this method creates the reader.
     * @return a BufferedReader containing the request body
     * @exception IOException in case of an I/O error
     */
    public BufferedReader getReader()
        throws IOException
    {
        if (!hasInputStream())
        {
            BufferedReader reader = (BufferedReader) getRequestContext().
                getProperty("$READER$");

            if (reader == null)
            {
                reader = createReader();
                getRequestContext().setProperty("$READER$", reader);
            }
            return reader;
        }
        throw new LocalizedIllegalStateException(CLASS, MESSAGE_ALREADY_STREAM);
    }

    /**
     * Creates a buffered reader for reading text in the request body.
     * @return a BufferedReader containing the request body
     * @exception IOException in case of an I/O error
     */
    public BufferedReader createReader()
        throws IOException
    {
        // The encoding is chosen in this order: the one set on the request or named in the
        // Content-Type charset, then the input encoding configured for the web application, then
        // ISO-8859-1.
        String encoding = getCharacterEncoding();

        if (encoding == null)
        {

            encoding = getInpCharEncoding();
            if (encoding == null)
                encoding = "ISO-8859-1";
        }

        InputStreamReader ir;
        try
        {
            // The reader wraps its own stream from createInputStream, which is not stored under
            // $INPUT_STREAM$. hasInputStream therefore stays false after getReader, and later
            // getReader calls return the cached reader.
            ir = new InputStreamReader(createInputStream(), encoding);
        }
        catch (UnsupportedEncodingException e)
        {
            // An unknown encoding name is reported as an IOException carrying the name, matching
            // the exception getReader declares.
            throw new LocalizedIOException(CLASS, MESSAGE_BAD_ENCODING, encoding);
        }
        return new BufferedReader(ir);
    }

    /**
     * Returns true if a buffered reader has been generated for this request.
     * @return true if a buffered reader exists or false otherwise
     */
    public boolean hasReader()
    {
        return getRequestContext().hasProperty("$READER$");
    }

    /**
     * Returns a boolean indicating whether getReader() can be called or not.
     * @return true if getReader can be called, false otherwise
     */
    public boolean canGetReader()
    {
        // Only an existing input stream blocks the reader. Since getReader's own stream is not
        // stored, this stays true after getReader.
        return (hasInputStream() == false);
    }

    /**
     * Returns the preferred Locale that the client will accept content in, based
     * on the Accept-Language header. If the client request doesn't provide
     * an Accept-Language header, this method returns the default locale for the
     * server.
     * @return the preferred Locale for the client
     */
    public Locale getLocale()
    {
        Enumeration locales = getLocales();

        // This cannot hit an empty enumeration, since getLocalesImpl always returns at least one
        // locale.
        return (Locale)locales.nextElement();
    }

    /**
     * Returns an enumeration of Locale objects indicating, in decreasing order
     * starting with the preferred locale, the locales that are acceptable to the
     * client based on the Accept-Language header. If the client request doesn't
     * provide an Accept-Language header, this method returns an Enumeration
     * containing one Locale, the default locale for the server.
     * @return an Enumeration of preferred Locale objects for the client
     */
    public Enumeration getLocales()
    {
        Vector locales = (Vector) getRequestContext().
            getProperty("$LOCALES$");

        // The list is built once per request and cached in the context. Later calls return a new
        // enumeration over the same Vector.
        if (locales == null)
        {
            locales = getLocalesImpl();
            getRequestContext().setProperty("$LOCALES$", locales);
        }
        return locales.elements();
    }

    /**
     * Returns an enumeration of Locale objects indicating, in decreasing order
     * starting with the preferred locale, the locales that are acceptable to the
     * client based on the Accept-Language header. If the client request doesn't
     * provide an Accept-Language header, this method returns an Enumeration
     * containing one Locale, the default locale for the server.
     * @return an Enumeration of preferred Locale objects for the client
     */
    protected Vector getLocalesImpl()
    {

        // should have been cached by getLocales before this call
        // anyway, this function should not be called elsewhere
        Vector l = (Vector) getRequestContext().
            getProperty("$LOCALES$");

        if (l == null)
        {
            l = new Vector();
            RequestInputStream requestInput = (RequestInputStream) getRequestContext().
                getProperty("$REQUEST_INPUT_STREAM$");
            Enumeration langs = requestInput.getHeaders("Accept-Language");
            // Without an Accept-Language header the list holds just the server default locale.
            // With the header every entry adds one locale, so the list is never empty.
            if (langs.hasMoreElements())
            {
                // have locale information - build the list

                // sort by Q
                TreeMap sortedTable = new TreeMap();

                while (langs.hasMoreElements())
                {
                    // A tag without a q parameter, or with one that does not parse as a number,
                    // ranks as 1.0. A q of 0 still adds the locale, at the end of the list.
                    Double q = DEFAULT_Q;
                    Locale locale = null;
                    BasicHeader h = new BasicHeader((String)langs.nextElement());

                    String lang = h.getValue();
                    // A wildcard range stands for the server's default locale.
                    if (lang.equals("*"))
                    {
                        locale = Locale.getDefault();
                    }
                    else
                    {
                        String country  = "";
                        String language = lang;
                        // Only the first hyphen splits language from country, and only when it is
                        // not the first character. For example, "en-GB" and "en-gb" both give
                        // en_GB, and a tag without a hyphen gives a locale with an empty country.
                        int i = lang.indexOf('-');

                        if (i > 0)
                        {
                            language = lang.substring(0, i);
                            country  = lang.substring(i + 1);
                        }
                        locale = new Locale(language.toLowerCase(),
                                    country.toUpperCase());
                    }

                    if (h.hasParameter("q"))
                    {
                        try
                        {
                            q = Double.valueOf(h.getParameter("q"));
                        }
                        catch (NumberFormatException nfe)
                        {
                        }
                    }
                    // Locales with equal q share one key. The map value starts as a single Locale
                    // and becomes an ArrayList when a second locale arrives with the same q, which
                    // is why both forms are handled when reading the map.
                    if (sortedTable.containsKey(q))
                    {
                        Object obj = sortedTable.get(q);
                        if (obj instanceof ArrayList)
                        {
                            ((ArrayList)obj).add(locale);
                        }
                        else
                        {
                            ArrayList sharedQ = new ArrayList();
                            sharedQ.add(obj);
                            sharedQ.add(locale);
                            sortedTable.put(q, sharedQ);
                        }
                    }
                    else
                    {
                        sortedTable.put(q, locale);
                    }
                }

                // ok, we've got a sorted table
                Iterator qualities = sortedTable.keySet().iterator();

                // The TreeMap yields q values in ascending order and every locale is inserted at
                // index 0, so the finished list runs from highest to lowest q. For "da,
                // en-gb;q=0.8, en;q=0.7" the map holds 0.7, 0.8 and 1.0, and the result is da,
                // en_GB, en.
                while (qualities.hasNext())
                {
                    Double q = (Double)qualities.next();
                    Object o = sortedTable.get(q);

                    if (o instanceof ArrayList)
                    {
                        ArrayList al = (ArrayList)o;

                        while (al.size() > 0)
                        {
                            // Locales sharing one q are taken from the end of their list and each
                            // is put at the front, so among themselves they keep the order they
                            // had in the header.
                            l.insertElementAt(al.remove(al.size() - 1), 0);
                        }
                    }
                    else
                    {
                        l.insertElementAt(o, 0);
                    }
                }
            }
            else
            {
                l.add(Locale.getDefault());
            }
        }
        return l;
    }

    /**
     * Returns the name and version of the protocol the request uses in the form
     * protocol/majorVersion.minorVersion, for example, HTTP/1.1.
     * @return a String containing the protocol name and version number
     */
    public String getProtocol()
    {
        return (String) getRequestContext().getProperty("$PROTOCOL$");
    }

    /**
     * Returns the name of the scheme used to make this request, for example, http,
     * https, or ftp.
     * @return a String containing the name of the scheme used to make this request
     */
    public String getScheme()
    {
        return (String) getRequestContext().getProperty("$SCHEME$");
    }

    /**
     * Returns the real path of a virtual path
     * @param virtualPath the virtual path of a resource
     * @return  the realPath of the specified virtual path or null if not applicable
     */
    public String getRealPath(String virtualPath)
    {
        WebApplicationBean application = (WebApplicationBean)
            getRequestContext().getProperty("$APPLICATION$");

        return application.getRealPath(virtualPath);
    }

    /**
     * Returns the Internet Protocol (IP) address of the client that sent the
     * request.
     * @return a String equal to the IP address of the client that sent the request
     */
    public String getRemoteAddr()
    {
        String peerHost =
            (String)getRequestContext().getProperty("$REMOTE_ADDR$");

        if (peerHost == null)
        {
            Socket socket =
                (Socket)getRequestContext().getProperty("$SOCKET$");

            if (socket != null)
            {
                peerHost = socket.getInetAddress().getHostAddress();
            }
            else
            {
                peerHost = "0.0.0.0";
            }
            getRequestContext().setProperty("$REMOTE_ADDR$", peerHost);
        }
        return peerHost;
    }

    /**
     * Returns the fully qualified name of the client that sent the request, or if
     * the server cannot or chooses not to resolve the name of client, returns the
     * Internet Protocol (IP) address of the client.
     * @return a String containing the fully qualified name of the client
     */
    public String getRemoteHost()
    {
        String peerHostName =
            (String)getRequestContext().getProperty("$REMOTE_HOST$");

        if (peerHostName == null)
        {
            Socket socket =
                (Socket)getRequestContext().getProperty("$SOCKET$");

            if (socket != null)
            {
                // InetAddress.getHostName may perform a reverse DNS lookup, so the name is cached
                // and the lookup runs at most once per request.
                peerHostName = socket.getInetAddress().getHostName();
            }
            else
            {
                peerHostName = "<unknown>";
            }
            getRequestContext().setProperty("$REMOTE_HOST$", peerHostName);
        }
        return peerHostName;
    }

    /**
     * Returns the host name of the server receiving the request.
     * @return a String containing the host name of the server to which the request
     * was sent.
     */
    public String getServerName()
    {

        String serverName  = (String)getRequestContext().getProperty("$SERVER_NAME$");

        if (serverName == null)
        {
            Socket socket = (Socket)getRequestContext().getProperty("$SOCKET$");

            if (socket != null)
            {
                serverName = socket.getLocalAddress().getHostName();
                if (serverName.equals("0.0.0.0"))
                    serverName = "localhost";
            }
            else
            {
                serverName = "localhost";
            }
            getRequestContext().setProperty("$SERVER_NAME$", serverName);
        }

        return serverName;
    }

    /**
     * Returns the port number on which this request was received.
     * @return an integer specifying the port number
     */
    public int getServerPort()
    {

        Integer port =
            (Integer)getRequestContext().getProperty("$SERVER_PORT$");

        if (port == null)
        {
            Socket socket = (Socket)getRequestContext().getProperty("$SOCKET$");
            if (socket != null)
            {
                port = new Integer(socket.getLocalPort());
            }
            else
            {
                // -1 marks an unknown port when the request has no socket; the value is cached
                // like a real one.
                port = new Integer(-1);
            }
            getRequestContext().setProperty("$SERVER_PORT$", port);
        }
        return port.intValue();
    }

    /**
     * Returns a RequestDispatcher object that acts as a wrapper for the resource
     * located at the given path. A RequestDispatcher object can be used to forward
     * a request to the resource or to include the resource in a response.
     * @param pathname a String specifying the pathname to the resource
     * @return a RequestDispatcher object that acts as a wrapper for the named resource
     * @see RequestDispatcher
     */
    public RequestDispatcher getRequestDispatcher(String pathname)
    {
        // resolve a relative path against the current servlet path
        if (PathUtils.isRelativePath(pathname) == true)
        {
            String servletPath;
            // Requires $FORWARD$ to be present in the context. During a forward, the relative path
            // is resolved against the request's own servlet path; otherwise it is resolved against
            // the servlet path of the include.
            Boolean doForward =
                (Boolean)getRequestContext().getProperty("$FORWARD$");

            if(doForward.booleanValue())
                servletPath = (String)getRequestContext().getProperty("$SERVLET_PATH$");
            else
                servletPath = (String)getAttribute(ServletRequestImpl.ATTR_SERVLET_PATH);

            String[] temp = PathUtils.getPathElements(servletPath);

            // With more than one path element, the relative path is joined to the path rebuilt
            // from length - 1 elements; with one or none it is joined to "/". In both branches the
            // builder is told whether the given path ends in a slash.
            if (temp.length > 1)
            {
                boolean trailingSlash = pathname.endsWith("/");
                String tmp = PathUtils.getPath(temp, temp.length - 1);

                pathname = PathUtils.getPathFromPaths(tmp,
                        pathname,
                        trailingSlash);

            }
            else
            {
                pathname = PathUtils.getPathFromPaths("/", pathname, pathname.endsWith("/"));
            }
        }
        // Requires the web application bean in the context; getRealPath has the same precondition.
        WebApplicationBean application = (WebApplicationBean)getRequestContext().getProperty("$APPLICATION$");

        return application.getRequestDispatcher(pathname);
    }

    /**
     * Returns the value of the isSecure property
     * @return the value of the isSecure property or false if not set
     */
    public boolean isSecure()
    {
        String isSecure =
            (String)getRequestContext().getProperty("$SECURE$");

        // A missing flag is stored as "false". Boolean.valueOf accepts "true" in any letter case
        // and treats every other string as false.
        if (isSecure == null)
        {
            isSecure = "false";
            getRequestContext().setProperty("$SECURE$", isSecure);
        }
        return (Boolean.valueOf(isSecure)).booleanValue();

    }


    protected SessionManagerConnection getSessionManagerConnection()
    {
        return (SessionManagerConnection) getRequestContext().
                getProperty("$SESSION_MANAGER_CONNECTION$");
    }

    protected WebApplicationBean getSessionOwner()
    {
        return (WebApplicationBean) getRequestContext().
                getProperty("$APPLICATION$");
    }

    /**
     * get the StringRepresentation of the instance
     * @return a string representation of the object, the ServletRequestImpl class name
     */
    public String toString()
    {
        // getClass reports the runtime class, so a subclass prints its own name.
        return this.getClass().getName();
    }
}
