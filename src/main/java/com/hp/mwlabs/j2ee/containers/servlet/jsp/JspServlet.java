/*
 * Serves JSP pages as a plain servlet, turning each requested page path into a generated servlet
 * class that is translated, compiled, loaded and initialised on demand. init reads the
 * configuration and starts a daemon timer whose monitor re-reads it and, in asynchronous
 * whenChanged mode, flags pages whose dependent resources were modified after a recorded time. For
 * each request, _service resolves the JSP path, fetches the per-path JspPageDescriptor from a
 * shared map, and applies the recompile policy under that descriptor's lock before running the
 * page. The page runs behind JSP request and response wrappers slotted into the caller's wrapper
 * chain, and a catch or finally block takes them out again on every exit. Messages go to the
 * servlet context log through resource bundles, filtered by a configurable threshold.
 */
package com.hp.mwlabs.j2ee.containers.servlet.jsp;

import com.hp.mwlabs.j2ee.containers.servlet.jsp.tagext.TagLibraryInfoImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.ServletResponse;
import javax.servlet.ServletResponseWrapper;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.jsp.JspPage;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Holds state shared by all requests: configuration fields written both by init and by the timer
 * thread, the path-to-descriptor map, and one JspClassLoader that is replaced whenever an already
 * loaded page is rebuilt.
 */
public class JspServlet implements Servlet
{
	// implementation
	
	public static final String CLASS      = JspServlet.class.getName();
	
	/**
	 * Used when the refresh init parameter is missing or not an integer; init multiplies it by
	 * 1000 for the timer, so 60 becomes 60000 ms.
	 */
	private static final int    DEFAULT_CONFIGURATION_REFRESH_RATE = 60;  // seconds
	
	// message keys

	private static final String MESSAGE_INIT                   = "init";
	/**
	 * Each key is looked up in the resource bundle named by the class passed to log; a key missing
	 * from that bundle makes logImpl drop the message without any error.
	 */
	private static final String MESSAGE_INITED                 = "inited";
	private static final String MESSAGE_INVALID_VALUE          = "invalidValue";
	private static final String MESSAGE_CHECKING_JSP           = "checkingJSP";
	private static final String MESSAGE_TRANSLATING_JSP        = "translatingJSP";
	private static final String MESSAGE_LOADING_JSP            = "loadingJSP";
	private static final String MESSAGE_MONITER_ACTIVATED      = "moniterActivated";
	private static final String MESSAGE_REFRESHING_CONFIG      = "refreshingConfig";
	private static final String MESSAGE_CHECKING_ALL_JSPS      = "checkingAllJSPs";
	private static final String MESSAGE_JSP_NEEDS_RECOMPILE    = "JSPNeedsRecompile";
	private static final String MESSAGE_MONITER_FINISHED       = "moniterFinished";
	private static final String MESSAGE_NO_LOG_LEVEL           = "noLogLevel";
	private static final String MESSAGE_SETTING_LOG_LEVEL      = "settingLogLevel";
	private static final String MESSAGE_INVALID_PRECOMPILE_VALUE = "invalidPrecompileValue";

	// log levels

	private static final int LOG_LEVEL_NONE                    = 0;
	/**
	 * Ordered so logImpl can filter with level >= threshold; the values also index s_levels, so
	 * they must stay contiguous from 0 to 6.
	 */
	private static final int LOG_LEVEL_FLOW                    = 1;
	private static final int LOG_LEVEL_DEBUG                   = 2;
	private static final int LOG_LEVEL_INFO                    = 3;
	private static final int LOG_LEVEL_WARNING                 = 4;
	private static final int LOG_LEVEL_ERROR                   = 5;
	private static final int LOG_LEVEL_CRITICAL                = 6;

	/**
	 * Request parameter read in _service: "true" translates the page without running it, "false"
	 * or empty runs it normally, anything else gets a 500 error; the parameter is ignored under
	 * the never policy.
	 */
	private static final String JSP_PRECOMPILE = "jsp_precompile";

	/**
	 * getConfigurationValues maps any case variant of the init parameter onto these exact
	 * instances, so m_recompilePolicy only ever holds one of them or null.
	 */
	private static final String RECOMPILE_POLICY_NEVER               = "never";
	private static final String RECOMPILE_POLICY_FIRST_REQUEST_IF_NEEDED   = "firstRequestIfNeeded";
	private static final String RECOMPILE_POLICY_FIRST_REQUEST_ALWAYS = "firstRequestAlways";	
	private static final String RECOMPILE_POLICY_WHEN_CHANGED        = "whenChanged";
	/**
	 * The check-mode field is compared with == in _service and in the monitor, which matches only
	 * because getConfigurationValues stores these constant instances rather than the
	 * init-parameter strings.
	 */
	private static final String RECOMPILE_CHECK_MODE_SYNCHRONOUS   = "synchronous";
	private static final String RECOMPILE_CHECK_MODE_ASYNCHRONOUS  = "asynchronous";

	/**
	 * Indexed by the LOG_LEVEL constants: getThreshold(String) matches names against it
	 * case-insensitively and logImpl uses it as the message prefix, e.g. level 4 is written as
	 * "Warning: ".
	 */
	private static final String[] s_levels = {
		"None",
		"Flow",
		"Debug",
		"Info",
		"Warning",
		"Error",
		"Critical"
	};

	/** Attribute for servlet path return for include request  */

	public static final String ATTR_SERVLET_PATH = "javax.servlet.include.servlet_path";

	/** Attribute for path info return for include request */

	public static final String ATTR_PATH_INFO = "javax.servlet.include.path_info";

	// configuration

	public static final String INIT_PARAM_NAME_WORK_DIR = "com.hp.servlet.jsp.workdir";

	
	// attributes

	private ServletConfig         m_config = null;
	/**
	 * Set in init and cleared in destroy; logImpl writes nothing while it is null.
	 */
	private ServletContext        m_application = null;
	private JspContainerRuntimeEnvironment m_runtimeEnvironment;
	/**
	 * Starts at Info, so messages logged during configuration before the log-level parameter is
	 * read are filtered at that level.
	 */
	private int                   m_threshold = LOG_LEVEL_INFO;

	/**
	 * Parent loader for every JspClassLoader created here; comes from a context attribute or this
	 * class's own loader.
	 */
	private ClassLoader           m_classLoader = null;

	/**
	 * Returned to translators through JspPageDescriptor.getClassPath.
	 */
	private String                m_classPath = null;
	/**
	 * Filled lazily from the java.ext.dirs system property the first time any descriptor asks,
	 * then shared by all descriptors.
	 */
	private String                m_extDirs;

	/**
	 * Both hold one of the RECOMPILE constants after getConfigurationValues; the timer thread
	 * rewrites them while request threads read them.
	 */
	private String                m_recompilePolicy = null;
	private String                m_recompileCheckMode = null;
	/**
	 * Null when the init parameter is absent; pushed into the page's JspTranslator before every
	 * translation.
	 */
	private String                m_javaCompiler = null;
	private boolean               m_useSourcepath;

	/**
	 * Work directory taken from a servlet-context attribute; compiled class files are looked up
	 * under it and the class loaders and translators are pointed at it.
	 */
	private File                  m_directory = null;

