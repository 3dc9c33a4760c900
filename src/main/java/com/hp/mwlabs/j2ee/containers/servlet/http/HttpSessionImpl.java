package com.hp.mwlabs.j2ee.containers.servlet.http;

import com.hp.mw.as.RequestContext;
import com.hp.mw.as.session.BasicSessionParent;
import com.hp.mw.as.session.SessionInfo;
import com.hp.mw.as.session.SessionManagerConnection;
import com.hp.mw.as.session.SessionManagerException;
import com.hp.mw.common.lang.LocalizedIllegalStateException;
import com.hp.mwlabs.j2ee.containers.servlet.BasicAttributes;
import com.hp.mwlabs.j2ee.containers.servlet.WebApplicationBean;
import com.hp.mwlabs.j2ee.containers.servlet.session.AbstractSession;

import java.io.Serializable;
import java.util.Enumeration;

import javax.security.auth.Subject;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * The HttpSession interface represents a session in a servlet engine.<br>
 * The  servlet engine or servlet container is responsible for generating a unique session identifier
 * used for storing a session for a pertinent user. Additionally user data can be stored for a session
 * via setting attribute-objects pairs.
 *
 */
public class HttpSessionImpl extends AbstractSession implements HttpSession
{
    static public final String CLASS = HttpSessionImpl.class.getName();
    private static final String MESSAGE_INVALID_SESSION = "invalidSession";
    private static final String MESSAGE_NOT_SERIALIZABLE = "notSerializable";
    private static final String MESSAGE_INVALIDATE_SESSION = "invalidateSession";

    /**
     * Static and assigned in every constructor, so each new session replaces the context returned
     * by getSessionContext on all sessions.
     */
    private static HttpSessionContext m_sessionContext;
    private long m_creationTime;
    private String m_id;
    /**
     * Transient: these arrays are not serialized and stay null until their setters run again. The
     * setters replace null with an empty array.
     */
    private transient HttpSessionActivationListener [] m_sessionActivationListeners;
    private transient HttpSessionListener [] m_sessionListeners;
    /**
     * Must be set before any attribute is added, removed or replaced, because the attribute fire
     * methods read its length without a null check.
     */
    private transient HttpSessionAttributeListener [] m_sessionAttributeListeners;
    private BasicAttributes m_attributes;
    private transient SessionInfo m_sessionInfo;
    private transient WebApplicationBean m_application;
    private transient RequestContext m_requestContext;
    private boolean m_new;
    private Subject m_subject;
    
    /**
     * Constructs an http session.<br>
     * @param  sessionId contains the (unique) session id supplied
     *         by the servlet engine.
     */
    public HttpSessionImpl(String sessionId)
    {
	super();
	m_id = sessionId;
	// Milliseconds since the epoch, as getCreationTime returns it.
	m_creationTime = System.currentTimeMillis();
        m_sessionListeners = null;
        m_sessionAttributeListeners = null;
	m_attributes = new BasicAttributes();
	m_sessionInfo = null;
	m_application = null;
	m_new = true;
	m_sessionContext = new HttpSessionContextImpl();
	m_requestContext = null;
	m_subject = null;
    }
    
    /**
     * Sets the new state. By default the state is set to new.<br>
     * The method should be called if an existing session was used for the servlet request.
     * @see  #isNew()
     */
    public void setNew(boolean isNew)
    {
	m_new = isNew;
    }
    
    /**
     * Sets the session info supplied by the Session-Manager.
     */
    public void setSessionInfo(SessionInfo sessionInfo)
    {
	m_sessionInfo = sessionInfo;
    }
    
    public SessionInfo getSessionInfo()
    {
	return m_sessionInfo;
    }
    
    public void setSubject(Subject subject)
    {
	m_subject = subject;
    }
    
    public Subject getSubject()
    {
	return m_subject;
    }
    
    /**
     * Sets the HttpSession listeners; null is replaced by an empty array.
     * @param  sessionListeners are kept in the session.
     */
    public void setSessionListeners(HttpSessionListener [] sessionListeners)
    {
	if (sessionListeners == null) {
	    sessionListeners = new HttpSessionListener [0];
	}
	m_sessionListeners = sessionListeners;
    }
    
