// Stand-in for HP's server kernel and HTTP front end: runs ServletContainerService as the server would.
package host;

import com.hp.mw.as.RequestContext;
import com.hp.mw.as.ResponseContext;
import com.hp.mw.as.scheduler.Scheduler;
import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.common.xml.DomUtils;
import com.hp.mw.csf.AccessManager;
import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ConfigurationException;
import com.hp.mw.csf.ConfigurationListener;
import com.hp.mw.csf.ConfigurationManager;
import com.hp.mw.csf.Kernel;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;
import com.hp.mw.csf.StateProvider;
import com.hp.mw.csf.States;
import com.hp.mw.xml.services.URIRegistry.URIRegistry;
import com.hp.mwlabs.as.RequestContextImpl;
import com.hp.mwlabs.as.io.http.HttpRequestInputStream;
import com.hp.mwlabs.as.io.http.HttpResponseOutputStream;
import com.hp.mwlabs.as.services.classloader.ApplicationClassLoader;
import com.hp.mwlabs.as.services.classloader.ApplicationClassLoaderManager;
import com.hp.mwlabs.as.services.library.OptionalPackage;
import com.hp.mwlabs.as.services.servlet.ServletContainerService;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * The kernel's part (service context, services, life cycle) and the HTTP front end's part (127.0.0.1 only,
 * one request per connection; with a keystore also TLS, which asks for client certificates trusted by that keystore).
 * Command line: java host.Host port [context-path=war-file-or-directory]...
 * System properties: host.config (conf/servlet-service.xml), host.users (conf/users.properties),
 * host.keystore, host.keystore.password (changeit), host.secure.port (0 = a free port).
 */