	/**
	 * Each is true only when its init parameter equals "true" ignoring case, since Boolean.valueOf
	 * gives false for null or any other text.
	 */
	private boolean               m_keepXml = false;
	private boolean               m_keepJava = false;
	private boolean               m_keepClass = false;
	/**
	 * Seconds between monitor runs; re-read on every refresh, but only the value read in init sets
	 * the timer period.
	 */
	private int                   m_refreshRate;

	/**
	 * Maps each JSP path to its single JspPageDescriptor; getDescriptor and the monitor's snapshot
	 * synchronize on the map itself.
	 */
	private HashMap               m_descriptors = null;
	/**
	 * Defines the generated page classes; loadClass swaps in a new instance before reloading a
	 * page that was already loaded, and Class.forName in _service resolves existing class files
	 * through whichever instance is current.
	 */
	private JspClassLoader        m_jspClassLoader = null;
	/**
	 * Daemon timer running JspServletMonitor; destroy cancels it before clearing anything else.
	 */
	private Timer                 m_timer = null;
	
	/**
	 * Tag library cache shared by all descriptors, keyed by prefix + "/" + uri, never emptied here
	 * and guarded by its own lock.
	 */
	private HashMap               m_tagLibInfo = new HashMap();

	// helper classes
	
	private class JspPageDescriptor implements TranslatorContext
	{
		/**
		 * Per-path state for one JSP: derived package and class names, the loaded JspPage, request
		 * counters, a translator reused across rebuilds, the resources the page depends on and the
		 * time they are compared against. It is also the TranslatorContext for translations and
		 * the lock _service holds while loading or rebuilding that page.
		 */
		private String              m_path;
		private String              m_packageName;
		private String              m_className;
		private String              m_name;
		private JspPage             m_page;
		/**
		 * m_currentCount tracks requests in flight and m_totalCount finished ones; isFirstRequest
		 * relies on the total staying 0 until a request ends.
		 */
		private int                 m_currentCount;
		private long                m_totalCount;
		private JspTranslator       m_translator;
		/**
		 * m_urls lists the resources the page was built from; m_time is the baseline their times
		 * are checked against, -1 until a class file time or load time is recorded; m_changed
		 * stays true once set until translate clears it.
		 */
		private URL[]               m_urls;
		private long                m_time;
		private boolean             m_changed;
		private boolean             m_isFirst;

		/**
		 * The full class name is package + "." + class, or just the class name when the package is
		 * null; e.g. package "p" and class "C" give "p.C".
		 */
		public JspPageDescriptor(String path)
		{
			m_path = path;
			m_packageName = JspUtils.getServletPackageNameForJspPath(m_path);
			m_className = JspUtils.getServletClassNameForJspPath(m_path);
			m_name = ( m_packageName != null ? m_packageName + "." : "" ) + m_className;
			m_page = null;
			m_currentCount = 0;
			m_totalCount = 0;
			m_translator = null;
			m_urls = null;
			m_time = -1;
			m_changed = false;
			m_isFirst = true;
		}

		public String getPath()
		{
			return m_path;
		}

		public String getPackageName()
		{
			return m_packageName;
		}
		
		public String getClassName()
		{
			return m_className;
		}
		
		public String getName()
		{
			return m_name;
		}
		
		public void setPage(JspPage page)
		{
			m_page = page;
		}
		
		public JspPage getPage()
		{
			return m_page;
		}
		
		public void setURLs(URL[] urls)
		{
			m_urls = urls;
		}
		
		/**
		 * _service calls endRequest in a finally block, so the in-flight count drops and the total
		 * grows even when the page throws.
		 */
		public void beginRequest()
		{
			m_currentCount++;
		}
		
		public void endRequest()
		{
			m_currentCount--;
			m_totalCount++;
		}
		
		/**
		 * The first-request branches in _service clear m_isFirst as soon as a page is loaded, so
		 * requests waiting on the descriptor lock see false on their re-check before any request
		 * has finished.
		 */
		public boolean isFirstRequest()
		{
			boolean firstRequest = false;
			
			if ( m_totalCount == 0 )
			{
				firstRequest = true;
			}

			return firstRequest && m_isFirst;
		}
		
		public void setFirstRequest(boolean isFirst)
		{
			m_isFirst = isFirst;
		}
		
		/**
		 * Marks the page changed when any dependent resource was modified after m_time, or when
		 * reading its time fails. It does nothing until a positive baseline and a non-empty URL
		 * list exist, and stops at the first hit. Example: m_time 1000 with URLs dated 900 and
		 * 1500 sets m_changed at the second URL. The flag is sticky, so later calls return true
		 * without touching the resources until translate clears it.
		 */
		public boolean checkURLs()
		{
			if ( m_time > 0 && m_changed == false && m_urls != null && m_urls.length > 0 )
			{
				for ( int i = 0; i < m_urls.length && m_changed == false; i++ )
				{
					try
					{
						if ( getLastModified(m_urls[i]) > m_time )
						{
							m_changed = true;
						}
					}
					catch ( Exception e )
					{
						// An unreadable or vanished resource counts as a change, so the page is
						// rebuilt on its next request under whenChanged.
						m_changed = true;
					}
				}
			}
			
			return m_changed;
		}
		
		/**
		 * Returns a time in milliseconds for a jar entry or any other URL; exceptions go back to
		 * checkURLs, which treats them as a change.
		 */
		protected long getLastModified(URL url) throws IOException
		{
			URLConnection urlConnection = url.openConnection();

			if ( urlConnection instanceof JarURLConnection )
			{
				JarURLConnection jarURLConnection = (JarURLConnection)urlConnection;
				
				// For jar URLs the entry's own time is used rather than the archive file's.
				return jarURLConnection.getJarEntry().getTime();
			}
			else
			{
				// A value of 0 means the time is unknown; it never exceeds a positive m_time, so
				// such a resource reads as unchanged.
				long lastModified = urlConnection.getLastModified();

				// the look-up opens the resource: close it again
				try
				{
					urlConnection.getInputStream().close();
				}
				catch ( IOException e )
				{
					// there was nothing to open
				}

				return lastModified;
			}
		}

		/**
		 * With a page loaded this only reports the flag set by checkURLs. With no page yet it
		 * relies on the class file on disk: its time becomes the baseline, the JSP is translated
		 * to XML to collect the resources it depends on, and those are checked against that time.
		 * A missing class file, a missing JSP or a translation error each report true so the
		 * caller rebuilds.
		 */
		public boolean needsRecompile()
		{
			if ( m_page != null )
			{
				return m_changed;
			}
			else
			{
				Vector urlVector = new Vector();
				URL[]  urls = null;

				String baseFileName = JspUtils.getBaseFileName(m_packageName, m_className, m_directory);
				File classFile = new File(baseFileName + ".class");

				if ( classFile.isFile() )
				{
					// The class file time serves as the baseline until initJsp replaces it with
					// the load time.
					m_time = classFile.lastModified();

					// Only the URLs gathered by this translation are used here.
					JspToXmlTranslator translator = new JspToXmlTranslator(this);
					
					try
					{
						translator.translate(m_path);
						
						URL[] theseUrls = (URL[]) translator.getURLs().toArray(new URL[0]);

						for ( int i = 0; i < theseUrls.length; i++ )
						{
							urlVector.add(theseUrls[i]);
						}
						
						urls = new URL[urlVector.size()];
						
						for ( int i = 0; i < urlVector.size(); i++ )
						{
							urls[i] = (URL) urlVector.elementAt(i);
						}

						setURLs(urls);

						return checkURLs();
					}
					catch ( FileNotFoundException fnfe )
					{
						// A JSP that cannot be read or translated is reported as needing a
						// rebuild; the rebuild then raises the real error as a 404 or a
						// ServletException.
						return true;
					}
					catch ( TranslatorException te )
					{
						return true;
					}
				}
				else
				{
					return true;
				}
			}
		}		
		
