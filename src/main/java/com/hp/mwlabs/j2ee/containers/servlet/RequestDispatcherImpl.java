package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mw.as.RequestContext;
import com.hp.mw.as.ResponseContext;
import com.hp.mw.common.io.LocalizedIOException;
import com.hp.mw.common.lang.LocalizedIllegalStateException;
import com.hp.mw.common.net.PathUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Stack;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * The <code>RequestDispatcher</code> interface can be used to
 * <code>forward</code> the processing of a request to another servlet
 * within the same application.
 */
public final class RequestDispatcherImpl implements RequestDispatcher {
    /**
     * The Java class name of this class.
     */
    public static final String CLASS = RequestDispatcherImpl.class.getName();

//<editor-fold defaultstate="collapsed" desc="Message IDs">

    /**
     * The ID of a validation message indicating that a forwarded or included
     * response has already been <i>committed</i>.
     */
    private static final String MESSAGE_ALREADY_COMMITED =
        "alreadyCommited";

    /**
     * The ID of a validation message indicating that a forwarded or included
     * response's character encoding was unrecognized.
     */
    private static final String MESSAGE_BAD_ENCODING =
        "badEncoding";

// </editor-fold>

    /**
     * The name of the HTTP <code>Location</code> entity header
     * field.
     */
    private static final String LOCATION =
        "Location";

    /**
     * The name of the HTTP <code>Content-Location</code>
     * entity header field.
     */
    private static final String CONTENT_LOCATION =
        "Content-Location";

    /**
     * The <code>WebApplicationBean</code> that owns this
     * <code>RequestDispatcherImpl</code>.
     */
    private WebApplicationBean m_application;

    /**
     * The request path associated with this
     * <code>RequestDispatcherImpl</code>.
     */
    private String m_path;

    /**
     * The servlet name associated with this
     * <code>RequestDispatcherImpl</code>.
     */
    private String m_name;

    /**
     * Constructs a new <code>RequestDispatcherImpl</code> with
     * the specified <code>WebApplicationBean</code>, path, and
     * servlet name.
     *
     * @param app the <code>WebApplicationBean</code> that owns this
     *  <code>RequestDispatcherImpl</code>.
     * @param path the path to a resource within the specified web application.
     * @param name the servlet name associated with this
     *  <code>RequestDispatcherImpl</code>.
     */
    public RequestDispatcherImpl(WebApplicationBean app, String path,
            String name) {
        m_application = app;
        m_path = path;
        m_name = name;
    }

    /**
     * Retrieves the web application bean associated with this
     * <code>RequestDispatcher</code>.
     *
     * @return The web application bean.
     */
    public final WebApplicationBean getApplication() {
        return m_application;
    }

    /**
     * Retrieves the path associated to this <code>RequestDispatcher</code>.
     *
     * @return The path to this <code>RequestDispatcher</code>.
     */
    public final String getPath() {
        return m_path;
    }

    /**
     * Retrieves the servlet name associated to this
     * <code>RequestDispatcher</code>.
     *
     * @return The name of the servlet if this <code>RequestDispatcher</code>
     * was obtained using <code>getNamedDispatcher</code>, or
     * <code>null</code> otherwise.
     */
    public final String getName() {
        return m_name;
    }

    /**
     * Checks the name of this <code>RequestDispatchImpl</code>.
     *
     * @return True, if the <code>RequestDispatchImpl</code> was associated
     * with the name of a servlet, or false otherwise.
     */
    public final boolean isNamed() {
        return (m_name != null);
    }

    /**
     * Forwards a request from a servlet to another resource (servlet, JSP file,
     * or HTML file) on the server associated with this
     * <code>RequestDispatcher</code>.
     *
     * <p>This method allows one servlet to do preliminary processing of a
     * request and another resource to generate the response.
     *
     * <p>The request object is adjusted so that the path parameters and the
     * query parameters refer to the target of the forward.
     *
     * <p>If the response has already been committed, this method throws an
     * <code>IllegalStateException</code>. Uncommitted output in the response
     * buffer is cleared before the forward. After the target has been
     * serviced, the response is flushed and its output is closed.
     *
     * @param request The servlet request object.
     * @param response The servlet response object.
     * @throws IllegalStateException If the response has already been committed.
     * @throws IOException If an I/O error occurs during the forwarding
     *  operation.
     * @throws ServletException If the resource the request is being forwarded
     * to throws a <code>ServletException</code> during its service method
     * invocation.
     */
    public final void forward(ServletRequest request, ServletResponse response)
            throws ServletException, IOException {
        // Do the job depending on the value of the <i>include</i> parameter
        forwardOrInclude(request, response, false);
    }

