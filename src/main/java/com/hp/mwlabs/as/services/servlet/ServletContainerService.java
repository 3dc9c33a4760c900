package com.hp.mwlabs.as.services.servlet;

import com.hp.mw.as.Container;
import com.hp.mw.as.ContainerException;
import com.hp.mw.as.RequestContext;
import com.hp.mw.as.ResponseContext;
import com.hp.mw.as.scheduler.Scheduler;
import com.hp.mw.as.session.SessionManager;
import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.common.xml.DomUtils;
import com.hp.mw.common.xml.XPathUtils;
import com.hp.mw.csf.AccessManager;
import com.hp.mw.csf.Animatable;
import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ConfigurationListener;
import com.hp.mw.csf.Product;
import com.hp.mw.csf.ProductDescriptor;
import com.hp.mw.csf.ProductDescriptorSupport;
import com.hp.mw.csf.Reconfigurable;
import com.hp.mw.csf.Service;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;
import com.hp.mw.csf.StateProvider;
import com.hp.mw.csf.States;
import com.hp.mw.jmx.modelmbean.ExtendedModelMBean;
import com.hp.mw.security.AccessProvider;
import com.hp.mw.xml.services.URIRegistry.URIRegistry;
import com.hp.mwlabs.as.partitions.j2ee.deployment.DeploymentTarget;
import com.hp.mwlabs.as.services.classloader.ApplicationClassLoaderManager;
import com.hp.mwlabs.j2ee.containers.servlet.ServletContainer;
import com.hp.mwlabs.j2ee.containers.servlet.ServletContainerBean;
import com.hp.mwlabs.j2ee.containers.servlet.WebAppDescriptor;
import com.hp.mwlabs.j2ee.containers.servlet.WebApplicationBean;
import com.hp.mwlabs.j2ee.containers.servlet.event.WebApplicationLifeCycleEvent;
import com.hp.mwlabs.j2ee.containers.servlet.event.WebApplicationLifeCycleListener;
import com.hp.mwlabs.j2ee.containers.servlet.jsp.JspFactoryImpl;

import java.net.URL;
import java.util.Hashtable;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.servlet.jsp.JspFactory;
import javax.transaction.UserTransaction;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

/**
 * CSF service that hosts a ServletContainerBean. It deploys and undeploys web applications from
 * XML fragments and forwards requests while running. It also listens to its own applications'
 * lifecycle to manage their MBeans and configuration monitoring. The expected order is
 * setServiceContext, initializeService, startService, stopService, destroyService.
 */