		/**
		 * True only when no page is loaded and no compiled class file exists in the work
		 * directory.
		 */
		public boolean needsCompile()
		{
			if ( m_page != null )
			{
				return false;
			}
			else
			{
				return !classExists();
			}
		}
		
		protected boolean classExists()
		{
			
			String baseFileName = JspUtils.getBaseFileName(m_packageName, m_className, JspServlet.this.m_directory);
			File classFile = new File(baseFileName + ".class");

			return classFile.isFile();
		}
		
		/**
		 * Reuses one JspTranslator per page but pushes the current configuration into it on every
		 * call, so values refreshed by the monitor apply at the next translation. On success it
		 * replaces the dependency list and clears m_changed; the returned bytes are what loadClass
		 * passes to the class loader.
		 */
		public byte[] translate(HttpServletRequest request, HttpServletResponse response) throws TranslatorException, FileNotFoundException
		{
			if ( m_translator == null )
			{
				m_translator = new JspTranslator(this);
			}
			
			m_translator.setJavaCompiler(m_javaCompiler);
			m_translator.setUseSourcepath(m_useSourcepath);
			m_translator.setDirectory(m_directory);
			m_translator.setKeepXml(m_keepXml);
			m_translator.setKeepJava(m_keepJava);
			m_translator.setKeepClass(m_keepClass);

			byte[] bytes = m_translator.translate(m_path, m_packageName, m_className);

			m_urls = m_translator.getURLs();
			m_changed = false;

			return bytes;
		}
		
		/**
		 * Called by initJsp with the load time, which becomes the baseline for later checkURLs
		 * calls.
		 */
		public void setTime(long time)
		{
			m_time = time;
		}
		// TranslatorContext implementation

		public URL getResource(String path)
		{
			// Resolves paths through the servlet context; a malformed path gives null, the same as
			// a missing resource.
			URL resource = null;

			try
			{
				resource = m_application.getResource(path);
			}
			catch ( MalformedURLException me )
			{
				resource = null;
			}

			return resource;
		}

		public String getClassPath()
		{
			return m_classPath;
		}
		
		public String getExtDirs()
		{
			if ( m_extDirs == null )
			{
				m_extDirs = System.getProperty("java.ext.dirs");
			}
			
			return m_extDirs;
		}
		
		/**
		 * Returns the cached TagLibraryInfoImpl for this prefix and URI, building it on the first
		 * request for that pair. One URI under two prefixes gives two entries, e.g. keys "a/u" and
		 * "b/u". A constructor failure stores nothing, so the next call tries again.
		 */
		public TagLibraryInfoImpl getTagLibraryInfo(String prefix, String uri)
			throws MalformedURLException, ParserConfigurationException, IOException, SAXException
		{
			TagLibraryInfoImpl tagLibraryInfo;

			// pages are translated at the same time, each locking only its own descriptor
			synchronized ( m_tagLibInfo )
			{
				tagLibraryInfo = (TagLibraryInfoImpl)m_tagLibInfo.get(prefix + "/" +uri);

				if ( tagLibraryInfo == null )
				{
					tagLibraryInfo = new TagLibraryInfoImpl(prefix, uri, m_runtimeEnvironment);
					m_tagLibInfo.put(prefix + "/" + uri, tagLibraryInfo);
				}
			}
	    	
	    	return tagLibraryInfo;
		}
	}

	/**
	 * Timer task that re-reads configuration and, only for asynchronous checking with the
	 * whenChanged policy, flags changed pages. It only sets flags through checkURLs; translation
	 * and reloading stay on request threads.
	 */
	private static class JspServletMonitor extends TimerTask
	{
		/**
		 * Shadows the outer CLASS, so the monitor's messages come from the resource bundle named
		 * after this nested class.
		 */
		public final String CLASS = JspServletMonitor.class.getName();

		private final JspServlet jspServlet;
		
		public JspServletMonitor(JspServlet servlet)
		{
			jspServlet = servlet;
		}
		
		public void run()
		{			
			jspServlet.log(LOG_LEVEL_DEBUG, CLASS, MESSAGE_MONITER_ACTIVATED);
			
			//
			// refresh the configuration values.
			//
			
			jspServlet.log(LOG_LEVEL_DEBUG, CLASS, MESSAGE_REFRESHING_CONFIG);
			// Runs on the timer thread, so policy, mode, paths and the log threshold can change
			// between two requests.
			jspServlet.getConfigurationValues();
			
			//			
			// we must go through all the jsps and check to see if they need to be recompiled.
			//
			// to be safe, copy the descriptors and then loop through the copy.
			//

			if ( jspServlet.m_recompileCheckMode == JspServlet.RECOMPILE_CHECK_MODE_ASYNCHRONOUS && jspServlet.m_recompilePolicy.equals(JspServlet.RECOMPILE_POLICY_WHEN_CHANGED) )
			{
				jspServlet.log(LOG_LEVEL_INFO, CLASS, MESSAGE_CHECKING_ALL_JSPS);

				ArrayList descriptors = new ArrayList();
			
				// The map lock is held only while copying; the resource checks below run without
				// it, so getDescriptor is not held up by slow look-ups.
				synchronized ( jspServlet.m_descriptors )
				{
					Iterator iter = jspServlet.m_descriptors.keySet().iterator();
					
					while (iter.hasNext())
					{
						descriptors.add(jspServlet.m_descriptors.get(iter.next()));
					}
				}
				
				if ( descriptors.size() > 0 )
				{
					for ( int i = 0; i < descriptors.size(); i++ )
					{
						JspPageDescriptor descriptor = (JspPageDescriptor)descriptors.get(i);
						// Only the descriptor's flag is set; needsRecompile then returns true on
						// that page's next request and _service rebuilds it.
						if ( descriptor.checkURLs() )
						{
							jspServlet.log(LOG_LEVEL_INFO, CLASS, MESSAGE_JSP_NEEDS_RECOMPILE, descriptor.getPath());		
						}
					}

					descriptors.clear();
					descriptors = null;
				}
			}
						
			jspServlet.log(LOG_LEVEL_DEBUG, CLASS, MESSAGE_MONITER_FINISHED);			
		}
	}
	
	// Servlet implementation

	public void init(ServletConfig config) throws ServletException
	{
		// save config and application

		m_config = config;
		// Must run before service, since it sets the context, configuration, descriptor map, class
		// loader and timer that later calls use. Configuration is read before the timer is built
		// because the period comes from m_refreshRate; a rate of zero or less makes Timer.schedule
		// throw IllegalArgumentException and init fails.
		m_application = m_config.getServletContext();

		// getting ready to initialize

		log(LOG_LEVEL_DEBUG, CLASS, MESSAGE_INIT);

		// get configuration value values (once to get refresh rate)

		getConfigurationValues();

		// allocate descriptors and class loader

		m_descriptors = new HashMap();
		// Created with the configured parent and work directory; loadClass builds replacements the
		// same way.
		m_jspClassLoader = new JspClassLoader(m_classLoader);
		m_jspClassLoader.setWorkDir(m_directory);
		
		// set up timer to check for when the jsp changes

		m_timer = new Timer(true);
		// The first run comes one full period after init, e.g. 60 s with the default rate; the
		// true argument makes the timer thread a daemon.
		m_timer.schedule(new JspServletMonitor(this), m_refreshRate * 1000, m_refreshRate * 1000);
	
		// done with init

		log(LOG_LEVEL_DEBUG, CLASS, MESSAGE_INITED);
	}

