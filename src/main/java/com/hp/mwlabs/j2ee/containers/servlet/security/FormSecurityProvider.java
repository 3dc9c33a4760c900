/*
 * Implements form login on top of SecurityProvider: credentials come from the j_username and
 * j_password request parameters and are handed to name and password callbacks. When credentials
 * are needed, prepareForCredentialRequest copies the current request into a map kept in the
 * session under INITIAL_REQUEST, marks the request context with AUTHENTICATING and forwards to the
 * configured login page. After a successful check the client is redirected to the saved URI, or to
 * the context root if nothing was saved; a failed check gets 401 and the error page. When the
 * browser returns to the saved URL, restoreRequest writes the saved headers and context properties
 * back and drops the map from the session, so the original request is replayed once.
 */
package com.hp.mwlabs.j2ee.containers.servlet.security;

import com.hp.mw.as.RequestContext;
import com.hp.mwlabs.as.RequestContextImpl;
import com.hp.mwlabs.as.io.BasicHeaders;
import com.hp.mwlabs.as.io.RequestInputStream;
import com.hp.mwlabs.as.io.http.HttpRequestInputStream;
import com.hp.mwlabs.j2ee.containers.servlet.BasicParameters;
import com.hp.mwlabs.j2ee.containers.servlet.ContextPair;
import com.hp.mwlabs.j2ee.containers.servlet.RequestDispatcherImpl;
import com.hp.mwlabs.j2ee.containers.servlet.dd.FormLoginConfiguration;
import com.hp.mwlabs.j2ee.containers.servlet.http.HttpServletRequestImpl;
import com.hp.mwlabs.j2ee.containers.servlet.http.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class FormSecurityProvider extends SecurityProvider {
  public static final String CLASS = FormSecurityProvider.class.getName();
  /**
   * Context property key whose presence alone, never its empty value, marks a context that has
   * been sent to the login page; restoreRequest and isRequestLoginPage test for it.
   */
  public static final String AUTHENTICATING = "AUTHENTICATING";

  /**
   * Message keys passed with CLASS to the exceptions thrown here, telling which step failed.
   */
  private static final String MESSAGE_NO_J_USERNAME = "noJUsername";
  private static final String MESSAGE_NO_J_PASSWORD = "noJPassword";
  private static final String MESSAGE_NOT_HTTP = "notHTTP";
  private static final String MESSAGE_ERROR_INIT = "errorInit";
  private static final String MESSAGE_ERROR_SENDING_ERROR = "errorSendingError";
  private static final String MESSAGE_ERROR_PREPARING = "errorPreparing";
  private static final String MESSAGE_ERROR_HANDLING = "errorHandling";
  private static final String MESSAGE_ERROR_FORWARDING = "errorForwarding";
  private static final String MESSAGE_ERROR_FORWARDING_ERROR = "errorForwardingError";

  /**
   * Credentials read from the request by initCredentials; both start null and are read by handle
   * only once hasCredentials is true.
   */
  protected String m_name;
  protected String m_password;
  protected String m_realm;

  protected static final String J_USERNAME = "j_username";
  protected static final String J_PASSWORD = "j_password";
  protected static final String J_SECURITY_CHECK = "j_security_check";
  /**
   * Session attribute holding the snapshot map; HEADERS is the key inside that map for the saved
   * BasicHeaders.
   */
  protected static final String INITIAL_REQUEST = "INITIAL_REQUEST";
  protected static final String HEADERS = "HEADERS";

  protected FormLoginConfiguration m_formLoginConfig;

  public FormSecurityProvider(ServletRequest request,
      ServletResponse response, FormLoginConfiguration formLoginConfig) {
    super(request, response, "FORM");

    // No credentials exist yet; initCredentials fills them from the login form's post.
    setName(null);
    setPassword(null);
    setFormLoginConfig(formLoginConfig);
  }

  protected void setName(String name) {
    m_name = name;
  }

  protected String getName() {
    return m_name;
  }

  protected void setPassword(String password) {
    m_password = password;
  }

  protected String getPassword() {
    return m_password;
  }

  protected FormLoginConfiguration getFormLoginConfig() {
    return m_formLoginConfig;
  }

  protected void setFormLoginConfig(FormLoginConfiguration formLoginConfig) {
    m_formLoginConfig = formLoginConfig;
  }

  public boolean needsAuthentication() {
    // A request whose URI contains j_security_check anywhere is run through login even when the
    // superclass would not require it, so the login form's post is always checked.
    return super.needsAuthentication() || isRequestJSecurityCheck();
  }

  public void handle(Callback[] callbacks) {
    super.handle(callbacks);

    // Without credentials the callbacks stay as the superclass left them; m_password is null here,
    // so toCharArray must not be reached.
    if (!hasCredentials()) {
      return;
    }

    for (int i = 0; i < callbacks.length; i++) {
      if (callbacks[i] instanceof NameCallback) {
        ((NameCallback) callbacks[i]).setName(m_name);
      }

      if (callbacks[i] instanceof PasswordCallback) {
        ((PasswordCallback) callbacks[i]).setPassword(m_password.toCharArray());
      }
    }
  }

  public void initCredentials() throws CredentialsNotFoundException {
    try {
      // Nothing is read unless the superclass says credentials are needed; then both parameters
      // must be present, e.g. a post with j_username=u but no j_password fails on the password
      // check.
      if (needsCredentials()) {
        ServletRequest request = getServletRequest();

        if (!(request instanceof HttpServletRequest)) {
          throw new CredentialsNotFoundException(CLASS, MESSAGE_NOT_HTTP);
        }

        String name = ((HttpServletRequest) request).getParameter(J_USERNAME);

        String password = ((HttpServletRequest) request)
            .getParameter(J_PASSWORD);

        if (name == null) {
          throw new CredentialsNotFoundException(CLASS, MESSAGE_NO_J_USERNAME);
        }

        if (password == null) {
          throw new CredentialsNotFoundException(CLASS, MESSAGE_NO_J_PASSWORD);
        }

        setName(name);
        setPassword(password);
        // Set last so handle never sees hasCredentials true with a null name or password.
        setHasCredentials(true);
      }
    } catch (Throwable e) {
      // Every throwable, including the CredentialsNotFoundException raised just above, comes out
      // as errorInit with the inner message.
      throw new CredentialsNotFoundException(CLASS, MESSAGE_ERROR_INIT, e
          .getMessage());
    }
  }

  public void prepareForCredentialRequest() throws PreparationException,
      UnsupportedOperationException {
    try {
      ServletRequest request = getServletRequest();

      if (!(request instanceof HttpServletRequest)) {
        throw new PreparationException(CLASS, MESSAGE_NOT_HTTP);
      }

      ((HttpServletRequest) request).getParameterNames();
      ((HttpServletRequest) request).getRequestURL();

      // Remember the original request in the session so it can be restored after login.
      HttpSession session = ((HttpServletRequest) request).getSession(true);
      // The context carries the raw request state ($URI$, $PARAMETERS$, the input stream) that
      // getOriginalRequest copies.
      RequestContext context = ContextPair.getContextPair().getRequestContext();

      HashMap tempHashMap = getOriginalRequest((HttpServletRequest) request,
          context);
      // The post to j_security_check must not overwrite the snapshot, or the redirect after login
      // would go back to the check URL instead of the page first asked for.
      if (!isRequestJSecurityCheck()) {
        session.setAttribute(FormSecurityProvider.INITIAL_REQUEST, tempHashMap);
      }

      String loginPage = getFormLoginConfig().getLoginPage();
      RequestDispatcherImpl loginPageDispatcher = (RequestDispatcherImpl) request
          .getRequestDispatcher(loginPage);

      // Marks this context as the login step so restoreRequest will not replay the snapshot into
      // it.
      context.setProperty(FormSecurityProvider.AUTHENTICATING, "");

      loginPageDispatcher.forward(request, getServletResponse());
    } catch (IOException e) {
      // I/O and any other failure both surface as errorPreparing with the cause's message.
      throw new PreparationException(CLASS, MESSAGE_ERROR_PREPARING, e
          .getMessage());
    } catch (Throwable e) {
      throw new PreparationException(CLASS, MESSAGE_ERROR_PREPARING, e
          .getMessage());
    }
  }

  public void handleAuthenticationSuccess() throws HandleException {
    try {
      ServletRequest request = getServletRequest();
      ServletResponse response = getServletResponse();

      if (!(request instanceof HttpServletRequest)
          || !(response instanceof HttpServletResponse)) {
        throw new HandleException(CLASS, MESSAGE_NOT_HTTP);
      }

      // A fresh context is filled from the snapshot so that an HttpServletRequestImpl built on it
      // reports the original scheme, server name and port for the redirect URL.
      RequestContext newContext = new RequestContextImpl();
      HttpSession session = ((HttpServletRequest) request).getSession(true);

      HashMap tempHashMap = (HashMap) session
          .getAttribute(FormSecurityProvider.INITIAL_REQUEST);
      // getSession(true) may hand back a new, empty session, in which case no snapshot is found.
      if (tempHashMap == null) {
        // the login form came first, no page was asked for: go to the application's root
        ((HttpServletResponse) response).sendRedirect(((HttpServletResponse) response)
            .encodeURL(((HttpServletRequest) request).getContextPath() + "/"));
        return;
      }

      Set keys = tempHashMap.keySet();
      Iterator iter = keys.iterator();
      while (iter.hasNext()) {
        String key = (String) iter.next();
        Object value = tempHashMap.get(key);
        newContext.setProperty(key, value);
      }

      HttpServletRequest newRequest = new HttpServletRequestImpl(newContext,
          null);
      // The saved $URI$ completes the URL; the snapshot stays in the session so restoreRequest can
      // replay it when the redirected request arrives.
      StringBuffer newURL = Utils.getRequestURL(newRequest.getScheme(), newRequest
          .getServerName(), newRequest.getServerPort(), (String) tempHashMap.get("$URI$"));

      ((HttpServletResponse) response).sendRedirect(((HttpServletResponse) response)
          .encodeURL(newURL.toString()));
    } catch (IOException e) {
      // Redirect failures and any other error are reported as errorForwarding.
      throw new HandleException(CLASS, MESSAGE_ERROR_FORWARDING, e.getMessage());
    } catch (Throwable e) {
      throw new HandleException(CLASS, MESSAGE_ERROR_FORWARDING, e.getMessage());
    }
  }

  public void handleAuthenticationFailure() throws HandleException {
    try {
      ServletRequest request = getServletRequest();
      ServletResponse response = getServletResponse();

      if (!(request instanceof HttpServletRequest)
          || !(response instanceof HttpServletResponse)) {
        throw new HandleException(CLASS, MESSAGE_NOT_HTTP);
      }

      String errorPage = getFormLoginConfig().getErrorPage();

      ((HttpServletResponse) response)
          .setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      // The 401 status is set before forwarding so the error page is served as Unauthorized.
      request.getRequestDispatcher(errorPage).forward(request, response);
    } catch (IOException e) {
      throw new HandleException(CLASS, MESSAGE_ERROR_FORWARDING_ERROR, e
          .getMessage());
    } catch (Throwable e) {
      throw new HandleException(CLASS, MESSAGE_ERROR_FORWARDING_ERROR, e
          .getMessage());
    }
  }

  public boolean allowRequest() {
    return false;
  }

  public void restoreRequest() {
    ServletRequest request = getServletRequest();

    if (!(request instanceof HttpServletRequest)) {
      return;
    }

    // getSession(false) avoids creating a session only to find there is nothing to restore.
    HttpSession session = ((HttpServletRequest) request).getSession(false);

    if (session == null) {
      return;
    }

    HashMap tempHashMap = (HashMap) session
        .getAttribute(FormSecurityProvider.INITIAL_REQUEST);
    RequestContext context = ContextPair.getContextPair().getRequestContext();

    // Replay needs all three: a saved snapshot, a context that is not the login step, and a
    // current URL plus query string equal to the saved one; otherwise the request runs unchanged.
    if ((tempHashMap == null) || context.hasProperty(FormSecurityProvider.AUTHENTICATING)
        || !isSameRequest((HttpServletRequest) request, tempHashMap)) {
      return;
    }

    RequestInputStream istream = (HttpRequestInputStream) context
        .getProperty("$REQUEST_INPUT_STREAM$");
    BasicHeaders headers = (BasicHeaders) tempHashMap
        .get(FormSecurityProvider.HEADERS);
    if (headers != null) {
      // Saved headers go back into the input stream rather than into the context.
      istream.setHeaders(headers);
    }
    // Removed before the copy below so the headers object is not also written as a context
    // property.
    tempHashMap.remove(FormSecurityProvider.HEADERS);

    Set keys = tempHashMap.keySet();
    Iterator iter = keys.iterator();
    while (iter.hasNext()) {
      String key = (String) iter.next();
      Object value = tempHashMap.get(key);
      context.setProperty(key, value);
    }

    // Dropping the snapshot limits the replay to one request per login.
    session.removeAttribute(FormSecurityProvider.INITIAL_REQUEST);
  }

  /**
   * No response state is saved, so there is nothing to put back.
   */
  public void restoreResponse() {
  }

  public String getModuleName() {
    return "username_password";
  }

  protected boolean isRequestJSecurityCheck() {
    boolean securityCheck = false;
    ServletRequest request = getServletRequest();

    if (request instanceof HttpServletRequest) {
      String requestURI = ((HttpServletRequest) request).getRequestURI();

      // Substring match: "/app/j_security_check" and "/app/x/j_security_check/y" both count.
      if (requestURI.indexOf(J_SECURITY_CHECK) >= 0) {
        securityCheck = true;
      }
    }

    return securityCheck;
  }

  protected boolean isRequestLoginPage(RequestContext context) {

    if (context.hasProperty(FormSecurityProvider.AUTHENTICATING)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Stores the request under the same $...$ keys the request context uses, so restoreRequest can
   * copy entries back one for one; headers, server name, session id, query strings and parameters
   * are left out when null.
   */
  protected HashMap getOriginalRequest(HttpServletRequest request, RequestContext context) {
    HashMap tempHash = new HashMap();
    RequestInputStream istream = (HttpRequestInputStream) context
        .getProperty("$REQUEST_INPUT_STREAM$");

    String scheme = request.getScheme();
    // $URI$ comes from the context, while $PATH$ is the servlet API's request URI; the redirect
    // and isSameRequest use $URI$.
    String uri = (String) context.getProperty("$URI$");

    String serverName = request.getServerName();
    BasicHeaders headers = istream.getHeaders();
    String sessionId = (String) context
        .getProperty("$JSESSIONID$");

    String protocol = request.getProtocol();
    Stack queryStrings = (Stack) context
        .getProperty("$QUERY_STRINGS$");

    String contextPath = request.getContextPath();

    String path = request.getRequestURI();
    BasicParameters parameters = (BasicParameters) context
        .getProperty("$PARAMETERS$");

    String method = request.getMethod();

    Integer serverPort = new Integer(request.getServerPort());

    tempHash.put("$SCHEME$", scheme);
    tempHash.put("$URI$", uri);
    tempHash.put("$PROTOCOL$", protocol);
    tempHash.put("$METHOD$", method);
    tempHash.put("$CONTEXT_PATH$", contextPath);
    tempHash.put("$PATH$", path);

    if (headers != null) {
      tempHash.put(FormSecurityProvider.HEADERS, headers);
    }
    if (serverName != null) {
      tempHash.put("$SERVER_NAME$", serverName);
    }
    if (sessionId != null) {
      tempHash.put("$JSESSIONID$", sessionId);
    }
    if (queryStrings != null) {
      tempHash.put("$QUERY_STRINGS$", queryStrings);
    }
    if (parameters != null) {
      tempHash.put("$PARAMETERS$", parameters);
    }
    if (serverPort != null) {
      tempHash.put("$SERVER_PORT$", serverPort);
    }

    return tempHash;

  }

  /**
   * Rebuilds the saved URL from scheme, server name, port and $URI$ via Utils.getRequestURL and
   * compares it with the current request URL, with "?" and the query string appended when one
   * exists. $SERVER_PORT$ is unboxed without a null check; getOriginalRequest stores it in every
   * snapshot.
   */
  protected boolean isSameRequest(HttpServletRequest request, HashMap hashMap) {
    String scheme = (String) hashMap.get("$SCHEME$");
    String serverName = (String) hashMap.get("$SERVER_NAME$");
    int serverPort = ((Integer) hashMap.get("$SERVER_PORT$")).intValue();
    String uri = (String) hashMap.get("$URI$");

    // StringBuffer.equals compares identity, so compare the URL text instead.
    return (request.getRequestURL() + (request.getQueryString() == null ? ""
        : "?" + request.getQueryString())).equals(
        String.valueOf(Utils.getRequestURL(scheme, serverName, serverPort, uri)));
  }
}