public class Host implements ServiceContext, StateProvider, Kernel, ConfigurationManager, Scheduler,
                             ApplicationClassLoaderManager, URIRegistry, EntityResolver
{
    public static final String CLASS = Host.class.getName();

    private static final String STATE_STOPPED = "stopped";
    private static final String NAME = "servlet-service";
    private static final String ACCESS_PROVIDER_NAME = "access-provider";

    private final File m_configFile;
    private final String m_keystore;
    private final String m_keystorePassword;
    private final LogChannel m_channel = LogChannelFactory.getChannel(NAME);
    private final HostSecurity m_security;
    private final HostSessionManager m_sessions = new HostSessionManager();
    private final HostTransaction m_transaction = new HostTransaction();
    private final Timer m_timer = new Timer("host-scheduler", true);
    private final Map<String, ApplicationClassLoader> m_loaders = new HashMap<String, ApplicationClassLoader>();
    private final Map<List<Object>, TimerTask> m_watches = new ConcurrentHashMap<List<Object>, TimerTask>();
    private final ServletContainerService m_service = new ServletContainerService();
    private volatile Object m_state = STATE_STOPPED;
    private boolean m_destroyed;
    private ServerSocket m_server;
    private ServerSocket m_secureServer;

    /** @param keystore a key store (also used as trust store for client certificates), or null for no TLS */
    public Host(String configFile, String usersFile, String keystore, String keystorePassword) throws IOException
    {
        m_configFile = new File(configFile).getAbsoluteFile();
        m_security = new HostSecurity(usersFile);
        m_keystore = keystore;
        m_keystorePassword = keystorePassword;
    }

    public static void main(String[] args) throws Exception
    {
        final Host host = new Host(System.getProperty("host.config", "conf/servlet-service.xml"),
                                   System.getProperty("host.users", "conf/users.properties"),
                                   System.getProperty("host.keystore"),
                                   System.getProperty("host.keystore.password", "changeit"));
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        host.start(Integer.parseInt(args[0]), Integer.getInteger("host.secure.port", 0).intValue(),
                   Arrays.copyOfRange(args, 1, args.length));
        System.out.println("http://127.0.0.1:" + host.getPort() + "/"
                           + (host.getSecurePort() > 0 ? " https://127.0.0.1:" + host.getSecurePort() + "/" : ""));
        Thread.currentThread().join(); // serve until the JVM is stopped
    }

    /**
     * Starts the service as the kernel does, deploys the web applications ("context-path=war file or directory")
     * and listens (port 0 = a free port).
     */
    public void start(int port, int securePort, String... webApps) throws Exception
    {
        schedule(m_sessions::sweep, 1000, 1000);
        System.setProperty(javax.naming.Context.URL_PKG_PREFIXES, "com.hp.mwlabs.common.naming.spi.url"); // java: URLs
        m_service.setServiceContext(this);
        m_service.initializeService();
        m_service.startService();
        m_state = States.STATE_RUNNING;
        for (String webApp : webApps)
        {
            int eq = webApp.indexOf('=');
            String url = new File(webApp.substring(eq + 1)).getAbsoluteFile().toURI().toString();
            if (!m_service.deployArchives("<web-app url='" + url.replace("&", "&amp;").replace("'", "&apos;")
                                          + "' context-path='" + webApp.substring(0, eq) + "'/>"))
            {
                throw new IllegalArgumentException("not deployed: " + webApp);
            }
        }
        m_server = listen(new ServerSocket(), port, false);
        if (m_keystore != null)
        {
            char[] password = m_keystorePassword.toCharArray();
            KeyStore keys = KeyStore.getInstance(new File(m_keystore), password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keys);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            SSLServerSocket server = (SSLServerSocket)tls.getServerSocketFactory().createServerSocket();
            server.setWantClientAuth(true);
            m_secureServer = listen(server, securePort, true);
        }
    }

    public int getPort()
    {
        return m_server.getLocalPort();
    }

    /** The TLS port, or -1 without a keystore. */
    public int getSecurePort()
    {
        return m_secureServer == null ? -1 : m_secureServer.getLocalPort();
    }

    /** The service, for what the kernel does besides requests (deployArchives, undeployArchives, reconfigureService). */
    public ServletContainerService getService()
    {
        return m_service;
    }

    /** Stops the service as the kernel does; the front end stays and answers 404. */
    public synchronized void stopService() throws ServiceException
    {
        if (m_state.equals(States.STATE_RUNNING))
        {
            m_state = STATE_STOPPED;
            m_service.stopService();
        }
    }

    /** Stops listening, stops and destroys the service. */
    public synchronized void stop()
    {
        try
        {
            for (ServerSocket server : new ServerSocket[] { m_server, m_secureServer })
            {
                if (server != null)
                {
                    server.close();
                }
            }
            stopService();
            if (!m_destroyed)
            {
                m_destroyed = true;
                m_service.destroyService();
            }
        }
        catch (Exception e)
        {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, e);
        }
        m_timer.cancel();
    }

    //------------------------------------------ HTTP front end

    private ServerSocket listen(final ServerSocket server, int port, final boolean secure) throws IOException
    {
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        daemon(() ->
        {
            while (!server.isClosed())
            {
                try
                {
                    final Socket socket = server.accept();
                    daemon(() -> serve(socket, secure));
                }
                catch (IOException e)
                {
                    // closed
                }
            }
        });
        return server;
    }

    private static void daemon(Runnable task)
    {
        Thread thread = new Thread(task, "host");
        thread.setDaemon(true);
        thread.start();
    }

    /** Serves the one request of the connection (tests in this package may serve on their own thread). */
    void serve(Socket socket, boolean secure)
    {
        try (Socket s = socket)
        {
            HttpRequestInputStream in = new HttpRequestInputStream(s.getInputStream());
            HttpResponseOutputStream out = new HttpResponseOutputStream(s.getOutputStream(), in.getProtocol());
            RequestContext request = new RequestContextImpl();
            request.setProperty("$PROTOCOL$", in.getProtocol());
            request.setProperty("$URI$", in.getURI());
            request.setProperty("$METHOD$", in.getMethod());
            request.setProperty("$SCHEME$", secure ? "https" : "http");
            request.setProperty("$SOCKET$", s);
            // the server name and port that the client asked for (Host header), else the local address and port
            String host = in.getHeader("Host");
            if (host == null)
            {
                request.setProperty("$SERVER_NAME$", s.getLocalAddress().getHostAddress());
                request.setProperty("$SERVER_PORT$", s.getLocalPort());
            }
            else
            {
                int colon = host.lastIndexOf(':');
                boolean hasPort = colon > host.lastIndexOf(']');
                request.setProperty("$SERVER_NAME$", hasPort ? host.substring(0, colon) : host);
                request.setProperty("$SERVER_PORT$", hasPort ? Integer.parseInt(host.substring(colon + 1)) : secure ? 443 : 80);
            }
            request.setProperty("$REQUEST_INPUT_STREAM$", in);
            if (secure)
            {
                setSecureProperties(((SSLSocket)s).getSession(), request);
            }
            ResponseContext response = new Response();
            response.setProperty("$RESPONSE_OUTPUT_STREAM$", out);
            int status = 404;
            try
            {
                status = m_service.processRequest(request, response) ? 0 : 404;
            }
            catch (Exception e)
            {
                m_channel.log(LogConstants.LOG_LEVEL_ERROR, e);
                status = 500;
            }
            if (status != 0 && !out.areHeadersWritten())
            {
                out.reset();
                out.setStatusCode(status);
                out.setReasonPhrase(status == 404 ? "Not Found" : "Internal Server Error");
            }
            out.close();
            byte[] rest = new byte[4096];
            while (in.read(rest, 0, rest.length) >= 0)
            {
                // the unread body, so that closing does not reset the connection
            }
        }
        catch (EOFException e)
        {
            // no request
        }
        catch (IOException e)
        {
            m_channel.log(LogConstants.LOG_LEVEL_DEBUG, e);
        }
    }

    private static void setSecureProperties(SSLSession session, RequestContext request) throws IOException
    {
        request.setProperty("$SECURE$", "true");
        String suite = session.getCipherSuite();
        request.setProperty("$CIPHER_SUITE$", suite);
        Matcher bits = Pattern.compile("AES_(\\d+)").matcher(suite);
        if (bits.find() || suite.contains("CHACHA20"))
        {
            request.setProperty("$KEY_SIZE$", suite.contains("CHACHA20") ? "256" : bits.group(1));
        }
        try
        {
            ByteArrayOutputStream der = new ByteArrayOutputStream();
            for (Certificate certificate : session.getPeerCertificates())
            {
                der.write(certificate.getEncoded());
            }
            request.setProperty("$CERTIFICATES$", der.toByteArray());
        }
        catch (SSLPeerUnverifiedException e)
        {
            // no client certificate
        }
        catch (java.security.cert.CertificateEncodingException e)
        {
            throw new IOException(e);
        }
    }

    /** The response context: a property map. */
    private static class Response extends HashMap<String, Object> implements ResponseContext
    {
        public Object getProperty(String key)
        {
            return get(key);
        }

        public void setProperty(String key, Object value)
        {
            put(key, value);
        }

        public boolean hasProperty(String key)
        {
            return containsKey(key);
        }
    }

    //------------------------------------------ ServiceContext, StateProvider, Kernel

    public LogChannel getLogChannel()
    {
        return m_channel;
    }

    public Configuration cloneConfiguration()
    {
        return new FileConfiguration(m_configFile);
    }

    public Object acquireService(Class type, long timeout, Object selector) throws ServiceException
    {
        for (Object service : new Object[] { m_sessions, m_transaction, this })
        {
            if (type.isInstance(service))
            {
                return service;
            }
        }
        throw new ServiceException(CLASS, "noService", type.getName());
    }

    public Object acquireService(String name) throws ServiceException
    {
        if (!ACCESS_PROVIDER_NAME.equals(name))
        {
            throw new ServiceException(CLASS, "noService", name);
        }
        return m_security;
    }

    public void releaseService(Object service)
    {
    }

    public AccessManager getAccessManager()
    {
        return m_security;
    }

    public String getFullName()
    {
        return NAME;
    }

    public Object getAgent()
    {
        return ManagementFactory.getPlatformMBeanServer();
    }

    public Kernel getKernel()
    {
        return this;
    }

    public ConfigurationManager getConfigurationManager()
    {
        return this;
    }

    public Object getState()
    {
        return m_state;
    }

    public String getEmbeddorName()
    {
        return "host";
    }

    /** The service configuration, read from its file when first asked for. */
    private static class FileConfiguration implements Configuration
    {
        private final File m_file;
        private Document m_document;

        FileConfiguration(File file)
        {
            m_file = file;
        }

        public Document getDocument() throws ConfigurationException
        {
            if (m_document == null)
            {
                try (InputStream in = new FileInputStream(m_file))
                {
                    m_document = DomUtils.parseDocument(in);
                }
                catch (Exception e)
                {
                    throw new ConfigurationException(CLASS, "badConfiguration", m_file, e);
                }
            }
            return m_document;
        }

        public void setDocument(Document document)
        {
            m_document = document;
        }

        public URL getURL()
        {
            try
            {
                return m_file.toURI().toURL();
            }
            catch (MalformedURLException e)
            {
                throw new IllegalStateException(e);
            }
        }
    }

    //------------------------------------------ ConfigurationManager: polls last-modified

    public void addConfigurationListener(final ConfigurationListener listener, final URL url, final Object key,
                                         int frequency)
    {
        final long[] modified = { lastModified(url) };
        TimerTask watch = schedule(() ->
        {
            long now = lastModified(url);
            if (now != modified[0])
            {
                modified[0] = now;
                listener.configurationModified(null, key);
            }
        }, frequency * 1000L, frequency * 1000L);
        TimerTask old = m_watches.put(Arrays.asList(listener, String.valueOf(url), key), watch);
        if (old != null)
        {
            old.cancel();
        }
    }

    public void removeConfigurationListener(ConfigurationListener listener, URL url, Object key)
    {
        TimerTask watch = m_watches.remove(Arrays.asList(listener, String.valueOf(url), key));
        if (watch != null)
        {
            watch.cancel();
        }
    }

    private static long lastModified(URL url)
    {
        try
        {
            return "file".equals(url.getProtocol()) ? new File(url.toURI()).lastModified()
                                                     : url.openConnection().getLastModified();
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    //------------------------------------------ Scheduler (java.util.Timer)

    public TimerTask schedule(final Runnable task, long delay, long period)
    {
        TimerTask timerTask = new TimerTask()
        {
            public void run()
            {
                try
                {
                    task.run();
                }
                catch (RuntimeException e)
                {
                    m_channel.log(LogConstants.LOG_LEVEL_ERROR, e);
                }
            }
        };
        if (period > 0)
        {
            m_timer.schedule(timerTask, delay, period);
        }
        else
        {
            m_timer.schedule(timerTask, delay);
        }
        return timerTask;
    }

    //------------------------------------------ ApplicationClassLoaderManager

    /** One loader per application name and id; its class path is the optional packages' jars. */
    public synchronized ClassLoader getApplicationClassLoader(String appName, String appId, OptionalPackage[] packages)
    {
        String key = appName + "/" + appId;
        ApplicationClassLoader loader = m_loaders.get(key);
        if (loader == null)
        {
            List<URL> urls = new ArrayList<URL>();
            for (OptionalPackage p : packages == null ? new OptionalPackage[0] : packages)
            {
                if (p.getImplementationURL() != null)
                {
                    urls.add(p.getImplementationURL());
                }
            }
            loader = new ApplicationClassLoader(urls.toArray(new URL[0]), ServletContainerService.class.getClassLoader());
            m_loaders.put(key, loader);
        }
        return loader;
    }

    //------------------------------------------ URIRegistry: the J2EE DTDs answered locally

    public EntityResolver getEntityResolver(String registryName)
    {
        return this;
    }

    public InputSource resolveEntity(String publicId, String systemId)
    {
        boolean j2ee = publicId != null && publicId.startsWith("-//Sun Microsystems, Inc.//DTD ");
        return j2ee ? new InputSource(new StringReader("")) : null;
    }
}