	public ServletConfig getServletConfig()
	{
		return m_config;
	}

	public String getServletInfo()
	{
      return "Default Jsp Servlet";
	}

	/**
	 * Accepts only HTTP requests and responses; anything else fails the cast.
	 */
	public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException
	{	
		_service((HttpServletRequest)req, (HttpServletResponse)res);
	}
	
	/**
	 * Runs one request: resolves the page's descriptor, optionally checks its dependencies,
	 * handles jsp_precompile, loads or rebuilds the page according to the recompile policy, and
	 * finally runs it. Each load path re-checks its condition inside synchronized(descriptor), so
	 * concurrent first requests to one page build it once while other pages proceed in parallel.
	 * Exceptions other than ServletException and IOException are printed and wrapped in
	 * ServletException.
	 */
	protected void _service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
            // Null until the page runs; the unwrap helpers ignore null, so cleanup after an early
            // failure leaves the caller's chain untouched.
            HttpServletRequestWrapper requestWrapper = null;
            HttpServletResponseWrapper responseWrapper = null;
            // set once the wrappers have been removed after a failure
            boolean cleanedUp = false;

            try
            {
                String jspPath = getPathToJsp(req);
                JspPageDescriptor descriptor = getDescriptor(jspPath);
                // Read before any lock is taken; the policy branches reassign it, and on a rebuild
                // this older instance is the one loadClass destroys.
                JspPage page = descriptor.getPage();
                String requestedPrecompile = null;
                boolean preCompiled = false;
                boolean preCompileError = false;
                byte[] bytes = null;
                Class claz = null;
                String jspName = descriptor.getName();

                // Synchronous mode does on each request what the monitor does on its timer, so a
                // change is seen at once; it applies only to loaded pages because needsRecompile
                // handles unloaded ones itself.
                if ( page != null && m_recompileCheckMode == RECOMPILE_CHECK_MODE_SYNCHRONOUS
                        && m_recompilePolicy.equals(RECOMPILE_POLICY_WHEN_CHANGED) )
                {
                    log(LOG_LEVEL_INFO, CLASS, MESSAGE_CHECKING_JSP, jspName);
                    descriptor.checkURLs();
                }

                requestedPrecompile = req.getParameter(JSP_PRECOMPILE);

                if ( m_recompilePolicy.equals(RECOMPILE_POLICY_NEVER) == false )
                {
                    // Only "true", "false" and the empty string are accepted; e.g. "yes" gets a
                    // 500 response and the page is not run.
                    if ( requestedPrecompile != null
                            && (requestedPrecompile.equals("true") == false && requestedPrecompile.equals("false") == false)
                            && requestedPrecompile.equals("") == false )
                    {
                        // Setting this keeps every policy branch and the page run below from
                        // executing, so the request ends with the error response already sent.
                        preCompileError = true;

                        try
                        {
                            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Invalid value \"" + requestedPrecompile
                                    + "\" specified for \"" + JSP_PRECOMPILE
                                    + "\" in the request.  Must be either \"true\" or \"false\".");
                        }
                        catch ( IOException ignored )
                        {
                        }
                    }
                    else if ( requestedPrecompile != null && requestedPrecompile.equals("true") )
                    {
                        // Precompiling translates the page under its lock but does not load or run
                        // it; the returned bytes are discarded, so a later normal request still
                        // loads a class through its policy branch.
                        preCompiled = true;

                        try
                        {
                            synchronized ( descriptor )
                            {
                                log(LOG_LEVEL_INFO, CLASS, "preCompilingJSP", descriptor.getName());
                                translate(descriptor, req, res);
                            }
                        }
                        catch ( FileNotFoundException fnfe )
                        {
                            // A missing JSP source ends the request with 404; the finally block
                            // still does the cleanup.
                            res.sendError(HttpServletResponse.SC_NOT_FOUND, "Not Found: " + jspPath);
                            return;
                        }
                    }
                }

                //
                // handle first time as necessary.
                //

