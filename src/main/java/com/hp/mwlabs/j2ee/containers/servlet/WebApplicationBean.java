/*
 * Implements the ServletContext of one deployed web application and serves every request routed to
 * it. The constructor wires up the deployment descriptors, the java: naming context, the listener
 * arrays, the class loader and the temp and work directory attributes. Servlet and filter pools
 * are then installed through their setters and must exist before loadOnStartup or service runs;
 * each acquire passes this object as manager, and createObject, checkObject and destroyObject
 * build, reload-check and dispose of instances. service() resolves welcome files and mappings,
 * enforces transport, role and login rules, builds the filter chain and invokes the target under a
 * Subject, then cleans up in its finally block. Request-scoped values travel as "$...$" properties
 * of a RequestContext shared with the dispatcher and the security provider.
 */
package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mw.as.RequestContext;
import com.hp.mw.as.ResponseContext;
import com.hp.mw.as.session.BasicSessionParent;
import com.hp.mw.as.session.SessionEvent;
import com.hp.mw.as.session.SessionEventListener;
import com.hp.mw.as.session.SessionInfo;
import com.hp.mw.as.session.SessionManagerConnection;
import com.hp.mw.as.session.SessionManagerException;
import com.hp.mw.as.session.SessionOwner;
import com.hp.mw.as.session.SessionParent;
import com.hp.mw.as.session.SessionSerializationFilterProvider;
import com.hp.mw.common.lang.ProductInfo;
import com.hp.mw.common.lang.WrapperException;
import com.hp.mw.common.net.HttpUtils;
import com.hp.mw.common.net.LocalizedMalformedURLException;
import com.hp.mw.common.net.PathUtils;
import com.hp.mw.common.util.HashCache;
import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.common.util.logging.LogLevel;
import com.hp.mw.common.xml.DomUtils;
import com.hp.mw.security.AccessProvider;
import com.hp.mwlabs.as.util.TempDirectoryManager;
import com.hp.mwlabs.common.io.ObjectInputStreamAdapter;
import com.hp.mwlabs.common.io.ObjectOutputStreamAdapter;
import com.hp.mwlabs.common.naming.spi.url.URLContextAdapter;
import com.hp.mwlabs.common.naming.spi.url.URLContextManager;
import com.hp.mwlabs.common.naming.spi.url.URLContextProvider;
import com.hp.mwlabs.common.util.corba.ORBHolder;
import com.hp.mwlabs.common.util.objectpool.DefaultObjectDescription;
import com.hp.mwlabs.common.util.objectpool.ObjectDescription;
import com.hp.mwlabs.common.util.objectpool.ObjectManager;
import com.hp.mwlabs.common.util.objectpool.ObjectPool;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolEntry;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolException;
import com.hp.mwlabs.common.util.objectpool.ObjectRequest;
import com.hp.mwlabs.j2ee.Application;
import com.hp.mwlabs.j2ee.containers.io.EJBStubReplacement;
import com.hp.mwlabs.j2ee.containers.naming.java.JavaContext;
import com.hp.mwlabs.j2ee.containers.servlet.dd.AbstractDescriptor;
import com.hp.mwlabs.j2ee.containers.servlet.dd.DeploymentDescriptor;
import com.hp.mwlabs.j2ee.containers.servlet.dd.ErrorPageDescriptor;
import com.hp.mwlabs.j2ee.containers.servlet.dd.FilterDescriptor;
import com.hp.mwlabs.j2ee.containers.servlet.dd.FilterMapping;
import com.hp.mwlabs.j2ee.containers.servlet.dd.InitParameter;
import com.hp.mwlabs.j2ee.containers.servlet.dd.InitParameters;
import com.hp.mwlabs.j2ee.containers.servlet.dd.MimeMapping;
import com.hp.mwlabs.j2ee.containers.servlet.dd.RunAs;
import com.hp.mwlabs.j2ee.containers.servlet.dd.SecurityConstraint;
import com.hp.mwlabs.j2ee.containers.servlet.dd.SecurityConstraints;
import com.hp.mwlabs.j2ee.containers.servlet.dd.SecurityRoleReferences;
import com.hp.mwlabs.j2ee.containers.servlet.dd.ServletDescriptor;
import com.hp.mwlabs.j2ee.containers.servlet.dd.ServletMapping;
import com.hp.mwlabs.j2ee.containers.servlet.dd.ServletMappings;
import com.hp.mwlabs.j2ee.containers.servlet.dd.TagLibraryDescriptor;
import com.hp.mwlabs.j2ee.containers.servlet.dd.TagLibraryDescriptors;
import com.hp.mwlabs.j2ee.containers.servlet.dd.UserDataConstraint;
import com.hp.mwlabs.j2ee.containers.servlet.dd.WelcomeFile;
import com.hp.mwlabs.j2ee.containers.servlet.http.HttpSessionImpl;
import com.hp.mwlabs.j2ee.containers.servlet.jsp.JspContainerRuntimeEnvironment;
import com.hp.mwlabs.j2ee.containers.servlet.jsp.ServletContainerAdapter;
import com.hp.mwlabs.j2ee.containers.servlet.naming.ServletJavaContextFactory;
import com.hp.mwlabs.j2ee.containers.servlet.security.CredentialsNotFoundException;
import com.hp.mwlabs.j2ee.containers.servlet.security.HandleException;
import com.hp.mwlabs.j2ee.containers.servlet.security.LoginContextException;
import com.hp.mwlabs.j2ee.containers.servlet.security.PreparationException;
import com.hp.mwlabs.j2ee.containers.servlet.security.SecurityProvider;
import com.hp.mwlabs.j2ee.containers.servlet.security.SecurityProviderFactory;
import com.hp.mwlabs.j2ee.containers.servlet.tld.TagLibraryURLLocator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.SingleThreadModel;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionListener;
import javax.transaction.Status;
import javax.transaction.UserTransaction;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.SAXException;

/**
 * The <code>WebApplicationBean</code> represents a Web application
 * deployed on the AppServer. All state and logic for a Web application
 * is intended to be contained within this class.<br><br>
 *
 * The <code>WebApplicationBean</code> implements the Servlet 2.3 <code>
 * ServletContext</code> interface. In addition, the <code>
 * WebApplicationBean</code> has several supporting interfaces that
 * are used internally.<br><br>
 *
 * Each subsystem of the application module is encapsulated by a separate
 * class and setter/getter methods are used as the interface to the
 * subsystems. It is the responsibility of the <code>WebApplicationBean</code>
 * to manage the encapsulation of subsystems and prevent cross referencing
 * between subsystems.
 */
public final class WebApplicationBean implements ServletContext,
                                                 SessionOwner,
                                                 URLContextProvider,
                                                 TagLibraryURLLocator,
                                                 ObjectManager,
                                                 SessionEventListener,
                                                 JspContainerRuntimeEnvironment,
                                                 SessionSerializationFilterProvider