    /**
     * Includes the content of a resource (servlet, JSP page, HTML file) in the
     * response associated with this <code>RequestDispatcher</code>.
     *
     * <p>This method is very similar to the {@link #forward forward}, except
     * that it allows inclusion rather than forwarding.
     *
     * <p>The request object used during inclusion is the same as the one
     * this method receives; the include target is exposed to it through the
     * <code>javax.servlet.include.*</code> request attributes.
     *
     * @param request servlet request object
     * @param response servlet response object
     * @throws IOException If an I/O error occurs during the inclusion operation
     * @throws ServletException If the resource the request is being included to
     * throws a <code>ServletException</code> during its service method
     * invocation
     */
    public final void include(ServletRequest request, ServletResponse response)
            throws ServletException, IOException {
        // Do the job depending on the value of the <i>include</i> parameter
        forwardOrInclude(request, response, true);
    }

    /**
     * Implements the common machinery for forwards or includes.
     * The <i>include</i> parameter indicates, if true, that the buffered
     * response output is kept and the response is not closed afterwards.
     *
     * @param request The servlet request object.
     * @param response The servlet response object.
     * @param include Whether the operation being done is really a forward, in
     * which case <i>include</i> is set to <code>false</code>, or a inclusion,
     * which is denoted by setting <i>include</i> to <code>true</code>.
     * @throws IOException If an I/O error occurs during the forward or
     * inclusion operation.
     * @throws ServletException If the resource the request is being forwarded
     * or included to throws a <code>ServletException</code> during its service
     * method invocation.
     */
    protected final void forwardOrInclude(ServletRequest request,
            ServletResponse response, boolean include)
            throws ServletException, IOException {

        // The finally block below puts back $FORWARD$, $APPLICATION$ and the five include
        // attributes after every dispatch. For a path dispatch it also pops the query-string stack
        // and unchains the parameters, and a forward also restores the five path properties.
        RequestContext requestContext;
        ResponseContext responseContext;

        BasicParameters parameters = null;
        HashMap contextProperties = null;
        Stack queryStrings = null;

        // Forbidding forwarding when the response has been committed
        if (!include) {
            // Only a forward is refused once the response is committed; an include may run after
            // output has reached the client. This check must stay ahead of resetBuffer below,
            // which throws IllegalStateException on a committed response.
            if (response.isCommitted()) {
                // IllegalStateException with localized message
                throw new LocalizedIllegalStateException(CLASS,
                    MESSAGE_ALREADY_COMMITED);
            }
        }

        // Get the request and response contexts
        ContextPair contextPair = ContextPair.getContextPair();
        requestContext = contextPair.getRequestContext();
        responseContext = contextPair.getResponseContext();

        // Copy the "forward" property, because we are to change it just below
        Boolean forward = (Boolean)requestContext.getProperty("$FORWARD$");

        // Copy the "application" property, because we are to change it below
        WebApplicationBean application = (WebApplicationBean)
            requestContext.getProperty("$APPLICATION$");

        // Indicate to the target resource(s) whether this is an include or
        // a forward
        if (include) {
            // Both $FORWARD$ and $APPLICATION$ were read above so the finally block can write them
            // back. Without that, after a nested dispatch the outer target would keep seeing the
            // inner target's flag and application.
            requestContext.setProperty("$FORWARD$", Boolean.FALSE);
        }
        else {
            requestContext.setProperty("$FORWARD$", Boolean.TRUE);
        }

        // Set the $APPLICATION$ property to the new application, because the
        // target resource may belong to a application different than
        // that of the calling resource
        requestContext.setProperty("$APPLICATION$", m_application);

        // Save and remove the include request attributes, if any
        HashMap requestAttributes = getServletRequestAttributes(request);
        // The include attributes are captured before removal because the saved map drives
        // relative-path resolution below and is restored in the finally block. Clearing them keeps
        // an outer include's values from reaching a forward target; an include sets its own
        // further down.
        removeServletRequestAttributes(request);

        // If this request dispatcher was obtained from a path
        if (!isNamed()) {
            // Remove the $NAME$ request context property, because we are to
            // add the resource path
            requestContext.removeProperty("$NAME$");

            // Get the application's context path
            String contextPath = m_application.getContextPath();

            // If the path is absolute, then it is within the given application
            // If it is relative, then change to the directory in which the
            // current resource exists
            String targetPath;
            // An absolute path is taken relative to the context root of m_application, not the
            // server root; the context path is prefixed further down.
            if (m_path.startsWith("/")) {
                targetPath = m_path;
            }
            else {
                // Obtain the request path either from the attributes map or
                // from the request context, defaulting to the root
                String requestURI = (String)requestAttributes.
                    get("javax.servlet.include.request_uri");
                // Inside an include the outer include's request_uri is used, so a relative path
                // resolves against the included resource's location rather than the original
                // request's.
                if (requestURI == null) {
                    requestURI = (String)requestContext.getProperty("$PATH$");
                }
                if (requestURI == null) {
                    // With neither value present the caller is treated as sitting at the
                    // application root.
                    requestURI = "/";
                }

                // Suppose that the context path, being a prefix of the request
                // path, is at the head of such.  Remove it
                requestURI = requestURI.substring(contextPath.length());

                // Peek if there is a directory in which the requester resides
                int posReq = requestURI.lastIndexOf('/');
                // Worked example: contextPath "/app", request URI "/app/docs/index.jsp", m_path
                // "part.jsp?x=1". Stripping gives "/docs/index.jsp", the last '/' is at index 5,
                // and targetPath becomes "/docs/part.jsp?x=1". When no '/' is left, for example a
                // URI equal to the context path, the target is placed at the application root.
                if (posReq >= 0) {
                    // Resolve the path against the directory of the
                    // requesting resource
                    targetPath = requestURI.substring(0, posReq + 1) + m_path;
                }
                else {
                    // Refer to the directory root of the current web application
                    targetPath = "/" + m_path;
                }
            }

            // Stays null when the target has no query or only a trailing '?'. A null is still
            // pushed onto the stack so that pushes and pops stay paired.
            String queryString = null;

            // Check whether the target resource's URI had an associated query
            // string, and if so remove it to the temporary query string
            // variable <code>queryString</code>
            int posQuery = targetPath.indexOf('?');
            // A '?' at index 0 is not treated as a separator. In the example above the split
            // yields "x=1" and "/docs/part.jsp".
            if (posQuery > 0) {
                // Retrieve the query string and the target path separately
                queryString = targetPath.substring(posQuery + 1);
                targetPath = targetPath.substring(0, posQuery);

                // If the query string is empty, then it is null
                if (queryString.length() == 0) {
                    queryString = null;
                }
            }

            // Build the canonical target path, prefixed with the context path
            String path = contextPath + PathUtils.canonicalizePath(targetPath);

            // Push the query string into the request context (the query string
            // may have been retrieved from the target's URI)
            queryStrings = (Stack)requestContext.getProperty(
                "$QUERY_STRINGS$");
            // The stack is shared by nested dispatches on the same request context. Each path
            // dispatch pushes exactly one entry, null included, and its finally block pops exactly
            // one.
            if (queryStrings == null) {
                queryStrings = new Stack();
                requestContext.setProperty("$QUERY_STRINGS$",
                    queryStrings);
            }
            queryStrings.push(queryString);

            // Chain new parameters, if any, onto the current ones, to scope
            // the target's query string parameters
            parameters = (BasicParameters)requestContext.
                getProperty("$PARAMETERS$");
            // Parameters are chained only when a $PARAMETERS$ object already exists. Otherwise the
            // target's query string is not parsed into parameters, though it still goes on the
            // stack and, for a forward, into $QUERY_STRING$. The finally block restores by taking
            // the parent of whatever $PARAMETERS$ then holds, so the target must leave the chain
            // as it found it.
            if (parameters != null) {
                BasicParameters childParameters = new BasicParameters(parameters);

                // Process the query string, if any, from the target URI
                if (queryString != null) {
                    childParameters.processQueryString(queryString);
                }

                // Set the $PARAMETERS$ property to the new parameters,
                // which creates a chain of parameters
                requestContext.setProperty("$PARAMETERS$", childParameters);
            }

            // For a forward the five path properties are saved before any of them is overwritten.
            // Reversing this order would save the target's values, and the caller could never get
            // its own back.
            if (!include) {
                // Store the request context properties so they can be restored
                // after the forward
                contextProperties = getRequestContextProperties( requestContext );

                if (path != null) {
                    requestContext.setProperty("$PATH$", path);
                }
                requestContext.setProperty("$CONTEXT_PATH$", contextPath);
                // The caller's query comes first: a caller query of "a=1" plus a target query of
                // "x=1" gives a $QUERY_STRING$ of "a=1&x=1".
                if (queryString != null) {
                    // Appending the query string from the target's URI
                    // to one that can exist in the caller resource
                    String originalQueryString = (String)contextProperties.
                        get("$QUERY_STRING$");
                    if (originalQueryString != null) {
                        queryString = originalQueryString + "&" + queryString;
                    }
                    requestContext.setProperty("$QUERY_STRING$", queryString);
                }
            }
            else {
                // Expose the include target through the request attributes
                if (path != null) {
                    // An include leaves $PATH$, $CONTEXT_PATH$ and $QUERY_STRING$ unchanged and
                    // exposes the target only through these attributes. The caller's own
                    // attributes come back in the finally block.
                    request.setAttribute("javax.servlet.include.request_uri",
                        path);
                }
                request.setAttribute("javax.servlet.include.context_path",
                    contextPath);
                if (queryString != null) {
                    request.setAttribute("javax.servlet.include.query_string",
                        queryString);
                }
            }
        // Else a name is provided
        }
        else {
            // A named dispatch touches neither the query-string stack nor the parameter chain,
            // which is why the finally block skips those steps for named dispatchers.
            requestContext.setProperty("$NAME$", m_name);
        }

        // A forward discards any uncommitted output of the caller resource
        if (!include) {
            // Only the buffered body is discarded; headers and status already set by the caller
            // stay in place for the target.
            response.resetBuffer();
        }

        // Set information for load-balanced bean look up
        LBBUtils.initLBBData(requestContext, responseContext);

        // Execute the service of the given application with the received
        // servlet request and response objects, restoring the request state
        // below even if the target fails
        try {
            // Everything from here on, including the flush and close, runs inside the try so that
            // request state is restored even when the target, the flush or the close throws.
            m_application.service(request, response);

            // If we are executing a forward, finish the response
            if (!include) {
                // Send all output stored in the buffer
                response.flushBuffer();

                // Close the writer, or the output stream if a stream was used
                // instead, as flushBuffer does not close the output
                try {
                    // UnsupportedEncodingException is a subclass of IOException
                    response.getWriter().close();
                }
                catch (IllegalStateException isex) {
                    // getWriter throws IllegalStateException when the target already used
                    // getOutputStream, so the stream is closed instead. Closing either one ends
                    // the response, so the caller cannot add output after a forward.
                    response.getOutputStream().close();
                }
                catch (UnsupportedEncodingException ex) {
                    // Raised by getWriter when the response's character encoding is not supported,
                    // and rethrown as an IOException with a localized message.
                    throw new LocalizedIOException(CLASS, MESSAGE_BAD_ENCODING,
                        ex.getMessage());
                }
            }
        }
        finally {
            // Restore the "forward" and "application" properties
            requestContext.setProperty("$FORWARD$", forward);
            requestContext.setProperty("$APPLICATION$", application);

            // If we are executing a forward
            if (!include) {
                // If this request dispatcher was obtained from a path
                if (!isNamed()) {
                    // Restore the request context
                    restoreRequestContext( requestContext, contextProperties );

                    // Remove the query string from the stack, as the forward
                    // has been done
                    queryStrings.pop();

                    // Remove child parameters, if any, as the forward is done
                    parameters = (BasicParameters)requestContext.getProperty("$PARAMETERS$");
                    if (parameters != null) {
                        requestContext.setProperty("$PARAMETERS$",
                            parameters.getParent());
                    }
                }
            }
            // Else drop the query string and parameters pushed for the include
            else if (!isNamed()) {
                // Remove the query string from the stack, as the include
                // has been done
                queryStrings.pop();

                // Remove child parameters, if any, as the include is done
                parameters = (BasicParameters)requestContext.getProperty("$PARAMETERS$");
                if (parameters != null) {
                    requestContext.setProperty("$PARAMETERS$",
                        parameters.getParent());
                }
            }

            // Restore the include request attributes saved at the start
            restoreServletRequestAttributes( request, requestAttributes );
        }
    }

