package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mw.as.session.SessionManagerException;
import com.hp.mw.common.lang.LocalizedIllegalArgumentException;
import com.hp.mw.common.lang.ThreadContextManager;
import com.hp.mw.common.util.jar.JarUtils;
import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mwlabs.as.services.classloader.ApplicationClassLoader;
import com.hp.mwlabs.as.services.classloader.ApplicationClassLoaderManager;
import com.hp.mwlabs.as.services.classloader.MismatchedPackagesException;
import com.hp.mwlabs.as.services.library.OptionalPackage;
import com.hp.mwlabs.as.services.library.OptionalPackageBuilder;
import com.hp.mwlabs.as.util.TempDirectoryManager;
import com.hp.mwlabs.common.io.ExtensionFilter;
import com.hp.mwlabs.common.io.FileUtils;
import com.hp.mwlabs.common.naming.spi.url.URLContextManager;
import com.hp.mwlabs.common.naming.spi.url.URLContextProvider;
import com.hp.mwlabs.common.util.objectpool.ObjectPool;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolException;
import com.hp.mwlabs.j2ee.containers.servlet.dd.DeploymentDescriptor;
import com.hp.mwlabs.j2ee.containers.servlet.dd.ListenerDescriptor;
import com.hp.mwlabs.j2ee.containers.servlet.dd.ListenerDescriptors;
import com.hp.mwlabs.j2ee.containers.servlet.dd.ServletDescriptor;
import com.hp.mwlabs.j2ee.containers.servlet.dd.ServletMapping;
import com.hp.mwlabs.j2ee.containers.servlet.dd.ServletMappings;
import com.hp.mwlabs.j2ee.containers.servlet.dd.TagLibraryDescriptor;
import com.hp.mwlabs.j2ee.containers.servlet.dd.TagLibraryDescriptors;
import com.hp.mwlabs.j2ee.containers.servlet.hpdd.HPDeploymentDescriptor;
import com.hp.mwlabs.j2ee.containers.servlet.tld.TagLibraryURLLocator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Set;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionListener;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.SAXException;

/**
 * <p>
 * Builds web applications from their deployment descriptors.
 * </p>
 */
public class ApplicationBuilder {

    /**
     * This is the source class for every log message and localized exception raised here.
     */
    public static final String CLASS = ApplicationBuilder.class.getName();

    //
    // Message Keys
    //
    private static final String MESSAGE_USING_ALT_DD = "usingAltDD";
    private static final String MESSAGE_NO_DEPLOY = "noDeploy";
    private static final String MESSAGE_BAD_WEB_XML = "badWebXML";
    private static final String MESSAGE_NO_DOC = "noDoc";
    private static final String MESSAGE_BAD_WEB_XML_URL = "badWebXMLURL";
    private static final String MESSAGE_BAD_LOCATION = "badLocation";
    private static final String MESSAGE_NO_HP_WEB = "noHPWeb";
    private static final String MESSAGE_BAD_HP_WEB_URL = "badHPWebXMLURL";
    private static final String MESSAGE_BAD_JAR = "badJar";
    private static final String MESSAGE_GET_CLASSES_FAILED = "getClassesFailed";
    private static final String MESSAGE_PROCESS_TLD = "processTLD";
    private static final String MESSAGE_DUPLICATE_TLD = "duplicateTLD";
    private static final String MESSAGE_BAD_TLD = "badTLD";
    private static final String MESSAGE_EXCEPTION_TLD = "exceptionTLD";
    private static final String MESSAGE_BAD_TLD_URL = "badTldLocationUrl";
    private static final String MESSAGE_NO_POOL_START = "noPoolStart";
    private static final String MESSAGE_CREATE_TEMP_DIR_FAILED = "createTempDirFailed";
    private static final String MESSAGE_SET_TEMP_DIR = "setTempDir";
    private static final String MESSAGE_NO_CONTEXT = "noContext";
    private static final String MESSAGE_DD_NOT_CREATED = "ddNotCreated";
    private static final String MESSAGE_NO_LOAD_LISTENER = "noLoadListener";
    private static final String MESSAGE_NO_INSTANTIATE_LISTENER = "noInstantiateListener";
    private static final String MESSAGE_NO_APP_CLASSLOADER = "noAppClassLoader";
    private static final String MESSAGE_SESSION_MGR_CONN_FAILED = "sessMgrConnFailed";
    private static final String MESSAGE_WEB_APP_BEAN_CONSTRUCTOR = "webAppBeanConstructor";
    private static final String MESSAGE_MERGING_SERVLETS = "mergingServlets";
    private static final String MESSAGE_SERVLET_OVER_WEB = "servletOverrideWeb";
    private static final String MESSAGE_ADDING_SERVLET_WEB = "addingServletWeb";
    private static final String MESSAGE_MERGING_MAPPINGS = "mergingMappings";
    private static final String MESSAGE_MAPPING_OVER_WEB = "mappingOverrideWeb";
    private static final String MESSAGE_ADDING_MAPPING_WEB = "addingMappingWeb";
    private static final String MESSAGE_BAD_MANIFEST_URL = "badMinfiestURL";
    private static final String MESSAGE_BUILD_OPT_PACKAGES = "ioBuildingOptionalPackages";


    //
    // ServletContext attributes which refer to the classpath and WebApplicationClassLoader
    //
    private static final String ATTR_NAME_SERVLET_CLASSPATH = "com.hp.servlet.class.path";
    private static final String ATTR_NAME_SERVLET_CLASS_LOADER = "com.hp.servlet.classloader";


    //
    // System property name for classpath
    //
    private static final String SYSTEM_PROP_CLASSPATH = "java.class.path";

    private LogChannel m_channel;
    private ServletContainerRuntimeEnvironment m_runtimeEnvironment;

    // hashmap of library relative URLs and their corresponding temporary copies.
    private HashMap m_libToTempMappings;


    /**
     * Creates a <code>ApplicationBuilder</code> with the specified runtime
     * environment.
     *
     * <p>
     * The specified runtime environment must not be null.
     * If it is, an <code>IllegalArgumentException</code>is thrown.
     * </p>
     *
     * @param runtimeEnvironment the <code>ServletContainerRuntimeEnvironment</code>
     *
     * @exception com.hp.mw.common.lang.LocalizedIllegalArgumentException if the specified
     * runtime environment is null.
     * @see ServletContainerRuntimeEnvironment
     */
    public ApplicationBuilder(ServletContainerRuntimeEnvironment runtimeEnvironment) {
        // A null environment is rejected here because the log channel and, later, the entity
        // resolver, class loader manager and session manager connection all come from it.
        if (runtimeEnvironment == null)
            throw new LocalizedIllegalArgumentException(CLASS, "nullRuntime");
        m_runtimeEnvironment = runtimeEnvironment;
        m_channel = m_runtimeEnvironment.getContainerLogChannel();
        m_libToTempMappings = new HashMap();
    }


    /**
     * Constructs a DOM <code>Document</code> from the specified URL.
     *
     * @param url the URL from which to construct the document.
     * @exception ParserConfigurationException if a DocumentBuilder cannot be constructed
     *            without a DocumentBuilderFactory configuration error.
     * @exception SAXException if any parse errors occur.
     * @exception IOException if any I/O error occurs.
     * @return a document parsed from the specified URL.
     */
    protected Document parseDocument(URL url)
          throws ParserConfigurationException,
                 SAXException,
                 IOException {
        return parseDocument(url.openStream());
    }


    /**
     * Constructs a DOM <code>Document</code> from the specified InputStream.
     *
     * @param is the InputStream from which to construct the document.
     * @exception ParserConfigurationException if a DocumentBuilder cannot be constructed
     *            without a DocumentBuilderFactory configuration error.
     * @exception SAXException if any parse errors occur.
     * @exception IOException if any I/O error occurs.
     * @return a document parsed from the specified InputStream.
     */
    protected Document parseDocument(InputStream is)
          throws ParserConfigurationException,
                 SAXException,
                 IOException {

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // allow support for other encodings we support...
        factory.setAttribute("http://apache.org/xml/features/allow-java-encodings",
                             new Boolean(true));
        // do not resolve external general entities
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        DocumentBuilder builder = factory.newDocumentBuilder();

        EntityResolver entityResolver = m_runtimeEnvironment.getEntityResolver();
        if (entityResolver != null) builder.setEntityResolver(entityResolver);

        return builder.parse(is);
    }