    /**
     * @return  all registered HttpSessionListener.
     */
    public HttpSessionListener [] getSessionListeners()
    {
	return m_sessionListeners;
    }

    /**
     * Sets the HttpSession attribute listeners; null is replaced by an empty array.
     * @param  sessionAttributeListeners are kept in the session.
     */
    public void setSessionAttributeListeners(HttpSessionAttributeListener [] sessionAttributeListeners)
    {
	if (sessionAttributeListeners == null) {
	    sessionAttributeListeners = new HttpSessionAttributeListener [0];
	}
	m_sessionAttributeListeners = sessionAttributeListeners;
    }
	
    /**
     * @return  all registered HttpSessionAttributeListener.
     */
    public HttpSessionAttributeListener [] getSessionAttributeListeners()
    {
	return m_sessionAttributeListeners;
    }

    /**
     * Sets the HttpSessionActivationListener; these listeners are called everytime
     * a session changes its state (passivate or activate). Null is replaced by an empty array.
     * @param  sessionActivationListeners are kept in the session.
     */
    public void setSessionActivationListeners(HttpSessionActivationListener [] sessionActivationListeners)
    {
       if (sessionActivationListeners == null) {
	    sessionActivationListeners = new HttpSessionActivationListener [0];
	}
	m_sessionActivationListeners = sessionActivationListeners; 
    }
    
    /**
     * @return  all registered HttpSessionActivationListener.
     */
    public HttpSessionActivationListener [] getSessionActivationListeners()
    {
	return m_sessionActivationListeners;
    }

    /**
     * Ignores its argument; getServletContext returns the application passed to setWebApplication.
     */
    public void setServletContext(ServletContext context)
    {
    }
    /**
     * @return  the servlet context associated with the session.
     */
    public ServletContext getServletContext()
    {
	return m_application;
    }
    
    /**
     * Sets the associated application or servletcontext specified by the application-object.
     */
    public void setWebApplication(WebApplicationBean webApplication)
    {
	m_application = webApplication;
    }
    
    /**
     * Associates the request context with this session.
     */
    public void setRequestContext(RequestContext requestContext)
    {
	m_requestContext = requestContext;
    }
    
    /**
     * Returns the session identifier regardless of the session's validity.
     */
    public String getParentId()
    {
	// Unlike getId, this still returns the id after invalidation, which removeFromParent relies on
	// when it runs from clearSession.
	return m_id;
    }

    /**
     * Returns the session identifier, or null if the session is invalid.
     */
    public String getId()
    {
	if (isValid()) {
	    return m_id;
	} else {
	    return null;
	}
    }
    
    /**
     * @return  the creation time of the session.
     */
    public long getCreationTime()
    {
	return m_creationTime;
    }
    
    /**
     * Returns the last access time from the Session-Manager associated with the session.
     */
    public long getLastAccessedTime()
    {
	// Requires a session info, which invalidate clears to null.
	return m_sessionInfo.getLastAccessTime();
    }
    
    /**
     * Sets the timeout in seconds which is used by the session-manager for getting rid of invalid sessions.
     */
    public void setMaxInactiveInterval(int interval)
    {
	// Without a session info the call has no effect.
	if (m_sessionInfo != null) {
	    // The session manager keeps milliseconds: 1800 s becomes 1,800,000 ms.
	    m_sessionInfo.setMaxIdleTime(1000L *interval);
	}
    }
    
    /**
     * @return  the timeout/maxInactiveTime of the session in seconds.
     */
    public int getMaxInactiveInterval()
    {
	// Integer division truncates: 90,500 ms gives 90 s.
	return (int)(m_sessionInfo.getMaxIdleTime() / 1000L);
    }
    
    /**
     * @return  true  if the session is a new session, else false.
     */ 
    public boolean isNew()
    {
	checkValid();
	return m_new;
    }
    
    /**
     * @return  the object bound to the passed name.
     */
    public Object getAttribute(String name)
    {
	checkValid();
	return m_attributes.getAttribute(name);
    }
    
    /**
     * @return the object bound to the passed name.
     * @deprecated this method is replaced by getAttribute(String).
     */
    public Object getValue(String name)
    {
	return getAttribute(name);
    }
    
    /**
     * @return  the names of all bound objects to this session.
     */
    public Enumeration getAttributeNames()
    {
	checkValid();
	return m_attributes.getAttributeNames();
    }