    /**
     * Stores the <code>request_uri</code>, <code>context_path</code>,
     * <code>servlet_path</code>, <code>path_info</code>, and
     * <code>query_string</code> include attributes that are associated with
     * the servlet <code>request</code>.
     *
     * @param request Servlet request.
     * @return The attributes set in the servlet request.
     */
    protected HashMap getServletRequestAttributes(ServletRequest request) {
        // Create the map holding up to five include attributes
        HashMap attributes = new HashMap(5);

        // Obtain and store the attributes only if they are indeed
        // associated with the servlet request
        String value = (String)request.getAttribute("javax.servlet.include.request_uri");
        // Only attributes actually present get a key. restoreServletRequestAttributes turns a
        // missing key into a removal.
        if (value != null) {
            attributes.put("javax.servlet.include.request_uri", value);
        }

        value = (String)request.getAttribute("javax.servlet.include.context_path");
        if (value != null) {
            attributes.put("javax.servlet.include.context_path", value);
        }

        value = (String)request.getAttribute("javax.servlet.include.servlet_path");
        if (value != null) {
            attributes.put("javax.servlet.include.servlet_path", value);
        }

        value = (String)request.getAttribute("javax.servlet.include.path_info");
        if (value != null) {
            attributes.put("javax.servlet.include.path_info", value);
        }

        value = (String)request.getAttribute("javax.servlet.include.query_string");
        if (value != null) {
            attributes.put("javax.servlet.include.query_string", value);
        }

        // Return the bag of attributes of the servlet request
        return attributes;
    }