    /**
     * Creates a <code>DeploymentDescriptor</code> from the specified document
     * URL, alternate deployment descriptor, application name, and application id.
     *
     * <p>
     * If the alternate deployment descriptor is specified, use the location
     * of that descriptor instead of the specified document URL.
     * </p>
     *
     * @param documentUrl the deployment URL specified by the application properties
     * @param altDD the alternate deployment descriptor (may be null)
     * @param appName the application name.
     * @param appId the application id
     * @return a new <code>DeploymentDescriptor</code> or null if one could not be created
     */
    protected DeploymentDescriptor createDeploymentDescriptor(String documentUrl,
                                                              String altDD,
                                                              String appName,
                                                              String appId) {

        DeploymentDescriptor dd = null;
        String defaultDDLocation = null;

        // if specified, use the alternate deployment descriptor...
        try {

            // A blank or whitespace-only alternate descriptor is treated as absent. When no URL is
            // given either, the empty location makes the URL constructor throw
            // MalformedURLException, which is logged as a bad location, and null is returned.
            if (altDD != null && altDD.trim().length() > 0) {
                defaultDDLocation = altDD;
                m_channel.log(LogConstants.LOG_LEVEL_INFO,
                              CLASS, MESSAGE_USING_ALT_DD, defaultDDLocation);
            } else if (documentUrl != null) {
                defaultDDLocation = documentUrl;
            } else {
                // fall thru, nothing was specified
                defaultDDLocation = "";
            }

            URL location = new URL(defaultDDLocation.trim());
            String protocol = location.getProtocol();
            JarFile archive = null;
            File directory = null;

            // if file: then we may support the WAR being in a directory
            if (protocol.equals("file")) {
                // need to obtain a File object
                directory = new File(location.getFile());
                // ensure that we actually have a directory
                if (!directory.isDirectory()) {
                    directory = null;
                }
            }

            // if the war file was in an archive (e.g. jar) then directory will be null
            if (directory == null) {
                try {
                    // need to deploy a temporary copy and extract the descriptor...
                    archive = JarUtils.deployArchive(location,
                                                     TempDirectoryManager.getTempDirPath());
                } catch (Throwable t) {
                    // Any Throwable from deployment is logged and leaves archive null. If
                    // directory is also null, the method returns null without attempting to parse.
                    m_channel.log(LogConstants.LOG_LEVEL_ERROR,
                                  CLASS, MESSAGE_NO_DEPLOY, location, t.getMessage());
                }
            }

            // move on if we were able to deploy either the archive or directory
            if (archive != null || directory != null) {

                try {
                    URL ddLocation;

                    if (archive != null) {
                        String fileName = (new File(archive.getName())).getAbsolutePath();

                        // remove the beginning slash.
                        if (fileName.startsWith("/")) fileName = fileName.substring(1);
                        String ddPath = "/WEB-INF/web.xml";
                        ddLocation =
                        new URL(new StringBuffer().append("jar:file:///").append(fileName).append("!").append(ddPath).toString());
                    } else {
                        String fileName = (new File(directory, "/WEB-INF/web.xml")).getAbsolutePath();

                        // remove the beginning slash.
                        if (fileName.startsWith("/")) fileName = fileName.substring(1);
                        ddLocation =
                        new URL(new StringBuffer().append("file:///").append(fileName).toString());
                    }

                    try {
                        // need to parse the deployment descriptor from the location...
                        Document doc = parseDocument(ddLocation);
                        try {
                            // The location, archive, directory and application fields are set only
                            // when the DeploymentDescriptor constructor accepts the document. An
                            // IllegalArgumentException leaves dd null.
                            dd = new DeploymentDescriptor(doc);
                            dd.setURL(ddLocation);
                            dd.setLocation(location);
                            dd.setArchive(archive);
                            dd.setDirectory(directory);
                            dd.setApplicationName(appName);
                            dd.setApplicationId(appId);
                        } catch (IllegalArgumentException iae) {
                            m_channel.log(LogConstants.LOG_LEVEL_ERROR,
                                          CLASS, MESSAGE_BAD_WEB_XML, ddLocation);
                            m_channel.log(LogConstants.LOG_LEVEL_ERROR, iae);
                        }
                    } catch (Exception ioe) {
                        m_channel.log(LogConstants.LOG_LEVEL_ERROR,
                                      CLASS, MESSAGE_NO_DOC, ddLocation);
                        m_channel.log(LogConstants.LOG_LEVEL_ERROR, ioe);
                    }
                } catch (MalformedURLException murle) {
                    m_channel.log(LogConstants.LOG_LEVEL_ERROR,
                                  CLASS, MESSAGE_BAD_WEB_XML_URL, location);
                    m_channel.log(LogConstants.LOG_LEVEL_ERROR, murle);
                }
            }
        } catch (MalformedURLException murle) {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR,
                          CLASS, MESSAGE_BAD_LOCATION, defaultDDLocation, murle.getMessage());
        }

