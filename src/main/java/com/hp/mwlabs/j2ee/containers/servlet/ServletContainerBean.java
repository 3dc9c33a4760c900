/*
 * Servlet container core that keeps the table of deployed web applications keyed by context path,
 * sends each incoming request to the application whose context path matches the start of the
 * request path, and keeps protocol property adapters and locale-to-encoding mappings in step with
 * the current configuration. The container expects a fixed call order: initializeContainer creates
 * the maps and adapter factory, startContainer binds a runtime environment and schedules the
 * reaper, reconfigure syncs adapters and mappings, deploy and undeploy calls change the
 * application table, and stopContainer then destroyContainer tear it all down. Writers replace the
 * application map with a changed clone under a lock, while request threads read the current map
 * without locking. The class also implements the runtime environment interface, passing most calls
 * through to the bound environment.
 */
package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mw.as.ContainerException;
import com.hp.mw.as.RequestContext;
import com.hp.mw.as.ResponseContext;
import com.hp.mw.as.scheduler.Scheduler;
import com.hp.mw.as.session.SessionManagerConnection;
import com.hp.mw.as.session.SessionManagerException;
import com.hp.mw.as.session.SessionOwner;
import com.hp.mw.common.lang.LocalizedIllegalArgumentException;
import com.hp.mw.common.lang.ProductInfo;
import com.hp.mw.common.lang.ThreadContextManager;
import com.hp.mw.common.net.PathUtils;
import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.security.AccessProvider;
import com.hp.mwlabs.as.io.RequestInputStream;
import com.hp.mwlabs.as.services.classloader.ApplicationClassLoaderManager;
import com.hp.mwlabs.j2ee.containers.servlet.dd.DeploymentDescriptor;
import com.hp.mwlabs.j2ee.containers.servlet.event.WebApplicationLifeCycleEvent;
import com.hp.mwlabs.j2ee.containers.servlet.event.WebApplicationLifeCycleListener;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TimerTask;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.transaction.UserTransaction;

import org.xml.sax.EntityResolver;

public class ServletContainerBean implements ServletContainerRuntimeEnvironment {
	/**
	 * Plain holder for a transaction object; it is null until setUserTransaction is called.
	 */
	public UserTransaction getUserTransaction() {
		return m_userTransaction;
	}
	public void setUserTransaction(UserTransaction m_userTransaction) {
		this.m_userTransaction = m_userTransaction;
	}

    /**
     * Fully qualified class name, passed as the source class with each message key to the log
     * channel and to the localized exception.
     */
    public static final String CLASS = ServletContainerBean.class.getName();
    /**
     * The MESSAGE_ constants are message keys, not display text; they are handed to the log
     * channel or the localized exception together with CLASS and any arguments.
     */
    private static final String MESSAGE_NULL_RUNTIME = "nullRuntime";
    private static final String MESSAGE_PROCESSING_REQUEST = "processingRequest";
    private static final String MESSAGE_EXCEPTION_PROCESSING = "exceptionProcessing";
    private static final String MESSAGE_REPLACE_PPA = "replacePPA";
    private static final String MESSAGE_BAD_PPA = "badPPA";
    private static final String MESSAGE_REMOVE_PPA = "removePPA";
    private static final String MESSAGE_ADD_PPA = "addPPA";
    private static final String MESSAGE_REPLACE_LEM = "replaceLEM";
    private static final String MESSAGE_BAD_LEM = "badLEM";
    private static final String MESSAGE_REMOVE_LEM = "removeLEM";
    private static final String MESSAGE_ADD_LEM = "addLEM";
    private static final String MESSAGE_DEPLOYING_APP = "deployingApplication";
    private static final String MESSAGE_DEPLOYED_APP = "deployedApp";
    private static final String MESSAGE_UNDEPLOYED_APP = "undeployedApp";
    /**
     * Both the initial delay and the repeat period are handed to the scheduler when startContainer
     * schedules the application reaper.
     */
    public static final int REAPER_DELAY = 60000;
    public static final int REAPER_PERIOD = 60000;
    private LogChannel m_channel;
    /**
     * Maps context path to WebApplicationBean; deploy and undeploy do not edit it in place but
     * build a clone, change the clone and assign it here, so a reader holding the old reference
     * keeps a consistent snapshot.
     */
    private HashMap m_deployedApps;
    private ProtocolPropertyAdapterFactory m_factory;
    private ApplicationBuilder m_appMgr;
    private TimerTask m_reaperTask;
    /**
     * Keys are language + "_" + country, so "en" and "US" give "en_US"; values are the
     * LocaleEncodingMapping objects, and processRequest hands the whole map to each response.
     */
    private HashMap m_localeEncodingMappings;
    private ServletContainerRuntimeEnvironment m_runtimeEnvironment;
    private ServletContainerConfiguration m_configuration;
    private ApplicationReaper m_appReaper;
    private DeploymentDescriptor m_currentGlobalDeployment;
    /**
     * Guards initializeContainer so repeated calls keep the existing maps and factory instead of
     * replacing them.
     */
    private boolean m_initialized;
    