    /**
     * Removes the <code>request_uri</code>, <code>context_path</code>,
     * <code>servlet_path</code>, <code>path_info</code>, and
     * <code>query_string</code> include attributes from the servlet
     * <code>request</code>.
     *
     * @param request Servlet request.
     */
    protected void removeServletRequestAttributes(ServletRequest request) {
        // Remove the include attributes possibly associated with the servlet
        // request
        request.removeAttribute("javax.servlet.include.request_uri");
        request.removeAttribute("javax.servlet.include.context_path");
        request.removeAttribute("javax.servlet.include.servlet_path");
        request.removeAttribute("javax.servlet.include.path_info");
        request.removeAttribute("javax.servlet.include.query_string");
    }

    /**
     * Stores the <code>$PATH$</code>, <code>$CONTEXT_PATH$</code>,
     * <code>$SERVLET_PATH$</code>, <code>$PATH_INFO$</code>, and
     * <code>$QUERY_STRING$</code> request context properties.
     *
     * @param requestContext The request context.
     * @return The values of the request context properties values.
     */
    protected HashMap getRequestContextProperties(RequestContext
            requestContext) {
        // Only non-null properties are stored. restoreRequestContext reads a missing key as a
        // signal to remove that property.
        HashMap contextProperties = new HashMap(5);

        // Store any valid request context properties
        String property = (String)requestContext.getProperty("$PATH$");
        if (property != null) {
            contextProperties.put("$PATH$", property);
        }

        property = (String)requestContext.getProperty("$CONTEXT_PATH$");
        if (property != null) {
            contextProperties.put("$CONTEXT_PATH$", property);
        }

        property = (String)requestContext.getProperty("$SERVLET_PATH$");
        if (property != null) {
            contextProperties.put("$SERVLET_PATH$", property);
        }

        property = (String)requestContext.getProperty("$PATH_INFO$");
        if (property != null) {
            contextProperties.put("$PATH_INFO$", property);
        }

        property = (String)requestContext.getProperty("$QUERY_STRING$");
        if (property != null) {
            contextProperties.put("$QUERY_STRING$", property);
        }

        // Return the values of the request context properties
        return contextProperties;
    }

