/*
 * Base class for per-request authentication modules that also acts as a JAAS CallbackHandler. It
 * holds the servlet request and response, the authenticated Subject, a role array and the auth
 * type. The constructor and setters reject a null request or response, and every provider starts
 * with no credentials and unhandled. Subclasses supply the steps of an authentication exchange:
 * loading credentials, preparing a credential request, reacting to success or failure, deciding
 * whether to allow the request, restoring the request and response, and naming the module.
 */
package com.hp.mwlabs.j2ee.containers.servlet.security;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Defines an abstract class for providing a security module.
 */
public abstract class SecurityProvider implements CallbackHandler {
  
  /**
   * Starts false and changes only through setHasCredentials; with a null subject it makes
   * needsCredentials true.
   */
  protected boolean m_hasCredentials;
  protected ServletRequest m_request;
  protected ServletResponse m_response;
  protected Subject m_subject;
  protected String[] m_roles;
  protected String m_authType;
  /**
   * Set by handle(); an override of handle that skips super leaves it false, so wasHandled reports
   * false.
   */
  protected boolean m_handled;
  
  public SecurityProvider(ServletRequest request, ServletResponse response,
      String authType) {
    if (request == null) {
      throw new NullPointerException("request");
    }
    
    if (response == null) {
      throw new NullPointerException("response");
    }
    
    setServletRequest(request);
    setServletResponse(response);
    setHasCredentials(false);
    m_authType = authType;
    m_handled = false;
  }
  
  public String getAuthType() {
    return m_authType;
  }
  
  public boolean wasHandled() {
    return m_handled;
  }
  
  public boolean hasCredentials() {
    return m_hasCredentials;
  }
  
  protected void setHasCredentials(boolean hasCredentials) {
    m_hasCredentials = hasCredentials;
  }
  
  public ServletRequest getServletRequest() {
    return m_request;
  }
  
  public void setServletRequest(ServletRequest request) {
    if (request == null) {
      throw new NullPointerException("request");
    }
    
    m_request = request;
  }
  
  public ServletResponse getServletResponse() {
    return m_response;
  }
  
  public void setServletResponse(ServletResponse response) {
    if (response == null) {
      throw new NullPointerException("response");
    }
    
    m_response = response;
  }
  
  public Subject getSubject() {
    return m_subject;
  }
  
  public void setSubject(Subject subject) {
    m_subject = subject;
  }
  
  public String[] getRoles() {
    return m_roles;
  }
  
  public void setRoles(String[] roles) {
    m_roles = roles;
  }
  
  /**
   * True only while there is no Subject and no credentials: a null subject with m_hasCredentials
   * false gives true, and setting either one gives false.
   */
  public boolean needsCredentials() {
    return (getSubject() == null) && !hasCredentials();
  }
  
  /**
   * A non-null role array, even an empty one, means authentication is still required while no
   * Subject is set. A null role array never requires it.
   */
  public boolean needsAuthentication() {
    return (getSubject() == null) && (getRoles() != null);
  }
  
  /**
   * Ignores the callbacks themselves and only records the call, so wasHandled turns true even when
   * the array is null or empty.
   */
  public void handle(Callback[] callbacks) {
    m_handled = true;
  }
  
  public abstract void initCredentials() throws CredentialsNotFoundException;
  
  public abstract void prepareForCredentialRequest()
      throws PreparationException, UnsupportedOperationException;
  
  public abstract void handleAuthenticationSuccess() throws HandleException;
  
  public abstract void handleAuthenticationFailure() throws HandleException;
  
  public abstract boolean allowRequest();
  
  public abstract void restoreRequest();
  
  public abstract void restoreResponse();
  
  public abstract String getModuleName();
}