	private UserTransaction m_userTransaction=null;

	/**
	 * Empty array used only as a monitor, so at most one deploy or undeploy changes the
	 * application table at a time.
	 */
	private Integer[] m_deployLock = new Integer[]{};

    public ServletContainerBean() {
        this.m_initialized = false;
    }

    /**
     * Creates the factory and both maps on the first call only; reconfigure, deployment and
     * request handling dereference these fields without null checks, so this must run before them.
     */
    public void initializeContainer() {
        if (!this.m_initialized) {
            this.m_factory = new ProtocolPropertyAdapterFactory();
            this.m_deployedApps = new HashMap();
            this.m_localeEncodingMappings = new HashMap();
            this.m_initialized = true;
        }

    }

    /**
     * Binds the runtime environment and derives the log channel, application builder and reaper
     * from it; the reaper task keeps running on the scheduler until stopContainer cancels it. A
     * null environment is rejected before any field changes, so a failed call leaves the container
     * unstarted.
     */
    public void startContainer(ServletContainerRuntimeEnvironment env) {
        if(env == null) {
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NULL_RUNTIME);
        } else {
            this.m_runtimeEnvironment = env;
            this.m_channel = this.m_runtimeEnvironment.getContainerLogChannel();
            this.m_appMgr = new ApplicationBuilder(this.m_runtimeEnvironment);
            this.m_appReaper = new ApplicationReaper(this.m_runtimeEnvironment);
            this.m_reaperTask = this.m_runtimeEnvironment.getScheduler().schedule(this.m_appReaper, REAPER_DELAY, REAPER_PERIOD);
        }
    }

    /**
     * Undeploys all applications first, while the runtime environment and log channel are still
     * set, because undeploy notifications log through m_channel and read listeners from the
     * environment; clearing them first would make those notifications fail. Needs a prior
     * startContainer, since the reaper and its task are dereferenced.
     */
    public void stopContainer() {
        this.undeployAllApplications();
        this.m_runtimeEnvironment = null;
        this.m_channel = null;
        this.m_appMgr = null;
        this.m_appReaper.destroyAllApplications();
        this.m_reaperTask.cancel();
        this.m_reaperTask = null;
        this.m_reaperTask = null;
    }

    /**
     * Teardown after stopContainer that releases the adapter factory and empties the application
     * map; it dereferences both without null checks, so it needs a prior initializeContainer.
     */
    public void destroyContainer() {
        this.m_factory.destroy();
        this.m_deployedApps.clear();
        this.m_deployedApps = null;
        this.m_factory = null;
        this.m_appMgr = null;
    }

    /**
     * A mapping with the same language and country replaces the earlier one, since the key is
     * built the same way; a null country gives a key ending in "_null" through Java string
     * concatenation.
     */
    public void addLocaleEncodingMapping(LocaleEncodingMapping mapping) {
        this.m_localeEncodingMappings.put(mapping.getLanguage() + "_" + mapping.getCountry(), mapping);
    }

    public void removeLocaleEncodingMapping(LocaleEncodingMapping mapping) {
        this.m_localeEncodingMappings.remove(mapping.getLanguage() + "_" + mapping.getCountry());
    }

    /**
     * Iterates the live map values, so calling remove on this iterator removes the mapping from
     * the container, which updateLocaleEncodingMappings relies on.
     */
    public Iterator getLocaleEncodingMappings() {
        return this.m_localeEncodingMappings.values().iterator();
    }

    /**
     * Uses the same key format as addLocaleEncodingMapping, so it matches only mappings added with
     * equal language and country strings.
     */
    public boolean hasLocaleEncodingMapping(String language, String country) {
        return this.m_localeEncodingMappings.containsKey(language + "_" + country);
    }

    protected void setProtocolPropertyAdapterFactory(ProtocolPropertyAdapterFactory factory) {
        this.m_factory = factory;
    }

    public ProtocolPropertyAdapterFactory getProtocolPropertyAdapterFactory() {
        return this.m_factory;
    }

    /**
     * Stores the configuration, which later deployments pass to the application builder, then
     * syncs adapters and locale mappings; both sync steps log through m_channel, so startContainer
     * must come first.
     */
    public void reconfigure(final ServletContainerConfiguration config) {
        this.m_configuration = config;
        this.updateProtocolPropertyAdapters(config);
        this.updateLocaleEncodingMappings(config);
    }

    /**
     * Two passes bring the factory in line with config: the first walks the protocols the factory
     * already has, dropping those config no longer lists and re-registering those whose configured
     * class name differs from the registered class; the second registers each configured protocol
     * the factory lacks. A bad class name only logs an error, so one faulty entry does not stop
     * the rest. Example: factory has http and ftp, config lists http with a new class plus https;
     * ftp is removed, http re-registered, https added.
     */
    private void updateProtocolPropertyAdapters(final ServletContainerConfiguration config) {
        // Remove all protocol property adapters we no longer have an interest in
        Enumeration registeredProtocols = this.m_factory.protocols();
            while (registeredProtocols.hasMoreElements()) {
            String protocol = (String)registeredProtocols.nextElement();

            if (!config.hasProtocolPropertyAdapterDescriptor(protocol)) {
                this.m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, MESSAGE_REMOVE_PPA, protocol);
                this.m_factory.unregisterProtocolPropertyAdapter(protocol);
            } else {
                ProtocolPropertyAdapterDescriptor ppa = config.getProtocolPropertyAdapterDescriptor(protocol);
                Class adapter = this.m_factory.getProtocolPropertyAdapterClass(protocol);

                // When the factory returns no class for a registered protocol, nothing is replaced
                // for it in this pass.
                if (adapter != null) {
                    String adapterClassName = ppa.getClassName();
                    if (!adapter.getName().equals(adapterClassName)) {
                        this.m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, MESSAGE_REPLACE_PPA, protocol, adapterClassName);

                        try {
                            this.m_factory.registerProtocolPropertyAdapter(protocol, adapterClassName);
                        } catch (IllegalArgumentException e) {
                            this.m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, MESSAGE_BAD_PPA, protocol);
                            this.m_channel.log(LogConstants.LOG_LEVEL_ERROR, e);
                        }
                    }
                }
            }
        }

        // Add all protocol property adapters we don't yet have
        Enumeration configuredProtocols = config.getProtocolPropertyAdapterDescriptors();

        while (configuredProtocols.hasMoreElements()) {
            ProtocolPropertyAdapterDescriptor ppa = (ProtocolPropertyAdapterDescriptor)configuredProtocols.nextElement();
            String protocol = ppa.getProtocol();

            if (!this.m_factory.hasProtocolPropertyAdapter(protocol)) {
                String adapterClassName = ppa.getClassName();

                this.m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, MESSAGE_ADD_PPA, protocol, adapterClassName);

                try {
                    this.m_factory.registerProtocolPropertyAdapter(protocol, adapterClassName);
                } catch (IllegalArgumentException e) {
                    this.m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, MESSAGE_BAD_PPA, protocol);
                    this.m_channel.log(LogConstants.LOG_LEVEL_ERROR, e);
                }
            }
        }
    }

    /**
     * Same two-pass sync for locale mappings, keyed by language and country: mappings config no
     * longer lists are removed, mappings whose encoding changed are replaced, and configured
     * mappings the container lacks are added; a rejected mapping only logs an error.
     */
    private void updateLocaleEncodingMappings(final ServletContainerConfiguration config) {
        // Remove all locale encoding mappings we no longer have an interest in
        Iterator registeredLocaleEncodingMappings = this.getLocaleEncodingMappings();

        while (registeredLocaleEncodingMappings.hasNext()) {
            LocaleEncodingMapping lem = (LocaleEncodingMapping)registeredLocaleEncodingMappings.next();

            if (!config.hasLocaleEncodingMapping(lem.getLanguage(), lem.getCountry())) {
                this.m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, MESSAGE_REMOVE_LEM, lem.getLanguage() + "_" + lem.getCountry());
                // Removing through the iterator is allowed while iterating a HashMap view, whereas
                // removing through the map would make the next call to next throw.
                registeredLocaleEncodingMappings.remove();
            } else {
                LocaleEncodingMapping localeEncodingMapping = config.getLocaleEncodingMapping(lem.getLanguage(), lem.getCountry());
                String newEncoding = localeEncodingMapping.getEncoding();

                // The comparison calls equals on the current encoding, so an existing mapping
                // needs a non-null encoding here.
                if (!lem.getEncoding().equals(newEncoding)) {
                    this.m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, MESSAGE_REPLACE_LEM, lem.getLanguage() + "_" + lem.getCountry(), newEncoding);

                    try {
                        // Stores a fresh copy under the same key; this changes an existing entry's
                        // value and not the map's structure, so the ongoing iteration continues.
                        this.addLocaleEncodingMapping(new LocaleEncodingMapping(localeEncodingMapping.getLanguage(), localeEncodingMapping.getCountry(), localeEncodingMapping.getEncoding()));
                    } catch (IllegalArgumentException e) {
                        this.m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, MESSAGE_BAD_LEM, localeEncodingMapping.getLanguage() + "_" + localeEncodingMapping.getCountry());
                        this.m_channel.log(LogConstants.LOG_LEVEL_ERROR, e);
                    }
                }
            }
        }

        // Add all locale encoding mappings we don't yet have
        Enumeration configuredLocaleEncodingMappings = config.getLocaleEncodingMappings();

        while (configuredLocaleEncodingMappings.hasMoreElements()) {
            LocaleEncodingMapping localeEncodingMapping = (LocaleEncodingMapping)configuredLocaleEncodingMappings.nextElement();

            if (!this.hasLocaleEncodingMapping(localeEncodingMapping.getLanguage(), localeEncodingMapping.getCountry())) {
                this.m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, MESSAGE_ADD_LEM, localeEncodingMapping.getLanguage() + "_" + localeEncodingMapping.getCountry(), localeEncodingMapping.getEncoding());

                try {
                    // New mappings are stored as the configured instances themselves, not as
                    // copies.
                    this.addLocaleEncodingMapping(localeEncodingMapping);
                } catch (IllegalArgumentException e) {
                    this.m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, MESSAGE_BAD_LEM, localeEncodingMapping.getLanguage() + "_" + localeEncodingMapping.getCountry());
                    this.m_channel.log(LogConstants.LOG_LEVEL_ERROR, e);
                }
            }
        }
    }

    /**
     * Checks for a conflict at the context path; it does not deploy anything. Returns true when
     * nothing is deployed at the path, or when the descriptor's enterprise application name is
     * exactly "HPAS_DEFAULT" and its id equals the deployed application's id. Example: "/shop"
     * holds app id A; a descriptor for "/shop" with that name and id A passes, while one with id B
     * or another enterprise name fails.
     */
    private boolean deployApp(WebAppDescriptor webAppDescriptor) {
        // Define our local variables.
        boolean result = true;
        String contextPath = null;
        WebApplicationBean deployedApp = null;

        // Get information about the web application we are attempting to deploy.
        contextPath = webAppDescriptor.getContextPath();
        // Get the web application bean for the context path.
        deployedApp = (WebApplicationBean) getDeployedApps().get(contextPath);

        // Check to see if a web application is already deployed at this context path.
        // If so, deployment is only allowed when the new application belongs to the
        // "HPAS_DEFAULT" enterprise application and has the deployed application's id.
        if (deployedApp != null) {
			if (webAppDescriptor.getEnterpriseAppName().equals("HPAS_DEFAULT") &&
					(webAppDescriptor.getEnterpriseAppId().equals(deployedApp.getAppId()))){
				// Same application id; deployment may proceed.
			} else {
				result = false;
			}

        }

        // Return if the deployment descriptor is valid.
        return result;
    }

    /**
     * HashMap.clone is shallow, so the clone shares the WebApplicationBean instances and only the
     * path-to-bean table is independent.
     */
    private synchronized HashMap cloneDeployedApps() {
        return (HashMap) this.m_deployedApps.clone();
    }

    /**
     * Rejects nesting: the new path fails if PathUtils reports any deployed path, other than root
     * and the path itself, as its parent or as its child. Reusing the same path stays valid, which
     * allows replacement. The root path is always accepted, root entries in the map never block
     * others, and a null path is invalid. The loop stops at the first conflict.
     */
    private boolean isContextPathValid(String contextPath, HashMap deployedApps) {
        // Define our local variables.
        boolean      result      = true;
        String       candidate    = null;
        Set          keyset      = null;
        Iterator     iterator    = null;

        // The root context is always legal.
        if (!"/".equals(contextPath)) {
            // A null context path is illegal.
            if (null == contextPath) {
                result = false;
            }

            // Check to see if the context path is a sub-path of,
            // or is a parent of, an existing context.
            else {
                // Fetch the iterator of the current context paths.
                keyset = deployedApps.keySet();
                if (null != keyset) {
                    iterator = keyset.iterator();
                    if (null != iterator) {
                        while (iterator.hasNext() &&
                               result) {
                            // Fetch the next candidate context.
                            candidate = (String) iterator.next();
                            // If the candidate is root or the same
                            // then there is nothing to do.
                            if (!"/".equals(candidate) &&
                                !candidate.equals(contextPath)) {
                                // Check to see if the candidate is a
                                // parent path of the new context path.
                                if (PathUtils.isPathParentPath(candidate, contextPath)) {
                                    result = false;
                                }

                                // Check to see if the new context path
                                // is a parent path of the candidate.
                                else if (PathUtils.isPathParentPath(contextPath, candidate)) {
                                    result = false;
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Under m_deployLock it checks for a conflicting application at the path, builds the
     * application from the descriptor and the last configuration, validates the bean's context
     * path against a clone of the table, then publishes the clone with the new bean added. Returns
     * false for a null descriptor, a null bean from the builder, or an invalid context path; in
     * the last case the built application is destroyed again. Listener notifications run while the
     * lock is held.
     */
    public boolean deployWebApp(WebAppDescriptor webAppDescriptor) {
        // Create and initialize a result variable. We will return this 
        // value from this function.
        boolean result = false;
        synchronized (m_deployLock) {
        	if (null != webAppDescriptor) {
        		result = true;
        		if (deployApp(webAppDescriptor)) {
        			this.m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, MESSAGE_DEPLOYING_APP, webAppDescriptor.getUrl());        		        		
        			WebApplicationBean webAppBean = this.m_appMgr.createApplication(webAppDescriptor, this.m_configuration);


                    // Check to see if we successfully created a web application bean.
        			if (webAppBean == null) {
        				result = false;
        			} else {

        				// Get a clone of the deployed applications
        				HashMap newDeployedAppList = cloneDeployedApps();

        				// Validation uses the context path of the built bean rather than the
        				// descriptor's.
        				if (isContextPathValid(webAppBean.getContextPath(), newDeployedAppList)) {
        					// The context path is correct
        					// add the web application to the collection of deployed web
        					// applications to this clone.
        					WebApplicationBean old= (WebApplicationBean)newDeployedAppList.put(webAppBean.getContextPath(), webAppBean);
                            // set the deployed applications list to the newly cloned list
                            // thereby ensuring the application is available,
        					// then notify the life cycle listeners
							this.m_deployedApps = newDeployedAppList;
		              			              

		              		// The new map is published before notifying, so listeners and request
		              		// threads already see the new application, and an exception from a
		              		// listener leaves out of deployWebApp without undoing the publish.
		              		if (old!=null) {        						
		              			fireApplicationUndeployed(old);
		              		}
		              		fireApplicationDeployed(webAppBean);
		              		
						} else {
							// The context path is invalid, log an error
							// and return failure
							result = false;
		                    this.m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, "invContextPath", webAppBean.getContextPath());
		                    this.m_appMgr.destroyApplication(webAppBean);
						}        				
        			}
                }	            
        	}     
        }
        return result;
    }

    public void undeployWebApp(WebAppDescriptor webAppDescriptor) {
        if (null != webAppDescriptor) {
            String contextPath = webAppDescriptor.getContextPath();
            // An empty context path in the descriptor is replaced by one that the application
            // builder derives from the descriptor's URL.
            undeployWebApp(contextPath.length() > 0 ? contextPath : ApplicationBuilder.createContextPath(webAppDescriptor.getUrl()));
        }
    }

    /**
     * Removes the entry from a clone and publishes the clone even when nothing was removed;
     * listeners are told only when an application was actually there. This method does not itself
     * call destroyApplication on the removed bean.
     */
    private void undeployWebApp(String contextPath) {
    	
    	synchronized (m_deployLock) {
    		if (null != contextPath) {
    			
    			// Get a clone of the deployed applications
    			HashMap newDeployedAppList = cloneDeployedApps();     	        
    			// Remove the web application with the given context path from the clone
    			WebApplicationBean bean = (WebApplicationBean) newDeployedAppList.remove(contextPath);            
    			// Replace the deployed applications collection with the modified clone,
    			// leaving the previous collection untouched for threads still reading it.
    			this.m_deployedApps = newDeployedAppList;
    			
    			
    			// fire notification to listeners
    			if (bean != null) {
    				fireApplicationUndeployed(bean);        	        
    			}
    		}
    	}
    }
    
    // fire application deployed notification
    protected void fireApplicationDeployed(WebApplicationBean webApp) {
        // Logs, then calls deployed on each listener from the runtime environment in enumeration
        // order; a listener exception ends the loop and reaches the caller. Needs a bound runtime
        // environment and log channel.
        this.m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, MESSAGE_DEPLOYED_APP, webApp.getContextPath(), webApp.getAppName());
        WebApplicationLifeCycleEvent webApplicationLifeCycleEvent = new WebApplicationLifeCycleEvent(webApp, WebApplicationLifeCycleEvent.DEPLOYED);
        Enumeration listeners = this.m_runtimeEnvironment.getLifeCycleListeners();

        while (listeners.hasMoreElements()) {
            WebApplicationLifeCycleListener listener = (WebApplicationLifeCycleListener)listeners.nextElement();

            listener.deployed(webApplicationLifeCycleEvent);
        }

    }

    // fire application undeployed notification
    protected void fireApplicationUndeployed(WebApplicationBean webApp) {
    	// Same pattern as fireApplicationDeployed with the undeployed callback; stopContainer
    	// relies on this running before it clears the environment and channel.
    	this.m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, MESSAGE_UNDEPLOYED_APP, webApp.getContextPath());
        
    	WebApplicationLifeCycleEvent webApplicationLifeCycleEvent = new WebApplicationLifeCycleEvent(webApp, WebApplicationLifeCycleEvent.UNDEPLOYED);
     
    	Enumeration listeners = this.m_runtimeEnvironment.getLifeCycleListeners();
        
    	while (listeners.hasMoreElements()) {
            WebApplicationLifeCycleListener listener = (WebApplicationLifeCycleListener)listeners.nextElement();
            listener.undeployed(webApplicationLifeCycleEvent);
        }
     
    }


    public WebApplicationBean getApplication(String contextPath) {
        // Lock-free read of the current snapshot; returns null for a path with no application.
        return (WebApplicationBean)this.m_deployedApps.get(contextPath);
    }

    /**
     * Iterates the keys of the map as it was on entry; each undeployWebApp publishes a new clone,
     * so the map being iterated is not changed by these removals and the loop does not fail
     * partway.
     */
    protected void undeployAllApplications() {
        HashMap apps = this.getDeployedApps();

        if (apps != null) {
            Iterator iter = apps.keySet().iterator();

            while (iter.hasNext()) {
                String contextPath = (String)iter.next();
                undeployWebApp(contextPath);
            }
        }

    }

    /**
     * Returns true once a request is matched to an application and dispatch has begun. The adapter
     * factory picks an adapter for the request, the adapter's path selects an application, the
     * path relative to that application's context path plus any query string becomes the
     * dispatcher target, and the request is forwarded with the application's thread context and
     * the request/response pair set for the current thread. Any Throwable is logged as a warning
     * and swallowed; if it arises during forward the method still returns true, and if it arises
     * earlier it returns false.
     */
    public boolean processRequest(RequestContext requestContext, ResponseContext responseContext) throws ContainerException {
        boolean handled = false;

        this.m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, MESSAGE_PROCESSING_REQUEST);

        try {
            ProtocolPropertyAdapter adapter = this.m_factory.getProtocolPropertyAdapter(requestContext, responseContext);

            if (adapter != null) {
                String path = adapter.getPath();
                String queryString = adapter.getQueryString();
                WebApplicationBean app = getApplicationForPath(path);

                if (app != null) {
                    String contextPath = app.getContextPath();
                    // If the request context lacks this property the cast yields null and the
                    // header check throws, which the outer catch logs, so the method returns
                    // false.
                    RequestInputStream requestInputStream = (RequestInputStream)requestContext.getProperty("$REQUEST_INPUT_STREAM$");

                    if (requestInputStream.containsHeader("HPLBB")) {
                        Enumeration hplbbEnumeration = requestInputStream.getHeaders("HPLBB");

                        // Each header value overwrites the previous one, so only the last HPLBB
                        // value remains in the property.
                        while (hplbbEnumeration.hasMoreElements()) {
                            requestContext.setProperty("$LBB_HEADER$", hplbbEnumeration.nextElement());
                        }
                    }

                    requestContext.setProperty("$INITIAL_REQUEST$", "");

                    String forwardPath = PathUtils.getChildPathFromParent(contextPath, path, path.endsWith("/"));
                    ServletRequestImpl request = adapter.getRequest();
                    ServletResponseImpl response = adapter.getResponse();

                    response.setLocaleEncodingMappings(this.m_localeEncodingMappings);

                    // Example: forward path "/cart" and query "id=3" give "/cart?id=3"; with no
                    // query string the path is used alone.
                    RequestDispatcher dispatcher = app.getRequestDispatcher(forwardPath + (queryString != null?"?" + queryString:""));

                    // The context layer and ContextPair are set just before forward and removed in
                    // the finally block in reverse order, so a thread reused for the next request
                    // does not keep this application's context even if forward throws.
                    ThreadContextManager.pushContextLayer(app, app.getThreadContextMap());
                    ContextPair.setContextPair(new ContextPair(requestContext, responseContext));
                    handled = true;

                    try {
                        dispatcher.forward(request, response);
                    } finally {
                        ContextPair.setContextPair(null);
                        ThreadContextManager.popContextLayer(app);
                    }
                }
            }
        } catch (Throwable t) {
            this.m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, MESSAGE_EXCEPTION_PROCESSING);
            this.m_channel.log(LogConstants.LOG_LEVEL_WARNING, t);
        }

        return handled;
    }

    /**
     * Example: with "/a" and "/a/b/c" deployed but not "/a/b", path "/a/b/c/d" tries "/a" (match),
     * then "/a/b" (a miss after a match) and stops, returning "/a". Misses before the first match
     * do not stop the walk: with only "/x/y" deployed, "/x/y/z" tries "/x" (miss), "/x/y" (match),
     * "/x/y/z" (miss) and returns "/x/y". A null path returns null; "/" or no match gives the root
     * application, which may itself be null.
     */
    protected WebApplicationBean getApplicationForPath(String path) {
        WebApplicationBean app = null;
        WebApplicationBean tempApp = null;

        if (path != null) {
            if (!path.equals("/")) {
                StringBuffer appPath = new StringBuffer();
                boolean matchFound = false;
                boolean matchComplete = false;
                String[] pathParts = PathUtils.getPathElements(path);

                // Longest matching context path prefix wins; fall back to the root application
                for (int i = 0; i < pathParts.length && !matchComplete; ++i) {
                    appPath.append("/");
                    appPath.append(pathParts[i]);
                    // Reads the field again on each step without a lock, so a deploy that
                    // publishes midway can make later steps see the new map.
                    tempApp = (WebApplicationBean)this.m_deployedApps.get(appPath.toString());
                    if (matchFound && tempApp == null) {
                        matchComplete = true;
                    } else if (tempApp != null) {
                        app = tempApp;
                        matchFound = true;
                    }
                }

                if (app == null) {
                    app = this.getApplication("/");
                }
            } else {
                app = this.getApplication(path);
            }
        }

        return app;
    }

    protected HashMap getDeployedApps() {
        // Returns the live published map, not a copy; callers must not modify it, since writers
        // rely on replacing rather than editing it.
        return this.m_deployedApps;
    }

    public AccessProvider getAccessProvider() {
        // Returns null before startContainer and after stopContainer, as do the other pass-through
        // getters below except getServletContext, which reads the application table.
        return this.m_runtimeEnvironment != null?this.m_runtimeEnvironment.getAccessProvider():null;
    }

    public SessionManagerConnection getSessionManagerConnection(SessionOwner sessionOwner) throws SessionManagerException {
        return this.m_runtimeEnvironment != null?this.m_runtimeEnvironment.getSessionManagerConnection(sessionOwner):null;
    }

    public ApplicationClassLoaderManager getApplicationClassLoaderManager() {
        return this.m_runtimeEnvironment != null?this.m_runtimeEnvironment.getApplicationClassLoaderManager():null;
    }

    public LogChannel getContainerLogChannel() {
        return this.m_runtimeEnvironment != null?this.m_runtimeEnvironment.getContainerLogChannel():null;
    }

    public LogChannel getApplicationLogChannel() {
        return this.m_runtimeEnvironment != null?this.m_runtimeEnvironment.getApplicationLogChannel():null;
    }

    public LogChannel getApplicationLogChannel(String appName) {
        return this.m_runtimeEnvironment != null?this.m_runtimeEnvironment.getApplicationLogChannel(appName):null;
    }

    public Scheduler getScheduler() {
        return this.m_runtimeEnvironment != null?this.m_runtimeEnvironment.getScheduler():null;
    }

    public ProductInfo getProductInfo() {
        return this.m_runtimeEnvironment != null?this.m_runtimeEnvironment.getProductInfo():null;
    }

    public ServletContext getServletContext(String contextPath) {
        // A WebApplicationBean serves as the ServletContext, so this returns the application
        // deployed at exactly that path, or null.
        return this.getApplication(contextPath);
    }

    public void addLifeCycleListener(WebApplicationLifeCycleListener listener) {
        // Ignored silently when no runtime environment is bound, so a listener added before
        // startContainer or after stopContainer is not kept.
        if (this.m_runtimeEnvironment != null) {
            this.m_runtimeEnvironment.addLifeCycleListener(listener);
        }

    }

    public void removeLifeCycleListener(WebApplicationLifeCycleListener listener) {
        if (this.m_runtimeEnvironment != null) {
            this.m_runtimeEnvironment.removeLifeCycleListener(listener);
        }

    }

    public Enumeration getLifeCycleListeners() {
        return this.m_runtimeEnvironment != null?this.m_runtimeEnvironment.getLifeCycleListeners():null;
    }

    public EntityResolver getEntityResolver() {
        return this.m_runtimeEnvironment != null?this.m_runtimeEnvironment.getEntityResolver():null;
    }

    public ServletContainerBean getContainer() {
        // Returns this bean, while getRuntimeEnvironment returns the environment it wraps; code
        // that holds only the interface can reach both.
        return this;
    }

    public ServletContainerRuntimeEnvironment getRuntimeEnvironment() {
        return this.m_runtimeEnvironment;
    }
}