                if ( m_recompilePolicy.equals(RECOMPILE_POLICY_NEVER) && !preCompiled && !preCompileError )
                {
                    // never means don't recompile ever.

                    if ( descriptor.getPage() == null )
                    {
                        // Checked again under the descriptor lock so only one request loads the
                        // class; this policy only loads a class already compiled in the work
                        // directory and never translates.
                        synchronized ( descriptor )
                        {
                            if ( descriptor.getPage() == null )
                            {
                                try
                                {
                                    log(LOG_LEVEL_INFO, CLASS, MESSAGE_LOADING_JSP, descriptor.getName());
                                    // A class absent from the work directory fails this request
                                    // with a ServletException; nothing is stored, so the next
                                    // request tries again.
                                    claz = Class.forName(descriptor.getName(), true, m_jspClassLoader);
                                    page = initJsp( descriptor, claz );
                                    descriptor.setPage(page);
                                }
                                catch ( ClassNotFoundException cnfe )
                                {
                                    throw new ServletException(cnfe);
                                }
                            }
                            else
                            {
                                page = descriptor.getPage();
                            }
                        }
                    }
                }
                else if ( m_recompilePolicy.equals(RECOMPILE_POLICY_FIRST_REQUEST_ALWAYS) && !preCompiled && !preCompileError )
                {
                    // recompile each and every jsp the first time through 

                    if ( descriptor.isFirstRequest() )
                    {
                        // The first request after startup always retranslates and reloads, even
                        // when a current class file exists; later requests reuse the page without
                        // any check.
                        synchronized ( descriptor )
                        {
                            if ( descriptor.isFirstRequest() )
                            {
                                try
                                {
                                    bytes = translate(descriptor, req, res);
                                    // loadClass destroys the earlier page, if one was loaded,
                                    // before defining the new class.
                                    claz = loadClass(page, descriptor, bytes);
                                    page = initJsp(descriptor, claz);
                                    descriptor.setPage(page);
                                    descriptor.setFirstRequest(false);
                                }
                                catch ( FileNotFoundException fnfe )
                                {
                                    res.sendError(HttpServletResponse.SC_NOT_FOUND, "Not Found: " + jspPath);
                                    return;
                                }
                            }
                            else
                            {
                                page = descriptor.getPage();
                            }
                        }
                    }
                    else
                    {
                        page = descriptor.getPage();
                    }
                }
                else if ( m_recompilePolicy.equals(RECOMPILE_POLICY_FIRST_REQUEST_IF_NEEDED) && !preCompiled && !preCompileError )
                {
                    // recompile each first time if it needs compiling.

                    if ( descriptor.isFirstRequest() )
                    {
                        synchronized ( descriptor )
                        {
                            // Rebuilds only when the class file is missing or older than a
                            // dependency; otherwise the existing class is loaded as is. Either way
                            // the first-request flag is cleared, so this page is never checked
                            // again.
                            if ( descriptor.isFirstRequest() && (descriptor.needsRecompile() || descriptor.needsCompile()) )
                            {
                                try
                                {
                                    bytes = translate(descriptor, req, res);
                                    claz = loadClass(page, descriptor, bytes);
                                    page = initJsp(descriptor, claz);
                                    descriptor.setPage(page);
                                    descriptor.setFirstRequest(false);
                                }
                                catch ( FileNotFoundException fnfe )
                                {
                                    res.sendError(HttpServletResponse.SC_NOT_FOUND, "Not Found: " + jspPath);
                                    return;
                                }
                            }
                            else if ( descriptor.isFirstRequest() )
                            {
                                log(LOG_LEVEL_INFO, CLASS, MESSAGE_LOADING_JSP, descriptor.getName());
                                // ClassNotFoundException is not caught here; the outer catch turns
                                // it into a ServletException.
                                claz = Class.forName(descriptor.getName(), true, m_jspClassLoader);
                                page = initJsp( descriptor, claz );
                                descriptor.setPage(page);
                                descriptor.setFirstRequest(false);
                            }
                            else
                            {
                                page = descriptor.getPage();
                            }
                        }
                    }
                    else
                    {
                        page = descriptor.getPage();
                    }
                }
                else if ( m_recompilePolicy.equals(RECOMPILE_POLICY_WHEN_CHANGED) && !preCompiled && !preCompileError )
                {
                    // recompile a jsp when it needs compiling or the underlying jsps have changed.

                    if ( descriptor.isFirstRequest() || descriptor.needsRecompile() || descriptor.needsCompile() )
                    {
                        // The unsynchronized test lets requests for a loaded, unchanged page skip
                        // the lock; inside it the conditions are re-evaluated, and since translate
                        // clears m_changed, a rebuild finished by another thread is not repeated.
                        synchronized ( descriptor )
                        {
                            if ( descriptor.needsRecompile() || descriptor.needsCompile() )
                            {
                                try
                                {
                                    bytes = translate(descriptor, req, res);
                                    claz = loadClass(page, descriptor, bytes);
                                    page = initJsp(descriptor, claz);
                                    descriptor.setPage(page);
                                    descriptor.setFirstRequest(false);
                                }
                                catch ( FileNotFoundException fnfe )
                                {
                                    res.sendError(HttpServletResponse.SC_NOT_FOUND, "Not Found: " + jspPath);
                                    return;
                                }
                            }
                            else if ( descriptor.isFirstRequest() )
                            {
                                // Reached on a first request when a compiled class is current: it
                                // is loaded without translation and initJsp records the new
                                // baseline time.
                                log(LOG_LEVEL_INFO, CLASS, MESSAGE_LOADING_JSP, descriptor.getName());
                                claz = Class.forName(descriptor.getName(), true, m_jspClassLoader);
                                page = initJsp( descriptor, claz );
                                descriptor.setPage(page);
                                descriptor.setFirstRequest(false);
                            }
                            else
                            {
                                page = descriptor.getPage();
                            }
                        }
                    }
                    else
                    {
                        page = descriptor.getPage();
                    }
                }

                //
                // unless we're pre-compiling, run the page.
                //