    /**
     * @return  the names of all bound objects to this session.
     * @deprecated this method is replaced by getAttributeNames().
     */
    public String [] getValueNames()
    {
	checkValid();
	return m_attributes.getAttributeNamesAsArray();
    }

    /**
     * @deprecated this method is replaced by setAttribute(String, Object).
     */
    public void putValue(String name, Object value)
    {
	setAttribute(name, value);		
    }

    /**
     * Removes the object bound to this name from the session.
     */
    public void removeAttribute(String name)
    {
	checkValid();
	// Events fire only if a value was actually bound under the name.
	Object value = m_attributes.removeAttribute(name);
	if (value != null) {
	    fireAttributeRemoved(name, value);
	}
    }

    /**
     * Removes the object bound to this name from the session.
     * @deprecated this method is replaced by removeAttribute(String).
     */
    public void removeValue(String name)
    {
	removeAttribute(name);
    }

    /**
     * Binds an object to this name in the session.
     */
    public void setAttribute(String name, Object value)
    {
	checkValid();
	// A null value removes the attribute.
	if (value == null) {
	    removeAttribute(name);
	    return;
	}
	// Distributable applications only accept serializable attribute values.
	if (m_application.isDistributable() && !(value instanceof Serializable)) {
	    throw new LocalizedIllegalStateException(CLASS, MESSAGE_NOT_SERIALIZABLE, value.toString());
	}
	// The returned previous value decides between a replaced event and an added event.
	Object oldValue = m_attributes.setAttribute(name, value);
	if (oldValue != null) {
	    fireAttributeReplaced(name, value, oldValue);
	} else {
	    fireAttributeAdded(name, value);
	}
    }

    /**
     * @return  the session context.
     * @deprecated
     */
    public HttpSessionContext getSessionContext()
    {
	checkValid();
	return m_sessionContext;
    }

    /**
     * Removes the session from its parent session (if it exists). 
     */
    protected void removeFromParent()
    {
	// Session manager failures are ignored, so invalidation goes on even if the parent cannot be
	// updated.
	SessionManagerConnection sessionManagerConnection = m_application.getSessionManagerConnection();
	try {
	    // The parent is looked up under this session's own id.
	    SessionInfo parentSessionInfo = sessionManagerConnection.getSession(getParentId());
	    if (parentSessionInfo != null) {
		BasicSessionParent parentSession = (BasicSessionParent)parentSessionInfo.getSessionObject();
		parentSession.removeChildSession(m_application);
		try {
		    // The modified parent object is written back to the session manager; the removal is
		    // only stored through this update.
		    sessionManagerConnection.updateSession(parentSessionInfo, parentSession);
		} catch (SessionManagerException e) {
		}
	    }
	} catch (SessionManagerException e) {
	}
    }

    /**
     * Removes all attributes from the sessionobject and informs the listeners about its destruction.
     */
    public void clearSession()
    {
	// From here the attributes are reached through m_attributes directly, because removeAttribute
	// begins with checkValid.
	super.invalidate();
	Enumeration enumer = m_attributes.getAttributeNames();
	while (enumer.hasMoreElements()) {
	    String name = (String)enumer.nextElement();
	    Object value = m_attributes.removeAttribute(name);
	    fireAttributeRemoved(name, value);
	}
	fireSessionDestroyed();
	if (m_requestContext != null) {
	    // Drops the request's reference to this session.
	    m_requestContext.removeProperty("$SESSION$");
	}
	// Only single sign-on applications register with a parent session.
	if (m_application.isSingleSignon()) {
	    removeFromParent();
	}
    }

    /**
     * Invalidates the session; from this moment on all calls to a sessionobject will throw
     * an IllegalStateException. The session is no longer available in the Session-Manager.
     * After the call the session is marked as invalid.
     */
    public void invalidate()
    {
	// The connection is fetched before clearSession runs.
	SessionManagerConnection sessionManagerConnection = m_application.getSessionManagerConnection();
	// Listeners are told before the session manager drops the session.
	clearSession();
	try {
	    sessionManagerConnection.invalidateSession(m_sessionInfo);
	} catch (SessionManagerException e) {
	    // Session manager failures surface as an IllegalStateException after the attributes have
	    // already been cleared.
	    throw new LocalizedIllegalStateException(CLASS, MESSAGE_INVALIDATE_SESSION, e);
	}
	// After this, setMaxInactiveInterval has no effect.
	m_sessionInfo = null;
    }

