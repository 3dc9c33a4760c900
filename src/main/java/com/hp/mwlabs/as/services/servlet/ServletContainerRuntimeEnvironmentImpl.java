/*
 * Holds the shared services a servlet container draws on at runtime: security access, sessions,
 * class loading, the global deployment descriptor, logging, scheduling, product details and an XML
 * entity resolver. Each service is injected through its setter and handed back by its getter, so
 * every service field stays null until its setter has run. The container bean passed to the
 * constructor answers application lookups by path. A listener list collects web application
 * lifecycle listeners for later enumeration.
 */
package com.hp.mwlabs.as.services.servlet;

import com.hp.mw.as.scheduler.Scheduler;
import com.hp.mw.as.session.SessionManager;
import com.hp.mw.as.session.SessionManagerConnection;
import com.hp.mw.as.session.SessionManagerException;
import com.hp.mw.as.session.SessionOwner;
import com.hp.mw.common.lang.ProductInfo;
import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.security.AccessProvider;
import com.hp.mwlabs.as.services.classloader.ApplicationClassLoaderManager;
import com.hp.mwlabs.j2ee.containers.servlet.ServletContainerBean;
import com.hp.mwlabs.j2ee.containers.servlet.ServletContainerRuntimeEnvironment;
import com.hp.mwlabs.j2ee.containers.servlet.dd.DeploymentDescriptor;
import com.hp.mwlabs.j2ee.containers.servlet.event.WebApplicationLifeCycleListener;

import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletContext;

import org.xml.sax.EntityResolver;

public class ServletContainerRuntimeEnvironmentImpl
                implements ServletContainerRuntimeEnvironment
{
    protected AccessProvider                 m_accessProvider;
    protected SessionManager                 m_sessionManager;
    protected ApplicationClassLoaderManager  m_classloaderManager;
    protected DeploymentDescriptor           m_globalDeployment;
    protected LogChannel                     m_containerLogChannel;
    protected Scheduler                      m_scheduler;
    protected ProductInfo                    m_productInfo;

    /**
     * Vector keeps listeners in registration order and does not reject duplicates.
     */
    private Vector          m_webAppLifeCycleListeners;
    private EntityResolver  m_entityResolver;
    private ServletContainerBean m_container = null;

    public ServletContainerRuntimeEnvironmentImpl(ServletContainerBean container)
    {
    	m_accessProvider = null;
    	m_sessionManager= null;
    	m_classloaderManager= null;
    	m_globalDeployment= null;
        m_containerLogChannel= null;
        m_scheduler = null;
    	m_productInfo = null;
    	m_entityResolver = null;
    	// Created eagerly so add, remove and enumerate work before any other setup.
    	m_webAppLifeCycleListeners = new Vector();
    	m_container = container;
    }

    public void setAccessProvider(AccessProvider accessProvider)
    {
        m_accessProvider = accessProvider;
    }

    public AccessProvider getAccessProvider()
    {
        return m_accessProvider;
    }

    public void setSessionManager(SessionManager sessionManager)
    {
        m_sessionManager = sessionManager;
    }

    public SessionManagerConnection getSessionManagerConnection(SessionOwner owner) throws SessionManagerException
    {
        // Needs setSessionManager to have been called first; otherwise this throws
        // NullPointerException. Any SessionManagerException from the manager passes straight to
        // the caller.
        return m_sessionManager.getConnection(owner);
    }

    public void setApplicationClassLoaderManager(ApplicationClassLoaderManager classloaderManager)
    {
        m_classloaderManager = classloaderManager;
    }

    public ApplicationClassLoaderManager getApplicationClassLoaderManager()
    {
        return m_classloaderManager;
    }

    public void setGlobalDeploymentDescriptor(DeploymentDescriptor globalDeployment)
    {
        m_globalDeployment = globalDeployment;
    }

    public DeploymentDescriptor getGlobalDeploymentDescriptor()
    {
        return m_globalDeployment;
    }

    public void setContainerLogChannel(LogChannel containerLogChannel)
    {
        m_containerLogChannel = containerLogChannel;
    }

    public LogChannel getContainerLogChannel()
    {
        return  m_containerLogChannel;
    }

    public LogChannel getApplicationLogChannel()
    {
        // Without a path, applications log to the container's own channel.
        return  m_containerLogChannel;
    }

    public LogChannel getApplicationLogChannel(String path)
    {
        // Derives a per-application channel name by appending the path to the container channel
        // name, with slashes turned into dots. For example, channel "web" and path "/shop/cart"
        // give "web.shop.cart". A path without a leading slash joins with no separator, so "shop"
        // gives "webshop". Requires a container log channel and a non-null path.
        StringBuffer buffer = new StringBuffer();
        buffer.append(m_containerLogChannel.getName());
        buffer.append(path.replace('/', '.'));
        return LogChannelFactory.getChannel(buffer.toString());
    }

    public void setScheduler(Scheduler scheduler)
    {
        m_scheduler = scheduler;
    }

    public Scheduler getScheduler()
    {
        return m_scheduler;
    }

    public void setProductInfo(ProductInfo productInfo)
    {
        m_productInfo = productInfo;
    }

    public ProductInfo getProductInfo()
    {
        return m_productInfo;
    }

    /**
     * Get the servletContext of the application with the path supplied
     *
     * @param path the application path
     */
    public ServletContext getServletContext(String path)
    {
        // Delegates to the container bean's application lookup, so the result for an unknown path
        // is whatever that lookup returns.
        return m_container.getApplication(path);
    }

    /**
     * Add a Life cycle listener
     *
     * @param webApplicationLifeCycleListener the listerner that needs to registered
     */
    public void addLifeCycleListener(WebApplicationLifeCycleListener webApplicationLifeCycleListener)
    {
        // Adding the same listener twice leaves two entries, so it is enumerated twice.
        m_webAppLifeCycleListeners.add(webApplicationLifeCycleListener);
    }

    /**
     * remove an already registerd life cycle listener
     *
     * @param webApplicationLifeCycleListener the listerner that needs to be removed
     */
    public void removeLifeCycleListener(WebApplicationLifeCycleListener webApplicationLifeCycleListener)
    {
        // Vector.remove drops only the first entry equal to the argument and does nothing if none
        // matches.
        m_webAppLifeCycleListeners.remove(webApplicationLifeCycleListener);
    }


    /**
     * Get all registered life cycle listeners
     */
    public Enumeration getLifeCycleListeners()
    {
        // The enumeration reads the live Vector rather than a copy, so adds or removes made while
        // enumerating change what it yields.
        return m_webAppLifeCycleListeners.elements();
    }

    public EntityResolver getEntityResolver()
    {
	 // Returns null until setEntityResolver has been called.
	 return m_entityResolver;	
    }
    
    public void setEntityResolver(EntityResolver entityResolver)
    {
	m_entityResolver = entityResolver;
    }
    
    public ServletContainerBean getContainer()
    {
    	// The same bean given to the constructor, also used by getServletContext.
    	return m_container;
    }
}