    /**
     * Restores the values of the <code>$PATH$</code>, <code>$CONTEXT_PATH$</code>,
     * <code>$SERVLET_PATH$</code>, <code>$PATH_INFO$</code>, and
     * <code>$QUERY_STRING$</code> request context properties.
     *
     * @param requestContext The request context.
     * @param contextProperties The values of the request context properties
     * values.
     */
    protected void restoreRequestContext(RequestContext requestContext,
            HashMap contextProperties) {
        // Restore the request context the caller had before the forward
        Object attribute = contextProperties.get("$PATH$");
        // A property that was absent when saved is removed rather than left holding the target's
        // value. The caller therefore sees exactly the properties it had before the forward.
        if (attribute != null) {
            requestContext.setProperty("$PATH$", attribute);
        }
        else {
            requestContext.removeProperty("$PATH$");
        }

        attribute = contextProperties.get("$CONTEXT_PATH$");
        if (attribute != null) {
            requestContext.setProperty("$CONTEXT_PATH$", attribute);
        }
        else {
            requestContext.removeProperty("$CONTEXT_PATH$");
        }

        attribute = contextProperties.get("$SERVLET_PATH$");
        if (attribute != null) {
            requestContext.setProperty("$SERVLET_PATH$", attribute);
        }
        else {
            requestContext.removeProperty("$SERVLET_PATH$");
        }

        attribute = contextProperties.get("$PATH_INFO$");
        if (attribute != null) {
            requestContext.setProperty("$PATH_INFO$", attribute);
        }
        else {
            requestContext.removeProperty("$PATH_INFO$");
        }

        attribute = contextProperties.get("$QUERY_STRING$");
        if (attribute != null) {
            requestContext.setProperty("$QUERY_STRING$", attribute);
        }
        else {
            requestContext.removeProperty("$QUERY_STRING$");
        }
    }