    /**
     * @return  the expiration time of the session, but only for a valid session.<br>
     *          Returns 0 for a invalid session.
     */
    public long getExpirationTime()
    {
	long expirationTime = 0;
	if (isValid()) {
	    // A last access of 10,000 ms and an interval of 60 s give 70,000 ms.
	    if (getMaxInactiveInterval() > 0) {
		expirationTime = getLastAccessedTime() + getMaxInactiveInterval() * 1000L;
	    } else {
		// An interval of zero or less means the session never expires.
		expirationTime = Long.MAX_VALUE;
	    }
	}
	return expirationTime;
    }

    /**
     * @return  true if the session has expired and otherwise false.<br>
     *          Returns false for a invalid session.
     */
    public boolean hasExpired()
    {
	boolean expired = false;
	if (isValid() && getMaxInactiveInterval() > 0) {
	    // Strictly less than, so a session expires only after the computed instant has passed.
	    expired = getLastAccessedTime() + getMaxInactiveInterval() * 1000L < System.currentTimeMillis();
	}
	return expired;
    }

    /**
     * Informs the activation listeners that the session has been activated.
     */
    public void activate()
    {
	fireSessionDidActivate();
    }

    /**
     * Informs the activation listeners that the session is about to be passivated.
     */
    public void passivate()
    {
	fireSessionWillPassivate();
    }

    /**
     * Calls all activation listener while providing them with the session-object.
     */
    protected void fireSessionDidActivate()
    {
	// Null unless setSessionActivationListeners ran, since the field is neither set in the
	// constructor nor serialized.
	if (m_sessionActivationListeners != null) {
	    HttpSessionEvent sessionEvent = new HttpSessionEvent(this);
	    for (int i = 0; i < m_sessionActivationListeners.length; i ++) {
		m_sessionActivationListeners[i].sessionDidActivate(sessionEvent);
	    }
	}
    }

    /**
     * Calls all passivation listener while providing them with the session-object.
     */
    protected void fireSessionWillPassivate()
    {
	if (m_sessionActivationListeners != null) {
	    HttpSessionEvent sessionEvent = new HttpSessionEvent(this);
	    for (int i = 0; i < m_sessionActivationListeners.length; i ++) {
		m_sessionActivationListeners[i].sessionWillPassivate(sessionEvent);
	    }
	}
    }

    /**
     * Calls the valueBound eventhandler for all bound objects which implement
     * the HttpSessionBindingListener interface
     * and the attributeAdded eventhandler for all registered HttpSessionAttributeListeners.
     * Both receive a session binding event, which supplies the name of the binding
     * object and the binding objects themself.
     */
    protected void fireAttributeAdded(String name, Object value)
    {
	// One event object is shared by valueBound and the attribute listeners when the value is
	// itself a binding listener.
	HttpSessionBindingEvent bindingEvent = null;
	if (name != null && value != null) {
	    if (value instanceof HttpSessionBindingListener) {
		bindingEvent = new HttpSessionBindingEvent(this, name, value);
		((HttpSessionBindingListener)value).valueBound(bindingEvent);
	    }
	    if (m_sessionAttributeListeners.length > 0) {
		if (bindingEvent == null) {
		    bindingEvent = new HttpSessionBindingEvent(this, name, value);
		}
		for (int i = 0; i < m_sessionAttributeListeners.length; i ++) {
		    m_sessionAttributeListeners[i].attributeAdded(bindingEvent);
		}
	    }
	}
    }

    /**
     * Calls the valueUnbound eventhandler for all bound objects which implement
     * the HttpSessionBindingListener interface
     * and the attributeRemoved eventhandler for all registered HttpSessionAttributeListeners.
     * Both receive a session binding event, which supplies the name of the binding
     * object and the binding objects themself.
     */
    protected void fireAttributeRemoved(String name, Object value)
    {
	HttpSessionBindingEvent bindingEvent = null;
	if (name != null && value != null) {
	    if (value instanceof HttpSessionBindingListener) {
		bindingEvent = new HttpSessionBindingEvent(this, name, value);
		((HttpSessionBindingListener)value).valueUnbound(bindingEvent);
	    }
	    if (m_sessionAttributeListeners.length > 0) {
		if (bindingEvent == null) {
		    bindingEvent = new HttpSessionBindingEvent(this, name, value);
		}
		for (int i = 0; i < m_sessionAttributeListeners.length; i ++) {
		    m_sessionAttributeListeners[i].attributeRemoved(bindingEvent);
		}
	    }
	}
    }