{

    /**
     * Fully qualified class name, passed as the source argument to every log call and to every
     * exception built in this class.
     */
    public static final String                 CLASS                     = WebApplicationBean.class.getName();

    /**
     * The MESSAGE_ constants are lookup keys, not display text: each is handed to the log channel
     * or to an exception constructor together with CLASS and positional arguments such as a class
     * name or a path.
     */
    private static final String                MESSAGE_NOT_AUTHORIZED    = "notAuthorized";

    private static final String                MESSAGE_NO_AUTHENTICATION = "noAuthentication";

    private static final String                MESSAGE_NO_GUARANTEE      = "noGuarantee";

    private static final String                MESSAGE_FILE_NOT_FOUND    = "fileNotFound";

    private static final String                MESSAGE_CRED_REQ_ERROR    = "credReqError";

    private static final String                MESSAGE_AUTH_CONTEXT_ERROR        = "authContextError";

    private static final String                MESSAGE_AUTH_FAILURE_ERROR        = "authFailureError";

    private static final String                MESSAGE_FILTER_CHAIN_ERROR        = "filterChainError";

    private static final String                MESSAGE_SERVLET_CREATE_ERROR      = "servletCreateError";

    private static final String                MESSAGE_AUTH_SUCCESS_ERROR        = "authSuccessError";

    private static final String                MESSAGE_SERVICING                 = "servicing";

    private static final String                MESSAGE_NO_PRELOAD                = "noPreload";

    private static final String                MESSAGE_BAD_KEY                   = "badKey";

    private static final String                MESSAGE_NO_SERVLET_MAPPING        = "noServletMapping";

    private static final String                MESSAGE_CYCLIC_MAPPING    = "cyclicMapping";

    private static final String                MESSAGE_CLASS_NOT_FOUND   = "ClassNotFound";

    private static final String                MESSAGE_NO_INSTANTIATE            = "noInstantiate";

    private static final String                MESSAGE_NOT_PUBLIC_CLASS  = "notPublicClass";

    private static final String                MESSAGE_NOT_IMPLEMENT             = "notImplement";

    private static final String                MESSAGE_EXCEPTION_CREATE  = "exceptionCreate";

    private static final String                MESSAGE_INSTANCE_UNAVAILABLE      = "instanceUnavailable";

    private static final String                MESSAGE_NO_INITIALIZE             = "noInitialize";

    private static final String                MESSAGE_RELOADING         = "reloading";

    private static final String                MESSAGE_EXCEPTION_DESTROYING      = "exceptionDestroying";

    private static final String                MESSAGE_DESTROY_FAILED    = "destroyFailed";

    private static final String                MESSAGE_EXCEPTION_FILTER_CHAIN_CREATE     = "exceptionFilterChainCreate";

    private static final String                MESSAGE_NO_ACQUIRE                = "noAcquire";

    private static final String                MESSAGE_EXCEPTION_FILTER_CHAIN_DESTROY = "exceptionFilterChainDestroy";

    private static final String                MESSAGE_NO_RELEASE                = "noRelease";

    private static final String                MESSAGE_HANDLING_ERROR    = "handlingError";

    private static final String                MESSAGE_EXCEPTION_ERROR                = "exceptionError";

    private static final String                MESSAGE_ERROR_ALREADY_COMMIT           = "errorAlreadyCommit";

    private static final String                MESSAGE_ATTEMPT_AUTHENTICATE           = "attemptAuthenticate";

    private static final String                MESSAGE_AUTHENTICATE_SUCCESS             = "authenticateSuccess";

    private static final String                MESSAGE_AUTHORIZATION_FAIL_ROLES                   = "authorizationFailRoles";

    private static final String                MESSAGE_FORWARD_FAIL                   = "forwardFail";

    private static final String                MESSAGE_FORWARD_ORIGINAL                   = "forwardOriginal";

    private static final String                MESSAGE_ERROR_FORWARD_ORIGINAL_REQUEST     = "errorForwardOriginalRequest";

    private static final String                MESSAGE_NO_CREDENTIALS     = "noCredentials";

    private static final String                MESSAGE_ERROR_CREDENTIAL_REQ               = "errorCredentialReq";

    private static final String                MESSAGE_ERROR_NO_MODULE            = "errorNoModule";

    private static final String                MESSAGE_AUTHENTICATION_FAILED               = "authenticationFailed";

    private static final String                MESSAGE_ERROR_AUTHENTICATION_FAIL               = "errorAuthenticationFail";

    private static final String                MESSAGE_AUTHORIZATION_FAIL_USER_DATA                   = "authorizationFailUserData";

    private static final String                MESSAGE_AUTHORIZATION_SUCCESS                   = "authorizationSuccess";

    private static final String                MESSAGE_AUTHORIZATION_FAIL                   = "authorizationFail";

    private static final String                MESSAGE_SESSION_UPDATE_ERROR   = "sessionUpdateError";

    private static final String                MESSAGE_DUPLICATE_URI                  = "duplicateUri";

    /**
     * Inserted into messages that servlet and filter creation share, so one key such as
     * MESSAGE_CLASS_NOT_FOUND can say which kind of object failed.
     */
    private static final String                SERVLET                   = "Servlet";

    private static final String                FILTER                    = "Filter";

    /**
     * Interface names reported with MESSAGE_NOT_IMPLEMENT when a loaded class cannot be cast to
     * Servlet or Filter.
     */
    private static final String                ABSOLUTE_SERVLET          = "javax.servlet.Servlet";

    private static final String                ABSOLUTE_FILTER           = "javax.servlet.Filter";

    private static final String                MESSAGE_NO_WELCOME_FILES  = "noWelcomeFiles";

    private static final String                MESSAGE_READ_HPWEB_FAILED = "readProprietaryDescriptorFailed";

    private static final String                MESSAGE_CREATE_CONTEXT_ERROR = "createJavaContextError";

    private static final String                MESSAGE_NO_CREATE_WORK_DIR   = "didNotCreateWorkDir";

    private static final String                MESSAGE_NO_GET_WORK_DIR      = "didNotGetWorkDir";

    private static final String                MESSAGE_SESS_ERR             = "sessErr";

    private static final String                MESSAGE_LOAD_ON_STARTUP       = "loadOnStartup";

    private static final String                MESSAGE_ACTIVE_TX_DETECTED  = "activeTransactionDetected";

    /**
     * Standard context attribute name; setTempDirectory publishes the temp directory under it.
     */
    private static final String                ATTR_TEMP_DIR             = "javax.servlet.context.tempdir";

    /**
     * Used twice: as the init-parameter name read from the JSP servlet's descriptor in setWorkDir,
     * and as the context attribute under which the resolved work directory is then published.
     */
    private static final String                ATTR_WORK_DIR             = "com.hp.servlet.jsp.workdir";

    /**
     * These three standard request attribute names are filled by initSSLAttributes on the first
     * pass of a request, and only for values the request context actually carries.
     */
    private static final String                ATTR_KEY_SIZE             = "javax.servlet.request.key_size";

    private static final String                ATTR_CIPHER_SUITE         = "javax.servlet.request.cipher_suite";

    private static final String                ATTR_CERTIFICATES         = "javax.servlet.request.X509Certificate";

    /**
     * Transport-guarantee values compared case-insensitively by isSatisfied; a guarantee matching
     * none of these three leaves the constraint satisfied.
     */
    private static final String                TRANSPORT_INTEGRAL        = "INTEGRAL";

    private static final String                TRANSPORT_CONFIDENTIAL    = "CONFIDENTIAL";

    private static final String                TRANSPORT_NONE            = "NONE";

    /**
     * The two passes of createFilterChain, run in increasing order, so filters matched by URL path
     * always sit ahead of filters matched by servlet name.
     */
    private static final int                   MATCH_TYPE_PATH           = 0;

    private static final int                   MATCH_TYPE_NAME           = 1;

    /**
     * Substring looked for anywhere in the context-relative path; a match suppresses welcome-file
     * and default-mapping resolution and forces a session to be created on the first pass.
     */
    private static final String                J_SECURITY_CHECK          = "j_security_check";
    /**
     * A sample file name used only to ask the servlet mappings which servlet handles JSP paths, so
     * that servlet's init parameters can be found in getJspInitParameters.
     */
    private static final String                FOO_JSP          = "foo.jsp";

    /**
     * Static, so one cache is shared by every instance of this class; localIsValidPath only reads
     * it, and a path found in it is accepted without the space checks.
     */
    private static HashCache                   s_pathElementCache        = new HashCache(47, 0.75f, 60000L, 10000L);

    /**
     * Set true only after every context listener's contextInitialized has returned;
     * destroyServletContext calls the destroy callbacks only when it is true.
     */
    private boolean                              m_servletContextInitialized = false;

    /**
     * Application log channel, keyed by context path. The constructor assigns it before loading
     * descriptors because the descriptor loaders, setDeploymentDescriptor and
     * addImplicitTLDMappings all log through it.
     */
    private LogChannel                           m_channel;

    private ServletContainerBean                 m_container;

    private DeploymentDescriptor           m_deploymentDescriptor;

    /**
     * java: naming context built from the standard and proprietary descriptors; getAdapter returns
     * it for the "java" scheme only.
     */
    private JavaContext                    m_javaContext;

    private AccessProvider                 m_accessProvider;

    /**
     * Installed after construction through setSessionManagerConnection; service and
     * sessionInvalidated use it without a null check, so it must be in place before requests or
     * session events arrive.
     */
    private SessionManagerConnection       m_sessionManagerConnection;

    private String                         m_contextPath;

    private String                         m_url;

    private String                         m_altDD;

    /**
     * Built in the constructor: it maps the URL context provider and tag library locator property
     * names to this object and names the protocol handler package; getThreadContextMap hands out
     * this same map, not a copy.
     */
    private Map                            m_threadContextMap;

    private File                           m_tempDirectory;

    private JarFile                        m_classes;

    /**
     * Web application class loader; for a class it reports as modified, a ServletClassLoader
     * wrapping it is created so the new version can be loaded beside older instances.
     */
    private WebApplicationClassLoader      m_classLoader;

    private ObjectPool                     m_servletPool;

    private ObjectPool                     m_filterPool;

    /**
     * The five listener arrays are never null after construction: each setter replaces null with
     * an empty array, so the notification loops need no null checks.
     */
    private ServletContextListener         m_servletContextListeners[];

    private ServletContextAttributeListener m_servletContextAttributeListeners[];

    private HttpSessionListener            m_sessionListeners[];

    private HttpSessionAttributeListener   m_sessionAttributeListeners[];

    private HttpSessionActivationListener  m_sessionActivationListeners[];

    private URLContextManager              m_urlContextManager;

    /**
     * Created lazily on the first non-null setAttribute; every reader treats null as an empty
     * attribute set.
     */
    private BasicAttributes                m_attributes;

    private RequestCounter                 m_requestCounter;

    protected ServletMappings              m_servletMappings;

    /**
     * Cached server info string built on first use by getServerInfo.
     */
    private String                         m_serverInfo;

    private String                         m_appName;

    private String                         m_appId;

    private ServletContainerRuntimeEnvironment m_runtimeEnvironment;

    private WebApplicationConfiguration    m_configuration;

    /**
     * When true, the authenticated Subject is kept under "SUBJECT" in a parent session object
     * rather than in the HTTP session, and invalidating a child may also invalidate its parent.
     */
    private boolean                        m_singleSignon;

    /**
     * Returns the container's UserTransaction, or null when no container is set. The constructor
     * reaches this through setDeploymentDescriptor, which is why the container is assigned first
     * there.
     */
    public UserTransaction getUserTransaction()
    {
        UserTransaction userTransaction = null;

        ServletContainerBean container = getContainer();

        if (container != null)
        {
            userTransaction = container.getUserTransaction();
        }

        return userTransaction;
    }

    /**
     * Loads the proprietary deployment descriptor from WEB-INF through the given loader. A null
     * loader or missing resource gives null, and parser, configuration and I/O failures are logged
     * as warnings and also give null, so deployment proceeds without it.
     */
    private Document getProprietaryDeploymentDescriptor(WebApplicationClassLoader classLoader)
    {
        Document result = null;

        if (classLoader != null)
        {
            URL resourceURL = classLoader.findResource("WEB-INF/hp-web.xml");

            if (resourceURL != null)
            {
                try
                {
                    InputStream is = resourceURL.openStream();

                    if (is != null)
                    {
                        result = DomUtils.parseDocument(is);
                    }
                }
                catch (ParserConfigurationException e)
                {
                    m_channel.log(LogConstants.LOG_LEVEL_WARNING, MESSAGE_READ_HPWEB_FAILED, e.getMessage());
                }
                catch (IOException e)
                {
                    m_channel.log(LogConstants.LOG_LEVEL_WARNING, MESSAGE_READ_HPWEB_FAILED, e.getMessage());
                }
                catch (SAXException e)
                {
                    m_channel.log(LogConstants.LOG_LEVEL_WARNING, MESSAGE_READ_HPWEB_FAILED, e.getMessage());
                }
            }
        }

        return result;
    }

    /**
     * Construction order matters: the container, channel and descriptor come first because later
     * steps read them, the temp directory precedes the work directory because the latter falls
     * back to it, and any DeploymentDescriptorException becomes a WebApplicationException carrying
     * status 500.
     */
    public WebApplicationBean(ServletContainerRuntimeEnvironment runtimeEnvironment,
                        WebApplicationConfiguration configuration,
                        DeploymentDescriptor dd,
                        TagLibraryDescriptors tlds,
                        ServletMappings servletMappings,
                        ServletContextListener servletContextListeners[],
                        ServletContextAttributeListener servletContextAttributeListeners[],
                        HttpSessionListener sessionListeners[],
                        HttpSessionAttributeListener sessionAttributeListeners[],
                        HttpSessionActivationListener sessionActivationListeners[],
                        WebApplicationClassLoader classLoader,
                        JarFile classes,
                        String contextPath,
                        String appName,
                        String appId,
                        File tempDirectory,
                        String url,
                        String altDD,
                        boolean singleSignon)
        throws WebApplicationException
    {
        try
        {
            // Must come before setDeploymentDescriptor, which fetches the UserTransaction from the
            // container to build the java: context.
            setContainer(runtimeEnvironment.getContainer());
            setContextPath(contextPath);
            setAppName(appName);
            setAppId(appId);
            setUrl(url);
            setAltDD(altDD);
            setConfiguration(configuration);
            m_runtimeEnvironment = runtimeEnvironment;
            // Assigned before the proprietary descriptor is read and the naming context is built,
            // since both log failures through this channel.
            m_channel = m_runtimeEnvironment.getApplicationLogChannel(contextPath);
            // The Application is built from name and id; the proprietary descriptor may be null
            // when absent or unreadable.
            setDeploymentDescriptor(dd, new Application(appName, appId), getProprietaryDeploymentDescriptor(classLoader));
            setAccessProvider(m_runtimeEnvironment.getAccessProvider());
            // The temp and work directory attributes are set before the attribute listeners are
            // installed a few steps later, so no listener is told about them; the fire methods
            // skip a null listener array.
            setTempDirectory(tempDirectory);
            // Needs the descriptor (for the JSP servlet's init parameter) and the temp directory
            // (for the fallback), so it must follow both.
            setWorkDir();
            setServletMappings(servletMappings);
            setSingleSignon(singleSignon);
            setServletContextListeners(servletContextListeners);
            setServletContextAttributeListeners(servletContextAttributeListeners);
            setSessionListeners(sessionListeners);
            setSessionAttributeListeners(sessionAttributeListeners);
            setSessionActivationListeners(sessionActivationListeners);
            setClassLoader(classLoader);
            setClasses(classes);
            // Merges tag libraries discovered outside the descriptor; entries the descriptor
            // already declares win, and duplicates are logged.
            addImplicitTLDMappings(dd,tlds);
            // Publishes this object as the JSP runtime environment attribute; the attribute
            // listeners are installed by now, so attributeAdded fires for it.
            setAttribute("com.hp.servlet.jsp.runtime", this);

            m_requestCounter = new RequestCounter();
            m_threadContextMap = new HashMap();
            // Lets code that reads the thread context map find this object as both the URL context
            // provider and the tag library locator.
            m_threadContextMap.put(URLContextProvider.PROPERTY_NAME, this);
            m_threadContextMap.put(TagLibraryURLLocator.PROPERTY_NAME, this);
            m_threadContextMap.put( "java.protocol.handler.pkgs", "com.hp.mwlabs.j2ee.containers.servlet" );
        }
        catch (DeploymentDescriptorException e)
        {
            // Only descriptor failures are converted here; the result carries status 500.
            WebApplicationException wae = new WebApplicationException(CLASS,
                                                                      "webAppBeanConstructor", e.getMessage());
            wae.setStatusCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            throw wae;
        }
    }

    public boolean isDistributable()
    {
        return m_deploymentDescriptor.isDistributable();
    }

    protected void setServletMappings(ServletMappings servletMappings)
    {
        m_servletMappings = servletMappings;
    }

    protected ServletMappings getServletMappings()
    {
        return m_servletMappings;
    }

    protected void setServletContextInitialized(boolean yesOrNo)
    {
        m_servletContextInitialized = yesOrNo;
    }

    public boolean getServletContextInitialized()
    {
        return m_servletContextInitialized;
    }


    public final void setContainer(ServletContainerBean container)
    {
        m_container = container;
    }

    public final ServletContainerBean getContainer()
    {
        return m_container;
    }

    private final void setConfiguration(WebApplicationConfiguration configuration)
    {
        m_configuration = configuration;
    }

    public WebApplicationConfiguration getWebApplicationConfiguration()
    {
        return m_configuration;
    }

    /**
     * The descriptor is stored before the naming context is built, so on a NamingException it
     * stays assigned while m_javaContext remains unset; the error is logged and rethrown as a
     * DeploymentDescriptorException.
     */
    private final void setDeploymentDescriptor(DeploymentDescriptor dd,
                                               Application application,
                                               Document proprietaryDeploymentDescriptor)
        throws DeploymentDescriptorException
    {
        try
        {
            m_deploymentDescriptor = dd;

            m_javaContext = ServletJavaContextFactory.createJavaContext(m_deploymentDescriptor,
                                                                        proprietaryDeploymentDescriptor,
                                                                        application, getUserTransaction());
        }
        catch (NamingException e)
        {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, MESSAGE_CREATE_CONTEXT_ERROR, e.getMessage());

            throw new DeploymentDescriptorException(CLASS,
                                                    MESSAGE_CREATE_CONTEXT_ERROR,
                                                    e.getMessage());
        }
    }

    public final DeploymentDescriptor getDeploymentDescriptor()
    {
        return m_deploymentDescriptor;
    }


    public final void setAccessProvider(AccessProvider accessProvider)
    {
        m_accessProvider = accessProvider;
    }

    public final AccessProvider getAccessProvider()
    {
        return m_accessProvider;
    }

    private final void setContextPath(String contextPath)
    {
        m_contextPath = contextPath;
    }

    public final String getContextPath()
    {
        return m_contextPath;
    }

    public final URL getLocation()
    {
        return m_deploymentDescriptor.getLocation();
    }

    /**
     * Returns the value of one init parameter of the named servlet, or null when the servlet or
     * the parameter is absent.
     */
    private String getServletInitParameter(String servletName, String parameterName)
    {
        String result = null;

        AbstractDescriptor servlet = m_deploymentDescriptor.getServletDescriptors().getServletDescriptor(servletName);

        if (servlet != null)
        {
            InitParameter jspWorkdir = servlet.getInitParameters().getInitParameter(parameterName);
            if (jspWorkdir != null)
            {
                result = jspWorkdir.getValue();
            }
        }

        return result;
    }

    /**
     * Resolves the JSP work directory from the JSP servlet's init parameter: a value like " /data
     * " trims to "/data", and a directory is built under it from a fixed work folder name, the JMX
     * port and the context path. An empty or missing value, a failed mkdirs or a SecurityException
     * all leave the temp directory in use; the result is always published as the work-dir
     * attribute.
     */
    private final void setWorkDir()
    {
        String jspWorkdirValue = getServletInitParameter("com.hp.mwlabs.servlet.jsp", ATTR_WORK_DIR);

        File workDir = null;
        try
        {
            String dirPath = jspWorkdirValue;

            if (dirPath == null)
                dirPath = "";

            // strip spaces and check for empty string
            dirPath = dirPath.trim();

            // if this is a non-empty string, continue with creation of work directory, if any
            if (dirPath.length() > 0)
            {
                // A blank or absent parameter skips this step, leaving workDir null so the temp
                // directory is used below.
                workDir = new File(dirPath, "hpas_work"
                        + System.getProperty("file.separator")
                        + TempDirectoryManager.getJmxPort()
                        + System.getProperty("file.separator") + getContextPath());
            }
            // An existing directory is reused as is; only a missing one is created.
            if (workDir != null && !workDir.isDirectory())
            {
                // create the directory, if it does not exist
                try
                {
                    // mkdirs returns false when the directory could not be created, and that also
                    // falls back to the temp directory.
                    if (!workDir.mkdirs())
                    {
                        workDir = null;
                    }
                }
                catch (SecurityException se)
                {
                    // this is ok - fall back to temp directory
                    // log the fall to the server's log
                        m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, MESSAGE_NO_CREATE_WORK_DIR, workDir.getAbsolutePath(), se.getMessage());

                    // For whatever reason, this directory couldn't be created, fall back to the temp directory.
                    workDir = null;
                }
            }
        }
        catch (Exception e)
        {
            // do nothing here, but only log to the server
                m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, MESSAGE_NO_GET_WORK_DIR);
        }
        // Reached with null for a blank parameter or any creation failure; the temp directory is
        // then used.
        if (workDir == null)
        {
            workDir = getTempDirectory();
        }
        // A null result (no work dir and no temp dir) is ignored by setAttribute, so no attribute
        // is published then.
        setAttribute(ATTR_WORK_DIR, workDir);
    }

    /**
     * Also publishes the directory under the standard temp-dir attribute; a null directory is
     * stored in the field, but setAttribute ignores the null value.
     */
    public final void setTempDirectory(File tempDirectory)
    {
        m_tempDirectory = tempDirectory;
        setAttribute(ATTR_TEMP_DIR, tempDirectory);
    }


    public final File getTempDirectory()
    {
        return m_tempDirectory;
    }


    public final void setClasses(JarFile classes)
    {
        m_classes = classes;
    }


    public final JarFile getClasses()
    {
        return m_classes;
    }


    protected void setSingleSignon(boolean singleSignon)
    {
        m_singleSignon = singleSignon;
    }


    public boolean isSingleSignon()
    {
        return m_singleSignon;
    }


    /**
     * Returns the live map built in the constructor; changes made by callers affect every later
     * reader.
     */
    public Map getThreadContextMap()
    {
        return m_threadContextMap;
    }


    public final JarFile getArchive()
    {
        return m_deploymentDescriptor.getArchive();
    }


    public final File getDirectory()
    {
        return m_deploymentDescriptor.getDirectory();
    }


    public final boolean isDeployedFromArchive()
    {
        return m_deploymentDescriptor.isDeployedFromArchive();
    }


    public final boolean isDeployedFromDirectory()
    {
        return m_deploymentDescriptor.isDeployedFromDirectory();
    }


    public final void setClassLoader(WebApplicationClassLoader classLoader)
    {
        m_classLoader = classLoader;
    }


    public final WebApplicationClassLoader getClassLoader()
    {
        return m_classLoader;
    }


    public final void setServletPool(ObjectPool servletPool)
    {
        m_servletPool = servletPool;
    }


    public final ObjectPool getServletPool()
    {
        return m_servletPool;
    }


    public final void setFilterPool(ObjectPool filterPool)
    {
        m_filterPool = filterPool;
    }


    public final ObjectPool getFilterPool()
    {
        return m_filterPool;
    }


    public final void setURLContextManager(URLContextManager urlContextManager)
    {
        m_urlContextManager = urlContextManager;
    }


    public final URLContextManager getURLContextManager()
    {
        return m_urlContextManager;
    }


    /**
     * Reads the counter without locking, so the value can trail a request that is entering or
     * leaving at that moment.
     */
    public final int getCurrentRequestCount()
    {
        return m_requestCounter.getCurrentCount();
    }


    public final long getTotalRequestCount()
    {
        return m_requestCounter.getTotalCount();
    }

    public void setSessionManagerConnection(SessionManagerConnection smc)
    {
        m_sessionManagerConnection = smc;
    }


    public SessionManagerConnection getSessionManagerConnection()
    {
        return m_sessionManagerConnection;
    }


    /**
     * Reattaches a session to this application and hands it the current listener arrays, so the
     * session's later callbacks reach this application's listeners. A null session is ignored.
     */
    public void initializeSession(HttpSessionImpl httpSession)
    {
        if (httpSession != null)
        {
            httpSession.setWebApplication(this);
            httpSession.setSessionListeners(getSessionListeners());
            httpSession.setSessionAttributeListeners(getSessionAttributeListeners());
            httpSession.setSessionActivationListeners(getSessionActivationListeners());
        }
    }

    /**
     * Extracts the HTTP session carried by a session event. A null SessionInfo source is logged as
     * a warning; a session object of another type yields null, and every caller then does nothing.
     */
    protected HttpSessionImpl getSession(SessionEvent event)
    {
        HttpSessionImpl session = null ;

        SessionInfo info = (SessionInfo)event.getSource() ;

        if(info != null)
        {
            Object obj = info.getSessionObject() ;
            if (obj instanceof HttpSessionImpl && obj != null)
            {
                session = (HttpSessionImpl)obj ;
            }
        }
        else
        {
            m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, MESSAGE_SESS_ERR);
        }

        return session;
    }


    /**
     * The session is reinitialized first so clearSession can notify this application's listeners,
     * then sessionInvalidated runs the single-signon parent cleanup.
     */
    public void sessionIdleExpired(SessionEvent event)
    {
        HttpSessionImpl httpSession = getSession(event);

        if (httpSession != null)
        {
           initializeSession(httpSession);
           httpSession.clearSession();

           sessionInvalidated(event);
        }
    }


    /**
     * Outside single-signon mode nothing happens. In that mode the parent is fetched by the
     * child's parent id, and it is invalidated only once it has no children left; every
     * SessionManagerException is swallowed, so an event never fails because of the parent.
     */
    public void sessionInvalidated(SessionEvent event)
    {
        // Only attempt to invalidate the parent session if we are running in single signon mode.
        if (isSingleSignon())
        {
            HttpSessionImpl httpSession = getSession(event);

            if (httpSession != null)
            {
                try
                {
                    SessionInfo parentInfo = m_sessionManagerConnection.getSession(httpSession.getParentId());
                    BasicSessionParent parent = (BasicSessionParent)parentInfo.getSessionObject();

                    // If there are no dangling children for the parent, then invalidate.
                    Enumeration e = parent.getChildren();
                    if (!e.hasMoreElements())
                    {
                        try
                        {
                            m_sessionManagerConnection.invalidateSession(parentInfo);
                        }
                        catch (SessionManagerException ignore)
                        {
                            // purposefully ignored
                        }
                    }
                }
                catch (SessionManagerException ignore)
                {
                    // purposefully ignored
                }
            }
        }
    }


    /**
     * Passivation and activation below are forwarded to the HTTP session; events whose source
     * holds no HttpSessionImpl are ignored.
     */
    public void sessionPassivated(SessionEvent event)
    {
        HttpSessionImpl httpSession = getSession(event);

        if (httpSession != null)
        {
           httpSession.passivate();
        }
    }


    public void sessionActivated(SessionEvent event)
    {
        HttpSessionImpl httpSession = getSession(event);

        if (httpSession != null)
        {
           httpSession.activate();
        }
    }


    /**
     * Null becomes an empty array, keeping initServletContext and destroyServletContext free of
     * null checks.
     */
    protected void setServletContextListeners(ServletContextListener servletContextListeners[])
    {
        if ( servletContextListeners == null) servletContextListeners = new ServletContextListener[0];
        m_servletContextListeners = servletContextListeners;
     }


    public ServletContextListener[] getServletContextListeners()
    {
        return m_servletContextListeners;
    }


    protected void setServletContextAttributeListeners(ServletContextAttributeListener servletContextAttributeListeners[])
    {
        if ( servletContextAttributeListeners == null) servletContextAttributeListeners = new ServletContextAttributeListener[0];
        m_servletContextAttributeListeners = servletContextAttributeListeners;
    }


    public ServletContextAttributeListener[] getServletContextAttributeListeners()
    {
        return m_servletContextAttributeListeners;
    }


    protected void setSessionListeners(HttpSessionListener sessionListeners[])
    {
        if ( sessionListeners == null) sessionListeners = new HttpSessionListener[0];
        m_sessionListeners = sessionListeners;
    }


    public HttpSessionListener[] getSessionListeners()
    {
        return m_sessionListeners;
    }


    protected void setSessionAttributeListeners(HttpSessionAttributeListener sessionAttributeListeners[])
    {
        if ( sessionAttributeListeners == null) sessionAttributeListeners = new HttpSessionAttributeListener[0];
        m_sessionAttributeListeners = sessionAttributeListeners;
    }


    public HttpSessionAttributeListener[] getSessionAttributeListeners()
    {
        return m_sessionAttributeListeners;
    }


    protected void setSessionActivationListeners(HttpSessionActivationListener sessionActivationListeners[])
    {
        if ( sessionActivationListeners == null) sessionActivationListeners = new HttpSessionActivationListener[0];
        m_sessionActivationListeners = sessionActivationListeners;
    }


    public HttpSessionActivationListener[] getSessionActivationListeners()
    {
        return m_sessionActivationListeners;
    }


    /**
     * Notifies listeners in array order. The initialized flag is set only after all of them
     * return; if one throws, the flag stays false and destroyServletContext later skips every
     * listener.
     */
    public final void initServletContext()
    {
        ServletContextEvent event = new ServletContextEvent(this);

        for (int i = 0; i < m_servletContextListeners.length; ++i)
        {
            m_servletContextListeners[i].contextInitialized(event);
        }

        setServletContextInitialized(true);
    }


    /**
     * Notifies in reverse array order, so the last listener initialized is the first destroyed;
     * nothing happens if initialization never completed. The flag is not reset afterwards.
     */
    public final void destroyServletContext()
    {
        if (getServletContextInitialized())
        {
            ServletContextEvent event = new ServletContextEvent(this);

            for (int i = m_servletContextListeners.length - 1; i >= 0; --i)
            {
                m_servletContextListeners[i].contextDestroyed(event);
            }
        }
    }


    /**
     * setAttribute passes the old value here, so listeners see the value being replaced. A null
     * name or value, or no listeners, sends no event.
     */
    protected void fireAttributeReplaced(String name, Object value)
    {
        if (name != null && value != null
            && m_servletContextAttributeListeners != null
            && m_servletContextAttributeListeners.length > 0)
        {
            ServletContextAttributeEvent event = new ServletContextAttributeEvent(this, name, value);
            for (int i = 0; i < m_servletContextAttributeListeners.length; i++)
            {
                m_servletContextAttributeListeners[i].attributeReplaced(event);
            }
        }
    }

    /**
     * Sends the new value to every attribute listener in array order; a listener that throws stops
     * the loop and the exception reaches the caller of setAttribute.
     */
    protected void fireAttributeAdded(String name, Object value)
    {
        if (name != null && value != null
             && m_servletContextAttributeListeners != null
             && m_servletContextAttributeListeners.length > 0)
        {
            ServletContextAttributeEvent event = new ServletContextAttributeEvent(this, name, value);
            for (int i = 0; i < m_servletContextAttributeListeners.length; i++)
            {
                m_servletContextAttributeListeners[i].attributeAdded(event);

            }
        }
    }

    /**
     * removeAttribute passes the removed value; when nothing was stored the value is null and no
     * event is sent.
     */
    protected void fireAttributeRemoved(String name, Object value)
    {
        if (name != null && value != null
            && m_servletContextAttributeListeners != null
            && m_servletContextAttributeListeners.length > 0)
        {
            ServletContextAttributeEvent event = new ServletContextAttributeEvent(this, name, value);
            for (int i = 0; i < m_servletContextAttributeListeners.length; i++)
            {
                m_servletContextAttributeListeners[i].attributeRemoved(event);

            }
        }
    }


    /**
     * Preloads servlets whose load-on-startup value is positive by acquiring and at once releasing
     * an instance, so the pool creates and initializes it now. Zero or negative values and
     * JSP-file servlets without a class name are skipped; the order is the descriptor
     * enumeration's, not the numeric priority, and a failure is logged and the loop continues.
     */
    public final void loadOnStartup()
    {
        m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, MESSAGE_LOAD_ON_STARTUP);

        for (Enumeration e = getDeploymentDescriptor().getServletDescriptors().getServletDescriptors(); e.hasMoreElements(); )
        {
            ServletDescriptor servletDescriptor = (ServletDescriptor)e.nextElement();

            if (servletDescriptor.getLoadOnStartup() > 0)
            {
                String className = servletDescriptor.getClassName();
                // Servlets should not be defined as jsp files but we dont check for this rule.
                if (className != null)
                {
                    try
                    {
                        Servlet servlet = (Servlet)m_servletPool.acquire(this, null, servletDescriptor, -1L);
                        m_servletPool.release(servlet);
                    }
                    catch (ObjectPoolException opex)
                    {
                        m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, MESSAGE_NO_PRELOAD, className);
                    }

                }
            }
        }
    }


    /**
     * Delegates to PathUtils with this application's context path, letting a caller rank
     * applications by how well their context path fits a request path.
     */
    public final int getMatchForPath(String path)
    {
        return PathUtils.getMatchForPaths(m_contextPath, path);
    }

    /**
     * Serves one pass of a request. Only the pass marked as initial runs SSL setup, security
     * checks, authentication, the filter chain, transaction rollback and error-page handling;
     * nested forward and include passes reuse the caller's identity and rethrow failures. The
     * finally block always decrements the live count, restores the class loader, releases pooled
     * objects and stores the session.
     */
    public final void service(ServletRequest request, ServletResponse response)
        throws IOException, ServletException
    {
        // Holds the "$...$" properties that the dispatcher and this method exchange for the
        // current request.
        RequestContext requestContext = ContextPair.getContextPair().getRequestContext();
        // Stays true unless the security provider's allowRequest returns false after a login;
        // false makes the method call handleAuthenticationSuccess instead of the servlet.
        boolean basicAuthenticationDone = true;

        // Paired with endRequest in the finally block, so the live count drops even when servicing
        // throws.
        m_requestCounter.beginRequest();

        // Declare all variables use in the try block here; otherwise, the finally
        // block doesn't compile because some of those variables are referenced in it.
        Servlet servlet = null;
        // Null when no filter matches or on nested passes; the servlet is then called directly,
        // and the finally block destroys the chain only when one was built.
        FilterChainImpl filterChain = null;
        boolean firstRequest = false;
        HttpSessionImpl httpSession = null;
        SessionInfo httpSessionInfo = null;
        SessionParent parent = null;
        SessionInfo parentInfo = null;
        // Null means the resource has no role restriction; isUserInRoles then passes without
        // checking the subject.
        String[] rolesPermitted = null;
        UserDataConstraint userDataConstraint = null;
        String method = null;
        String jspFile = null;
        ServletMapping servletMapping = null;
        boolean loginPathFound = false;
        String path = null;
        boolean partialPathFound = false;
        SecurityRoleReferences securityRoleReferences = null;
        boolean denyAllRequests = false;

        // Saved so the finally block can restore the thread's context class loader after it is
        // switched to the servlet's loader.
        ClassLoader oldContextLoader = Thread.currentThread().getContextClassLoader();

        // Base context for Subject.doAsPrivileged, and on nested passes the source of the Subject
        // already in effect.
        AccessControlContext context = AccessController.getContext();

        // Chosen per path: on the first pass it comes from the single-signon parent or the HTTP
        // session, then possibly from a fresh login; on nested passes it is the Subject of the
        // saved access context; a run-as role may replace it just before invocation.
        Subject subject = null;

        try
        {
            // Make the session manager connection available through the request context
            requestContext.setProperty("$SESSION_MANAGER_CONNECTION$", m_sessionManagerConnection);

            // Get security provider
            SecurityProvider securityProvider = SecurityProviderFactory.getSecurityProvider(request,
                                                                                            response,
                                                                                            getDeploymentDescriptor());

            // Restore the request and response state held by the security provider
            securityProvider.restoreRequest();

            // Must run before any property or attribute below is read, since later steps read
            // request state the provider may have saved.
            securityProvider.restoreResponse();

            // check whether this is the first request
            if (requestContext.hasProperty("$INITIAL_REQUEST$"))
            {
                // Removing the marker lets only the outermost pass of this request see
                // firstRequest true; a forward or include reaching this method again takes the
                // nested path.
                requestContext.removeProperty("$INITIAL_REQUEST$");
                firstRequest = true;
            }

            // Flags indicating whether the request is forwarded or included
            boolean forward = ((Boolean)requestContext.getProperty("$FORWARD$")).booleanValue();
            // A non-null name means a named dispatch, which skips all path and welcome-file
            // resolution. The "$FORWARD$" property must be present, since it is unboxed without a
            // null check.
            String requestName = (String)requestContext.getProperty("$NAME$");

            // if the request is not a named request, then it is via http protocol
            if (requestName == null)
            {
                // A forwarded pass reads the URI from "$PATH$", an include from the standard
                // include attribute. The context path is then stripped, e.g. "/shop/cart/view" in
                // context "/shop" gives "/cart/view", and the login-check substring and servlet
                // mapping are looked up on that result.
                String uri = null;

                // get the uri from either the requestContext (forwarded) or the servlet request (includes)
                if (forward)
                {
                    uri = (String)requestContext.getProperty("$PATH$");
                }
                else
                {
                    uri = (String)request.getAttribute("javax.servlet.include.request_uri");
                }

                // strip the context name from the begining of the path
                path = uri.substring(getContextPath().length());

                // get potential security check url
                loginPathFound = path.indexOf(J_SECURITY_CHECK) >= 0;

                // lookup the servlet mapping for this name
                servletMapping = m_servletMappings.getServletMappingForPath(path);

                // If we didn't find this in the servlet mappings table.
                if (!loginPathFound && (servletMapping == null || servletMapping.isDefault()) && isPartialRequest(path))
                {
                    // Reached for a directory-like path with no login check and no mapping, or
                    // only the default one: e.g. "/docs/" naming a folder in the application. The
                    // first welcome file that resolves is chosen, and the request is later
                    // redirected to it rather than serviced.
                    String filePath = getWelcomeFilePath(path);

                    if (filePath == null)
                    {
                        // No welcome file and no mapping at all gives 404; with a default mapping
                        // the request falls through to that servlet instead.
                        if (servletMapping == null)
                        {
                            WebApplicationException wae = new WebApplicationException(CLASS, MESSAGE_NO_WELCOME_FILES);
                            wae.setStatusCode(HttpServletResponse.SC_NOT_FOUND);
                            throw wae;
                        }
                    }
                    else
                    {
                        // set flag indicating that we are not going to service the request but
                        // redirect to the appropriate welcome file when all is done
                        partialPathFound = true;

                        // establish the path to the welcome file
                        String ctx = (String)requestContext.getProperty("$CONTEXT_PATH$");
                        // A missing "$CONTEXT_PATH$" counts as empty. A trailing slash is dropped
                        // so joining with the slash-led welcome path, e.g. "/shop/" and
                        // "/docs/index.jsp", gives "/shop/docs/index.jsp".
                        if (ctx == null)
                        {
                            ctx = "";
                        }
                        if (ctx.endsWith("/"))
                        {
                            ctx = ctx.substring(0, ctx.length() - 1);
                        }

                        path = ctx + filePath;
                    }
                }

                // fall back to the default mapping
                if (!loginPathFound && servletMapping == null && !partialPathFound)
                {
                    // Unmapped, non-directory paths fall back to the servlet mapped to "/", if
                    // any.
                    servletMapping = m_servletMappings.getServletMappingForPath("/");
                }
            }

            // check that a servlet was found for this request
            if ((servletMapping == null && requestName == null && !loginPathFound)
                 || partialPathFound)
            {
                // Either a 404 because nothing handles the path, or the redirect to the welcome
                // file; a failed redirect is swallowed, and either way no servlet runs.
                if (!partialPathFound)
                {
                    WebApplicationException wae = new WebApplicationException(CLASS, MESSAGE_FILE_NOT_FOUND);
                    wae.setStatusCode(HttpServletResponse.SC_NOT_FOUND);
                    throw wae;
                }
                else if (response instanceof HttpServletResponse)
                {
                    try
                    {
                        ((HttpServletResponse)response).sendRedirect(path);
                    }
                    catch (IOException ignore)
                    {
                        // don't propagate this exception here
                    }
                }
            }
            else
            {
                // if this is an initial request, set up SSL attributes and the security state
                if (firstRequest)
                {
                    // SSL attributes are set once per request, since nested passes share the same
                    // request object.
                    initSSLAttributes(requestContext, request);

                    // The HTTP method stays null for non-HTTP requests, and then constraints and
                    // roles are looked up by path alone.
                    if (request instanceof HttpServletRequest)
                    {
                        method = ((HttpServletRequest)request).getMethod();
                    }

                    SecurityConstraints cons = getDeploymentDescriptor().getSecurityConstraints();

                    SecurityConstraint sc = cons.getSecurityConstraintForPathAndMethod(path, method);
                    // The user-data constraint is kept for the transport check below; no matching
                    // constraint means no transport requirement.
                    if(sc != null)
                    {
                        userDataConstraint = sc.getUserDataConstraint();
                    }

                    // check if request is forbidden outright (no one is in ACL for any role), it will be denied
                    // nothing under WEB-INF or META-INF is served, whichever servlet the path maps to
                    if (cons.isForbidden(path, method) || path.matches("(?i)/(WEB|META)-INF(/.*)?"))
                    {
                        // Set when the constraints forbid the path and method outright, or when
                        // the path is "/WEB-INF", "/META-INF" or anything beneath them in any
                        // letter case, e.g. "/web-inf/web.xml"; "/WEB-INFO" does not match. No
                        // roles are computed then.
                        denyAllRequests = true;
                        rolesPermitted = null;
                    }
                    else
                    {
                        denyAllRequests = false;
                        rolesPermitted = getRolesForResource(path, method, cons);
                    }

                    // The provider gets the computed roles (null when unrestricted) before
                    // deciding whether authentication is needed.
                    securityProvider.setRoles(rolesPermitted);

                    // A session is created only when roles are required or the login-check path
                    // was hit, so unrestricted requests do not create one here.
                    if ((rolesPermitted != null || loginPathFound) &&
                        request instanceof HttpServletRequest)
                    {
                        // This does *not* invalidate any existing session.
                        httpSession = (HttpSessionImpl)((HttpServletRequest)request).getSession(true);
                        if (isSingleSignon())
                        {
                            // In single-signon mode the parent session is fetched by the HTTP
                            // session's id, and any previously authenticated Subject is read from
                            // its "SUBJECT" entry.
                            parentInfo = m_sessionManagerConnection.getSession(httpSession.getId());
                            parent = (BasicSessionParent)parentInfo.getSessionObject();
                            subject = (Subject)parent.get("SUBJECT");
                            securityProvider.setSubject(subject);
                        }
                        else
                        {
                            // Insure that the session is valid.
                            httpSessionInfo = m_sessionManagerConnection.getSession(getOwnerName() + "/" + httpSession.getId());
                            // Otherwise the session record is fetched under the owner name plus
                            // "/" plus the session id, e.g. "/shop/ABC", and kept for the update
                            // after a login; the Subject comes from the HTTP session.
                            subject = httpSession.getSubject();
                            securityProvider.setSubject(subject);
                        }
                    }
                }
                else
                {
                    // Use the default subject (for the currently executing thread).
                    subject = Subject.getSubject(context);
                }

                // The denial and transport checks come before any login, so a forbidden or
                // insecure request gets 403 without a credential prompt. A null user-data
                // constraint always passes.
                if ((firstRequest && !isSatisfied(request, userDataConstraint)) || denyAllRequests)
                {
                    WebApplicationException wae;

                    if (denyAllRequests)
                    {
                        wae = new WebApplicationException(CLASS, "forbidden");
                        m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, "forbiddenNoRoles", path);
                    }
                    else
                    {
                        wae = new WebApplicationException(CLASS, MESSAGE_NO_GUARANTEE);
                        // Here the constraint must be non-null, since isSatisfied returns true
                        // when there is none.
                        m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, MESSAGE_AUTHORIZATION_FAIL_USER_DATA, userDataConstraint.getTransportGuarantee());
                    }
                    wae.setStatusCode(HttpServletResponse.SC_FORBIDDEN);
                    throw wae;
                }

                try
                {
                    // Authentication runs only on the first pass and only when the provider asks
                    // for it; initCredentials raises CredentialsNotFoundException when none are
                    // present, which leads to a credential challenge below.
                    if (firstRequest && securityProvider.needsAuthentication())
                    {
                        m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, MESSAGE_ATTEMPT_AUTHENTICATE);

                        securityProvider.initCredentials();

                        // The LoginContext is named by the provider's module name and uses the
                        // provider as its callback handler; a failed login raises LoginException,
                        // handled by handleAuthenticationFailure below.
                        LoginContext loginContext = getLoginContext(securityProvider);

                        loginContext.login();

                        subject = loginContext.getSubject();

                        m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, MESSAGE_AUTHENTICATE_SUCCESS);

                        securityProvider.setSubject(subject);

                        // Store the authenticated subject in the parent session (single signon)
                        // or in the HTTP session.
                        if (request instanceof HttpServletRequest)
                        {
                            // The Subject is stored where the next request of this session will
                            // look for it, so a later request need not log in again; the session
                            // manager is updated right away to persist it.
                            if (isSingleSignon())
                            {
                                parent.put("SUBJECT", subject);
                                m_sessionManagerConnection.updateSession(parentInfo, parent);
                            }
                            else
                            {
                               httpSession.setSubject(subject);
                               m_sessionManagerConnection.updateSession(httpSessionInfo, httpSession);
                            }
                        }

                        // Lets the provider stop the request after a successful login; a false
                        // value leads to handleAuthenticationSuccess instead of the servlet.
                        basicAuthenticationDone = securityProvider.allowRequest();
                    }

                    if (basicAuthenticationDone)
                    {
                        // Is user in roles
                        if ((firstRequest) &&
                            !isUserInRoles(securityProvider.getSubject(), rolesPermitted, getContextPath() + path, requestContext, securityProvider))
                        {
                            m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, MESSAGE_AUTHORIZATION_FAIL_ROLES);

                            WebApplicationException wae = new WebApplicationException(CLASS, MESSAGE_NOT_AUTHORIZED);
                            wae.setStatusCode(HttpServletResponse.SC_UNAUTHORIZED);
                            throw wae;
                        }

                        // For path-based requests the mapping yields the servlet name, servlet
                        // path and path info; named dispatches already have a name and leave these
                        // untouched.
                        if (requestName == null)
                        {
                            // get all the servlet mapping details
                            requestName = servletMapping.getServletName(path);
                            String servletPath = servletMapping.getServletPath(path);
                            String pathInfo = servletMapping.getPathInfo(path, servletPath);

                            // set request in current context
                            if (servletPath != null)
                            {
                                // A forward records the values as request context properties, an
                                // include as the standard include attributes. A null value removes
                                // a stale entry left by an outer dispatch, so the target never
                                // sees values of another pass.
                                if (forward)
                                {
                                    requestContext.setProperty("$SERVLET_PATH$", servletPath);
                                }
                                else
                                {
                                    request.setAttribute("javax.servlet.include.servlet_path", servletPath);
                                }
                            }
                            else
                            {
                                if (forward)
                                {
                                    requestContext.removeProperty("$SERVLET_PATH$");
                                }
                                else
                                {
                                    request.removeAttribute("javax.servlet.include.servlet_path");
                                }
                            }
                            if (pathInfo != null)
                            {
                                if (forward)
                                {
                                    requestContext.setProperty("$PATH_INFO$", pathInfo);
                                }
                                else
                                {
                                    request.setAttribute("javax.servlet.include.path_info", pathInfo);
                                }
                            }
                            else
                            {
                                if (forward)
                                {
                                    requestContext.removeProperty("$PATH_INFO$");
                                }
                                else
                                {
                                    request.removeAttribute("javax.servlet.include.path_info");
                                }
                            }
                        }

                        // lookup descriptor for this servlet
                        Object key = null;
                        // The pool key is the servlet's descriptor when one is declared; otherwise
                        // the bare name is used and createServlet treats it as a class name.
                        ServletDescriptor sd = getDeploymentDescriptor().getServletDescriptors().getServletDescriptor(requestName);
                        if (sd != null)
                        {
                            // key is the descriptor
                            key = sd;

                            jspFile = sd.getJspFile();
                            if (jspFile != null)
                            {
                                // Tells the JSP servlet which JSP file this declared servlet
                                // stands for.
                                request.setAttribute(ServletContainerAdapter.JSP_FILE, jspFile);
                            }
                            RunAs runAs = sd.getRunAs();

                            if (runAs != null)
                            {
                                // A run-as role replaces the Subject for this invocation only;
                                // without an access provider the Subject is left as is.
                                subject = getSubjectForRunAs(runAs,subject);
                            }

                            // Security role references
                            securityRoleReferences = (SecurityRoleReferences)requestContext.getProperty("$SECURITY_ROLE_REFS$");
                            // The outer pass's role references are saved above and put back after
                            // servicing returns, so a nested servlet's references do not leak to
                            // its caller; a servlet without references clears them.
                            SecurityRoleReferences w2sRefs = sd.getSecurityRoleReferences();
                            if (w2sRefs != null)
                            {
                                requestContext.setProperty("$SECURITY_ROLE_REFS$", w2sRefs);
                            }
                            else
                            {
                                requestContext.removeProperty("$SECURITY_ROLE_REFS$");
                            }
                        }
                        else
                        {
                            // key is the requestName
                            key = requestName;
                        }

                        // acquire servlet instance
                        try
                        {
                            // Acquires a pooled instance, creating and initializing one if needed.
                            // The root cause is rethrown so the original failure, such as a
                            // WebApplicationException carrying 404 for a JSP without mapping,
                            // reaches the error handling with its status.
                            servlet = (Servlet)m_servletPool.acquire(this, null, key, -1L);
                        }
                        catch (ObjectPoolException e)
                        {
                            Throwable aex = e.getRootCause();
                            if (aex != null)
                            {
                                throw aex;
                            }
                            else
                            {
                                throw e;
                            }
                        }

                        // create the filter chain if this is the first request
                        if (firstRequest)
                        {
                            // Filters apply only to the outermost pass; nested forwards and
                            // includes call the servlet directly.
                            filterChain = createFilterChain(path, requestName, servlet);
                        }

                        // if the classloader of the servlet is a Servlet classloader
                        // then set that as the thread context classloader
                        ClassLoader loader = servlet.getClass().getClassLoader();
                        // A reloaded class runs with its own ServletClassLoader as context loader;
                        // every other class runs with the web application loader.
                        if (!(loader instanceof ServletClassLoader))
                        {
                            loader = getClassLoader();
                        }
                        Thread.currentThread().setContextClassLoader(loader);

                        // log the servicing of the request
                        m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, MESSAGE_SERVICING );

                        // service the request
                        if (filterChain != null)
                        {
                            // doAsPrivileged wraps the PrivilegedActionException thrown by the
                            // action in another one, so failures from here arrive doubly wrapped,
                            // which the catch below unwraps in a loop.
                            Subject.doAsPrivileged(subject,
                                                   new FilterPrivilegedAction(filterChain, request, response),
                                                   context);
                        }
                        else
                        {
                            Subject.doAsPrivileged(subject,
                                                   new ServicePrivilegedAction(servlet, request, response),
                                                   context);
                        }

                        // Restore security role references
                        if (securityRoleReferences != null)
                        {
                            // Restores the role references saved before servicing; this runs only
                            // when the servlet returns normally.
                            requestContext.setProperty("$SECURITY_ROLE_REFS$", securityRoleReferences);
                        }
                        else
                        {
                            requestContext.removeProperty("$SECURITY_ROLE_REFS$");
                        }
                    }
                    else
                    {
                        try
                        {
                            m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, MESSAGE_FORWARD_ORIGINAL);

                            // Reached when allowRequest returned false after login; the provider
                            // takes over the response, and a HandleException becomes a 500.
                            securityProvider.handleAuthenticationSuccess();
                        }
                        catch (HandleException hee)
                        {
                            m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, MESSAGE_ERROR_FORWARD_ORIGINAL_REQUEST, hee.getMessage());

                            WebApplicationException wae = new WebApplicationException(CLASS, MESSAGE_AUTH_SUCCESS_ERROR, hee.getMessage());
                            wae.setStatusCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                            throw wae;
                        }
                    }
                }
                catch (CredentialsNotFoundException cnfe)
                {
                    try
                    {
                        m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, MESSAGE_NO_CREDENTIALS, cnfe.getMessage());

                        // Starts the credential challenge. A provider that cannot challenge throws
                        // UnsupportedOperationException, answered with 401; a PreparationException
                        // becomes a 500.
                        securityProvider.prepareForCredentialRequest();
                    }
                    catch (UnsupportedOperationException uoe)
                    {
                        WebApplicationException wae = new WebApplicationException(CLASS, MESSAGE_NO_AUTHENTICATION);
                        wae.setStatusCode(HttpServletResponse.SC_UNAUTHORIZED);
                        throw wae;
                    }
                    catch (PreparationException pee)
                    {
                        m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, MESSAGE_ERROR_CREDENTIAL_REQ, pee.getMessage());

                        WebApplicationException wae = new WebApplicationException(CLASS, MESSAGE_CRED_REQ_ERROR);
                        wae.setStatusCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                        throw wae;
                    }
                }
                catch (LoginContextException lcex)
                {
                    // Raised by getLoginContext when no LoginContext could be built for the module
                    // name; answered with 500.
                    m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, MESSAGE_ERROR_NO_MODULE, lcex.getMessage());

                    WebApplicationException wae = new WebApplicationException(CLASS, MESSAGE_AUTH_CONTEXT_ERROR);
                    wae.setStatusCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    throw wae;
                }
                catch (LoginException lex)
                {
                    try
                    {
                        m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, MESSAGE_AUTHENTICATION_FAILED, lex.getMessage());

                        // A failed login is handed to the provider to answer; only a failure of
                        // that handling becomes a 500.
                        securityProvider.handleAuthenticationFailure();
                    }
                    catch (HandleException hee)
                    {
                        m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, MESSAGE_ERROR_AUTHENTICATION_FAIL, hee.getMessage());

                        WebApplicationException wae = new WebApplicationException(CLASS, MESSAGE_AUTH_FAILURE_ERROR);
                        wae.setStatusCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                        throw wae;
                    }
                }
            }
        }
        catch (Throwable thr)
        {
            // On the first pass every failure is turned into an error response here and nothing is
            // rethrown; the finally block still runs afterwards.
            if (firstRequest)
            {
                error(request, response, thr);
            }
            else
            {
                // unwrap the exceptions of the privileged service action
                while (thr instanceof PrivilegedActionException)
                {
                    // On nested passes the wrapper layers from doAsPrivileged and the privileged
                    // actions are peeled off, so the outer pass receives the original IOException
                    // or ServletException; anything else is wrapped in a ServletException.
                    thr = ((PrivilegedActionException)thr).getException();
                }
                if (thr instanceof IOException)
                {
                    throw (IOException)thr;
                }
                else if (thr instanceof ServletException)
                {
                    throw (ServletException)thr;
                }
                else
                {
                    thr.printStackTrace();
                    throw new ServletException(thr);
                }
            }
        }
        finally
        {
            // Collects one failure found during cleanup; it is thrown only after all cleanup steps
            // have run.
            WebApplicationException wae = null;

            // Runs before anything else can fail here, keeping the live request count accurate;
            // the thread context loader is then restored to the value saved on entry.
            m_requestCounter.endRequest();

            // reset to old context classloader
            Thread.currentThread().setContextClassLoader(oldContextLoader);

            // release servlet instance
            try
            {
                // The servlet instance goes back to the pool on every path; a release failure is
                // logged and does not stop the cleanup.
                if (servlet != null)
                {
                    m_servletPool.release(servlet);
                }
            }
            catch (ObjectPoolException e)
            {
                m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, MESSAGE_NO_RELEASE, SERVLET);
                m_channel.log(LogConstants.LOG_LEVEL_ERROR, e);
            }

            // destroy the filter chain
            if (filterChain != null)
            {
                // Returns each filter in the chain to the filter pool and closes the chain.
                destroyFilterChain(filterChain);
            }

            UserTransaction transaction = getUserTransaction();

            // If this is the first request and a transaction is still associated
            //  (status 6 is STATUS_NO_TRANSACTION), roll it back
            if(firstRequest && transaction != null )
            {
               // Only the outermost pass checks for a leftover transaction. If one is still
               // associated it is rolled back and a 500 is recorded; a failure while checking or
               // rolling back is logged and also recorded as 500.
               try
               {
                   if(transaction.getStatus() != Status.STATUS_NO_TRANSACTION )
                   {
                       m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, MESSAGE_ACTIVE_TX_DETECTED);

                       transaction.rollback();

                       wae = new WebApplicationException(CLASS, MESSAGE_ACTIVE_TX_DETECTED);
                       wae.setStatusCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                   }
               }
               catch(Exception e)
               {
                   m_channel.log(LogConstants.LOG_LEVEL_ERROR, e);

                   wae = new WebApplicationException(CLASS, MESSAGE_ACTIVE_TX_DETECTED);
                   wae.setStatusCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
               }
            }

            // Detach the session from the request context and store it.
            HttpSessionImpl session = (HttpSessionImpl)requestContext.getProperty("$SESSION$");
            // The session stored under "$SESSION$" is detached from the request context and
            // written back to the session manager; an update failure is recorded as 500 unless the
            // transaction check already recorded an error.
            if (session != null)
            {
               session.setRequestContext(null);
               try
               {
                  m_sessionManagerConnection.updateSession(session.getSessionInfo(), session);
               }
               catch (SessionManagerException smex)
               {
                   if (wae == null)
                   {
                       wae = new WebApplicationException(CLASS, MESSAGE_SESSION_UPDATE_ERROR, smex.getMessage());
                       wae.setStatusCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                   }
               }
            }

           // Throwing from finally discards any exception still propagating from the try block;
           // the caller sees this ServletException instead.
           if (wae != null)
           {
                throw new ServletException(wae);
           }
        }
    }

    /**
     * Copies SSL details from the request context into the standard request attributes.
     * Certificate bytes are parsed as X.509 into an array, and the key size string is parsed into
     * an Integer, so "128" becomes 128 and a non-numeric value throws NumberFormatException;
     * attributes are set only for values present.
     */
    protected void initSSLAttributes(RequestContext requestContext, ServletRequest request)
        throws CertificateException
    {
        // Init HTTPS attributes here (if not null)

        // SSL certificates
        byte[] certBytes = (byte[])requestContext.getProperty("$CERTIFICATES$");
        X509Certificate[] certs = null;
        if (certBytes != null)
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(certBytes);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            certs = (X509Certificate[])cf.generateCertificates(bais).toArray(new X509Certificate[0]);
        }

        // SSL key length
        String keyLengths = (String)requestContext.getProperty("$KEY_SIZE$");
        Integer keySize = null;
        if (keyLengths != null)
        {
            keySize = new Integer(keyLengths);
        }

        // SSL cipher suite
        String cipherSuite = (String)requestContext.getProperty("$CIPHER_SUITE$");

        if (certs != null)
        {
            request.setAttribute(ATTR_CERTIFICATES, certs);
        }
        if (keySize != null)
        {
            request.setAttribute(ATTR_KEY_SIZE, keySize);
        }
        if (cipherSuite != null)
        {
            request.setAttribute(ATTR_CIPHER_SUITE, cipherSuite);
        }
    }

    /**
     * Maps the run-as role to a Subject through the access provider; with no provider the given
     * Subject is returned unchanged.
     */
    protected Subject getSubjectForRunAs(RunAs roleName, Subject subject)
    {
        if(m_accessProvider != null)
        {
            // Mapping at ACL level and not descriptor level
            subject = m_accessProvider.getSubjectForRole(roleName.getRoleName(), subject);
        }

        return subject;
    }


    /**
     * With a method, the resource becomes e.g. "/cart:HTTP_METHOD=GET" for "/cart" and GET. The
     * access provider's ACL is used when present, otherwise the descriptor's constraints; a null
     * result means no role restriction.
     */
    protected String[] getRolesForResource(String resource, String method, SecurityConstraints sc)
    {
        String[] roles;

        // If method is provided, then it becomes part of the resource string.
        if (method != null)
        {
            resource = resource + ":HTTP_METHOD=" + method;
        }

        if(m_accessProvider != null)
        {
           roles = (String[])m_accessProvider.getACLForResource(resource, sc);
        }
        else
        {
           roles = sc.getRoles(resource);
        }

        return roles;
    }


    /**
     * Wraps a LoginException from the LoginContext constructor, such as a module name with no
     * configuration, into a LoginContextException, which service answers with 500.
     */
    protected LoginContext getLoginContext(SecurityProvider securityProvider)
        throws LoginContextException
    {
        LoginContext lc = null;

        String name = securityProvider.getModuleName();

        try
        {
            lc = new LoginContext(name, securityProvider);
        }
        catch (LoginException lex)
        {
            throw new LoginContextException(LoginContextException.CLASS, 100, lex.getMessage());
        }

        return lc;
    }


    /**
     * Same check without recording an auth type, since no request context or provider is given.
     */
    public boolean isUserInRoles(Subject subject,
                                 String rolesPermitted[],
                                 String path)
    {
        return isUserInRoles(subject, rolesPermitted, path, null, null);
    }


    /**
     * Null roles always pass. With roles required, a missing Subject or a missing access provider
     * always fails; otherwise the provider decides, and on success the provider's auth type is
     * stored as "$AUTH_TYPE$" when both a request context and a provider are supplied.
     */
    public boolean isUserInRoles(Subject subject,
                                 String rolesPermitted[],
                                 String path,
                                 RequestContext requestContext,
                                 SecurityProvider securityProvider
                                 )
    {
        boolean checkPassed;

        if (rolesPermitted == null)
        {
            checkPassed = true;
        }
        else if (subject == null)
        {
            checkPassed = false;
        }
        else if(m_accessProvider == null)
        {
            checkPassed = false;
        }
        else
        {
            checkPassed = m_accessProvider.isAccessAllowed(rolesPermitted, path,null, subject);

            if (checkPassed)
            {
                if ((securityProvider != null) && (requestContext != null))
                {
                    requestContext.setProperty("$AUTH_TYPE$", securityProvider.getAuthType());
                }
                m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, MESSAGE_AUTHORIZATION_SUCCESS);
            }
            else
            {
                m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, MESSAGE_AUTHORIZATION_FAIL);
            }
        }
        return checkPassed;
    }

    /**
     * Asks the access provider for the Subject's primary principal; without a provider the result
     * is null.
     */
    public Principal getPrimaryPrincipal(Subject subject)
    {
        Principal principal;
        if (m_accessProvider != null)
        {
            principal = m_accessProvider.getPrimaryPrincipal(subject);
        }
        else
        {
            principal = null;
        }
        return principal;
    }


    /**
     * Tells whether a context-relative path names a directory of the application; null gives
     * false.
     */
    protected final boolean isPartialRequest(String path)
    {
        boolean isPartial = false;

        if (path != null)
        {
            // always follow "/" directory.
            if (path.equals("/"))
            {
                // The context root always counts as a directory, so "/" always triggers
                // welcome-file resolution.
                isPartial = true;
            }
            else if (isDeployedFromDirectory())
            {
                // A directory deployment checks the file system under the deployment directory.
                File directory = new File(getDirectory(), path);
                isPartial = directory.isDirectory();
            }
            else
            {
                // append a slash if needed; if present, absolute path slash needs to be chopped
                String location = (!path.endsWith("/")) ? path + '/' : path;
                // In an archive, directory entries end with "/" and have no leading slash, so
                // "/docs" is looked up as "docs/"; a missing entry gives false.
                ZipEntry entry;

                if (PathUtils.isAbsolutePath(location))
                {
                    entry = getArchive().getJarEntry(location.substring(1));
                }
                else
                {
                    entry = getArchive().getJarEntry(location);
                }

                if (entry != null)
                {
                    isPartial = entry.isDirectory();
                }
            }
        }

        return isPartial;
    }


    /**
     * Tries each welcome file in descriptor order, resolving it against the request path through
     * getResource; the first one found wins. A malformed path counts as not found, and null means
     * none of them exists or the list is empty.
     */
    protected final String getWelcomeFilePath(String path)
    {
        String filePath = null;


        Enumeration wel = getDeploymentDescriptor().getWelcomeFileList().getWelcomeFiles();

        if (wel.hasMoreElements())
        {
            while (wel.hasMoreElements() && filePath == null)
            {
                String jspFileName = null;
                WelcomeFile wf = (WelcomeFile)wel.nextElement();
                jspFileName = wf.getFileName();

                // create the filePath to be the complete welcome-file path
                filePath = PathUtils.getPathFromPaths(path, jspFileName, jspFileName.endsWith("/"));

                // getResource returns null for a missing resource, which clears filePath so the
                // loop tries the next welcome file.
                URL url = null;
                try
                {
                    url = getResource(filePath);
                }
                catch (MalformedURLException me1)
                {
                    // treated as not found
                }
                if (url != null) // we found a jsp file
                {
                    break;
                }
                else
                {
                    filePath = null;
                }
            }
        }

        return filePath;
    }


    protected final FilterChainImpl createFilterChain(String path, String name, Servlet servlet)
        throws WebApplicationException
    {
        FilterChainImpl filterChain = null;

        try
        {
            try
            {
                for (int matchType = MATCH_TYPE_PATH; matchType <= MATCH_TYPE_NAME; matchType++)
                {
                    for (Enumeration e = m_deploymentDescriptor.getFilterMappings().getFilterMappings(); e.hasMoreElements(); )
                    {
                        FilterMapping fm = (FilterMapping)e.nextElement();
                        boolean isMatch;
                        switch (matchType)
                        {
                            case MATCH_TYPE_PATH :
                                isMatch = fm.isMatchForPath(path);
                                break;

                            case MATCH_TYPE_NAME :
                                isMatch = fm.isMatchForName(name);
                                break;

                            default :
                                isMatch = false;
                                break;
                        }

                        if (isMatch)
                        {
                            if (filterChain == null)
                            {
                                filterChain = new FilterChainImpl();
                            }

                            // enforce only one instance of each filter
                            String filterName = fm.getName();
                            // hasFilter keeps each filter name at most once in the chain,
                            // whichever pass matched it first.
                            if (!filterChain.hasFilter(filterName))
                            {
                                Filter filter = null;

                                FilterDescriptor fd = m_deploymentDescriptor.getFilterDescriptors().getFilterDescriptor(filterName);

                                filter = (Filter)m_filterPool.acquire(this,
                                                                      null,
                                                                      fd,
                                                                      -1L);

                                filterChain.addFilter(filter, filterName);
                            }
                         }
                    }
                }

                // The servlet is appended last, after every filter.
                if (filterChain != null)
                {
                    filterChain.addServlet(servlet);
                }
            }
            catch (ObjectPoolException e)
            {
                m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, MESSAGE_NO_ACQUIRE, FILTER);
                m_channel.log(LogConstants.LOG_LEVEL_ERROR, e);

                // The chain is nulled after cleanup so the outer handler does not release the same
                // filters a second time.
                destroyFilterChain(filterChain);
                filterChain = null;

                WebApplicationException wae = new WebApplicationException(CLASS, MESSAGE_FILTER_CHAIN_ERROR);
                wae.setStatusCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                throw wae;
            }
        }
        catch (Throwable thr)
        {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, MESSAGE_EXCEPTION_FILTER_CHAIN_CREATE);
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, thr);

            if (filterChain != null)
            {
                destroyFilterChain(filterChain);
                filterChain = null;
            }

            WebApplicationException wae = new WebApplicationException(CLASS, MESSAGE_FILTER_CHAIN_ERROR);
            wae.setStatusCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            throw wae;
        }

        return filterChain;
    }


    /**
     * Returns every filter of the chain to the pool (it does not destroy them) and closes the
     * chain. A failed release is logged and the rest are still released; any other failure is
     * logged and never propagates.
     */
    protected final void destroyFilterChain(FilterChainImpl filterChain)
    {
        try
        {
            for (Enumeration e = filterChain.filters(); e.hasMoreElements(); )
            {
                Filter filter = (Filter)e.nextElement();

                try
                {
                    m_filterPool.release(filter);
                }
                catch (ObjectPoolException e2)
                {
                    m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, MESSAGE_NO_RELEASE, FILTER);
                    m_channel.log(LogConstants.LOG_LEVEL_ERROR, e2);
                }
            }

            filterChain.close();
        }
        catch (Throwable thr)
        {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, MESSAGE_EXCEPTION_FILTER_CHAIN_DESTROY);
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, thr);
        }
    }


    /**
     * No constraint, or a guarantee that is null, empty or NONE, is satisfied; CONFIDENTIAL and
     * INTEGRAL both require a secure request, and any other value is treated as satisfied.
     */
    protected boolean isSatisfied(ServletRequest request,
                                  UserDataConstraint userDataConstraint)
    {
        boolean satisfied = true;

        if (userDataConstraint != null)
        {
            String guarantee = userDataConstraint.getTransportGuarantee();

            if (guarantee != null)
            {
                if (guarantee.equalsIgnoreCase("") || guarantee.equalsIgnoreCase(TRANSPORT_NONE))
                {
                    satisfied = true;
                }
                else if (guarantee.equalsIgnoreCase(TRANSPORT_CONFIDENTIAL))
                {
                    satisfied = isConfidentialSatisfied(request);
                }
                else if (guarantee.equalsIgnoreCase(TRANSPORT_INTEGRAL))
                {
                    satisfied = isIntegralSatisfied(request);
                }
            }
        }

        return satisfied;
    }


    /**
     * Both guarantees reduce to the request's isSecure flag; no separate integrity check is made.
     */
    protected boolean isConfidentialSatisfied(ServletRequest request)
    {
        return isSecure(request);
    }


    protected boolean isIntegralSatisfied(ServletRequest request)
    {
        return isSecure(request);
    }


    protected boolean isSecure(ServletRequest request)
    {
        return request.isSecure();
    }


    /**
     * Builds the object for a pool key: a FilterDescriptor key gives a filter, and anything else
     * goes to createServlet, which accepts only servlet descriptors and String class names.
     */
    public final ObjectDescription createObject(ObjectRequest objectRequest)
        throws ObjectPoolException
    {
        Object key = objectRequest.getKey();

        ObjectDescription objectDescription;
        if (key instanceof FilterDescriptor)
        {
            objectDescription = createFilter(key);
        }
        else
        {
            objectDescription = createServlet(key);
        }

        return objectDescription;
    }


    /**
     * Creates and initializes a servlet for a key. A descriptor supplies the class, name and init
     * parameters; a descriptor for a JSP file borrows the class of the servlet mapped to that file
     * and gets the JSP servlet's parameters as defaults; a String key is the class name itself
     * with the anonymous init parameters. SingleThreadModel servlets are limited to one concurrent
     * use.
     */
    protected final ObjectDescription createServlet(Object key)
        throws ObjectPoolException
    {
        Servlet servlet = null;
        int useCount = 0;
        InitParameters jspInitParameters = null;

        if (!(key instanceof ServletDescriptor) && !(key instanceof String))
        {
            throw new ObjectPoolException(CLASS, MESSAGE_BAD_KEY, key, SERVLET);
        }

        ClassLoader oldContextLoader = Thread.currentThread().getContextClassLoader();

        String className;
        InitParameters initParameters;
        String servletName;

        if (key instanceof ServletDescriptor)
        {
            ServletDescriptor servletDescriptor = (ServletDescriptor)key;
            className = servletDescriptor.getClassName();
            initParameters = servletDescriptor.getInitParameters();
            servletName = servletDescriptor.getName();

            if (className == null)
            {
                // load jsp servlet
                String location = servletDescriptor.getJspFile();
                // The JSP file's location is looked up in the servlet mappings; no mapping gives
                // an ObjectPoolException wrapping a 404.
                ServletMapping servletMapping = m_servletMappings.getServletMappingForPath(location);

                if (servletMapping == null)
                {
                    WebApplicationException wae = new WebApplicationException(CLASS, MESSAGE_FILE_NOT_FOUND);
                    wae.setStatusCode(HttpServletResponse.SC_NOT_FOUND);
                    throw new ObjectPoolException(CLASS, MESSAGE_NO_SERVLET_MAPPING, wae, location);
                }

                jspInitParameters = getJspInitParameters();

                // If the servlet mapped to the JSP path is itself declared without a class, the
                // lookup would loop back to a JSP file, so it is rejected as a cyclic mapping
                // carrying a 500.
                ServletDescriptor jspServletDescriptor = m_deploymentDescriptor.getServletDescriptors()
                        .getServletDescriptor(servletMapping.getServletName(location));

                if (jspServletDescriptor != null)
                {
                    className = jspServletDescriptor.getClassName();

                    if (className == null)
                    {
                        WebApplicationException wae = new WebApplicationException(CLASS, MESSAGE_SERVLET_CREATE_ERROR);
                        wae.setStatusCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

                        throw new ObjectPoolException(CLASS, MESSAGE_CYCLIC_MAPPING, wae, location);
                    }
                }
                else
                {
                    // With no descriptor for the mapped name, that name is used directly as the
                    // class name.
                    className = servletMapping.getServletName(location);
                }
            }
        }
        else
        {
            className = (String)key;
            servletName = className;
            initParameters = m_deploymentDescriptor.getAnonymousInitParameters();
        }

        try
        {
            // A class the web application loader reports as modified is loaded through a fresh
            // ServletClassLoader, so the new version is used while existing instances keep the old
            // one; otherwise the shared loader is used.
            oldContextLoader = Thread.currentThread().getContextClassLoader();
            // load and initialize the servlet class
            Class servletClass = Class.forName(className, true, m_classLoader.isModified(className) ? new ServletClassLoader(m_classLoader, className) : m_classLoader);

            // set the context classloader to be the webapplication classloader
            Thread.currentThread().setContextClassLoader(m_classLoader);

            // The context class loader was switched to the application loader for construction and
            // init, and the finally block restores the previous one.
            servlet = (Servlet)servletClass.newInstance();

            // The JSP defaults are merged into the descriptor's own InitParameters object, so they
            // persist across later creations; names already present keep their values.
            mergeInitParameters(initParameters, jspInitParameters);
            ServletConfig servletConfig = new ServletConfigImpl(this,
                                                                initParameters,
                                                                servletName);

            try
            {
                servlet.init(servletConfig);

                // determine the use count for the servlet (1 for SingleThreadModel, unlimited for others)
                useCount = servlet instanceof SingleThreadModel ? 1 : -1;
            }
            catch (UnavailableException e)
            {
                // UnavailableException gets its own message key; any other init failure is
                // reported as an initialization failure.
                throw new ObjectPoolException(CLASS, MESSAGE_INSTANCE_UNAVAILABLE, e, servletName, className);
            }

            catch (ServletException e)
            {
                throw new ObjectPoolException(CLASS, MESSAGE_NO_INITIALIZE, e, servletName, className);
            }
            catch (Throwable e)
            {
                throw new ObjectPoolException(CLASS, MESSAGE_NO_INITIALIZE, e, servletName, className);
            }
        }
        catch (ClassNotFoundException e)
        {
            // Loading and casting failures are mapped to message keys; a class that is not a
            // Servlet fails the cast and is reported with the interface name.
            throw new ObjectPoolException(CLASS, MESSAGE_CLASS_NOT_FOUND, e, SERVLET, className);
        }
        catch (InstantiationException e)
        {
            throw new ObjectPoolException(CLASS, MESSAGE_NO_INSTANTIATE, e, SERVLET, className);
        }
        catch (IllegalAccessException e)
        {
            throw new ObjectPoolException(CLASS, MESSAGE_NOT_PUBLIC_CLASS, e, SERVLET, className);
        }
        catch (ClassCastException e)
        {
            throw new ObjectPoolException(CLASS, MESSAGE_NOT_IMPLEMENT, e, SERVLET, className, ABSOLUTE_SERVLET);
        }
        catch (Throwable thr)
        {
            throw new ObjectPoolException(CLASS, MESSAGE_EXCEPTION_CREATE, thr, className);
         }
        finally
        {
            // reset to old class loader
            Thread.currentThread().setContextClassLoader(oldContextLoader);
        }
        return new DefaultObjectDescription(servlet, servletName, key, useCount, 0L);
    }

    /**
     * This method gets the init parameters for the configured jsp servlet.
     * For now, we will only have one jsp instance configured. If more than one,
     * then we need another solution
     */
    protected InitParameters getJspInitParameters()
    {
        // Finds the servlet that handles JSP paths by mapping the sample JSP file name, and
        // returns its init parameters; null when no mapping or descriptor is found.
        InitParameters params = null;

        ServletMapping mapping = m_servletMappings.getServletMappingForPath(FOO_JSP);
        if (mapping != null)
        {
            AbstractDescriptor servletDescriptor
              = m_deploymentDescriptor.getServletDescriptors().getServletDescriptor(mapping.getServletName(FOO_JSP));

            if (servletDescriptor != null)
            {
                params = servletDescriptor.getInitParameters();
            }
        }
        return params;
    }
    /**
     * Copies each source parameter whose name the target lacks, e.g. target {a=1} and source {a=2,
     * b=3} give {a=1, b=3}. A null source changes nothing; the target must be non-null whenever
     * the source is not.
     */
    protected void mergeInitParameters(InitParameters targetParams,
                                        InitParameters sourceParams)
    {
        // Process init parameters from source (e.g JspInitParameter )
        // and merge init parameters that are not already in the targetParams

        if (sourceParams != null)
        {
            for (Enumeration e = sourceParams.getInitParameterNames();
                 e.hasMoreElements(); )
            {
                String name = (String)e.nextElement();
                if ( !targetParams.hasInitParameter(name))
                {
                    InitParameter param = targetParams.createInitParameter();
                    param.setName(name);
                    param.setValue(sourceParams.getInitParameter(name).getValue());
                    targetParams.put(param);
                }
            }
        }
    }

    /**
     * Creates and initializes a filter from its descriptor with no limit on concurrent use; unlike
     * createServlet it leaves the thread context class loader as it is. Any key that is not a
     * FilterDescriptor is rejected as a bad key.
     */
    protected final ObjectDescription createFilter(Object key)
        throws ObjectPoolException
    {
        Filter filter = null;

        if (key instanceof FilterDescriptor)
        {
            FilterDescriptor descriptor = (FilterDescriptor)key;

            String className = descriptor.getClassName();
            InitParameters initParameters = descriptor.getInitParameters();
            String filterName = descriptor.getName();

            try
            {
                filter = (Filter)Class.forName(className, true, m_classLoader.isModified(className) ? new ServletClassLoader(m_classLoader, className) : m_classLoader).newInstance();
                FilterConfigImpl filterConfig = new FilterConfigImpl(this,
                                                                     initParameters,
                                                                     filterName);

                try
                {
                    filter.init(filterConfig);
                }
                catch (Throwable thr)
                {
                    throw new ObjectPoolException(CLASS, MESSAGE_NO_INITIALIZE, thr, className, className);
                }
            }
            catch (ClassNotFoundException e)
            {
                throw new ObjectPoolException(CLASS, MESSAGE_CLASS_NOT_FOUND, e, FILTER, className);
            }
            catch (InstantiationException e)
            {
                throw new ObjectPoolException(CLASS, MESSAGE_NO_INSTANTIATE, e, FILTER, className);
            }
            catch (IllegalAccessException e)
            {
                throw new ObjectPoolException(CLASS, MESSAGE_NOT_PUBLIC_CLASS, e, FILTER, className);
            }
            catch (ClassCastException e)
            {
                throw new ObjectPoolException(CLASS, MESSAGE_NOT_IMPLEMENT, e, FILTER, className, ABSOLUTE_FILTER);
            }
            catch (Throwable thr)
            {
                throw new ObjectPoolException(CLASS, MESSAGE_EXCEPTION_CREATE, thr, className);
            }

            return new DefaultObjectDescription(filter, filterName, key, -1, 0L);
        }
        else
        {
            throw new ObjectPoolException(CLASS, MESSAGE_BAD_KEY, key, FILTER);
        }
    }


    /**
     * Tells the pool whether an entry is still current. Only objects acquired at least once are
     * checked, and only those whose class came from the web application loader or a
     * ServletClassLoader; when that loader reports the class as modified, the entry is reported
     * stale. Other objects are always reported as current.
     */
    public final boolean checkObject(ObjectPoolEntry objectPoolEntry)
    {
        boolean isOkay = true;

        // make sure that the objects are up to date
        if (objectPoolEntry.getAcquireCount() > 0L)
        {
            Object object = objectPoolEntry.getObject();

            Class theClass = object.getClass();

            ClassLoader loader = theClass.getClassLoader();
            if (loader instanceof ServletClassLoader || loader == m_classLoader)
            {
                if (loader == m_classLoader ? m_classLoader.isModified(theClass.getName()) : ((ServletClassLoader)loader).isModified(theClass.getName()))
                {
                    m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, MESSAGE_RELOADING, theClass.getName());
                    isOkay = false;
                }
            }
        }

        return isOkay;
    }


    /**
     * Dispatches by type; objects that are neither servlets nor filters are left alone.
     */
    public final void destroyObject(ObjectPoolEntry objectPoolEntry)
    {

        Object obj = objectPoolEntry.getObject();

        if (obj instanceof Servlet)
        {
            destroyServlet((Servlet)obj);
        }
        else if (obj instanceof Filter)
        {
            destroyFilter((Filter)obj);
        }

    }


    /**
     * Calls the servlet's destroy and logs any failure as a warning instead of propagating it. The
     * servlet's config name is used in the message, or "<unknown>" when it has no config.
     */
    protected final void destroyServlet(Servlet servlet)
    {
        try
        {
            String name;

            ServletConfig config = servlet.getServletConfig();

            if (config != null)
            {
                config.getServletName();
                name = config.getServletName();
            }
            else
            {
                name = "<unknown>";
            }

            try
            {
                 servlet.destroy();
            }
            catch (Throwable t)
            {
                // Purposefully ignore the fact that we have a failure while trying to
                // destroy the servlet.
                m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, MESSAGE_DESTROY_FAILED, name, servlet.getClass().getName());
                m_channel.log(LogConstants.LOG_LEVEL_WARNING, t);
            }
        }
        catch (Throwable thr)
        {
            m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, MESSAGE_EXCEPTION_DESTROYING, SERVLET);
            m_channel.log(LogConstants.LOG_LEVEL_WARNING, thr);
        }
    }


    /**
     * Unlike destroyServlet, a failure in the filter's destroy propagates to the caller.
     */
    protected final void destroyFilter(Filter filter)
    {
        filter.destroy();
    }

    /**
     * Reports a bare status with no throwable, so the error page is looked up by status code only.
     */
    public final void error(ServletRequest request,
                            ServletResponse response,
                            int statusCode,
                            String statusMessage)
        throws IOException
    {
        error(request, response, null, statusCode, statusMessage);
    }


    /**
     * Passes SC_OK as a placeholder: a throwable then picks the status, and if nothing does, the
     * default page below turns SC_OK into 500.
     */
    public final void error(ServletRequest request,
                            ServletResponse response,
                            Throwable throwable)
        throws IOException
    {
        error(request, response, throwable, HttpServletResponse.SC_OK, null);
    }


    /**
     * Logs the failure, then, if the response is not committed, forwards to a matching error page
     * or writes a generated HTML error page. Exception pages are tried before status-code pages,
     * and lookups already recorded on the request are skipped to avoid repeating them.
     */
    protected final void error(ServletRequest request,
                               ServletResponse response,
                               Throwable throwable,
                               int statusCode,
                               String statusMessage)
        throws IOException
    {
        LogLevel level;
        // The log level follows the status: 500 logs as error, 404 as warning, anything else as
        // info.
        if (statusCode == HttpServletResponse.SC_INTERNAL_SERVER_ERROR)
        {
            level = LogConstants.LOG_LEVEL_ERROR;
        }
        else if (statusCode == HttpServletResponse.SC_NOT_FOUND)
        {
            level = LogConstants.LOG_LEVEL_WARNING;
        }
        else
        {
            level = LogConstants.LOG_LEVEL_INFO;
        }


        // if the throwable is not null then, try to get the WebApplicationException or PrivilegedActionException
        //  root.
        Throwable refThrowable = throwable;
        // Unwraps PrivilegedActionException layers so the logged and matched throwable is the one
        // the servlet actually threw.
        if (throwable != null && throwable instanceof PrivilegedActionException)
        {
            while (refThrowable != null && throwable instanceof PrivilegedActionException)
            {
                refThrowable = ((PrivilegedActionException)throwable).getException();
                if (refThrowable != null)
                {
                    throwable= refThrowable;
                }
            }
        }

        // log the throwable message
        m_channel.log(level, CLASS, MESSAGE_HANDLING_ERROR, throwable, new Integer(statusCode), statusMessage);

        // try recursing through causes till you find the root for a WebApplicationException
        //  and log related exceptions not contained by a WebApplicationException
        if (throwable != null)
        {
            // Logs each ServletException or PrivilegedActionException layer down the cause chain,
            // then the first other cause unless it is a WebApplicationException.
            Throwable nextThrowable = throwable;
            while (nextThrowable != null &&
                   (nextThrowable instanceof ServletException || nextThrowable instanceof PrivilegedActionException))
            {
                m_channel.log(level, nextThrowable);
                if (nextThrowable instanceof ServletException)
                {
                    ServletException sex = (ServletException)nextThrowable;
                    nextThrowable = sex.getRootCause();
                }
                else if (nextThrowable instanceof PrivilegedActionException)
                {
                    PrivilegedActionException paex = (PrivilegedActionException)nextThrowable;
                    nextThrowable = paex.getException();
                }
            }
            if (nextThrowable != null && !(nextThrowable instanceof WebApplicationException))
            {
                // log the next throwable
                m_channel.log(level, nextThrowable);
            }
        }

        // check if an error page exists for this throwable
        if (!response.isCommitted())
        {
            // Only an uncommitted response can still be reset and redirected to an error page.
            ContextPair contextPair = ContextPair.getContextPair();
            RequestContext requestContext = contextPair.getRequestContext();
            ResponseContext responseContext = contextPair.getResponseContext();

            String location = null;

            Integer attributeStatusCode = (Integer)request.getAttribute("javax.servlet.error.status_code");
            Throwable attributeException = (Throwable)request.getAttribute("javax.servlet.error.exception");

            // only use the throwable for looking for an error page handler if the throwable is different from the
            // attribute exception in the request.
            if (throwable != null && (attributeException == null || !throwable.getClass().equals(attributeException.getClass())))
            {
                // The throwable is used only if the request does not already carry an exception of
                // the same class, so an error already recorded on the request is not matched to a
                // page again.
                statusMessage = throwable.getMessage();
                // search recursively through throwables hierarchy until you find the nearest one with an error page
                //  but if it isn't a WebApplicationException
                if (!(throwable instanceof WebApplicationException))
                {
                    // Walks WrapperException root causes until a page is declared for one of them:
                    // e.g. a WrapperException around an SQLException with a page for the
                    // SQLException class finds it on the second round. The status is then 500.
                    while (location == null)
                    {
                        location = findErrorPageLocationForThrowable(throwable);
                        if (location == null && throwable instanceof WrapperException)
                        {
                            throwable = ((WrapperException)throwable).getRootCause();
                        }
                        else if (location == null)
                        {
                            throwable = null;
                        }
                        if (location != null || throwable == null)
                        {
                            break;
                        }
                    }

                    // assume an internal error
                    statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
                }
                else
                {
                    // the throwable is a webapplication exception so just find the status code
                    statusCode = ((WebApplicationException)throwable).getStatusCode();
                    // A WebApplicationException carries its own status, e.g. 404 for an unmapped
                    // path, and that status selects the page.
                    location = findErrorPageLocationForStatusCode(statusCode);
                }
            }

            // no error page for throwable found so search for one for the status codes
            //  but only if this has not been tried already with the throwable
            if (location == null)
            {
                // if the attribute status code is null or it is not equal to the passed in status code
                //  then lookup the error page for the code.
                if (attributeStatusCode == null || attributeStatusCode.intValue() != statusCode)
                {
                    // The status-code lookup is skipped when the request already records this same
                    // status, so an error page is not chosen for the same status twice.
                    location = findErrorPageLocationForStatusCode(statusCode);
                }
            }

            if (location != null)
            {
                try
                {
                    // Reset clears the buffer and headers before the error attributes and status
                    // are set for the page.
                    response.reset();
                    if (response instanceof HttpServletResponse)
                    {
                        ((HttpServletResponse)response).setStatus(statusCode);
                    }
                    request.setAttribute("javax.servlet.error.status_code", new Integer(statusCode));
                    // don't set the exception if it is a WebApplication exception since this
                    //  just propagates and the root cause is where this came from.
                    if (throwable != null && !(throwable instanceof WebApplicationException))
                    {
                        request.setAttribute("javax.servlet.error.exception_type", throwable.getClass());
                        request.setAttribute("javax.servlet.error.exception", throwable);
                    }
                    if (statusMessage != null)
                    {
                        request.setAttribute("javax.servlet.error.message", statusMessage);
                    }

                    String path;
                    // The original request URI comes from the same source service uses: "$PATH$"
                    // when forwarded, else the include attribute.
                    boolean forward = ((Boolean)requestContext.getProperty("$FORWARD$")).booleanValue();
                    if (forward)
                    {
                        path = (String)requestContext.getProperty("$PATH$");
                    }
                    else
                    {
                        path = (String)request.getAttribute("javax.servlet.include.request_uri");
                    }
                    request.setAttribute("javax.servlet.error.request_uri", path);

                    RequestDispatcher dispatcher = request.getRequestDispatcher(location);
                    dispatcher.forward(request, response);
                }
                catch (Throwable thr)
                {
                    m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, MESSAGE_EXCEPTION_ERROR);
                    m_channel.log(LogConstants.LOG_LEVEL_WARNING, thr);
                }
            }
            else
            {
                try
                {
                    // SC_OK here means no status was determined, which is reported as 500.
                    if (statusCode == HttpServletResponse.SC_OK)
                    {
                        statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
                    }

                    // A status without a known reason phrase is labelled as an internal server
                    // error.
                    String reasonPhrase = HttpUtils.getReasonPhrase(statusCode);
                    if (reasonPhrase == null)
                    {
                        reasonPhrase = "Internal Server Error";
                    }

                    // Only the body buffer is cleared here; headers set earlier stay.
                    response.resetBuffer();
                    if (response instanceof HttpServletResponse)
                    {
                        ((HttpServletResponse)response).setStatus(statusCode);
                    }

                    PrintWriter writer = null;
                    // Reuses the writer or stream the response already handed out, since the
                    // servlet API forbids getWriter after getOutputStream has been used.
                    if (responseContext.hasProperty("$WRITER$"))
                    {
                        writer = (PrintWriter)responseContext.getProperty("$WRITER$");
                    }
                    else if (responseContext.hasProperty("$SERVLET_OUTPUT_STREAM$"))
                    {
                        ServletOutputStreamImpl sos = (ServletOutputStreamImpl)responseContext.getProperty("$SERVLET_OUTPUT_STREAM$");
                        writer = new PrintWriter(sos);
                    }
                    else
                    {
                        writer = response.getWriter();
                    }

                    // Only know about formatting to "text/html" mime type
                    String mimeType = "text/html";
                    // The content type is fixed because the generated page below is always HTML.
                    response.setContentType(mimeType);

                    String formattedMessage = getFormattedErrorForMimeType(statusCode, reasonPhrase, mimeType);

                    writer.print(formattedMessage);

                    writer.flush();
                }
                catch (Throwable thr)
                {
                    m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, MESSAGE_EXCEPTION_ERROR);
                    m_channel.log(LogConstants.LOG_LEVEL_WARNING, thr);
                }
            }
        }
        else
        {
            m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, MESSAGE_ERROR_ALREADY_COMMIT);
        }
    }

    /**
     * Returns the page location declared for a status code, or null if none is declared.
     */
    protected final String findErrorPageLocationForStatusCode(int statusCode)
    {
        String location = null;
        ErrorPageDescriptor errorPageDescriptor = getDeploymentDescriptor().getErrorPageDescriptors().getErrorPageDescriptor(statusCode);

        if (errorPageDescriptor != null)
        {
            location = errorPageDescriptor.getLocation();
        }

        return location;
    }

    /**
     * Matches on the exact class name only; superclasses of the throwable are not searched here.
     */
    protected final String findErrorPageLocationForThrowable(Throwable throwable)
    {
        String location = null;
        ErrorPageDescriptor errorPageDescriptor = getDeploymentDescriptor().getErrorPageDescriptors()
                .getErrorPageDescriptor(throwable.getClass().getName());

        if (errorPageDescriptor != null)
        {
            location = errorPageDescriptor.getLocation();
        }

        return location;
    }


    /**
     * Builds a fixed HTML page: status 404 with message "Not Found" gives title and heading "Error
     * - 404" and a paragraph "Not Found". The mime type argument is not consulted.
     */
    protected final String getFormattedErrorForMimeType(int statusCode, String statusMessage, String mimeType)
    {
        StringBuffer buffer = new StringBuffer();

        // Since we only have text/html rendering, this gets first precedence.
        buffer.append("<HTML>\n");
        buffer.append("\t<HEAD>\n");
        buffer.append("\t\t<TITLE>");
        buffer.append("Error - ");
        buffer.append(statusCode);
        buffer.append("</TITLE>\n");
        buffer.append("\t</HEAD>\n");
        buffer.append("\t<BODY>\n");
        buffer.append("\t\t<H2>");
        buffer.append("Error - ");
        buffer.append(statusCode);
        buffer.append("</H2>\n");
        buffer.append("\t\t<P>");
        buffer.append(statusMessage);
        buffer.append("\n");
        buffer.append("\t</BODY>\n");
        buffer.append("</HTML>\n");
        return buffer.toString();
    }


    /**
     * Null before any attribute has been set, since the store is created lazily.
     */
    public final Object getAttribute(String name)
    {
        return m_attributes != null ? m_attributes.getAttribute(name) : null;
    }


    public final Enumeration getAttributeNames()
    {
        return m_attributes != null ? m_attributes.getAttributeNames() : BasicAttributes.getEmptyEnumeration();
    }

    public BasicAttributes getAttributes()
    {
        return m_attributes;
    }


    /**
     * Removes the named attribute; a listener event is sent only when a non-null value was
     * actually removed, and null names are ignored.
     */
    public final void removeAttribute(String name)
    {
        Object oldValue = null;

        if (m_attributes != null)
        {
            if (name != null)
            {

                oldValue = m_attributes.removeAttribute(name);

                fireAttributeRemoved(name, oldValue);
             }
        }
    }


    /**
     * Stores a non-null value under a non-null name; a null name or null value changes nothing.
     * The store is created under a lock on this object, then a replaced value fires
     * attributeReplaced with the old value, otherwise attributeAdded with the new one.
     */
    public final void setAttribute(String name, Object attribute)
    {
        Object oldValue = null;

        if (name != null)
        {
            if (attribute != null)
            {
                // Lazily create the attributes.
                synchronized (this)
                {
                    if (m_attributes == null)
                    {
                        m_attributes = new BasicAttributes();
                    }
                }
                oldValue = m_attributes.setAttribute(name, attribute);

                if (oldValue != null)
                {
                    fireAttributeReplaced(name, oldValue);
                }
                else
                {
                    fireAttributeAdded(name, attribute);
                }
            }
        }
    }


    /**
     * Reads context-wide init parameters from the deployment descriptor; an unknown name gives
     * null.
     */
    public final String getInitParameter(String name)
    {
        String result = null;

        InitParameter attribute = m_deploymentDescriptor.getInitParameters().getInitParameter(name);

        if (attribute != null)
        {
            result = attribute.getValue();
        }

        return result;
    }


    public final Enumeration getInitParameterNames()
    {
        return m_deploymentDescriptor.getInitParameters().getInitParameterNames();
    }


    /**
     * The servlet API version this context reports, 2.3, matches the ServletContext methods
     * implemented here.
     */
    public final int getMajorVersion()
    {
        return 2;
    }


    public final int getMinorVersion()
    {
        return 3;
    }


    /**
     * Uses the text after the last dot as the key, e.g. "report.pdf" gives "pdf", and a name with
     * no dot is used whole. Descriptor mime mappings win; otherwise HttpUtils guesses from the
     * key.
     */
    public final String getMimeType(String file)
    {
        String result = null;

        String key = null;

        int period = file.lastIndexOf('.');
        if (period >= 0)
        {
            key = file.substring(++period);
        }
        else
        {
            key = file;
        }

        MimeMapping mimeMapping = m_deploymentDescriptor.getMimeMappings().getMimeMapping(key);

        if (mimeMapping != null)
        {
            result = mimeMapping.getType();
        }
        else
        {
            result = HttpUtils.guessMimeType(key);
        }

        return result;
    }


    /**
     * Built once and cached, as product name, "/", major.minor.patch, then the build number and
     * build date in brackets. Two threads racing here build equal strings, so the unsynchronized
     * cache is harmless.
     */
    public final String getServerInfo()
    {
        if (m_serverInfo == null)
        {
            ProductInfo productInfo = m_runtimeEnvironment.getProductInfo();

            StringBuffer buffer = new StringBuffer();
            buffer.append(productInfo.getProductName());
            buffer.append('/');
            buffer.append(productInfo.getMajorVersion());
            buffer.append('.');
            buffer.append(productInfo.getMinorVersion());
            buffer.append('.');
            buffer.append(productInfo.getPatchVersion());
            buffer.append("[Build number ");
            buffer.append(productInfo.getBuildNumber());
            buffer.append(" on ");
            buffer.append(new Date(productInfo.getBuildDate()).toString());
            buffer.append(']');

            m_serverInfo = buffer.toString();
        }

        return m_serverInfo;
    }


    /**
     * Other applications' contexts are found through the runtime environment, which decides what
     * to return for the path.
     */
    public final ServletContext getContext(String path)
    {
        return m_runtimeEnvironment.getServletContext(path);
    }


    /**
     * Returns a dispatcher only for servlet names declared in the descriptor; any other name gives
     * null.
     */
    public final RequestDispatcher getNamedDispatcher(String name)
    {
        RequestDispatcherImpl result;

        if (m_deploymentDescriptor.getServletDescriptors().hasServletDescriptor(name))
        {
            result = new RequestDispatcherImpl(this, null, name);
        }
        else
        {
            result = null;
        }
        return result;
    }


    /**
     * Every path gets a new dispatcher; the path is not checked here.
     */
    public final RequestDispatcher getRequestDispatcher(String path)
    {
        return new RequestDispatcherImpl(this, path, null);
    }


    /**
     * Lists resources from the archive or the deployment directory, whichever the application was
     * deployed from.
     */
    public final Set getResourcePaths()
    {
        Set result;

        if (isDeployedFromArchive())
        {
           result = new ResourcePathsSet(getArchive());
        }
        else
        {
           result = new ResourcePathsSet(getDirectory());
        }
        return result;
    }


    /**
     * Accepts only paths that pass localIsValidPath and begin with "/"; e.g. "/images/logo.gif" is
     * looked up as "images/logo.gif" through the class loader, and "index.jsp" throws a
     * LocalizedMalformedURLException. A missing resource gives null.
     */
    public final URL getResource(String path)
        throws MalformedURLException
    {
        URL result = null;

        if (localIsValidPath(path) && PathUtils.isAbsolutePath(path) )
        {
            result = getClassLoader().getResource(path.substring(1), false);
        }
        else
        {
            throw new LocalizedMalformedURLException(LocalizedMalformedURLException.CLASS, 2, path);
        }

        return result;
    }

    /**
     * A path found in the shared cache is valid; otherwise it must be non-empty and contain
     * neither "/ " nor " /", so "/a /b" is rejected and "/a b" accepted. Null is always invalid.
     */
    private boolean localIsValidPath(String path)
    {
        boolean pathIsValid = false;

        if (path != null)
        {
            pathIsValid = s_pathElementCache.containsKey(path);

            if ( ! pathIsValid )
            {
                if ( path != null && path.length() > 0 && path.indexOf("/ ") == -1 && path.indexOf(" /") == -1 )
                {
                    pathIsValid = true;
                }
            }
        }

        return pathIsValid;
    }

    /**
     * Returns null for any failure, including a malformed path or a missing resource, rather than
     * throwing.
     */
    public final InputStream getResourceAsStream(String path)
    {
        InputStream result = null;

        try
        {
            URL url = getResource(path);

            if (url != null)
            {
                result = url.openStream();
            }
        }
        catch (Exception e)
        {
            // FALLTHROUGH; this is required by spec.
        }

        return result;
    }


    /**
     * Only directory deployments have real paths: with directory "/apps/shop", "/index.jsp"
     * resolves to "/apps/shop/index.jsp". Archive deployments always give null.
     */
    public final String getRealPath(String path)
    {
        String result = null;

        if (isDeployedFromDirectory())
        {
            result = new File(getDirectory(), path).getAbsolutePath();
        }

        return result;
    }


    /**
     * Servlets are not exposed through the context; always returns null.
     */
    public final Servlet getServlet(String name)
    {
        return null;
    }


    /**
     * The display name from the deployment descriptor, or null when there is no descriptor.
     */
    public final String getServletContextName()
    {
        String name = null;

        if (m_deploymentDescriptor != null)
        {
            name = m_deploymentDescriptor.getDisplayName();
        }

        return name;
    }


    /**
     * Both deprecated enumerations are always empty.
     */
    public final Enumeration getServlets()
    {
        return new Vector(0).elements();
    }


    public final Enumeration getServletNames()
    {
        return new Vector(0).elements();
    }


    /**
     * Reorders the arguments to the main log method.
     */
    public final void log(Exception ex, String msg)
    {
        log(msg, ex);
    }


    public final void log(String msg)
    {
        log(msg, null);
    }


    /**
     * Logs at info level; a null message is written as "null", and the throwable, if any, is
     * logged as a second entry.
     */
    public final void log(String msg, Throwable thr)
    {
        if (msg == null) msg = "null";

        m_channel.log(LogConstants.LOG_LEVEL_INFO, msg);

        if (thr != null)
        {
            m_channel.log(LogConstants.LOG_LEVEL_INFO, thr);
        }
    }


    /**
     * The context path is the session owner name; service combines it with a session id to fetch
     * session records.
     */
    public final String getOwnerName()
    {
        return getContextPath();
    }

    /**
     * Distinguishes instances by identity hash code, e.g. "12345".
     */
    public final String getOwnerInstanceId()
    {
        return "" + hashCode();
    }

    public final ClassLoader getOwnerClassLoader()
    {
        return getClassLoader();
    }


    /**
     * Hands out the java: naming context only for the "java" scheme and then remembers the
     * manager; any other scheme gives null and leaves the stored manager unchanged.
     */
    public final URLContextAdapter getAdapter(URLContextManager urlContextManager)
    {
        JavaContext result = null;
        String scheme = urlContextManager.getScheme();

        if (scheme.equals("java"))
        {
            result = m_javaContext;

            setURLContextManager(urlContextManager);
        }

        return result;
    }

    /**
     * Tracks requests in progress and total requests served; updates lock on the counter, reads do
     * not, so a reader may see slightly stale values.
     */
    private final class RequestCounter
    {
        private int  m_currentCount;

        private long m_totalCount;


        public RequestCounter()
        {
            m_currentCount = 0;
            m_totalCount = 0L;
        }


        public final void beginRequest()
        {
            synchronized (this)
            {
                m_currentCount += 1;
                m_totalCount += 1L;
            }
        }


        /**
         * Only the live count drops; the total keeps every request ever begun.
         */
        public final void endRequest()
        {
                synchronized (this)
                {
                    m_currentCount -= 1;
                }
        }


        public final int getCurrentCount()
        {
            return m_currentCount;
        }


        public final long getTotalCount()
        {
            return m_totalCount;
        }

        public String toString()
        {
            return getClass().getName()
                            + "[currentCount=" + getCurrentCount() + ", totalCount=" + getTotalCount() + "]";
        }
    }


    /**
     * Finds the TLD for a taglib URI. The "urn:jsptld:" prefix and any query are removed, with
     * "page" read from the query: e.g. "x.tld?page=/pages/a.jsp" gives tld "x.tld" and page
     * "/pages/a.jsp". A descriptor entry wins; otherwise an absolute URI yields null, a "/" path
     * is a resource or jar, and a bare name resolves next to the page, giving "pages/x.tld".
     */
    public final URL getTagLibraryURL( String uri )
    {
        URL loc = null;
        String tld = null;

        // make sure there are no leading directives for the taglibrary
        if (uri.startsWith("urn:jsptld:"))
        {
            // The prefix is 11 characters long, so exactly the prefix is removed.
            tld = uri.substring(11);
        }
        else
        {
            tld = uri;
        }

        // remove any query string from the tld uri
        String queryString = null;
        // ix > 0 means a "?" in first position is kept as part of the name rather than treated as
        // a query.
        int ix = tld.indexOf('?');
        if (ix > 0)
        {
            queryString = tld.substring(ix+1);
            tld = tld.substring(0, ix);
        }

        // get the page attribute from the query string
        String page = null;
        // Takes the first "page" parameter with a non-empty value; later ones are ignored, e.g.
        // "a=1&page=/p.jsp" gives "/p.jsp".
        if (queryString != null)
        {
            StringTokenizer st = new StringTokenizer(queryString, "&");
            while(st.hasMoreTokens() && page == null)
            {
                String attr = st.nextToken().trim();
                ix = attr.indexOf('=');
                if (ix > 0)
                {
                    if (attr.substring(0, ix).trim().equals("page"))
                    {
                        attr = attr.substring(ix+1).trim();
                        if (attr.length() > 0)
                        {
                            page = attr;
                        }
                    }
                }
            }
        }

        // set flags for type of uri
        boolean absolute;
        boolean relative;
        try
        {
            URL ignore = new URL(tld);
            absolute = true;
            relative = false;
        }
        catch (MalformedURLException mex)
        {
            absolute = false;
            relative = tld.startsWith("/");
        }

        // get the taglib descriptor for the uri
        TagLibraryDescriptors taglibs = getDeploymentDescriptor().getTagLibraryDescriptors();
        // Entries declared in the descriptor, plus those merged in by addImplicitTLDMappings, take
        // precedence over every path rule below.
        TagLibraryDescriptor taglib = taglibs.getTagLibraryDescriptor(tld);
        if (taglib != null)
        {
            String location = taglib.getLocation();
            if (location.endsWith(".jar"))
            {
                // since there is a jar containing the tld, append on the tld path
                if (location.charAt(0) == '/')
                {
                    // A jar location yields a jar URL to the taglib.tld file in its META-INF
                    // folder; a slash-led location is first resolved through the class loader to a
                    // file path.
                    try
                    {
                        loc = new URL("jar:file:///" + getClassLoader().getResource(location.substring(1)).getPath() + "!/META-INF/taglib.tld");
                    }
                    catch (MalformedURLException mex1)
                    {
                        // shouldn't really happen
                    }
                }
                else
                {
                    try
                    {
                        loc = new URL("jar:file:///" + location + "!/META-INF/taglib.tld");
                    }
                    catch (MalformedURLException mex2)
                    {
                        // shouldn't really happen
                    }
                }
            }
            else
            {
                // treat location as absolute/relative path to tld
                try
                {
                    // A location that is a valid URL is used directly; otherwise it is looked up
                    // as a class loader resource with any leading slash removed.
                    loc = new URL(location);
                }
                catch (MalformedURLException mex3)
                {
                    loc = getClassLoader().getResource(location.startsWith("/") ? location.substring(1) : location);
                }
            }
        }
        else
        {
            // Absolute URIs are resolved only through descriptor entries.
            if (absolute)
            {
                // an absolute uri without a descriptor yields no location
                loc = null;
            }
            else if (relative)
            {
                // uri starts with a / so get the resource as a jarfile
                //  or as the resource path itself (absolute path)
                if (tld.endsWith(".jar"))
                {
                    // A relative ".jar" URI points at the jar's taglib.tld; any other relative URI
                    // is a resource path without its leading slash.
                    try
                    {
                        loc = new URL("jar:file:///" + getClassLoader().getResource(tld.substring(1)).getPath() + "!/META-INF/taglib.tld");
                    }
                    catch (MalformedURLException mex1)
                    {
                        // shouldn't really happen
                    }
                }
                else
                {
                    loc = getClassLoader().getResource(tld.substring(1));
                }
            }
            else
            {
                // uri does not start with a / so now scoop back the current jsp
                //  directory and append the uri string and get the resource
                if (page != null)
                {
                    // Keeps the page's directory without its leading slash and prefixes the tld; a
                    // page with no slash leaves the tld unchanged. Without a page nothing is
                    // resolved and null is returned.
                    int jx = page.lastIndexOf('/');
                    if (jx >= 0)
                    {
                        tld = page.substring(1, jx+1) + tld;
                    }
                    loc = getClassLoader().getResource(tld);
                }
            }
        }

        return loc;
    }

    public String toString()
    {
        return getClass().getName();
    }

    /**
     * Lists the direct children of a directory, folding deeper entries into their subfolder: with
     * "/a/b.jsp", "/a/c/d.jsp" and "/x.jsp", "/a" gives {"/a/b.jsp", "/a/c/"}. No match gives
     * null, not an empty set.
     */
    public Set getResourcePaths( String path )
    {
        String prefix = path.endsWith("/") ? path : path + "/";
        Set result = new HashSet();
        for (Iterator i = getResourcePaths().iterator(); i.hasNext(); )
        {
            String resource = (String)i.next();
            if (resource.startsWith(prefix))
            {
                int slash = resource.indexOf('/', prefix.length());
                result.add(slash < 0 ? resource : resource.substring(0, slash + 1));
            }
        }
        return result.isEmpty() ? null : result;
    }

    /**
     * Adds tag libraries found outside the descriptor under URIs the descriptor does not yet
     * declare; a URI already present keeps the descriptor's entry and the duplicate is logged.
     * Null arguments make it a no-op.
     */
    public void addImplicitTLDMappings( DeploymentDescriptor dd, TagLibraryDescriptors taglibs )
    {
       if (dd != null && taglibs != null)
       {
            TagLibraryDescriptors ddtaglibs = dd.getTagLibraryDescriptors();

            for (Enumeration e = taglibs.getTagLibraryDescriptors(); e.hasMoreElements();)
            {
                TagLibraryDescriptor taglib = (TagLibraryDescriptor)e.nextElement();
                if (!ddtaglibs.hasTagLibraryDescriptor(taglib.getURI()))
                {
                    ddtaglibs.putTagLibraryDescriptor(taglib);
                }
                else
                {
                    m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, MESSAGE_DUPLICATE_URI, taglib.getURI());
                }
            }
        }
    }

    public String getAppName()
    {
        return m_appName;
    }

    private void setAppName(String appName)
    {
        m_appName = appName;
    }

    public String getAppId()
    {
        return m_appId;
    }


    private void setAppId(String appId)
    {
        m_appId = appId;
    }

    public String getUrl()
    {
        return m_url;
    }

    public void setUrl(String url)
    {
        m_url = url;
    }

    public String getAltDD()
    {
        return m_altDD;
    }

    /**
     * Stores the alternate descriptor name trimmed; null becomes an empty string, so getAltDD
     * never returns null.
     */
    public void setAltDD(String altDD)
    {
        if (null == altDD)
        {
           altDD = "";
        }

        m_altDD = altDD.trim();
    }

    /**
     * Null when no runtime environment is set.
     */
    public EntityResolver getEntityResolver()
    {
        if (m_runtimeEnvironment != null)
        {
            return m_runtimeEnvironment.getEntityResolver();
        }

        return null;
    }

    /**
     * Used when this application's sessions are serialized: each object is passed through
     * EJBStubReplacement with the ORB so remote stubs can be written, and a ClassNotFoundException
     * becomes an IOException.
     */
    private final ObjectOutputStreamAdapter m_outputAdapter = new ObjectOutputStreamAdapter()
    {
        public Object replaceObject(Object obj)
        throws IOException
        {
            try
            {
                return EJBStubReplacement.getReplacement(obj,ORBHolder.getORB());
            }
            catch(ClassNotFoundException e)
            {
                throw new IOException(e.getMessage());
            }
        }
    };

    /**
     * The reverse of the output adapter, resolving replacements with this application's class
     * loader so application classes can be found when sessions are read back.
     */
    private final ObjectInputStreamAdapter m_inputAdapter = new ObjectInputStreamAdapter()
    {
        public Object resolveObject(Object obj)
        throws IOException
        {
            try
            {
                return EJBStubReplacement.resolveReplacement(obj,getOwnerClassLoader(),ORBHolder.getORB());
            }
            catch(ClassNotFoundException e)
            {
                throw new IOException("Could not load class due to " + e);
            }
        }
    };

    public ObjectInputStreamAdapter getOwnerInputAdapter()
    {
        return m_inputAdapter;
    }

    public ObjectOutputStreamAdapter getOwnerOutputAdapter()
    {
        return m_outputAdapter;
    }

    /**
     * Runs servlet.service inside Subject.doAsPrivileged. Its checked exceptions are wrapped once
     * here and once more by doAsPrivileged, which is why service unwraps in a loop.
     */
    public class ServicePrivilegedAction implements PrivilegedExceptionAction
    {
        protected Servlet         m_servlet;
        protected ServletRequest  m_request;
        protected ServletResponse m_response;

        public ServicePrivilegedAction(Servlet servlet, ServletRequest request,
                                       ServletResponse response)
        {
            m_servlet = servlet;
            m_request = request;
            m_response = response;
        }

        public Object run()
            throws Exception
        {
            try
            {
                m_servlet.service(m_request, m_response);
                return null;
            }
            catch (IOException ioex)
            {
                throw new PrivilegedActionException(ioex);
            }
            catch (ServletException sex)
            {
                throw new PrivilegedActionException(sex);
            }
        }
    }

    /**
     * Same wrapping as ServicePrivilegedAction, but starts the filter chain, which ends by calling
     * the servlet.
     */
    public class FilterPrivilegedAction implements PrivilegedExceptionAction
    {
        protected FilterChain     m_filterChain;
        protected ServletRequest  m_request;
        protected ServletResponse m_response;

        public FilterPrivilegedAction(FilterChain filterChain,
                                      ServletRequest request,
                                      ServletResponse response)
        {
            m_filterChain = filterChain;
            m_request = request;
            m_response = response;
        }

        public Object run()
            throws Exception
        {
            try
            {
                m_filterChain.doFilter(m_request, m_response);
                return null;
            }
            catch (IOException ioe)
            {
                throw new PrivilegedActionException(ioe);
            }
            catch (ServletException se)
            {
                throw new PrivilegedActionException(se);
            }
        }
    }
}
