/*
 * Interface through which the servlet container reaches the services of its hosting environment.
 * These include security access, session manager connections, class loader management, log
 * channels, scheduling and product details. It also provides an entity resolver for XML parsing,
 * lookup of other servlet contexts by path, and registration of web application life-cycle
 * listeners.
 */
package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mw.as.scheduler.Scheduler;
import com.hp.mw.as.session.SessionManagerConnection;
import com.hp.mw.as.session.SessionManagerException;
import com.hp.mw.as.session.SessionOwner;
import com.hp.mw.common.lang.ProductInfo;
import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.security.AccessProvider;
import com.hp.mwlabs.as.services.classloader.ApplicationClassLoaderManager;
import com.hp.mwlabs.j2ee.containers.servlet.event.WebApplicationLifeCycleListener;

import java.util.Enumeration;

import javax.servlet.ServletContext;

import org.xml.sax.EntityResolver;

/**
 * Services available to the servlet container for providing a context
 * in which web applications may run.
 */
public interface ServletContainerRuntimeEnvironment {

    AccessProvider getAccessProvider();
    /**
     * Obtains a session manager connection on behalf of the given owner; callers must handle
     * SessionManagerException.
     */
    SessionManagerConnection getSessionManagerConnection(SessionOwner sessionOwner) throws SessionManagerException ;
    ApplicationClassLoaderManager getApplicationClassLoaderManager();
    LogChannel getContainerLogChannel();
    LogChannel getApplicationLogChannel();
    LogChannel getApplicationLogChannel(String contextPath);
    Scheduler getScheduler();
    ProductInfo getProductInfo();

    ServletContext getServletContext(String path);
    void addLifeCycleListener(WebApplicationLifeCycleListener l);
    void removeLifeCycleListener(WebApplicationLifeCycleListener l);

    /**
     * Returns the registered listeners as a raw Enumeration, so each element needs a cast to
     * WebApplicationLifeCycleListener.
     */
    Enumeration getLifeCycleListeners();

    EntityResolver getEntityResolver();

    ServletContainerBean getContainer();

}