    /**
     * Calls the valueUnbound eventhandler for an old binding object
     * and the valueBound eventhandler for a new binding object, if they implement
     * the HttpSessionBindingListener interface. Each receives a session binding event
     * with the name and its own object.<br>
     * Further more for each registered HttpSessionAttributeListener the attributeReplaced will be called
     * with the name and the old object.
     */
    protected void fireAttributeReplaced(String name, Object value, Object oldValue)
    {
	HttpSessionBindingEvent bindingEvent = null;
	if (name != null && value != null && oldValue != null) {
	    // The old value is unbound before the new one is bound, each with an event that carries
	    // its own object.
	    if (oldValue instanceof HttpSessionBindingListener) {
		bindingEvent = new HttpSessionBindingEvent(this, name, oldValue);
		((HttpSessionBindingListener) oldValue).valueUnbound(bindingEvent);
	    }
	    if (value instanceof HttpSessionBindingListener) {
		bindingEvent = new HttpSessionBindingEvent(this, name, value);
		((HttpSessionBindingListener)value).valueBound(bindingEvent);
	    }
	    if (m_sessionAttributeListeners.length > 0) {
		// The attribute listeners get the old value in the event, as the servlet API defines for
		// attributeReplaced.
		bindingEvent = new HttpSessionBindingEvent(this, name, oldValue);
		for (int i = 0; i < m_sessionAttributeListeners.length; i ++) {
		    m_sessionAttributeListeners[i].attributeReplaced(bindingEvent);
		}
	    }
	}
    }

    /**
     * It is supposed to be called on a method-invocation on a sessionobject.<br>
     * The method checks if the session-object is valid and otherwise throws a LocalizedIllegalStateException.
     */
    protected void checkValid()
    {
	if (!isValid()) {
	    throw new LocalizedIllegalStateException(CLASS, MESSAGE_INVALID_SESSION);
	}
    }

    /**
     * Calls the sessionCreated eventhandler for all registered HttpSessionListeners.
     */
    public void fireSessionCreated()
    {
	// Guards the case where setSessionListeners was never called.
	if (m_sessionListeners != null)
	{
	    HttpSessionEvent sessionEvent = new HttpSessionEvent(this);
	    for (int i = 0; i < m_sessionListeners.length; i ++) {
		m_sessionListeners[i].sessionCreated(sessionEvent);
	    }
	}
    }

    /**
     * Calls the sessionDestroyed eventhandler for all registered HttpSessionListeners.
     */
    public void fireSessionDestroyed()
    {
	if (m_sessionListeners != null)
	{
	    HttpSessionEvent sessionEvent = new HttpSessionEvent(this);
	    for (int i = 0; i < m_sessionListeners.length; i ++) {
		m_sessionListeners[i].sessionDestroyed(sessionEvent);
	    }
	}
    }

    /**
     * Raises the max. idle time of the session kept by the session manager
     * if it is less than the specified idle time.
     */
    protected void updateSessionParentMaxIdleTime(long maxIdleTime)
    {
	SessionManagerConnection sessionManagerConnection = m_application.getSessionManagerConnection();
	try {
	    // Uses getId, so this looks up a null id once the session is invalid.
	    SessionInfo sessionInfo = sessionManagerConnection.getSession(getId());
	    // Only raises the idle time, never lowers it: stored 600,000 and asked 1,800,000 updates
	    // the session; asked 300,000 leaves it unchanged. Failures are ignored.
	    if (sessionInfo.getMaxIdleTime() < maxIdleTime) {
		sessionInfo.setMaxIdleTime(maxIdleTime);
		try {
		    sessionManagerConnection.updateSession(sessionInfo, sessionInfo.getSessionObject());
		} catch (SessionManagerException e) {
		}
	    }
	} catch (SessionManagerException e) {
	}
    }

}