                if ( preCompiled == false && preCompileError == false )
                {
                    // This JspIdentifier state is reset on every exit by either a catch block or
                    // the finally block below.
                    JspIdentifier.setExecutingJsp(true);
                    JspIdentifier.setJsp();

                    // count the request.

                    descriptor.beginRequest();

                    // wrap the request and response

                    requestWrapper = wrapRequest(req);
                    // Both wrappers are inserted into any existing wrapper chain rather than
                    // replacing it; see wrapRequest.
                    responseWrapper = wrapResponse(res);

                    try
                    {
                        // send the request

                        page.service(requestWrapper, responseWrapper);
                    }
                    catch ( ServletException se )
                    {
                        // ServletException and IOException pass through unchanged; anything else,
                        // errors included, is printed and wrapped.
                        throw se;
                    }
                    catch ( IOException ie )
                    {
                        throw ie;
                    }
                    catch ( Throwable t )
                    {
                        t.printStackTrace();
                        throw new ServletException(t);
                    }
                    finally
                    {
                        // Runs even if the page throws, so the two counters stay balanced.
                        descriptor.endRequest();
                    }
                }
            }
            catch ( ServletException se )
            {
                // Each catch cleans up before rethrowing; the finally block covers normal
                // completion and the early returns after sendError.
                unwrapRequest(requestWrapper);
                unwrapResponse(responseWrapper);
                JspIdentifier.setExecutingJsp(false);
                JspIdentifier.unsetJsp();
                cleanedUp = true;
                throw se;
            }
            catch ( IOException ie )
            {
                unwrapRequest(requestWrapper);
                unwrapResponse(responseWrapper);
                JspIdentifier.setExecutingJsp(false);
                JspIdentifier.unsetJsp();
                cleanedUp = true;
                throw ie;
            }
            catch ( Throwable t )
            {
                unwrapRequest(requestWrapper);
                unwrapResponse(responseWrapper);
                JspIdentifier.setExecutingJsp(false);
                JspIdentifier.unsetJsp();
                cleanedUp = true;
                t.printStackTrace();
                throw new ServletException(t);
            }
            finally
            {
                if ( cleanedUp == false )
                {
                    unwrapRequest(requestWrapper);
                    unwrapResponse(responseWrapper);
                    JspIdentifier.setExecutingJsp(false);
                    JspIdentifier.unsetJsp();
                }
            }
    }

	/**
	 * Places a JspRequestWrapper directly above the original request. A request that is not a
	 * wrapper is simply wrapped and that wrapper returned. For a chain, the loop walks down to the
	 * innermost wrapper, a JspRequestWrapper is slotted in beneath it unless it already is one,
	 * and that innermost wrapper is returned; e.g. for W1 over a plain request the JSP wrapper
	 * goes under W1 and W1 is returned.
	 */
	protected HttpServletRequestWrapper wrapRequest(HttpServletRequest req)
	{
		HttpServletRequestWrapper requestWrapper = null;

		if ( req instanceof HttpServletRequestWrapper )
		{
			HttpServletRequestWrapper hsrw = (HttpServletRequestWrapper)req;
			ServletRequest sreq = hsrw.getRequest();
			HttpServletRequestWrapper parent = hsrw;

			//
			// navigate down the chain of request wrappers while saving the lowest level wrapper.
			//

			while (sreq instanceof HttpServletRequestWrapper)
			{
				// hsrw and parent end on the innermost wrapper and sreq on the request it holds;
				// each level takes two passes, because sreq is first re-read from the previous
				// wrapper before advancing.
				hsrw = (HttpServletRequestWrapper)sreq;
				sreq = parent.getRequest();
				parent = hsrw;
			}

			//
			// if this wrapper isn't a jsp, wrap it here.
			//

			if ( !(hsrw instanceof JspRequestWrapper) )
			{
				// Only reached when the innermost wrapper is not already a JspRequestWrapper, so
				// at most one is inserted per call.
				parent.setRequest(new JspRequestWrapper((HttpServletRequest)sreq));
			}

			requestWrapper = parent;
		}
		else 
		{
			requestWrapper = new JspRequestWrapper(req);
		}

		return requestWrapper;
	}

	/**
	 * Mirrors wrapRequest for responses: the JspResponseWrapper goes directly above the original
	 * response and the innermost wrapper is returned.
	 */
	protected HttpServletResponseWrapper wrapResponse(HttpServletResponse res)
	{
		HttpServletResponseWrapper responseWrapper = null;

		if ( res instanceof HttpServletResponseWrapper )
		{
			HttpServletResponseWrapper hsrw = (HttpServletResponseWrapper)res;
			ServletResponse sres = hsrw.getResponse();
			HttpServletResponseWrapper parent = hsrw;

			//
			// navigate down the chain of response wrappers while saving the lowest level wrapper.
			//

			while (sres instanceof HttpServletResponseWrapper)
			{
				hsrw = (HttpServletResponseWrapper)sres;
				sres = parent.getResponse();
				parent = hsrw;
			}

			//
			// if this wrapper isn't a jsp, wrap it here.
			//

			if ( !(hsrw instanceof JspResponseWrapper) )
			{
				parent.setResponse(new JspResponseWrapper((HttpServletResponse)sres));
			}

			responseWrapper = parent;
		}
		else 
		{
			responseWrapper = new JspResponseWrapper(res);
		}

		return responseWrapper;
	}

	/**
	 * Undoes wrapRequest: walks from the given wrapper down to the first JspRequestWrapper and, if
	 * a wrapper sits above it, reconnects that wrapper to the request beneath the JSP wrapper.
	 * When the given wrapper is itself the JSP wrapper there is nothing to detach. The chain must
	 * contain a JspRequestWrapper, as it does after wrapRequest, or the cast in the loop fails.
	 */
	protected void unwrapRequest(HttpServletRequestWrapper hsrw)
	{
		if ( hsrw != null )			
		{
			ServletRequestWrapper parent = null;
			HttpServletRequest    req = hsrw;
			
			//
			// navigate down the chain of request wrappers until the jsp wrapper is found.
			//
			
			while (req instanceof JspRequestWrapper == false)
			{
				parent = (HttpServletRequestWrapper)req;
				req = (HttpServletRequest)parent.getRequest();
			}
			
			//
			// if we've found a parent, remove the jsp wrapper here.
			//
			
			if ( parent != null )
			{
				parent.setRequest(((JspRequestWrapper)req).getRequest());
			}
		}
	}
	
	/**
	 * Same walk and reconnection as unwrapRequest, applied to the response chain.
	 */
	protected void unwrapResponse(HttpServletResponseWrapper hsrw)
	{
		if ( hsrw != null )			
		{
			ServletResponseWrapper  parent = null;
			HttpServletResponse     res = hsrw;
			
			//
			// navigate down the chain of response wrappers until the jsp wrapper is found.
			//
			
			while (res instanceof JspResponseWrapper == false)
			{
					parent = (HttpServletResponseWrapper)res;
					res = (HttpServletResponse)parent.getResponse();
			}
			
			//
			// if we've found a parent, remove the jsp wrapper here.
			//
			
			if ( parent != null )
			{
				parent.setResponse(((JspResponseWrapper)res).getResponse());
			}
		}
	}
	
	/**
	 * Creates the page through its no-argument constructor, initialises it with this servlet's
	 * configuration behind JspServletConfigWrapper, and only then stamps the descriptor with the
	 * current time, the baseline checkURLs uses later. Any failure, errors included, becomes a
	 * ServletException and leaves the descriptor's time unchanged.
	 */
	protected JspPage initJsp(JspPageDescriptor descriptor, Class claz) throws ServletException
	{
		JspPage page = null;
		
		try
		{
			page = (JspPage)claz.newInstance();
			page.init(new JspServletConfigWrapper(getServletConfig()));
			descriptor.setTime(System.currentTimeMillis());
		}
		catch ( Throwable t )
		{
			throw new ServletException(t);
		}
		
		return page;
	}
	
	/**
	 * When a page was already loaded it is destroyed and the shared JspClassLoader replaced before
	 * the new bytes are loaded, since one loader can define a given class name only once. The new
	 * loader is then used for every page loaded afterwards.
	 */
	protected Class loadClass(JspPage page, JspPageDescriptor descriptor, byte[] bytes)
	{
		if ( page != null )
		{
			page.destroy();
			m_jspClassLoader = new JspClassLoader(m_classLoader);
			m_jspClassLoader.setWorkDir(m_directory);
		}
		
		log(LOG_LEVEL_INFO, CLASS, MESSAGE_LOADING_JSP, descriptor.getName());
		return m_jspClassLoader.loadJspPageClass(descriptor.getName(), bytes);
	}
	
	/**
	 * Converts TranslatorException to ServletException but passes FileNotFoundException through
	 * unchanged, so callers can answer with 404.
	 */
	protected byte[] translate(JspPageDescriptor descriptor, HttpServletRequest req, HttpServletResponse res) throws ServletException, FileNotFoundException
	{
		log(LOG_LEVEL_INFO, CLASS, MESSAGE_TRANSLATING_JSP, descriptor.getName());
		
		try
		{
			return descriptor.translate(req, res);
		}
		catch ( TranslatorException te )
		{
			throw new ServletException(te);
		}
		catch ( FileNotFoundException fnfe )
		{
			throw fnfe;
		}
	}
	
	/**
	 * Takes the first non-null of: the adapter's JSP_FILE attribute, the include servlet path, the
	 * include path info, the request's servlet path, then its path info. Because the include
	 * attributes come before the request's own paths, an included page resolves to itself rather
	 * than to the outer request's target.
	 */
	protected String getPathToJsp(HttpServletRequest req)
	{
		String jspPath = (String)req.getAttribute(ServletContainerAdapter.JSP_FILE);

		if ( jspPath == null )
		{
			jspPath = (String)req.getAttribute(ATTR_SERVLET_PATH);
			
			if ( jspPath == null )
			{
				jspPath = (String)req.getAttribute(ATTR_PATH_INFO);
				
				if ( jspPath == null )
				{
					jspPath = req.getServletPath();
					
					if ( jspPath == null )
					{
						jspPath = req.getPathInfo();
					}
				}
			}
		}
		else
		{
			// The attribute is removed once read, so it applies to this dispatch only.
			req.removeAttribute(ServletContainerAdapter.JSP_FILE);
		}
		
		return jspPath;
	}
	
	/**
	 * Reads every setting from context attributes and init parameters; called from init and again
	 * on each monitor run, so it must give the same result when rerun. Invalid policy and
	 * check-mode values fall back to whenChanged and asynchronous with a warning; those warnings
	 * are filtered by the previous threshold because the log level is re-read only afterwards.
	 */
	protected void getConfigurationValues()
	{
		// The class loader comes only from a context attribute of the right type, else this
		// class's own loader; the class path may also come from the resource bundle named after
		// this class before falling back to java.class.path.
		m_classLoader = (ClassLoader)getConfigurationValue("com.hp.servlet.classloader", ClassLoader.class, false, getClass().getClassLoader());
		m_classPath = (String)getConfigurationValue("com.hp.servlet.class.path", String.class, true, System.getProperty("java.class.path"));
		
		String recompilePolicy = m_config.getInitParameter("com.hp.servlet.jsp.recompile.policy");
		
		if ( recompilePolicy == null ) 
		{
			recompilePolicy = RECOMPILE_POLICY_WHEN_CHANGED;
		}
		
		// Matching ignores case but the stored value is the constant itself, e.g. "NEVER" stores
		// RECOMPILE_POLICY_NEVER.
		if ( recompilePolicy.equalsIgnoreCase(RECOMPILE_POLICY_NEVER) )
		{
			m_recompilePolicy = RECOMPILE_POLICY_NEVER;
		}
		else if ( recompilePolicy.equalsIgnoreCase(RECOMPILE_POLICY_FIRST_REQUEST_IF_NEEDED) )
		{
			m_recompilePolicy = RECOMPILE_POLICY_FIRST_REQUEST_IF_NEEDED;
		}
		else if ( recompilePolicy.equalsIgnoreCase(RECOMPILE_POLICY_FIRST_REQUEST_ALWAYS) )
		{
			m_recompilePolicy = RECOMPILE_POLICY_FIRST_REQUEST_ALWAYS;
		}
		else if ( recompilePolicy.equalsIgnoreCase(RECOMPILE_POLICY_WHEN_CHANGED) )
		{
			m_recompilePolicy = RECOMPILE_POLICY_WHEN_CHANGED;
		}
		else
		{
			m_recompilePolicy = RECOMPILE_POLICY_WHEN_CHANGED;
			log(LOG_LEVEL_WARNING, CLASS, MESSAGE_INVALID_VALUE, recompilePolicy, "com.hp.servlet.jsp.recompile.policy", m_recompilePolicy);
		}
		
		String recompileCheckMode = m_config.getInitParameter("com.hp.servlet.jsp.recompile.check.mode");

		if ( recompileCheckMode == null ) 
		{
			recompileCheckMode = RECOMPILE_CHECK_MODE_ASYNCHRONOUS;
		}

		if ( recompileCheckMode.equalsIgnoreCase(RECOMPILE_CHECK_MODE_ASYNCHRONOUS) )
		{
			m_recompileCheckMode = RECOMPILE_CHECK_MODE_ASYNCHRONOUS;
		}
		else if ( recompileCheckMode.equalsIgnoreCase(RECOMPILE_CHECK_MODE_SYNCHRONOUS) )
		{
			m_recompileCheckMode = RECOMPILE_CHECK_MODE_SYNCHRONOUS;
		}
		else
		{
			m_recompileCheckMode = RECOMPILE_CHECK_MODE_ASYNCHRONOUS;
			log(LOG_LEVEL_WARNING, CLASS, MESSAGE_INVALID_VALUE, recompileCheckMode, "com.hp.servlet.jsp.recompile.check.mode", m_recompileCheckMode);
		}

		m_javaCompiler = m_config.getInitParameter("com.hp.servlet.jsp.java.compiler");
		m_useSourcepath = Boolean.valueOf(m_config.getInitParameter("com.hp.servlet.jsp.java.compiler.use.sourcepath")).booleanValue();

		m_directory = (File)m_application.getAttribute(INIT_PARAM_NAME_WORK_DIR);
		m_threshold = getThreshold();

		m_keepXml = Boolean.valueOf(m_config.getInitParameter("com.hp.servlet.jsp.keep.xml")).booleanValue();
		m_keepJava = Boolean.valueOf(m_config.getInitParameter("com.hp.servlet.jsp.keep.java")).booleanValue();
		m_keepClass = Boolean.valueOf(m_config.getInitParameter("com.hp.servlet.jsp.keep.class")).booleanValue();
		
		m_refreshRate = getConfigRefreshRate();
        
        // Passed to each new TagLibraryInfoImpl; entries already cached keep the environment they
        // were built with.
        m_runtimeEnvironment = (JspContainerRuntimeEnvironment)m_application.getAttribute("com.hp.servlet.jsp.runtime");
	}
	
	/**
	 * Integer.valueOf throws NumberFormatException for a missing or non-numeric parameter, which
	 * is swallowed so the 60-second default stays; zero or negative values are returned as given.
	 */
	private int getConfigRefreshRate()
	{
		int refreshRate = DEFAULT_CONFIGURATION_REFRESH_RATE;
		
		try
		{
			refreshRate = Integer.valueOf(m_config.getInitParameter("com.hp.servlet.jsp.refresh.config")).intValue();	
		}
		catch ( Exception e )
		{
			
		}
		
		return refreshRate;
	}
	
    /**
     * Reads the log-level init parameter, defaulting to "INFO" with a notice, and logs when the
     * level differs from the current threshold. Both messages are filtered by the old threshold,
     * since the caller assigns m_threshold only after this returns; e.g. switching from Warning to
     * Debug drops the notice, because Info is below Warning.
     */
    protected int getThreshold()
    {
        String logLevel = m_config.getInitParameter("com.hp.servlet.jsp.log.level");

        if ( logLevel == null )
        {
            log(LOG_LEVEL_INFO, CLASS, MESSAGE_NO_LOG_LEVEL);
            logLevel = "INFO";
        }

        int    newThreshold = getThreshold(logLevel);

        if ( newThreshold != m_threshold )
        {
            log(LOG_LEVEL_INFO, CLASS, MESSAGE_SETTING_LOG_LEVEL, logLevel);
        }

        return newThreshold;
    }
    
    /**
     * Unrecognised names, including the empty string, give Info; e.g. "warning" gives 4.
     */
    protected int getThreshold(String logLevel)
    {
    	int newThreshold = LOG_LEVEL_INFO;
    	
        if ( logLevel.equalsIgnoreCase(s_levels[LOG_LEVEL_NONE]) )
        {
            newThreshold = LOG_LEVEL_NONE;
        }
        else if ( logLevel.equalsIgnoreCase(s_levels[LOG_LEVEL_FLOW]) )
        {
            newThreshold = LOG_LEVEL_FLOW;
        }
        else if ( logLevel.equalsIgnoreCase(s_levels[LOG_LEVEL_DEBUG]) )
        {
            newThreshold = LOG_LEVEL_DEBUG;
        }
        else if ( logLevel.equalsIgnoreCase(s_levels[LOG_LEVEL_INFO]) )
        {
            newThreshold = LOG_LEVEL_INFO;
        }
        else if ( logLevel.equalsIgnoreCase(s_levels[LOG_LEVEL_WARNING]) )
        {
            newThreshold = LOG_LEVEL_WARNING;
        }
        else if ( logLevel.equalsIgnoreCase(s_levels[LOG_LEVEL_ERROR]) )
        {
            newThreshold = LOG_LEVEL_ERROR;
        }
        else if ( logLevel.equalsIgnoreCase(s_levels[LOG_LEVEL_CRITICAL]) )
        {
            newThreshold = LOG_LEVEL_CRITICAL;
        }
        
        return newThreshold;
    }

	protected File getFile(String filename)
	{
		return new File(filename);
	}
	
	/**
	 * Prefers a context attribute that is an instance of claz; otherwise, when useBase is set, a
	 * value from the resource bundle named after this class, and last the supplied default. An
	 * attribute of the wrong type is treated as absent.
	 */
	protected Object getConfigurationValue(String key, Class claz, boolean useBase, Object defaultValue)
	{
		Object value = m_application.getAttribute(key);
		
		if ( value == null || !claz.isAssignableFrom(value.getClass()) )
		{
			value = defaultValue;

			if ( useBase )
			{
				try
				{
					// A missing bundle or key throws MissingResourceException, caught to keep the
					// default.
					value = ResourceBundle.getBundle(CLASS).getObject(key);
				}
				catch ( MissingResourceException mre )
				{
					value = defaultValue;
				}
			}
		}
		
		return value;
	}
	
	/**
	 * Returns the one descriptor for a path, creating it under the map lock so concurrent first
	 * requests for that path share one object and therefore one lock.
	 */
	protected JspPageDescriptor getDescriptor(String path)
	{
		JspPageDescriptor descriptor;
		
		synchronized ( m_descriptors )
		{
			descriptor = (JspPageDescriptor)m_descriptors.get(path);
			if ( descriptor == null )
			{
				descriptor = new JspPageDescriptor(path);
				m_descriptors.put(path, descriptor);
			}
		}

		return descriptor;
	}
	
    /**
     * Each overload passes its own parameter count to logImpl with the rest null; nargs, not the
     * nulls, decides how many arguments the message receives.
     */
    protected void log(int level, String clazz , String messageKey)
    {
    	logImpl(level, clazz, messageKey, 0, null, null, null, null, null, null, null , null , null , null );
    }
	
    protected void log(int level, String clazz , String messageKey, 
                       Object p0)
    {
    	logImpl(level, clazz, messageKey, 1, p0, null, null, null, null, null, null, null, null, null);
    }

    protected void log(int level, String clazz , String messageKey,
                       Object p0, Object p1)
    {
    	logImpl(level, clazz, messageKey, 2, p0, p1, null, null, null, null, null, null, null, null);
    }

    protected void log(int level, String clazz , String messageKey,
                       Object p0, Object p1, Object p2)
    {
    	logImpl(level, clazz, messageKey, 3, p0, p1, p2, null, null, null, null, null, null, null);
    }

    protected void log(int level, String clazz , String messageKey,
                       Object p0, Object p1, Object p2, Object p3)
    {
    	logImpl(level, clazz, messageKey, 4, p0, p1, p2, p3, null, null, null, null, null, null);
    }

    protected void log(int level, String clazz , String messageKey,
                       Object p0, Object p1, Object p2, Object p3, Object p4)
    {
    	logImpl(level, clazz, messageKey, 5, p0, p1, p2, p3, p4, null, null, null, null, null);
    }

    protected void log(int level, String clazz , String messageKey,
                       Object p0, Object p1, Object p2, Object p3, Object p4,
                       Object p5)
    {
    	logImpl(level, clazz, messageKey, 6, p0, p1, p2, p3, p4, p5, null, null, null, null);
    }
    
    protected void log(int level, String clazz , String messageKey,
            		   Object p0, Object p1, Object p2, Object p3, Object p4,
                       Object p5, Object p6)
    {
    	logImpl(level, clazz, messageKey, 7, p0, p1, p2, p3, p4, p5, p6, null, null, null);
    }
    
    protected void log(int level, String clazz , String messageKey,
                       Object p0, Object p1, Object p2, Object p3, Object p4,
                       Object p5, Object p6, Object p7)
    {
    	logImpl(level, clazz, messageKey, 8, p0, p1, p2, p3, p4, p5, p6, p7, null, null);
    }
   
    protected void log(int level, String clazz , String messageKey,
                       Object p0, Object p1, Object p2, Object p3, Object p4,
                       Object p5, Object p6, Object p7, Object p8)
    {
    	logImpl(level, clazz, messageKey, 9, p0, p1, p2, p3, p4, p5, p6, p7, p8, null);
    }

    protected void log(int level, String clazz , String messageKey,
                       Object p0, Object p1, Object p2, Object p3, Object p4,
                       Object p5, Object p6, Object p7, Object p8, Object p9)
    {
    	logImpl(level, clazz, messageKey,10, p0, p1, p2, p3, p4, p5, p6, p7, p8, p9);
    }

    /**
     * Writes a message only when logging is on, the level reaches the threshold and is at most
     * Critical, and a context exists. Example: with threshold 3 (Info), a level 2 message is
     * dropped and a level 4 message is written as "Warning: " followed by the formatted pattern.
     * The pattern comes from the bundle named by clazz; a missing bundle or key drops the message
     * silently.
     */
    protected void logImpl(int level, String clazz , String messageKey, int nargs,
                       Object p0, Object p1, Object p2, Object p3, Object p4,
                       Object p5, Object p6, Object p7, Object p8, Object p9)
    {
        if ( m_threshold > LOG_LEVEL_NONE && level >= m_threshold && level <= LOG_LEVEL_CRITICAL && m_application != null )
        {
            try
            {
                ResourceBundle bundle = ResourceBundle.getBundle(clazz);
                String pattern = bundle.getString(messageKey);
                // Sized to nargs, so a placeholder beyond the supplied arguments is left
                // unformatted by MessageFormat.
                Object[] arguments = new Object[nargs];
                	
                if ( nargs > 0 )
                {
                	arguments[0] = p0;
 	                if ( nargs > 1 )
                    {
                        arguments[1] = p1;
        	            if ( nargs > 2 )
                        {
                            arguments[2] = p2;
           	                if ( nargs > 3 )
                            {
                                arguments[3] = p3;
                                if ( nargs > 4 )
                                {
			                	    arguments[4] = p4;
                                    if ( nargs > 5 )
                                    {
		        	                arguments[5] = p5;
                                        if ( nargs > 6 )
                                        {
                    		            arguments[6] = p6;
                                            if ( nargs > 7 )
                                            {
                                                arguments[7] = p7;
                                                if ( nargs > 8 )
                                                {
			                	            arguments[8] = p8;
                                                    if ( nargs > 9 )
                                                    {
                		                        arguments[9] = p9;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }                     
 
                String message = MessageFormat.format(pattern, arguments);
 
                m_application.log(s_levels[level] + ": " + message);
            }
            catch ( MissingResourceException mre )
            {
            }
        }
    }

    /**
     * Cancels the timer first so no further monitor runs start, then destroys every loaded page
     * and drops references; descriptors whose page never loaded are skipped. Afterwards logImpl
     * writes nothing because the context is null.
     */
    public void destroy()
    {
    	// terminate timer task if running
    	
    	m_timer.cancel();
    	
    	// destroy all jsps
    	
    	Collection descriptors = m_descriptors.values();
    	
    	Iterator   iterator = descriptors.iterator();
    	
    	while ( iterator.hasNext() )
    	{
    		JspPageDescriptor descriptor = (JspPageDescriptor)iterator.next();
    		
    		if ( descriptor != null && descriptor.getPage() != null )
    		{
    			descriptor.getPage().destroy();
    		}
    	}
    	
    	// now null out attributes

    	m_timer = null;
    	m_config = null;
    	m_application = null;
    	m_threshold = LOG_LEVEL_INFO;

    	m_classLoader = null;

    	m_classPath = null;

    	m_recompilePolicy = null;
    	m_recompileCheckMode = null;
    	m_javaCompiler = null;

    	m_keepXml = false;
    	m_keepJava = false;
    	m_keepClass = false;

    	m_descriptors = null;
    	m_jspClassLoader = null;
    }

    /**
     * Built from the runtime class name and getServletInfo, e.g. "[info=Default Jsp Servlet]"
     * after the class name for this class itself.
     */
    public String toString()
    {
       StringBuffer sb = new StringBuffer();
       sb.append( this.getClass().getName() );
       sb.append( "[info=" );
       sb.append( getServletInfo() );
       sb.append( "]" );
       return sb.toString();	
    }
}