    /**
     * Restores the values of <code>javax.servlet.include.request_uri</code>,
     * <code>javax.servlet.include.context_path</code>,
     * <code>javax.servlet.include.servlet_path</code>,
     * <code>javax.servlet.include.path_info</code>, and
     * <code>javax.servlet.include.query_string</code> attributes of the
     * servlet <code>request</code>, removing those that have no saved value.
     *
     * @param request Servlet request.
     * @param attributes The attributes set in the servlet request.
     */
    protected void restoreServletRequestAttributes(ServletRequest request,
            HashMap attributes) {
        // Restore the saved attributes.  Begin with request URI...
        Object object = attributes.get("javax.servlet.include.request_uri");
        // Runs after both forwards and includes. A nested include gets the outer include's
        // attributes back, and attributes this dispatch set are removed when none existed before.
        if (object != null) {
            request.setAttribute("javax.servlet.include.request_uri", object);
        }
        else {
            request.removeAttribute("javax.servlet.include.request_uri");
        }

        // ...then context path...
        object = attributes.get("javax.servlet.include.context_path");
        if (object != null) {
            request.setAttribute("javax.servlet.include.context_path", object);
        }
        else {
            request.removeAttribute("javax.servlet.include.context_path");
        }

        // ...then servlet path...
        object = attributes.get("javax.servlet.include.servlet_path");
        if (object != null) {
            request.setAttribute("javax.servlet.include.servlet_path",
                object);
        }
        else {
            request.removeAttribute("javax.servlet.include.servlet_path");
        }

        // ...then path info...
        object = attributes.get("javax.servlet.include.path_info");
        if (object != null) {
            request.setAttribute("javax.servlet.include.path_info", object);
        }
        else {
            request.removeAttribute("javax.servlet.include.path_info");
        }

        // ...and finally the query string
        object = attributes.get("javax.servlet.include.query_string");
        if (object != null) {
            request.setAttribute("javax.servlet.include.query_string",
                object);
        }
        else {
            request.removeAttribute("javax.servlet.include.query_string");
        }
    }

    /**
     * Returns information about this <code>RequestDispatcherImpl</code>.
     * Use this method just to debug.
     *
     * @return Information about the <code>RequestDispatcherImpl</code> as a
     * <code>String</code>.
     */
    public String toString() {
        return getClass().getName() + "[" +
            "application=" + getApplication() + ", " +
            "path=" + getPath() + ", " +
            "name=" + getName() + "]";
    }
}