        return dd;
    }


    /**
     * Creates a <code>HPDeploymentDescriptor</code> from the specified
     * <code>DeploymentDescriptor</code>.
     *
     * @param dd the deployment descriptor for the web application
     * @return a new <code>HPDeploymentDescriptor</code> or null if one could not be created
     */
    protected HPDeploymentDescriptor createHPDeploymentDescriptor(DeploymentDescriptor dd) {
        HPDeploymentDescriptor hpdd = null;
        // hp-web.xml may or may not exist...
        String hpDDLocation = null;
        String hpDDPath = null;
        // The descriptor is expected to carry either an archive or a directory, as
        // createDeploymentDescriptor always sets one of them.
        File directory = dd.getDirectory();
        ZipFile archive = dd.getArchive();

        try {

            // if we have an archive construct the URL as a jar: file:
            // else construct the URL using file:
            if (archive != null) {
                String fileName = (new File(archive.getName())).getAbsolutePath();

                // remove the beginning slash.
                if (fileName.startsWith("/")) fileName = fileName.substring(1);
                hpDDPath = "/WEB-INF/hp-web.xml";
                hpDDLocation =
                new StringBuffer().append("jar:file:///").append(fileName).append("!").append(hpDDPath).toString();
            } else {
                String fileName = (new File(directory, "/WEB-INF/hp-web.xml")).getAbsolutePath();

                // remove the beginning slash.
                if (fileName.startsWith("/")) fileName = fileName.substring(1);
                hpDDLocation =
                new StringBuffer().append("file:///").append(fileName).toString();
            }

            URL url = new URL(hpDDLocation);
            try {
                // need to parse the hp deployment descriptor from the specified URL...
                Document hpdoc = parseDocument(url);
                hpdd = new HPDeploymentDescriptor(url, hpdoc);
            } catch (Exception e) {
                m_channel.log(LogConstants.LOG_LEVEL_DEBUG,
                              CLASS, MESSAGE_NO_HP_WEB, url);
                // of course not everyone is going to use a hp deployment descriptor...
                hpdd = new HPDeploymentDescriptor(url);
            }
        } catch (MalformedURLException e) {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR,
                          CLASS, MESSAGE_BAD_HP_WEB_URL, hpDDLocation);
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, e);
        }

        return hpdd;
    }


    protected void setAppAttrs(WebApplicationBean webApp,
                               HashMap attributes,
                               String classPath,
                               WebApplicationClassLoader classLoader) {
        // A null attribute map is treated as empty.
        if (attributes == null) attributes = new HashMap();
        String name;
        Set keys = attributes.keySet();
        for (Iterator iter = keys.iterator(); iter.hasNext();) {
            name = (String)iter.next();
            webApp.setAttribute(name, attributes.get(name));
        }
        // place the classpath and the classloader in the context as attributes
        webApp.setAttribute(ATTR_NAME_SERVLET_CLASSPATH, classPath);
        webApp.setAttribute(ATTR_NAME_SERVLET_CLASS_LOADER, classLoader);
    }


    /**
     * Returns an array of <code>JarFile</code> references for each of the libraries
     * (jar files in the WEB-INF/lib directory of a war.
     *
     * @return an array of <code>JarFile</code> references
     * @param warFile the war file for which to obtain libraries
     */
    protected JarFile[] getApplicationLibraries(JarFile warFile) {
        JarFile[] libs = null;
        ArrayList libraries = null;

        // Scan the WEB-INF/lib directory for Jar files
        Enumeration entries = warFile.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = (JarEntry)entries.nextElement();
            if (!entry.isDirectory()) {
                String entryName = entry.getName();
                int i = entryName.lastIndexOf('/');
                // Only jars directly inside WEB-INF/lib are taken. The text before the last '/'
                // must equal "WEB-INF/lib" exactly, so "WEB-INF/lib/sub/x.jar" is skipped.
                if (i > 0 && entryName.substring(0, i).equals("WEB-INF/lib")
                    && entryName.endsWith(".jar")) {
                    try {
                        ZipFile lib = JarUtils.deployArchive(warFile.getInputStream
                                                             (entry),
                                                             TempDirectoryManager.getTempDirPath
                                                             ());
                        if (libraries == null) libraries = new ArrayList();
                        libraries.add(lib);
                        // add the mapping of the relative path of the library location
                        // to the temporary jar file's location.
                        m_libToTempMappings.put("/" + entryName,
                                                lib.getName());
                    } catch (IOException e) {
                        // An unreadable library is logged and skipped, and the remaining libraries
                        // are still returned.
                        m_channel.log(LogConstants.LOG_LEVEL_WARNING,
                                      CLASS, MESSAGE_BAD_JAR, entryName);
                    }
                }
            }
        }

        // If we have any libraries... create the JarFile[] and add them
        if (libraries != null) {
            libs = new JarFile[libraries.size()];
            System.arraycopy(libraries.toArray(), 0, libs, 0, libs.length);
        }

        // Null, not an empty array, is returned when no library could be opened.
        return libs;
    }


    /**
     * Returns an array of <code>JarFile</code> references for each of the libraries
     * (jar files in the WEB-INF/lib directory of a war.
     *
     * @return an array of <code>JarFile</code> references
     * @param warDir the war directory for which to obtain libraries
     */
    protected JarFile[] getApplicationLibraries(File warDir) {
        JarFile[] libs = null;

        // obtain the lib directory's files which should be jar files...
        File[] libJarFiles = new File(warDir, "WEB-INF/lib").listFiles(new ExtensionFilter("jar"));

        if (libJarFiles != null && libJarFiles.length > 0) {
            ArrayList libraries = null;

            for (int i = 0; i < libJarFiles.length; i++) {
                try {
                    JarFile lib = new JarFile(libJarFiles[i]);
                    libraries = (libraries == null) ? new ArrayList() : libraries;
                    libraries.add(lib);
                } catch (IOException ioe) {
                    m_channel.log(LogConstants.LOG_LEVEL_WARNING,
                                  CLASS, MESSAGE_BAD_JAR, libJarFiles[i]);
                }
            }

            // If we have any libraries... create the JarFile[] and add them
            if (libraries != null) {
                libs = new JarFile[libraries.size()];
                System.arraycopy(libraries.toArray(), 0, libs, 0, libs.length);
            }
        }

        return libs;
    }


    /**
     * Retrieves any web application class files that need to be loaded.
     * This returns a single <code>JarFile</code> object wrapping
     * a copy of all of the class files contained in the (possibly) exploded
     * WEB-INF/classes directory.
     *
     * @param warFile the war JarFile.
     * @return a <code>JarFile</code> containing class files of the web application.
     */
    protected JarFile getApplicationClasses(JarFile warFile) {
        JarFile classFile = null;
        JarOutputStream out = null;
        JarEntry outEntry;
        InputStream in = null;
        FileOutputStream fout = null;
        ZipEntry entry;
        File classJarFile;
        String name;

        try {

            // The temporary jar is created before it is known whether any class entries exist. If
            // none are found, it stays empty and null is returned.
            classJarFile = File.createTempFile("temp", ".jar",
                                               new File(TempDirectoryManager.getTempDirPath()));
            fout = new FileOutputStream(classJarFile);


            for (Enumeration e = warFile.entries(); e.hasMoreElements();) {
                entry = (JarEntry)e.nextElement();
                name = entry.getName();
                // If the entry starts with WEB-INF/classes/
                // then copy it into the temporary jar file
                if (name.length() > 16 && name.startsWith("WEB-INF/classes/")) {

                    // if we havent created the output stream yet... create it
                    if (out == null) {
                        out = new JarOutputStream(fout);
                    }

                    // get the relative name ...
                    name = name.substring(16); //16 = "WEB-INF/classes/".length()
                    // get the corresponding input stream for that particular entry
                    in = warFile.getInputStream(entry);
                    // create a new entry with the relative name ...
                    outEntry = new JarEntry(name);
                    outEntry.setComment(entry.getComment());
                    outEntry.setTime(entry.getTime());
                    out.putNextEntry(outEntry);

                    // read the input stream and write it to the output stream ...
                    int bytesRead = 0;
                    byte buffer[] = new byte[32 * 1024];
                    // Reading continues while read returns more than zero bytes, so both end of
                    // stream (-1) and a zero-length read end the copy of this entry.
                    do {
                        if ((bytesRead = in.read(buffer)) > 0) out.write(buffer, 0, bytesRead);
                    } while (bytesRead > 0);
                    in.close();
                    in = null;
                }
            }

            // if we have an output stream that means that we have class files in a subdirectory
            // so create a jar file out of it and assign it to classFile..
            if (out != null) {
                // The output stream is closed before the jar is reopened for reading, so the
                // central directory is written first. The file is opened without verification.
                out.close();
                out = null;
                classFile = new JarFile(classJarFile, false, ZipFile.OPEN_READ);
            }
        } catch (IOException ioe) {
            // pbm creating the class jar file... log it and return null...
            m_channel.log(LogConstants.LOG_LEVEL_ERROR,
                          CLASS, MESSAGE_GET_CLASSES_FAILED, ioe.getMessage());
            ioe.printStackTrace();
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
                if (fout != null) fout.close();
            } catch (Exception e) {
            }
        }
        return classFile;
    }


    /**
     * Returns the application's class path generated by appending the specified
     * web app <code>JarFile</code>, <code>JarFile[] </code>library files to
     * the system class path.
     *
     * @param warFile the web application JarFile
     * @param classJarFile the web application class JarFile
     * @param libJarFiles the web application library JarFiles
     * @param appClassLoader the ApplicationClassLoader for the web application
     * @return the complete application class path
     */
    protected String getApplicationClassPath(JarFile warFile,
                                             JarFile classJarFile,
                                             JarFile[] libJarFiles,
                                             ApplicationClassLoader appClassLoader) {
        StringBuffer classPath = new StringBuffer();

        // start with the system properties java.class.path value...
        String systemClassPath = System.getProperty(SYSTEM_PROP_CLASSPATH);
        if (systemClassPath != null) {
            classPath.append(systemClassPath);
            classPath.append(File.pathSeparatorChar);
        }

        // append the war name
        classPath.append(warFile.getName());

        // now the class jar file if it exists...
        if (classJarFile != null) {
            classPath.append(File.pathSeparatorChar);
            classPath.append(classJarFile.getName());
        }

        // now the libraries
        if (libJarFiles != null && libJarFiles.length > 0) {
            for (int i = 0; i < libJarFiles.length; i++) {
                classPath.append(File.pathSeparatorChar);
                classPath.append(libJarFiles[i].getName());
            }
        }

        // now the application ClassLoader's class path
        if (appClassLoader != null) {
            classPath.append(File.pathSeparatorChar);
            classPath.append(appClassLoader.getClasspath());
        }

        // insert quotes if necessary.
        classPath = insertQuotes(classPath, File.pathSeparatorChar);
        return classPath.toString();
    }


    /**
     * Returns the application's class path generated by appending the specified
     * war directory and the <code>JarFile[] </code>library files to the system
     * class path.
     *
     * @param warDir the web application war directory
     * @param libJarFiles the web application library JarFiles
     * @param appClassLoader the ApplicationClassLoader for the web application
     * @return the complete application class path
     */
    protected String getApplicationClassPath(File warDir,
                                             JarFile[] libJarFiles,
                                             ApplicationClassLoader appClassLoader) {
        StringBuffer classPath = new StringBuffer();

        // start with the system properties java.class.path value...
        String systemClassPath = System.getProperty(SYSTEM_PROP_CLASSPATH);
        if (systemClassPath != null) {
            classPath.append(systemClassPath);
            classPath.append(File.pathSeparatorChar);
        }

        // append the war directory/classes
        classPath.append((new File(warDir, "WEB-INF/classes")).getAbsolutePath());

        // now the libraries
        if (libJarFiles != null && libJarFiles.length > 0) {
            for (int i = 0; i < libJarFiles.length; i++) {
                classPath.append(File.pathSeparatorChar);
                classPath.append(libJarFiles[i].getName());
            }
        }

        // now the application ClassLoader's class path
        if (appClassLoader != null) {
            classPath.append(File.pathSeparatorChar);
            classPath.append(appClassLoader.getClasspath());
        }

        // insert quotes if necessary.
        classPath = insertQuotes(classPath, File.pathSeparatorChar);
        return classPath.toString();
    }


    /**
     * Formats the file path by placing quotes at the start and end of each part of
     * the path between the path separator.
     *
     * @param path the file path
     * @param separator the path separator
     * @return the formatted path
     */
    protected StringBuffer insertQuotes(StringBuffer path, char separator) {
        boolean needQuotes = false;

        // if there are any spaces then we need to surround each part
        if (path != null) {
            for (int i = 0; i < path.length() && !needQuotes; i++) {
                if (path.charAt(i) == ' ') needQuotes = true;
            }
            if (needQuotes) {
                // Quoting is applied only when some character is a space. A single leading and a
                // single trailing separator are removed first so that no empty quoted element is
                // produced at either end.
                if (path.charAt(0) == separator) path.deleteCharAt(0);
                if (path.charAt(path.length() - 1) == separator) path.deleteCharAt(path.length() -
                                                                                   1);
                path.insert(0, '"');
                path.insert(path.length(), '"');
                for (int i = 0; i < path.length(); i++) {
                    if (path.charAt(i) == separator) {
                        // Each separator becomes quote, separator, quote (three characters), and i
                        // is advanced by two so the loop resumes after the inserted closing quote
                        // instead of matching the same separator again. Example with ';': "a b;c"
                        // becomes "\"a b\";\"c\"".
                        path.replace(i, i + 1, new StringBuffer().append("\"").append(separator).append("\"").toString());
                        i = i + 2;
                    }
                }
            }
        }
        return path;
    }


    /**
     * Returns a <code>TagLibraryDescriptor</code> created from the specified
     * <code>TagLibraryDescriptor</code>, tag library file and tag library file
     * entry.
     *
     * @param tlds the <code>TagLibraryDescriptor</code>.
     * @param jarFile the tag library jar file
     * @param jarEntry the jar entry for the tld file.
     * @return a <code>TagLibraryDescriptor</code>.
     */
    protected TagLibraryDescriptor createTLD(TagLibraryDescriptors tlds,
                                             JarFile jarFile,
                                             JarEntry jarEntry) {
        TagLibraryDescriptor tld = null;

        m_channel.log(LogConstants.LOG_LEVEL_DEBUG,
                      CLASS, MESSAGE_PROCESS_TLD, jarEntry.getName(), jarFile.getName());

        try {

            // need to parse the tag library descriptor from the raw stream...
            Document doc = parseDocument(jarFile.getInputStream(jarEntry));

            Element root = doc.getDocumentElement();
            if (root.getTagName().equals("taglib")) {
                // valid TLD...
                NodeList list = root.getElementsByTagName("uri");
                // The first <uri> element anywhere below the root is used, and within it the first
                // text child. A whitespace-only text child yields "" and ends the search.
                if (list.getLength() > 0) {
                    Element element = (Element)list.item(0);
                    String uri = null;
                    // use the data of the first text child as the uri
                    if (element.hasChildNodes()) {
                        NodeList children = element.getChildNodes();
                        for (int i = 0; i < children.getLength() && uri == null; i++) {
                            Node node = children.item(i);
                            if (node.getNodeType() == Node.TEXT_NODE) {
                                uri = ((Text)node).getData().trim();
                            }
                        }
                    }

                    if (uri != null) {
                        // if we havent seen this tag library descriptor then create one...
                        if (!tlds.hasTagLibraryDescriptor(uri)) {

                            String fileName = (new File(jarFile.getName())).getAbsolutePath();

                            // remove the beginning slash.
                            if (fileName.startsWith("/")) fileName = fileName.substring(1);
                            String location =
                            new StringBuffer().append("jar:file:///").append(fileName).append("!/").append(jarEntry.getName()).toString();

                            tld = tlds.createTagLibraryDescriptor();
                            tld.setURI(uri);
                            tld.setLocation(location);
                        } else {
                            m_channel.log(LogConstants.LOG_LEVEL_WARNING,
                                          CLASS, MESSAGE_DUPLICATE_TLD, uri);
                        }
                    }
                }
            } else {
                m_channel.log(LogConstants.LOG_LEVEL_WARNING,
                              CLASS, MESSAGE_BAD_TLD, jarEntry.getName(), jarFile.getName());
            }
        } catch (Exception doce) {
            m_channel.log(LogConstants.LOG_LEVEL_WARNING,
                          CLASS, MESSAGE_EXCEPTION_TLD, jarEntry.getName(), jarFile.getName());
        }

        // Null is returned for a non-taglib root, a missing uri, a duplicate, or any parse
        // failure.
        return tld;
    }


    /**
     * Returns list of tag library descriptors formed from the combination of
     * the specified <code>DeploymentDescriptor</code> and <code>JarFile[]</code>
     * representing the application libraries of the web application.
     *
     * @param dd the deployment descriptor
     * @param libJarFiles the application libraries (jar files)
     * @return the tag library descriptors
     */
    protected TagLibraryDescriptors createAppTLDs(DeploymentDescriptor dd,
                                                  JarFile[] libJarFiles) {
        TagLibraryDescriptors tlds = new TagLibraryDescriptors(dd);
        TagLibraryDescriptor tld = null;
        JarEntry jarEntry = null;
        String fileName = null;

        if (libJarFiles != null) {

            // using the application libraries (jar files), handle any tag library jar
            for (int i = 0; i < libJarFiles.length; i++) {

                Enumeration jarEntries = libJarFiles[i].entries();
                while (jarEntries.hasMoreElements()) {
                    jarEntry = (JarEntry)jarEntries.nextElement();
                    if (!jarEntry.isDirectory()) {
                        fileName = jarEntry.getName();
                        // we only care about files that live in META-INF and end with .tld
                        if (fileName.startsWith("META-INF/") && fileName.endsWith(".tld")) {
                            tld = createTLD(tlds, libJarFiles[i], jarEntry);
                            if (tld != null) {
                                tlds.putTagLibraryDescriptor(tld);
                            }
                        }
                    }
                }
            }
        }
        return tlds;
    }


    /**
     * Creates and adds a servlet mapping to the specified servlet mappings
     * collection using the specified name and url pattern.
     *
     * @param servletMappings the collection of servlet mappings to which to add
     *        the new mapping.
     * @param name the servlet name
     * @param urlPattern the URL pattern the servlet maps to.
     */
    protected void addServletMapping(ServletMappings servletMappings,
                                     String name,
                                     String urlPattern) {
        ServletMapping servletMapping = null;
        // ensure that we have a name and pattern to create a mapping
        if (name != null && urlPattern != null && servletMappings != null) {
            // create the servlet mapping
            servletMapping = servletMappings.createServletMapping();
            servletMapping.setURLPattern(urlPattern);
            servletMapping.setName(name);
            // add the new servlet mapping to the collection
            servletMappings.putServletMapping(servletMapping);
        }
    }


    /**
     * Creates listeners for the specified <code>DeploymentDescriptor</code>.
     *
     * @param dd the deployment descriptor
     * @param tlds the application tag library descriptors (derived from the deployment descriptor)
     * @param urls the application directories/jars containing tlds
     * @param classLoader the web application class loader from which to load listener classes.
     */
    public void createListeners(DeploymentDescriptor dd,
                                TagLibraryDescriptors tlds,
                                ArrayList urls,
                                ClassLoader classLoader,
                                Vector contextListenerVector,
                                Vector contextAttributeListenerVector,
                                Vector sessionListenerVector,
                                Vector sessionAttributeListenerVector,
                                Vector sessionActivationListenerVector)
          throws ClassNotFoundException,
                 InstantiationException,
                 IllegalAccessException,
                 ExceptionInInitializerError, SecurityException {
        ListenerDescriptors listenerDescriptors = dd.getListenerDescriptors();
        Enumeration e = tlds.elements();
        // add all the listeners declared as part of the webapp TLDs into the list of
        // listeners

        while (e.hasMoreElements()) {
            TagLibraryDescriptor tagLibraryDescriptor =
            (TagLibraryDescriptor)e.nextElement();
            // Every TLD location is appended to the caller's urls list. This adds to the list the
            // caller passed in; it does not work on a copy.
            try {
                urls.add(new URL(tagLibraryDescriptor.getLocation()));
            } catch (MalformedURLException murle) {
                m_channel.log(LogConstants.LOG_LEVEL_WARNING,
                              CLASS, MESSAGE_BAD_TLD_URL, tagLibraryDescriptor.getLocation());
                m_channel.log(LogConstants.LOG_LEVEL_WARNING, murle);
            }

        }

        for (ListIterator tagLibListIterator = urls.listIterator();
             tagLibListIterator.hasNext();
             ) {
            // Every element of urls is cast to URL, so anything the caller places in the list must
            // be a java.net.URL.
            URL tagLibUrl = (URL)tagLibListIterator.next();
            // add the protocol and file specification to the tag library descriptor.
            TagLibraryDescriptor tagLibDesc =
                tlds.createTagLibraryDescriptor();
            String urlString = tagLibUrl.toString();
            String protocolStr = urlString.substring(0, urlString.lastIndexOf(':'));
            String filePath = urlString.substring(urlString.lastIndexOf(':') + 1);
            // get rid of continuous beginning '/'s in the tag lib location
            while (filePath.startsWith("/")) filePath = filePath.substring(1);
            tagLibDesc.setLocation(new StringBuffer().append(protocolStr).append(":///").append(filePath).toString());

            ListenerDescriptors tagLibListenerDescriptors =
                tagLibDesc.getListenerDescriptors();
            if (tagLibListenerDescriptors != null) {
                for (Enumeration tagLibListenerDescriptorEnum =
                     tagLibListenerDescriptors.getListenerDescriptorClassNames();
                     tagLibListenerDescriptorEnum.hasMoreElements();
                     ) {
                    ListenerDescriptor listenerDescriptor = null;
                    String listenerName =
                        (String)tagLibListenerDescriptorEnum.nextElement();
                    listenerDescriptor =
                            listenerDescriptors.createListenerDescriptor();
                    listenerDescriptor.setClassName(listenerName);
                    // Listener class names declared by tag libraries are appended to the web.xml
                    // listener descriptors, so the loop below instantiates both sets together.
                    listenerDescriptors.putListenerDescriptor(listenerDescriptor);
                }
            }
        }
        if (listenerDescriptors != null) {

            for (Enumeration ldcEnum = listenerDescriptors.
                                       getListenerDescriptorClassNames();
                 ldcEnum.hasMoreElements();
                 ) {
                String listenerName = (String)ldcEnum.nextElement();
                // load the listener class by name
                Class listenerClass = classLoader.loadClass(listenerName);
                // instantiate the listener
                Object listener = listenerClass.newInstance();
                // add the listener to the appropriate list
                if (listener instanceof ServletContextListener)
                    contextListenerVector.add(listener);
                if (listener instanceof ServletContextAttributeListener)
                    contextAttributeListenerVector.add(listener);
                if (listener instanceof HttpSessionListener)
                    sessionListenerVector.add(listener);
                if (listener instanceof HttpSessionAttributeListener)
                    sessionAttributeListenerVector.add(listener);
                if (listener instanceof javax.servlet.http.HttpSessionActivationListener)
                    sessionActivationListenerVector.add(listener);
            }
        }
    }

    /**
     * Returns a array of HttpSessionActivationListeners from the specified Vector of
     * constructed HttpSessionActivationListeners.
     *
     * @return an array of HttpSessionActivationListener
     * @param httpSessionActivationList the Vector of HttpSessionActivationListener
     */
    protected HttpSessionActivationListener[] createSessionActivationListeners(Vector
          httpSessionActivationList) {

        int sessionActivationListenerCount = 0;
        // A null vector produces an empty array. The element casts hold because createListeners
        // fills each vector only after an instanceof check.
        if (httpSessionActivationList != null)
            sessionActivationListenerCount = httpSessionActivationList.size();
        HttpSessionActivationListener[] sessionActivationListeners = new
                HttpSessionActivationListener[sessionActivationListenerCount];
        for (int i = 0; i < sessionActivationListenerCount; i++)
            sessionActivationListeners[i] =
            (HttpSessionActivationListener)httpSessionActivationList.
            elementAt(i);
        return sessionActivationListeners;
    }

    protected ServletContextListener[] createContextListeners(Vector httpContextList) {

        int lsnrCnt = 0;
        if (httpContextList != null) lsnrCnt = httpContextList.size();
        ServletContextListener[] cntxtLsnrs = new ServletContextListener[lsnrCnt];
        for (int i = 0; i < lsnrCnt; i++) {
            cntxtLsnrs[i] = (ServletContextListener)httpContextList.elementAt(i);
        }
        return cntxtLsnrs;
    }


    protected ServletContextAttributeListener[] createContextAttributeListeners(Vector
          httpContextAttrList) {
        int attrLsnrCnt = 0;
        if (httpContextAttrList != null) attrLsnrCnt = httpContextAttrList.size();
        ServletContextAttributeListener[] cntxtAttrLsnrs = new
                ServletContextAttributeListener[attrLsnrCnt];
        for (int i = 0; i < attrLsnrCnt; i++) {
            cntxtAttrLsnrs[i] = (ServletContextAttributeListener)httpContextAttrList.
                                elementAt(i);
        }
        return cntxtAttrLsnrs;
    }


    protected HttpSessionListener[] createSessionListeners(Vector httpSessionList) {
        int sessionLsnrCnt = 0;
        if (httpSessionList != null) sessionLsnrCnt = httpSessionList.size();
        HttpSessionListener[] sessLsnrs = new HttpSessionListener[sessionLsnrCnt];
        for (int i = 0; i < sessionLsnrCnt; i++) {
            sessLsnrs[i] = (HttpSessionListener)httpSessionList.elementAt(i);
        }
        return sessLsnrs;
    }


    protected HttpSessionAttributeListener[] createSessionAttributeListeners(Vector
          httpSessionAttrList) {
        int sessionAttributeLsnrCnt = 0;
        if (httpSessionAttrList != null)
            sessionAttributeLsnrCnt = httpSessionAttrList.size();
        HttpSessionAttributeListener[] sessionAttrLsnrs = new
                HttpSessionAttributeListener[sessionAttributeLsnrCnt];
        for (int i = 0; i < sessionAttributeLsnrCnt; i++) {
            sessionAttrLsnrs[i] = (HttpSessionAttributeListener)httpSessionAttrList.
                                  elementAt(i);
        }
        return sessionAttrLsnrs;
    }


    /**
     * Creates and starts an <code>ObjectPool</code> for the specified
     * <code>WebApplicationBean</code>.
     *
     * @param webApp the web application bean for which to create a servlet pool.
     * @return a new <code>ObjectPool</code>
     */
    protected ObjectPool createServletPool(WebApplicationBean webApp) {
        ObjectPool servletPool = null;

        if (webApp != null) {
            servletPool = new ObjectPool();
            // set the ServletObjectManager
            servletPool.setObjectManager(webApp);
            // enable checks on acquire through the pool when the application
            // runs from an expanded directory
            servletPool.setCheckOnAcquire(webApp.getDeploymentDescriptor().getDirectory() != null);
            // attempt to start the pool which will instantiate the servlets...
            try {
                servletPool.start();
                webApp.setServletPool(servletPool);
            } catch (ObjectPoolException ope) {
                m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, MESSAGE_NO_POOL_START,
                              "servlet");
                m_channel.log(LogConstants.LOG_LEVEL_ERROR, ope);
                // When the pool fails to start, it is not set on the web application, and null
                // signals failure to the caller.
                servletPool = null;
            }
        }

        return servletPool;
    }


    /**
     * Creates and starts an <code>ObjectPool</code> for the specified
     * <code>WebApplicationBean</code>.
     *
     * @param webApp the web application bean for which to create a filter object pool.
     * @return a new <code>ObjectPool</code>
     */
    protected ObjectPool createFilterPool(WebApplicationBean webApp) {
        ObjectPool filterPool = null;

        if (webApp != null) {
            filterPool = new ObjectPool();
            // set the object manager
            filterPool.setObjectManager(webApp);
            // enable checks on acquire through the pool when the application
            // runs from an expanded directory
            filterPool.setCheckOnAcquire(webApp.getDeploymentDescriptor().getDirectory() !=
                                         null);
            // attempt to start the pool which will instantiate the filters...
            try {
                filterPool.start();
                webApp.setFilterPool(filterPool);
            } catch (ObjectPoolException ope) {
                m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, MESSAGE_NO_POOL_START,
                              "filter");
                m_channel.log(LogConstants.LOG_LEVEL_ERROR, ope);
                filterPool = null;
            }
        }

        return filterPool;
    }


    static String createContextPath(String locationString) {

        // break off all trailing /'s...
        while (locationString.endsWith("/"))
            locationString = locationString.substring(0,
                                                      locationString.length() - 1);
        // break of the extention if present...
        if (locationString.endsWith(".war")) {
            locationString = locationString.substring(0, locationString.length() - 4);
        }

        // attach a leading '/' or just use the name portion of the path...
        String contextPath;
        int fileNameLocation = locationString.lastIndexOf('/');
        if (fileNameLocation > -1) {
            contextPath = locationString.substring(fileNameLocation,
                                                   locationString.length());
        } else {
            contextPath = new StringBuffer().append("/").append(locationString).toString();
        }

        return contextPath;
    }

    private File createTempDirectory(String tmpDirDD,
                                     String tmpDirWS,
                                     String appName) {

        File tempDirectory = null;
        String tmpDir = null;
        // A blank temp directory in the web application descriptor falls back to the container's
        // temp directory.
        if (tmpDirDD == null || tmpDirDD.trim().equals(""))
            // The temp-directory of the container configuration is used
            tmpDir = (tmpDirWS);
        else
            // The temp-directory of the web application descriptor is used
            tmpDir = (tmpDirDD.trim());

        if (tmpDir != null) {
            // appName is the context path, for example "/shop". File resolves it as a child of
            // tmpDir. An existing directory is used as it is.
            tempDirectory = new File(tmpDir, appName);
            if (tempDirectory != null && !tempDirectory.exists()) {
                try {
                    if (!tempDirectory.mkdirs())
                        throw new IOException(tempDirectory.getAbsolutePath());
                } catch (Exception e) {
                    // unable to create so set to null
                    // and fall back to java.io.tmpdir below
                    m_channel.log(LogConstants.LOG_LEVEL_WARNING,
                                  CLASS, MESSAGE_CREATE_TEMP_DIR_FAILED,
                                  tempDirectory.getAbsolutePath(), appName);
                    // If the directory cannot be created, the path falls back to java.io.tmpdir
                    // joined with appName. That fallback directory is not created here.
                    tempDirectory = null;
                }
            }
        }

        if (tempDirectory == null) {
            tempDirectory =
            new File(System.getProperty("java.io.tmpdir"), appName);
        }

        if (tempDirectory != null) {
            m_channel.log(LogConstants.LOG_LEVEL_DEBUG,
                          CLASS, MESSAGE_SET_TEMP_DIR, appName, tempDirectory.getAbsolutePath());
        }

        return tempDirectory;
    }


    /**
     * Creates a <code>WebApplicationBean</code> from the specified values.
     *
     * @param descriptor the web application descriptor to use for creating the web application.
     * @param configuration the shared configuration from which to copy settings.
     * @return a new <code>WebApplicationBean</code>.
     */
    public WebApplicationBean createApplication(WebAppDescriptor descriptor,
                                                ServletContainerConfiguration
                                                configuration) {

        // this reference to the DeploymentDescriptor is specific to this application
        // it is saved in the WebApplicationBean
        DeploymentDescriptor dd = null;
        String appClassPath = null;
        JarFile zippedClasses = null;
        WebApplicationBean webApp = null;
        DelegatingWebApplicationConfiguration wsConfig = null;
        WebApplicationClassLoader classLoader = null;
        TagLibraryDescriptors tlds = null;
        ServletMappings servletMappings = null;
        Vector contextListenerVector = new Vector();
        Vector contextAttributeListenerVector = new Vector();
        Vector sessionListenerVector = new Vector();
        Vector sessionAttributeListenerVector = new Vector();
        Vector sessionActivationListenerVector = new Vector();
        ServletContextListener[] cntxtLsnrs = null;
        ServletContextAttributeListener[] cntxtAttrLsnrs = null;
        HttpSessionListener[] sessLsnrs = null;
        HttpSessionAttributeListener[] sessionAttrLsnrs = null;
        HttpSessionActivationListener[] sessionActivationLsnrs = null;

        boolean createFailed = false;
        Throwable listenerThrowable = null;
        Throwable listenerInitThrowable = null;
        String message = null;
        File tempWorkingDirectory = null;

        String contextPath = descriptor.getContextPath();
        // A missing or empty context path is derived from the deployment URL.
        if (contextPath == null || contextPath.length() == 0) {
            contextPath = createContextPath(descriptor.getUrl());
            m_channel.log(LogConstants.LOG_LEVEL_INFO,
                          CLASS, MESSAGE_NO_CONTEXT, descriptor.getUrl(), contextPath);
        }

        // Create deployment descriptor from url given in descriptor
        try {
            dd = createDeploymentDescriptor(descriptor.getUrl(),
                                            descriptor.getAltDD(),
                                            descriptor.getEnterpriseAppName(),
                                            descriptor.getEnterpriseAppId());

            if (dd == null) {
                // Failed to create deployment descriptor
                m_channel.log(LogConstants.LOG_LEVEL_ERROR,
                              CLASS, MESSAGE_DD_NOT_CREATED, descriptor.getUrl());
                createFailed = true;
            } else {

                // Create HP deployment descriptor
                HPDeploymentDescriptor hpdd = createHPDeploymentDescriptor(dd);

                wsConfig = new DelegatingWebApplicationConfiguration(
                        configuration, hpdd, m_channel);

                // merge the configured servlets and mappings prior to constructing any
                // other parts of the web app

                // Merge Servlet Descriptors into web.xml
                mergeServletDescriptors(dd, wsConfig);

                // Merge Servlet Mappings into web.xml
                mergeServletMappings(dd, wsConfig);

                tempWorkingDirectory = createTempDirectory(descriptor.getTempDirectory(),
                                                           wsConfig.getTemporaryDirectory().
                                                           getAbsolutePath(),
                                                           contextPath);

                // Get ApplicationClassLoader for this web application
                ApplicationClassLoader appClassLoader = getApplicationClassLoader(m_runtimeEnvironment.
                        getApplicationClassLoaderManager(),
                        dd);

                // class files could be in an archive or a directory
                // if archive then warFile will be set, otherwise dirLocation will be set...
                zippedClasses = null;
                JarFile warFile = dd.getArchive();
                File dirLocation = dd.getDirectory();

                JarFile[] libJarFiles = null;
                // the library mappings of this web application alone
                m_libToTempMappings = new HashMap();
                // if there is an archive then...
                if (warFile != null) {

                    // get a WebApplicationClassLoader for this web application
                    // the WebApplicationClassLoader is constructed from the following
                    // 1) warFile classes for this application,
                    // 2) application libraries (jar files) if any
                    classLoader = new WebApplicationClassLoader(appClassLoader,
                                                                warFile);

                    // set the libraries...
                    libJarFiles = getApplicationLibraries(warFile);
                    classLoader.setLibraries(libJarFiles);

                    // now get any class files.
                    zippedClasses = getApplicationClasses(warFile);

                    appClassPath = getApplicationClassPath(warFile, zippedClasses,
                            libJarFiles,
                            appClassLoader);
                }
                // else there must be a directory to use
                else {
                    classLoader = new WebApplicationClassLoader(appClassLoader,
                            dirLocation);

                    // set the libraries...
                    libJarFiles = getApplicationLibraries(dirLocation);
                    classLoader.setLibraries(libJarFiles);

                    // now create the classpath...
                    appClassPath = getApplicationClassPath(dirLocation,
                            libJarFiles,
                            appClassLoader);
                }

                // store the mappings of the library copies
                dd.setLibToTempMappings(m_libToTempMappings);

                // replace tag lib uris' in the dd with paths to the temp files
                // representing these urls. This needs to happen after we're done with
                // processing the archive file.
                dd.replaceTaglibLocations();

                // Get ServletMappings from DeploymentDescriptor
                servletMappings = dd.getServletMappings();

                // Create list of lib srcs from which tag libraries are to be obtained.
                ArrayList archiveFiles = new ArrayList();

                //add the library archive's jar files to the list...
                if (libJarFiles != null) {
                    for (int i = 0; i < libJarFiles.length; i++) {
                        // These entries become the urls list given to createListeners, which casts
                        // each one to URL.
                        archiveFiles.addAll(FileUtils.getFilesOfType(libJarFiles[i], "tld"));
                    }
                }
                // now we are dealing with only a directory... add all tld files
                if (dirLocation != null && dirLocation.isDirectory()) {
                    archiveFiles.addAll(FileUtils.getFilesOfType(dirLocation, "tld"));
                }
                // else an archive... add that archive's tld files...
                else if (warFile != null) {
                    archiveFiles.addAll(FileUtils.getFilesOfType(warFile, "tld"));
                }


                // Create the TagLibraryDescriptors from the application libraries.
                tlds = createAppTLDs(dd, libJarFiles);
                // Get the listeners if any from the web.xml file of the WAR,
                // taglibs (tlds) of the WAR, TagLibraryDescriptors inside web.xml
                // and add it to the internal list
                try {
                    createListeners(dd, tlds, archiveFiles, classLoader,
                                    contextListenerVector,
                                    contextAttributeListenerVector,
                                    sessionListenerVector,
                                    sessionAttributeListenerVector,
                                    sessionActivationListenerVector);
                    cntxtLsnrs = createContextListeners(contextListenerVector);
                    cntxtAttrLsnrs =
                            createContextAttributeListeners(contextAttributeListenerVector);
                    sessLsnrs = createSessionListeners(sessionListenerVector);
                    sessionAttrLsnrs =
                            createSessionAttributeListeners(sessionAttributeListenerVector);
                    sessionActivationLsnrs =
                            createSessionActivationListeners(sessionActivationListenerVector);
                } catch (ClassNotFoundException cnfe) {
                    // error loading listener class(s)...
                    message = MESSAGE_NO_LOAD_LISTENER;
                    listenerThrowable = cnfe;
                } catch (InstantiationException ie) {
                    // error instantiating a listener...
                    message = MESSAGE_NO_INSTANTIATE_LISTENER;
                    listenerThrowable = ie;
                } catch (IllegalAccessException iae) {
                    // error instantiating a listener...
                    message = MESSAGE_NO_INSTANTIATE_LISTENER;
                    listenerThrowable = iae;
                } catch (ExceptionInInitializerError eiie) {
                    // error instantiating a listener...
                    message = MESSAGE_NO_INSTANTIATE_LISTENER;
                    // ExceptionInInitializerError is an Error, so it is kept in its own variable.
                    // Each catch also sets message, so the log call below always has a key.
                    listenerInitThrowable = eiie;
                } catch (SecurityException se) {
                    // security error instantiating or loading a listener...
                    message = MESSAGE_NO_INSTANTIATE_LISTENER;
                    listenerThrowable = se;
                }
            }
        } catch (ApplicationClassLoaderNotFoundException acnfe) {
            listenerThrowable = acnfe;
            message = MESSAGE_NO_APP_CLASSLOADER;
        }

        // If there was an error obtaining the class loader or loading any listener class, log it
        if (listenerThrowable != null || listenerInitThrowable != null) {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR,
                          CLASS, message,
                          (listenerThrowable == null) ?
                          listenerInitThrowable.getMessage() :
                          listenerThrowable.getMessage());
            if (listenerThrowable == null) {
                m_channel.log(LogConstants.LOG_LEVEL_ERROR, listenerInitThrowable);
            } else {
                m_channel.log(LogConstants.LOG_LEVEL_ERROR, listenerThrowable);
            }

            createFailed = true;
        }
        if (!createFailed) {

            try {
                webApp = new WebApplicationBean(m_runtimeEnvironment,
                                                wsConfig,
                                                dd,
                                                tlds,
                                                servletMappings,
                                                cntxtLsnrs,
                                                cntxtAttrLsnrs,
                                                sessLsnrs,
                                                sessionAttrLsnrs,
                                                sessionActivationLsnrs,
                                                classLoader,
                                                zippedClasses,
                                                contextPath,
                                                descriptor.getEnterpriseAppName(),
                                                descriptor.getEnterpriseAppId(),
                                                tempWorkingDirectory,
                                                descriptor.getUrl(),
                                                descriptor.getAltDD(),
                                                configuration.isSingleSignOn());
                webApp.setSessionManagerConnection(m_runtimeEnvironment.
                                                   getSessionManagerConnection(
                        webApp));
                setAppAttrs(webApp, null, appClassPath, classLoader);

                // create the servlet pool for this web application
                if (createServletPool(webApp) == null) {
                    createFailed = true;
                } else if (createFilterPool(webApp) == null) {
                    createFailed = true;
                }
            } catch (SessionManagerException sme) {
                m_channel.log(LogConstants.LOG_LEVEL_ERROR,
                              MESSAGE_SESSION_MGR_CONN_FAILED, sme);
                createFailed = true;
            } catch (WebApplicationException wae) {
                m_channel.log(LogConstants.LOG_LEVEL_ERROR,
                              MESSAGE_WEB_APP_BEAN_CONSTRUCTOR, wae);
                createFailed = true;
            }

            // finally, load any servlets that are still pending
            if (!createFailed) {
                // push a context layer   which "binds" the ThreadContextManager
                // to the specific web application...
                try {
                    // push a context layer
                    ThreadContextManager.pushContextLayer(webApp);
                    // bind the URL handler
                    ThreadContextManager.setContextProperty(URLContextProvider.PROPERTY_NAME,
                                                            webApp);
                    // bind the tag library URL locator
                    ThreadContextManager.setContextProperty(TagLibraryURLLocator.PROPERTY_NAME,
                                                            webApp);
                    // set the context property whereby the servlet container locates the handler
                    ThreadContextManager.setContextProperty("java.protocol.handler.pkgs",
                                                            "com.hp.mwlabs.j2ee.containers.servlet");
                    // load any servlet marked with load on startup
                    webApp.loadOnStartup();
                    // initialize the servlet context to jumpstart the ServletContextListeners
                    webApp.initServletContext();
                } finally {
                    // pop the context layer...
                    ThreadContextManager.popContextLayer(webApp);
                }
            }
        }
        // create has failed before there was a webapp... close the archives opened for it
        if (createFailed && webApp == null && classLoader != null) {
            try {
                JarFile[] libs = classLoader.getLibraries();
                for (int i = 0; libs != null && i < libs.length; i++) libs[i].close();
                if (classLoader.getArchive() != null) classLoader.getArchive().close();
                if (zippedClasses != null) zippedClasses.close();
            } catch (IOException e) {
            }
        }
        // create has failed... if we have a webapp, destroy it then ...
        if (createFailed && webApp != null) {
            // Once a bean exists, cleanup goes through destroyApplication, so the context, the
            // pools and the archives are all released together.
            destroyApplication(webApp);
            webApp = null;
        }
        return webApp;
    }


    /**
     *  Merges any <code>ServletDescriptor</code> elements from the specified
     *  <code>WebApplicationConfiguration</code> into the specified <code>
     * DeploymentDescritor</code>.
     *
     *  @param deploymentDescriptor the <code>DeploymentDescriptor</code> into which
     *  the servlet descriptors from <code>webApplicationConfiguration</code> will be added.
     *  @param webApplicationConfiguration the <code>WebApplicationConfiguration</code> from which
     *  to copy the servlet descriptors into <code>deploymentDescriptor</code>.
     */
    protected void mergeServletDescriptors(DeploymentDescriptor
                                           deploymentDescriptor,
                                           WebApplicationConfiguration
                                           webApplicationConfiguration) {
        ServletDescriptor servletDescriptor;
        m_channel.log(LogConstants.LOG_LEVEL_DEBUG,
                      CLASS, MESSAGE_MERGING_SERVLETS);
        for (Enumeration servlets =
             webApplicationConfiguration.getServletDescriptors();
             servlets.hasMoreElements();
             ) {
            servletDescriptor = (ServletDescriptor)servlets.nextElement();
            // A servlet already declared in web.xml keeps its web.xml definition. Only configured
            // servlets whose names are new are added.
            if (deploymentDescriptor.getServletDescriptors().
                hasServletDescriptor(servletDescriptor.getName())) {
                m_channel.log(LogConstants.LOG_LEVEL_DEBUG,
                              CLASS, MESSAGE_SERVLET_OVER_WEB,
                              servletDescriptor.getName());
            } else {
                m_channel.log(LogConstants.LOG_LEVEL_DEBUG,
                              CLASS, MESSAGE_ADDING_SERVLET_WEB,
                              servletDescriptor.getName());
                deploymentDescriptor.getServletDescriptors().
                        put(servletDescriptor);
            }

        }

    }

    /**
     *  Merges any <code>ServletMapping</code> elements from the specified
     *  <code>WebApplicationConfiguration</code> into the specified <code>
     * DeploymentDescritor</code>.
     *
     *  @param deploymentDescriptor the <code>DeploymentDescriptor</code> into which
     *  the servlet mappings from <code>webApplicationConfiguration</code> will be added.
     *  @param webApplicationConfiguration the <code>WebApplicationConfiguration</code> from which
     *  to copy the servlet mappings into <code>deploymentDescriptor</code>.
     */
    protected void mergeServletMappings(DeploymentDescriptor deploymentDescriptor,
                                        WebApplicationConfiguration
                                        webApplicationConfiguration) {
        ServletMapping servletMapping;
        m_channel.log(LogConstants.LOG_LEVEL_DEBUG,
                      CLASS, MESSAGE_MERGING_MAPPINGS);
        for (Enumeration mappings =
             webApplicationConfiguration.getServletMappings();
             mappings.hasMoreElements();
             ) {
            servletMapping = (ServletMapping)mappings.nextElement();
            // Mappings are matched by URL pattern. A pattern already mapped in web.xml keeps its
            // web.xml servlet.
            if (deploymentDescriptor.getServletMappings()
                .hasServletMapping(servletMapping.getURLPattern())) {
                m_channel.log(LogConstants.LOG_LEVEL_DEBUG,
                              CLASS, MESSAGE_MAPPING_OVER_WEB,
                              servletMapping.getName());
            } else {
                m_channel.log(LogConstants.LOG_LEVEL_DEBUG,
                              CLASS, MESSAGE_ADDING_MAPPING_WEB,
                              servletMapping.getURLPattern(),
                              servletMapping.getName());
                deploymentDescriptor.getServletMappings().
                        put(servletMapping);
            }

        }
    }


    /**
     * Indicates that a web application is being loaded from an archive.
     *
     * @param dd the DeploymentDescriptor for the web application.
     * @return true if the web application is being loaded from an archive.
     */
    protected boolean isArchive(DeploymentDescriptor dd) {
        return (dd.getArchive() != null);
    }


    /**
     * Returns the appropriate application ClassLoader for the web application,
     * obtained from the specified manager using the optional packages of the
     * web application's manifest.
     */
    protected ApplicationClassLoader getApplicationClassLoader(ApplicationClassLoaderManager
          acm,
          DeploymentDescriptor dd)
          throws ApplicationClassLoaderNotFoundException {
        ZipFile warFile = dd.getArchive();
        URL url = null;
        OptionalPackage[] pkgs = null;
        try {
            if (warFile != null) {
                String fileName = (new File(warFile.getName())).getAbsolutePath();

                // remove the beginning slash.
                if (fileName.startsWith("/")) fileName = fileName.substring(1);
                String manifestPath = "/META-INF/MANIFEST.MF";
                url =
                new URL(new StringBuffer().append("jar:file:///").append(fileName).append("!").append(manifestPath).toString());
            } else {
                File dir = dd.getDirectory();
                String fileName = (new File(dir, "/META-INF/MANIFEST.MF")).getAbsolutePath();

                // remove the beginning slash.
                if (fileName.startsWith("/")) fileName = fileName.substring(1);
                url =
                new URL(new StringBuffer().append("file:///").append(fileName).toString());
            }
            // The manifest location mirrors the web.xml URL scheme. A manifest that cannot be read
            // is logged at debug level and leaves pkgs null, and the class loader is still
            // requested.
            pkgs = OptionalPackageBuilder.buildOptionalPackages(url);
        } catch (MalformedURLException murle) {
            m_channel.log(LogConstants.LOG_LEVEL_WARNING,
                          CLASS, MESSAGE_BAD_MANIFEST_URL, murle.getMessage());
        } catch (IOException ioe) {
            m_channel.log(LogConstants.LOG_LEVEL_DEBUG,
                          CLASS, MESSAGE_BUILD_OPT_PACKAGES, ioe.getMessage());
        }
        try {
            return (ApplicationClassLoader)acm.getApplicationClassLoader(dd.getApplicationName(),
                    dd.getApplicationId(),
                    pkgs);
        } catch (MismatchedPackagesException mpe) {
            // A package mismatch is reported as ApplicationClassLoaderNotFoundException, so
            // callers handle it like a missing loader.
            throw new ApplicationClassLoaderNotFoundException(CLASS,
                    "mismatchedPackages", mpe.getMessage());
        }
    }


    /**
     * Destroys the application represented by the specified <code>WebApplicationBean</code>.
     * The application should be destroyed prior to it being discarded so that
     * all resources are properly closed and released.
     *
     * @param webApp the web application bean which to destroy
     */
    public void destroyApplication(WebApplicationBean webApp) {

        // destroy the servlet context
        webApp.destroyServletContext();

        // stop the filter pool...
        ObjectPool filterPool = webApp.getFilterPool();
        // The servlet context is destroyed first, so context listeners run while pools and
        // archives are still open. Each later step ignores its own failure so the rest still run.
        if (filterPool != null) {
            try {
                filterPool.stop();
            } catch (ObjectPoolException e) {
            }
        }

        // stop the servlet pool
        ObjectPool servletPool = webApp.getServletPool();
        if (servletPool != null) {
            try {
                servletPool.stop();
            } catch (ObjectPoolException e) {
            }
        }

        URLContextManager urlContextManager = webApp.getURLContextManager();
        // The URL context registered for this application is removed before its archives are
        // closed.
        if (urlContextManager != null) urlContextManager.removeURLContext(webApp);

        // close all archives
        WebApplicationClassLoader webAppClassLoader = webApp.getClassLoader();
        if (webAppClassLoader != null) {
            JarFile[] libs = webAppClassLoader.getLibraries();
            // close each library...
            if (libs != null) {
                for (int i = 0; i < libs.length; i++) {
                    try {
                        libs[i].close();
                    } catch (IOException e) {
                    }
                }
            }
            ZipFile warFile = webAppClassLoader.getArchive();
            // close the war file
            if (warFile != null) {
                try {
                    warFile.close();
                } catch (IOException e) {
                }
            }
        }
        ZipFile zippedClasses = webApp.getClasses();
        // close the zipped classes
        if (zippedClasses != null) {
            try {
                zippedClasses.close();
            } catch (IOException e) {
            }
        }
    }
}