public class ServletContainerService
       implements Service,
                  Animatable,
                  Reconfigurable,
                  Product,
                  Container,
                  ConfigurationListener,
                  WebApplicationLifeCycleListener,
                  ServletContainer,
		  DeploymentTarget
{
  public static final String CLASS = ServletContainerService.class.getName();


  //------------------------------------------
  // Message keys

  // Container lifecycle messages
  private static final String MESSAGE_NO_ACQUIRE_PROCEED = "noAcquireProceed"; // {0}:serviceName, {1}:reason
  private static final String MESSAGE_CONTAINER_RECONFIGURE = "containerReconfigure"; // {0}:configurationURI
  private static final String MESSAGE_EXCEPTION_RECONFIGURE = "exceptionReconfigure";
  private static final String MESSAGE_FINISH_RECONFIGURE = "finishContainerReconfigure";

  // Container deployment messages
  private static final String MESSAGE_DEPLOY_FAILED = "deployFailed"; // {0}:reason
  private static final String MESSAGE_UNDEPLOY_FAILED = "undeployFailed"; // {0}:reason

  // MBean deployment messages
  private static final String MESSAGE_MBEAN_APPLICATION_REGISTER = "mbeanForApplicationRegister";// {0} context path
  private static final String MESSAGE_MBEAN_APPLICATION_UNREGISTER = "mbeanForApplicationUnregister";// {0} context path

  // Service acquisition and release messages
  private static final String MESSAGE_NO_USER_TRANSACTION = "didNotGetUserTransaction"; // {0}:reason
  private static final String MESSAGE_EXCEPTION_STOPPING_SERVICE = "exceptionStoppingService"; // {0}:svc, {1}:reason
  private static final String MESSAGE_EXCEPTION_RELEASING_ACCESS_MANAGER = "exceptionReleasingAccessManager"; // {0}:reason

  // Miscellaneous
  private static final String DEFAULT_WEB_XML = "web.xml";
  private static final String REGISTRY_NAME = "j2ee-dtds";

  // MBean registrations
  private static final String MBEAN_TYPE_WEB_APPLICATION = "web-application";

  /**
   * the update frequency for the configuration manager.
   */
  private static final int APPLICATION_MONITOR_FREQUENCY = 30;


  //------------------------------------------------
  // Fields

  private ServiceContext m_context;
  private LogChannel m_channel;
  private ServletContainerBean m_container;

  // other services we use.
  private SessionManager m_sessionManager;
  private Scheduler m_scheduler;
  private ProductDescriptor m_productDescriptor;
  private ApplicationClassLoaderManager m_classLoaderManager;
  private AccessManager m_accessManager;
  private AccessProvider m_accessProvider;

  // runtime environment
  private ServletContainerRuntimeEnvironmentImpl m_runtimeEnvironment;

  // servlet engine configuration
  private ServletContainerConfigurationImpl m_configuration;

  private URIRegistry m_uriRegistry;

  // user transaction that will be passed to the servlet engine as a service.
  private UserTransaction m_userTransaction = null;

  /**
   * All real setup happens in initializeService and startService. The constructor only clears the
   * fields.
   */
  public ServletContainerService()
  {
    m_context = null;
    m_channel = null;
    m_container = null;
    m_scheduler = null;
    m_productDescriptor = null;
    m_classLoaderManager = null;
  }

  //------------------------------------------
  // Implementation of CSF LifeCycle interface
  //------------------------------------------

  public void setServiceContext(ServiceContext context)
  {
    m_context = context;
  }

  public void initializeService() throws ServiceException
  {
    m_channel = m_context.getLogChannel();
    try
    {
      // Create the container instance
      m_container = new ServletContainerBean();

      // Initialize the container
      m_container.initializeContainer();

      // Provide a JspFactory instance.
      synchronized (JspFactory.class)
      {
        // The default JspFactory is a JVM-wide static, so the check and set run under the class
        // lock. A factory that is already installed is kept, never replaced.
        if (JspFactory.getDefaultFactory() == null)
          JspFactory.setDefaultFactory(new JspFactoryImpl());
      }
    } catch (java.lang.Throwable e)
    {
      throw new ServiceException(CLASS, "exceptionInit", e);
    }
  }

  public void startService() throws ServiceException
  {
    try
    {
      // Initialize Configuration
      Configuration contextConfig = m_context.cloneConfiguration();
      // The configuration must be read before services are acquired, because the access provider
      // name at 184 comes from m_configuration.
      readConfiguration(contextConfig);

      // acquire other services that the servlet engine needs.
      m_sessionManager =
        (SessionManager)m_context.acquireService(SessionManager.class, -1, null);
      m_scheduler =
        (Scheduler)m_context.acquireService(Scheduler.class, -1, null);
      m_classLoaderManager = (ApplicationClassLoaderManager)m_context.acquireService(ApplicationClassLoaderManager.class, -1, null);
      m_accessManager = m_context.getAccessManager();
      String accessProviderName = m_configuration.getAccessProviderName();
      // A missing access provider name makes start fail, and the message carries the configuration
      // URL. The provider is the only service looked up by a configured name.
      if (accessProviderName == null)
        throw new ServiceException(CLASS,
                                   "noAccessProvider",
                                   m_context.cloneConfiguration().getURL().toString());
      else
        m_accessProvider = (AccessProvider)m_context.acquireService(accessProviderName);

      m_accessManager.register(m_accessProvider);
      // The user transaction is optional. If it cannot be acquired this is only logged at debug
      // level, and null is then handed to the container at 217.
      acquireUserTransaction();

      // the uri registry is optional
      try
      {
        // Only a ServiceException is tolerated here. Any other Throwable reaches the outer catch
        // and start fails.
        m_uriRegistry =
          (URIRegistry)m_context.acquireService(URIRegistry.class, -1, null);
      }
      catch (ServiceException e)
      {
        m_channel.log(LogConstants.LOG_LEVEL_INFO,
                      CLASS,
                      MESSAGE_NO_ACQUIRE_PROCEED,
                      URIRegistry.class.getName(),
                      e.toString());
      }

      // Start run time environment
      startRuntimeEnvironment();

      // set any runtime environment that comes from another service
      if (m_uriRegistry != null)
        m_runtimeEnvironment.setEntityResolver(m_uriRegistry.getEntityResolver(REGISTRY_NAME));
      // The listener is registered before the container starts, so deploy and undeploy events from
      // the running container reach deployed() and undeployed().
      m_runtimeEnvironment.addLifeCycleListener(this);
      m_container.setUserTransaction(m_userTransaction);
      m_container.startContainer(m_runtimeEnvironment);

      // Force a reconfigure
      reconfigureService();
    }
    catch (java.lang.Throwable e)
    {
      throw new ServiceException(CLASS, "exceptionStart", e);
    }
  }

  /**
   * Builds a fresh environment on each start from the services acquired in startService.
   */
  protected void startRuntimeEnvironment()
  {
    // Set up the runtime environment for the servlet engine
    m_runtimeEnvironment = new ServletContainerRuntimeEnvironmentImpl(m_container);
    m_runtimeEnvironment.setAccessProvider(m_accessProvider);
    m_runtimeEnvironment.setSessionManager(m_sessionManager);
    m_runtimeEnvironment.setApplicationClassLoaderManager(m_classLoaderManager);
    m_runtimeEnvironment.setContainerLogChannel(m_channel);
    m_runtimeEnvironment.setScheduler(m_scheduler);
    m_runtimeEnvironment.setProductInfo(getProductDescriptor());
  }

  /**
   * The container is stopped before any service it uses is released. Every release below is
   * attempted even if an earlier one fails, and null services are skipped.
   */
  public void stopService()
    throws ServiceException
  {
    m_container.stopContainer();
    // stop the runtime environment
    stopRuntimeEnvironment();

    // release any services that were used.
    releaseService(m_scheduler, "scheduler");
    releaseService(m_sessionManager, "session manager");
    releaseService(m_classLoaderManager, "class loader manager");
    releaseAccessManagerAndProvider();
    releaseService(m_uriRegistry, "uri registry");
    releaseService(m_userTransaction, "user transaction");

    // set the local variables to null
    m_scheduler = null;
    m_sessionManager = null;
    m_classLoaderManager = null;
    m_uriRegistry = null;
    m_userTransaction = null;
  }

  /**
   * Only the reference is dropped. The next start builds a new environment.
   */
  protected void stopRuntimeEnvironment()
  {
    m_runtimeEnvironment = null;
  }

  /**
   * The channel and context are cleared even when destroying the container fails. After this,
   * releaseService can no longer release anything, because it needs m_context.
   */
  public void destroyService() throws ServiceException
  {
    try
    {
      // Destroy the container instance
      m_container.destroyContainer();

      m_container = null;
    }
    catch (java.lang.Throwable e)
    {
      throw new ServiceException(CLASS, "exceptionDestroy", e);
    }
    finally
    {
      m_channel = null;
      m_context = null;
    }
  }

  //------------------------------------------
  // Implementation of CSF Reconfigurable interface
  //------------------------------------------

  public void reconfigureService()
  {
    try
    {
      // Reconfigure the engine
      // NOTE: DO NOT CHANGE ORDER OF THE READ CONFIG AND RECONFIGURE CALLS
      // IF THEY ARE CHANGED THEN THE ENGINE CAN BE STARTED WITH OLD CONFIGURATION
      Configuration contextConfig = m_context.cloneConfiguration();
      // If reading throws, m_configuration keeps its previous value and the engine is not
      // reconfigured.
      readConfiguration(contextConfig);

      m_channel.log(LogConstants.LOG_LEVEL_INFO,
                    CLASS,
                    MESSAGE_CONTAINER_RECONFIGURE,
                    contextConfig.getURL().toString());

      m_container.reconfigure(m_configuration);
    }
    catch (java.lang.Throwable e)
    {
      m_channel.log(LogConstants.LOG_LEVEL_ERROR,
                    CLASS,
                    MESSAGE_EXCEPTION_RECONFIGURE);
      m_channel.log(LogConstants.LOG_LEVEL_ERROR, e);
    }

    // This is logged whether or not the reconfiguration succeeded.
    m_channel.log(LogConstants.LOG_LEVEL_INFO, MESSAGE_FINISH_RECONFIGURE);
  }

  /**
   * Each call builds a new configuration object and replaces the old one. It never updates the
   * existing object in place.
   */
  protected void readConfiguration(Configuration contextConfig)
    throws ServletContainerConfigurationException
  {
    m_configuration = new ServletContainerConfigurationImpl(contextConfig, m_channel);
  }

  //------------------------------------------------------------------
  // Implementation of the com.hp.mw.csf.Product interface
  //------------------------------------------------------------------

  public ProductDescriptor getProductDescriptor()
  {
    // The descriptor is created on the first call and reused afterwards.
    if (m_productDescriptor == null)
    {
      m_productDescriptor = new ProductDescriptorSupport(CLASS, "product");
    }
    return m_productDescriptor;
  }

  //------------------------------------------------------------------
  // Deployment
  //------------------------------------------------------------------

   /**
    * Deploy the web applications described by the "web-app" elements
    * of the given XML fragment. Deployment stops at the first failure,
    * in which case all web applications of the fragment are undeployed.
    */
  public boolean deployArchives(String fragment)
  {
    // An iterator with no "web-app" nodes counts as success. A null iterator or a parse failure
    // counts as failure.
    boolean result = false;
    try
    {
      // Parse the DOM tree and search it for web application definitions.
      NodeIterator iter = XPathUtils.getNodes(DomUtils.parseString(fragment), "web-app");
      if (iter != null)
      {
        result = true;
        Node node = iter.nextNode();
        while ((node != null) && result)
        {
          WebAppDescriptor d = new WebAppDescriptor(node);
          // The loop stops at the first web application whose deployment returns false.
          result = m_container.deployWebApp(d);
          node = iter.nextNode();
        }
      }
    }
    catch (Exception e)
    {
      result = false;
      e.printStackTrace();
      m_channel.log(LogConstants.LOG_LEVEL_WARNING,
                    CLASS,
                    MESSAGE_DEPLOY_FAILED,
                    e.toString());
    }

    if(!result) // failed, so undeploy
    {
      // On failure, every "web-app" in the fragment is undeployed, including any that were never
      // reached.
      undeployArchives(fragment);
    }

    return result;
  }

  /**
   * The undeploy is similar to the deploy. The reason why
   * the web application is being undeployed (for example, the
   * the file was deleted) is for another layer of the container
   * to determine.
   */
  public boolean undeployArchives(String fragment)
  {
    // This returns false only when the fragment cannot be parsed. Results of individual undeploys
    // are ignored, and every web-app found is undeployed.
    boolean result = true;
    NodeIterator iter = null;

    try
    {
      // Parse the DOM tree and search for web-app descriptors in the document
      iter = XPathUtils.getNodes(DomUtils.parseString(fragment), "web-app");
    }
    catch (Exception e)
    {
      result = false;
      m_channel.log(LogConstants.LOG_LEVEL_WARNING,
		    CLASS,
		    MESSAGE_UNDEPLOY_FAILED,
		    e.getMessage());
    }

    if (iter != null)
    {
      // Loop through all found web apps.
      Node node = iter.nextNode();
      while (node != null)
      {
        WebAppDescriptor d = new WebAppDescriptor(node);
        m_container.undeployWebApp(d);
        node = iter.nextNode();
      }
    }

    return result;
  }

    /**
     * Forwards the request to the Servlet Container
     * unless the Container service is not in running state.
     *
     * @param request the servlet request.
     * @param response the servlet response.
     * @return true if the request was handled by the container.
     */
    public boolean processRequest(RequestContext request, ResponseContext response)
      throws ContainerException
    {
        boolean result = false;
        // Outside the running state the request is reported as not handled (false) rather than
        // rejected with an exception.
        Object svcState = ((StateProvider)m_context).getState();
        if (svcState.equals(States.STATE_RUNNING))
            result = m_container.processRequest(request, response);
        return result;
    }

    /**
     * @see ConfigurationListener
     */
    public void configurationModified(Configuration config, Object key)
    {
        // There should only be listeners for "default" web applications.  The
        // way that all default web applications are identified is through the
        // "appName" configuration switch.

        // If this is a web application configuration
        if (key instanceof WebApplicationBean)
        {
            WebAppDescriptor d = new WebAppDescriptor((WebApplicationBean)key);
            m_container.deployWebApp(d);
        }
    }

   /**
    * Event called when a web application bean is deployed.
    * At this point we may register this http context with the
    * other services that might be interested or using this
    * web application.
    */
    public void deployed(WebApplicationLifeCycleEvent event)
    {
        WebApplicationBean app = event.getWebApplication();
        registerApplication(app);
    }

   /**
    * Event called when a web application bean is undeployed.
    * Compare with the deployed() method.
    */
    public void undeployed(WebApplicationLifeCycleEvent event)
    {
        WebApplicationBean app = event.getWebApplication();
        unregisterApplication(app);
    }

  /**
   * Registers an mbean for the web application with jmx and, for default
   * web applications, a configuration listener that monitors the deployment.
   */
  protected void registerApplication(WebApplicationBean app)
  {
    try
    {
      ExtendedModelMBean xmb = new ExtendedModelMBean(app);

      // For example, full name "as.servlet" and context path "/shop" give
      // "as.servlet.application[/shop]". This must match the name built at 546, or the MBean
      // cannot be unregistered.
      String name = new StringBuffer().append(m_context.getFullName())
        .append(".application[")
        .append(app.getContextPath())
        .append("]").toString();

      ObjectName urlObjectName = createMBeanName(name, MBEAN_TYPE_WEB_APPLICATION);
      MBeanServer agent = (MBeanServer)m_context.getAgent();
      agent.registerMBean(xmb, urlObjectName);

    }
    catch(java.lang.Throwable e)
    {
      // A failed MBean registration is only logged. Monitoring registration below still proceeds.
      m_channel.log(LogConstants.LOG_LEVEL_WARNING,
                    CLASS,
                    MESSAGE_MBEAN_APPLICATION_REGISTER,
                    app.getContextPath());
      m_channel.log(LogConstants.LOG_LEVEL_WARNING, e);
    }

    // Register this application for monitoring.
    URL url;
    // Archive deployments are watched by archive location, others by descriptor URL.
    // unregisterApplication makes the same choice so that removal matches.
    if (app.isDeployedFromArchive())
      url = app.getDeploymentDescriptor().getLocation();
    else
      url = app.getDeploymentDescriptor().getURL();
    // Only applications named "HPAS_DEFAULT" are monitored for configuration changes.
    if (app.getAppName().equals("HPAS_DEFAULT"))
    {
        m_context.getConfigurationManager()
        .addConfigurationListener(this,
                                  url,
                                  app,
                                  APPLICATION_MONITOR_FREQUENCY);
    }

  }

  protected void unregisterApplication(WebApplicationBean app)
  {
    URL url;
    if (app.isDeployedFromArchive())
      url = app.getDeploymentDescriptor().getLocation();
    else
      url = app.getDeploymentDescriptor().getURL();

    // UnRegister this application for monitoring.
    if (app.getAppName().equals("HPAS_DEFAULT"))
    {
       // The same URL and key as in registerApplication must be used here, or the listener stays
       // registered.
       m_context.getConfigurationManager().removeConfigurationListener(this, url, app);
    }

    String contextPath = app.getContextPath();
    try
    {
      String name = new StringBuffer().append(m_context.getFullName())
        .append(".application[")
        .append(app.getContextPath())
        .append("]").toString();

      ObjectName objectName = createMBeanName(name, MBEAN_TYPE_WEB_APPLICATION);
      MBeanServer agent = (MBeanServer)m_context.getAgent();
      agent.unregisterMBean(objectName);
    }
    catch(java.lang.Throwable e)
    {
      m_channel.log(LogConstants.LOG_LEVEL_WARNING,
                    CLASS,
                    MESSAGE_MBEAN_APPLICATION_UNREGISTER,
                    contextPath);
      m_channel.log(LogConstants.LOG_LEVEL_WARNING, e);
    }
  }

  /**
   * The ObjectName carries "name" and "type" properties and is scoped by the kernel's embeddor
   * name.
   */
  protected ObjectName createMBeanName(String name, String type)
    throws MalformedObjectNameException
  {
    Hashtable properties = new Hashtable();
    properties.put("name", name);
    properties.put("type", type);
    return ExtendedModelMBean.createName(m_context.getKernel().getEmbeddorName(), name, type, properties);
  }

  private void acquireUserTransaction()
  {
    // get the user transaction service from AS in order to give it to the servlet engine.
    try
    {
      m_userTransaction =
        (UserTransaction)m_context.acquireService(UserTransaction.class, -1, null);
    }
    catch(java.lang.Throwable t)
    {
      m_channel.debug(CLASS,
                    MESSAGE_NO_USER_TRANSACTION,
                    t.getMessage());
    }
  }

  /**
   * Release failures are logged and swallowed so that stopService can carry on releasing the
   * remaining services.
   */
  private void releaseService(Object svc, String svcName)
  {
    try
    {
      if (svc != null && m_context != null)
        m_context.releaseService(svc);
    }
    catch (java.lang.Throwable e)
    {
      m_channel.error(CLASS,
	              MESSAGE_EXCEPTION_STOPPING_SERVICE,
                      svcName,
	              e.getMessage());
    }
  }

  /**
   * The provider is unregistered from the access manager before it is released. The finally block
   * still releases the provider and clears both fields if unregister throws.
   */
  private void releaseAccessManagerAndProvider()
  {
    try
    {
      if (m_accessManager != null)
        m_accessManager.unregister();
    }
    catch (java.lang.Throwable e)
    {
      m_channel.error(CLASS,
                      MESSAGE_EXCEPTION_RELEASING_ACCESS_MANAGER,
                      e.getMessage());
    }
    finally
    {
      releaseService(m_accessProvider, "access provider");
      m_accessProvider = null;
      m_accessManager = null;
    }
  }
}
