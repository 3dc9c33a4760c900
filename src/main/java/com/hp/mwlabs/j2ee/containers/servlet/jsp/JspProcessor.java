/*
 * Precompiles one JSP page of a web application into a servlet class from the command line.
 * execute parses the context URL and deploys the application: a local directory is used in place,
 * and anything else is copied to a temporary archive. Deployment builds a class loader, a compile
 * class path and a table of tag library descriptors from web.xml and from TLDs inside WEB-INF/lib
 * jars. translate then runs the page through a JSP-to-XML translator and an XML-to-Java
 * translator, writes the Java source and runs an external compiler. The translators receive this
 * object as their context, and its context and locator methods read the state set during
 * deployment, so deployment must finish before translation starts.
 */
package com.hp.mwlabs.j2ee.containers.servlet.jsp;

import com.hp.mw.common.lang.AbstractApplication;
import com.hp.mw.common.lang.Application;
import com.hp.mw.common.lang.ApplicationException;
import com.hp.mw.common.lang.ThreadContextManager;
import com.hp.mw.common.lang.WrapperException;
import com.hp.mw.common.net.PathUtils;
import com.hp.mw.common.util.Argument;
import com.hp.mw.common.util.ArgumentProcessor;
import com.hp.mw.common.util.jar.JarUtils;
import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.as.util.TempDirectoryManager;
import com.hp.mwlabs.common.io.ExtensionFilter;
import com.hp.mwlabs.common.util.ExternalJavaCompiler;
import com.hp.mwlabs.j2ee.containers.servlet.DeploymentDescriptorException;
import com.hp.mwlabs.j2ee.containers.servlet.WebApplicationClassLoader;
import com.hp.mwlabs.j2ee.containers.servlet.dd.DeploymentDescriptor;
import com.hp.mwlabs.j2ee.containers.servlet.dd.TagLibraryDescriptor;
import com.hp.mwlabs.j2ee.containers.servlet.dd.TagLibraryDescriptors;
import com.hp.mwlabs.j2ee.containers.servlet.jsp.tagext.TagLibraryInfoImpl;
import com.hp.mwlabs.j2ee.containers.servlet.tld.TagLibraryURLLocator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * An application for processing JSP source files.
 */
public class JspProcessor extends AbstractApplication implements TranslatorContext, TagLibraryURLLocator {

    /**
     * Passed as the first argument of every ApplicationException thrown here, together with one of
     * the message keys below.
     */
    public static final String CLASS = JspProcessor.class.getName();

    /**
     * Message keys, not message text; each is paired with CLASS and its arguments when an
     * ApplicationException is built.
     */
    private static final String MESSAGE_INVALID_CONTEXT_URL =
        "invalidContextURL";
    private static final String MESSAGE_NO_DEPLOY =
        "noDeploy";
    private static final String MESSAGE_NO_APP =
        "noApp";
    private static final String MESSAGE_BAD_DD_URL =
        "badDDURL";
    private static final String MESSAGE_NO_PARSE =
        "noParse";
    private static final String MESSAGE_INVALID_DD =
        "invalidDD";
    private static final String MESSAGE_NO_DEPLOY_FROM =
        "noDeployFrom";
    private static final String MESSAGE_NO_TEMP =
        "noTemp";
    private static final String MESSAGE_NO_DEPLOY_TO =
        "noDeployTo";
    private static final String MESSAGE_NO_PARSE_TLD =
        "noParseTLD";
    private static final String MESSAGE_INVALID_TLD =
        "invalidTLD";
    private static final String MESSAGE_DUPLICATE_TAGLIB =
        "duplicateTaglib";
    private static final String MESSAGE_NO_DIR =
        "noDir";
    private static final String MESSAGE_NO_CREATE_DIR =
        "noCreateDir";
    private static final String MESSAGE_UNSUPPORTED_ENCODING =
        "unsupportedEncoding";
    private static final String MESSAGE_NO_XML_WRITE =
        "noXMLWrite";
    private static final String MESSAGE_NO_JAVA_WRITE =
        "noJavaWrite";
    private static final String MESSAGE_NO_COMPILER_INVOKE =
        "noCompilerInvoke";
    private static final String MESSAGE_TRANSLATION_FAILED =
        "translationFailed";

    /**
     * Set by execute from the contextURL argument, before any other field is filled.
     */
    private URL m_contextURL;
    /**
     * Built by createDeploymentDescriptor; it holds either an archive or a directory, and the
     * other stays null, which decides the branch taken in deployApplication and getResource.
     */
    private DeploymentDescriptor m_deploymentDescriptor;
    /**
     * Loads classes from the application and its libraries; execute installs it as the thread's
     * context class loader.
     */
    private WebApplicationClassLoader m_classLoader;
    /**
     * Class path string handed to the compiler, built once during deployment.
     */
    private String m_classPath;
    /**
     * Read lazily by getExtDirs, then reused.
     */
    private String m_extDirs;
    /**
     * Per-URI cache of tag library information, created on first use by getTagLibraryInfo.
     */
    private HashMap m_tagLibraryInfos;

    /**
     * Registers the handler package before any URL is created, so the URLs built here can use
     * stream handlers from that package. On failure it prints the message and then walks the cause
     * chain, going deeper only through WrapperException, since other throwables end the chain.
     */
    public static void main(String[] args) {
        System.setProperty("java.protocol.handler.pkgs", "com.hp.mwlabs.j2ee.containers.servlet");
        try {
            Application application = new JspProcessor(args);
            application.execute();
        } catch (ApplicationException ex) {
            System.out.println();
            System.out.println(
                ex.getMessage());
            Throwable rootCause = ex.getRootCause();
            while (rootCause != null) {
                System.out.println(rootCause.getMessage());
                if (rootCause instanceof WrapperException) {
                    rootCause = ((WrapperException)rootCause).getRootCause();
                } else {
                    rootCause = null;
                }
            }
        }
    }

    /**
     * Arguments are parsed by the superclass against the list returned by getArguments.
     */
    public JspProcessor(String[] args) throws ApplicationException {
        super(args);
    }

    /**
     * contextURL and page are read unconditionally by execute. help, keepXml and keepJava are only
     * tested for presence, and encoding, outputDirectory and compiler are read only when given a
     * value.
     */
    protected Argument[] getArguments() {
        Argument[] arguments = new Argument[8];
        arguments[0] = new Argument("help", false);
        arguments[1] = new Argument("contextURL", true, true, true);
        arguments[2] = new Argument("page", true, true, true);
        arguments[3] = new Argument("encoding", false, true, true);
        arguments[4] = new Argument("keepXml", false);
        arguments[5] = new Argument("keepJava", false);
        arguments[6] = new Argument("outputDirectory", false, true, true);
        arguments[7] = new Argument("compiler", false, true, true);
        return arguments;
    }

    /**
     * Steps must run in order: the context URL must be valid before deployment, and deployment
     * must fill the descriptor and class loader before the locator and class loader are published
     * and the page is translated.
     */
    public void execute() throws ApplicationException {
        String contextURLArgument = getArgumentProcessor().getArgumentValue("contextURL");
        try {
            m_contextURL = new URL(contextURLArgument);
        } catch (MalformedURLException ex) {
            throw new ApplicationException(
                CLASS,
                MESSAGE_INVALID_CONTEXT_URL,
                ex,
                contextURLArgument);
        }
        // Fills m_deploymentDescriptor, m_classLoader and m_classPath, which every later step
        // reads.
        deployApplication();
        // Publishes this object as the tag library URL locator for the current thread, so
        // getTagLibraryURL can be found while the page is translated.
        ThreadContextManager.setContextProperty(
            TagLibraryURLLocator.PROPERTY_NAME,
            this);
        ThreadContextManager.setContextProperty(
            "java.protocol.handler.pkgs",
            "com.hp.mwlabs.j2ee.containers.servlet");
        // Lets code that loads classes through the context loader see the application's classes
        // and library jars.
        Thread.currentThread().setContextClassLoader(m_classLoader);
        translate(getArgumentProcessor().getArgumentValue("page"));
    }

    /**
     * Two branches share one flow: an archive gets its WEB-INF/classes entries copied into a
     * separate jar for the class path, while a directory uses WEB-INF/classes directly. Either way
     * the library jars feed the class loader, the class path and the tag library table.
     */
    protected void deployApplication() throws ApplicationException {
        createDeploymentDescriptor();
        java.util.jar.JarFile archive = m_deploymentDescriptor.getArchive();
        File directory = m_deploymentDescriptor.getDirectory();
        JarFile[] libraries;
        if (archive != null) {
            m_classLoader = new WebApplicationClassLoader(
                getClass().getClassLoader(),
                archive);
            libraries = getApplicationLibraries(archive);
            m_classLoader.setLibraries(libraries);
            m_classPath =
                getApplicationClassPath(
                    archive,
                    getApplicationClasses(archive),
                    libraries);
        } else {
            m_classLoader = new WebApplicationClassLoader(
                getClass().getClassLoader(),
                directory);
            libraries = getApplicationLibraries(directory);
            m_classLoader.setLibraries(libraries);
            m_classPath =
                getApplicationClassPath(
                    directory,
                    libraries);
        }
        // getApplicationLibraries returns null rather than an empty array when there are no jars,
        // and processLibraryTLDs would fail on null.
        if (libraries != null) {
            processLibraryTLDs(libraries);
        }
    }

    /**
     * A file URL naming an existing directory is used in place; any other URL, or a file URL that
     * is not a directory, is deployed as an archive into the temporary directory. web.xml is then
     * located inside whichever was chosen, parsed, and wrapped in a DeploymentDescriptor that also
     * records the archive or the directory.
     */
    protected void createDeploymentDescriptor() throws ApplicationException {
        String protocol = m_contextURL.getProtocol();
        JarFile archive = null;
        File directory = null;
        if (protocol.equals("file")) {
            directory = new File(m_contextURL.getFile());
            if (!directory.isDirectory()) {
                directory = null;
            }
        }
        if (directory == null) {
            try {
                archive = JarUtils.deployArchive(m_contextURL, TempDirectoryManager.getTempDirPath());
            } catch (IOException ex) {
                throw new ApplicationException(
                    CLASS,
                    MESSAGE_NO_DEPLOY,
                    ex,
                    m_contextURL);
            }
        }
        // Reached only if deployArchive returned null without throwing.
        if (archive == null && directory == null) {
            throw new ApplicationException(
                CLASS,
                MESSAGE_NO_APP,
                m_contextURL);
        }
        try {
            URL url;
            if (archive != null) {
                String archiveName = new File(archive.getName()).getAbsolutePath();
                if (archiveName.startsWith("/")) {
                    archiveName = archiveName.substring(1);
                }
                url = new URL("jar:file:///" + archiveName + "!/WEB-INF/web.xml");
            } else {
                // The child path starts with a slash but java.io.File still resolves it beneath
                // the directory.
                String webXMLPath = new File(directory, "/WEB-INF/web.xml").getAbsolutePath();
                if (webXMLPath.startsWith("/")) {
                    webXMLPath = webXMLPath.substring(1);
                }
                url = new URL("file:///" + webXMLPath);
            }
            Document document;
            try {
                // Any exception, including a failure to open the stream, is reported as an
                // unparseable descriptor naming the URL.
                document = DomUtils.parseDocument(url.openStream());
            } catch (Exception ex) {
                throw new ApplicationException(
                    CLASS,
                    MESSAGE_NO_PARSE,
                    ex,
                    url);
            }
            // The descriptor's constructor and setters can reject the document either with a
            // DeploymentDescriptorException or an IllegalArgumentException; both are reported as
            // an invalid descriptor.
            try {
                m_deploymentDescriptor = new DeploymentDescriptor(document);
                m_deploymentDescriptor.setURL(url);
                m_deploymentDescriptor.setLocation(m_contextURL);
                m_deploymentDescriptor.setArchive(archive);
                m_deploymentDescriptor.setDirectory(directory);
            } catch (DeploymentDescriptorException ex) {
                throw new ApplicationException(
                    CLASS,
                    MESSAGE_INVALID_DD,
                    ex,
                    m_contextURL,
                    ex.toString());
            } catch (IllegalArgumentException ex) {
                throw new ApplicationException(
                    CLASS,
                    MESSAGE_INVALID_DD,
                    ex,
                    m_contextURL,
                    ex.toString());
            }
        } catch (MalformedURLException ex) {
            throw new ApplicationException(CLASS, MESSAGE_BAD_DD_URL, ex, m_contextURL);
        }
    }

    /**
     * Only jars directly inside WEB-INF/lib count: for WEB-INF/lib/x/y.jar the part before the
     * last slash is WEB-INF/lib/x, so it is skipped. Each match is copied out to the temporary
     * directory, because the archive's entries cannot be opened as JarFiles in place. The result
     * is null when no jar matches.
     */
    protected JarFile[] getApplicationLibraries(
            JarFile archive)
            throws ApplicationException {
        JarFile[] libraries = null;
        ArrayList jars = null;
        Enumeration entries = archive.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = (JarEntry)entries.nextElement();
            if (!entry.isDirectory()) {
                String name = entry.getName();
                int index = name.lastIndexOf('/');
                if (index > 0) {
                    String dirPart = name.substring(0, index);
                    if (dirPart.equals("WEB-INF/lib") && name.endsWith(".jar")) {
                        try {
                            JarFile library =
                                JarUtils.deployArchive(
                                    archive.getInputStream(entry),
                                    TempDirectoryManager.getTempDirPath());
                            if (jars == null) {
                                jars = new ArrayList();
                            }
                            jars.add(library);
                        } catch (IOException ex) {
                            throw new ApplicationException(
                                CLASS,
                                MESSAGE_NO_DEPLOY_FROM,
                                ex,
                                entry.getName(),
                                archive.getName());
                        }
                    }
                }
            }
        }
        if (jars != null) {
            libraries = new JarFile[jars.size()];
            // The list's Object array is copied element by element into a typed JarFile array.
            System.arraycopy(jars.toArray(), 0, libraries, 0, libraries.length);
        }
        return libraries;
    }

    /**
     * Jars in the directory's WEB-INF/lib are opened where they lie, in the order listFiles
     * returns them. listFiles gives null when the directory is missing, so the result is null both
     * then and when it holds no jars.
     */
    protected JarFile[] getApplicationLibraries(
            File directory)
            throws ApplicationException {
        JarFile[] libraries = null;
        File jarsDirectory = new File(directory, "WEB-INF/lib");
        File[] jarFiles = jarsDirectory.listFiles(new ExtensionFilter("jar"));
        if (jarFiles != null && jarFiles.length > 0) {
            ArrayList jars = null;
            for (int i = 0; i < jarFiles.length; i++) {
                try {
                    JarFile library = new JarFile(jarFiles[i]);
                    if (jars == null) {
                        jars = new ArrayList();
                    }
                    jars.add(library);
                } catch (IOException ex) {
                    throw new ApplicationException(
                        CLASS,
                        MESSAGE_NO_DEPLOY,
                        ex,
                        jarFiles[i]);
                }
            }
            if (jars != null) {
                libraries = new JarFile[jars.size()];
                System.arraycopy(jars.toArray(), 0, libraries, 0, libraries.length);
            }
        }
        return libraries;
    }

    /**
     * Copies every entry under WEB-INF/classes/ into a new temporary jar with that prefix removed,
     * so the compiler can use the classes as a class path element. For example,
     * WEB-INF/classes/com/x/A.class becomes com/x/A.class. The result is null when no entry yields
     * any bytes.
     */
    protected JarFile getApplicationClasses(
            JarFile archive)
            throws ApplicationException {
        JarFile classes = null;
        File classesFile;
        try {
            classesFile = File.createTempFile("temp", ".jar", new File(TempDirectoryManager.getTempDirPath()));
        } catch (IOException ex) {
            throw new ApplicationException(
                CLASS,
                MESSAGE_NO_TEMP,
                ex);
        }
        JarOutputStream jos = null;
        try {
            jos = new JarOutputStream(new FileOutputStream(classesFile));
            Enumeration entries = archive.entries();
            boolean entryCreated = false;
            byte[] buffer = new byte[32 * 1024];
            while (entries.hasMoreElements()) {
                JarEntry entry = (JarEntry)entries.nextElement();
                String name = entry.getName();
                // Sixteen is the length of WEB-INF/classes/, so the check skips that directory
                // entry itself and keeps only names below it.
                if (name.length() > 16) {
                    if (name.startsWith("WEB-INF/classes/")) {
                        String entryName = name.substring(16);
                        InputStream inputStream = archive.getInputStream(entry);
                        JarEntry newEntry = new JarEntry(entryName);
                        newEntry.setComment(entry.getComment());
                        // A stored entry must have its sizes and CRC set before putNextEntry, so
                        // its compressed size is copied as is.
                        if (entry.getMethod() == JarEntry.STORED) {
                            // a deflated entry is compressed again, to a size known only once written
                            newEntry.setCompressedSize(entry.getCompressedSize());
                        }
                        newEntry.setCrc(entry.getCrc());
                        newEntry.setMethod(entry.getMethod());
                        newEntry.setSize(entry.getSize());
                        newEntry.setTime(entry.getTime());
                        jos.putNextEntry(newEntry);
                        int length;
                        do {
                            length = inputStream.read(buffer);
                            if (length > 0) {
                                jos.write(buffer, 0, length);
                                // Only a jar with written content is opened afterwards
                                entryCreated = true;
                            }
                        } while (length > 0);
                        inputStream.close();
                    }
                }
            }
            // Closed before reopening so the jar is complete on disk; the close in finally covers
            // exits by exception.
            jos.close();
            if (entryCreated) {
                // Opened read-only and without signature checks.
                classes = new JarFile(classesFile, false, JarFile.OPEN_READ);
            }
        } catch (IOException ex) {
            throw new ApplicationException(
                CLASS,
                MESSAGE_NO_DEPLOY_TO,
                ex,
                classesFile);
        } finally {
            if (jos != null) {
                try {
                    jos.close();
                } catch (IOException ex) {
                    // already reported
                }
            }
        }
        return classes;
    }

    /**
     * Joins, in order, the JVM's own class path, the deployed archive, the extracted classes jar
     * and each library jar, using the platform path separator. For example:
     * /app/cp:/tmp/a.war:/tmp/temp1.jar:/tmp/lib1.jar on Unix. Elements containing a space are
     * quoted by addPathElement.
     */
    protected String getApplicationClassPath(
            JarFile archive,
            JarFile classes,
            JarFile[] libraries) throws ApplicationException {
        StringBuffer result = new StringBuffer();
        String systemClassPath = System.getProperty("java.class.path");
        if (systemClassPath != null) {
            result.append(systemClassPath);
            result.append(File.pathSeparatorChar);
        }
        addPathElement(result, archive.getName());
        if (classes != null) {
            result.append(File.pathSeparatorChar);
            addPathElement(result, classes.getName());
        }
        if (libraries != null && libraries.length > 0) {
            for (int i = 0; i < libraries.length; i++) {
                result.append(File.pathSeparatorChar);
                addPathElement(result, libraries[i].getName());
            }
        }
        return result.toString();
    }

    /**
     * Same order as the archive variant, except that the WEB-INF/classes directory takes the place
     * of the archive and the extracted classes jar.
     */
    protected String getApplicationClassPath(
            File directory,
            JarFile[] libraries) throws ApplicationException {
        StringBuffer result = new StringBuffer();
        String systemClassPath = System.getProperty("java.class.path");
        if (systemClassPath != null) {
            result.append(systemClassPath);
            result.append(File.pathSeparatorChar);
        }
        File classesDirectory = new File(directory, "WEB-INF/classes");
        addPathElement(result, classesDirectory.getAbsolutePath());
        if (libraries != null && libraries.length > 0) {
            for (int i = 0; i < libraries.length; i++) {
                result.append(File.pathSeparatorChar);
                addPathElement(result, libraries[i].getName());
            }
        }
        return result.toString();
    }

    /**
     * Any .tld file under META-INF/, including its subdirectories, is registered. Libraries are
     * scanned in array order, so a later TLD whose URI repeats an earlier one or one from web.xml
     * stops deployment.
     */
    protected void processLibraryTLDs(JarFile[] libraries) throws ApplicationException {
        for (int i = 0; i < libraries.length; i++) {
            Enumeration entries = libraries[i].entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = (JarEntry)entries.nextElement();
                if (!entry.isDirectory()) {
                    String name = entry.getName();
                    if (name.startsWith("META-INF/")
                            && name.endsWith(".tld")) {
                        processLibraryTLD(libraries[i], entry);
                    }
                }
            }
        }
    }

    /**
     * The root element must be taglib. The first uri element anywhere beneath it gives the key,
     * taken from its first text child and trimmed. A TLD without a uri element or without text in
     * it is ignored without error.
     */
    protected void processLibraryTLD(
            JarFile library,
            JarEntry entry) throws ApplicationException {
        Document document;
        try {
            document = DomUtils.parseDocument(library.getInputStream(entry));
        } catch (Exception ex) {
            throw new ApplicationException(
                CLASS,
                MESSAGE_NO_PARSE_TLD,
                ex,
                entry.getName(),
                library.getName());
        }

        Element taglibElement = document.getDocumentElement();
        if (!taglibElement.getTagName().equals("taglib")) {
            throw new ApplicationException(
                CLASS,
                MESSAGE_INVALID_TLD,
                entry.getName(),
                library.getName());
        }

        NodeList uriElements = taglibElement.getElementsByTagName("uri");
        if (uriElements.getLength() > 0) {
            Element uriElement = (Element)uriElements.item(0);
            String uri = null;
            if (uriElement.hasChildNodes()) {
                NodeList children = uriElement.getChildNodes();
                for (int i = 0; i < children.getLength() && uri == null; i++) {
                    Node child = children.item(i);
                    if (child.getNodeType() == Node.TEXT_NODE) {
                        uri = ((Text)child).getData().trim();
                    }
                }
            }
            if (uri != null) {
                TagLibraryDescriptors tagLibraryDescriptors =
                    m_deploymentDescriptor.getTagLibraryDescriptors();
                if (tagLibraryDescriptors.hasTagLibraryDescriptor(uri)) {
                    throw new ApplicationException(
                        CLASS,
                        MESSAGE_DUPLICATE_TAGLIB,
                        uri);
                }
                String libraryName = new File(library.getName()).getAbsolutePath();
                if (libraryName.startsWith("/")) {
                    libraryName = libraryName.substring(1);
                }
                String location = "jar:file:///" + libraryName + "!/" + entry.getName();
                // The stored location is a full jar URL, which getTagLibraryURL later accepts
                // directly through new URL.
                TagLibraryDescriptor tagLibraryDescriptor =
                    tagLibraryDescriptors.createTagLibraryDescriptor();
                tagLibraryDescriptor.setURI(uri);
                tagLibraryDescriptor.setLocation(location);
                tagLibraryDescriptors.putTagLibraryDescriptor(tagLibraryDescriptor);
            }
        }
    }

    /**
     * The output directory defaults to the working directory and must already exist; package
     * subdirectories below it are created as needed. Translation goes page to XML document, then
     * Java source, then a compiled class. A compiler exit code other than zero prints the compiler
     * output but does not throw.
     */
    protected void translate(String pageURL) throws ApplicationException {
        String outputDirectoryName;
        ArgumentProcessor argumentProcessor = getArgumentProcessor();
        if (argumentProcessor.hasArgumentValue("outputDirectory")) {
            outputDirectoryName = argumentProcessor.getArgumentValue("outputDirectory");
        } else {
            outputDirectoryName = System.getProperty("user.dir");
        }
        File outputDirectory = new File(outputDirectoryName);
        if (outputDirectory.isDirectory()) {
            String packageName = JspUtils.getServletPackageNameForJspPath(pageURL);
            String className = JspUtils.getServletClassNameForJspPath(pageURL);
            if (packageName != null) {
                // A package such as org.example.jsp becomes the nested path org/example/jsp under
                // the output directory.
                outputDirectory = new File(outputDirectory, packageName.replace('.', File.separatorChar));
                if (!outputDirectory.isDirectory() && !outputDirectory.mkdirs()) {
                    throw new ApplicationException(
                        CLASS,
                        MESSAGE_NO_CREATE_DIR,
                        packageName,
                        outputDirectoryName);
                }
            }
            // Every failure in this block, including the ApplicationExceptions thrown inside it,
            // reaches the caller wrapped in a translation-failed exception naming the page.
            try {
                System.out.print("Translating JSP...");
                System.out.flush();
                long startTime = System.currentTimeMillis();
                Document xml = new JspToXmlTranslator(this).translate(pageURL);
                long endTime = System.currentTimeMillis();
                System.out.println("Done! (" + (endTime - startTime) + "ms)");
                if (argumentProcessor.hasArgument("keepXml")) {
                    System.out.print("Writing XML...");
                    System.out.flush();
                    // The kept XML uses the requested page encoding, or UTF-8 when none is given;
                    // the Java source below is always written as UTF-8.
                    String encoding = getCharacterEncoding();
                    if (encoding == null) {
                        encoding = "UTF-8";
                    }
                    File xmlFile = writeXml(xml, outputDirectory, className, encoding);
                    System.out.println("[" + xmlFile + "] Done!");
                }
                System.out.print("Translating XML...");
                startTime = System.currentTimeMillis();
                String java = new XmlToJavaTranslator(this).translate(pageURL, xml, packageName, className);
                endTime = System.currentTimeMillis();
                System.out.println("Done! (" + (endTime - startTime) + "ms)");
                System.out.print("Writing Java...");
                System.out.flush();
                File javaFile = writeJava(java, outputDirectory, className, "UTF-8");
                System.out.println("[" + javaFile + "] Done!");
                System.out.print("Translating Java...");
                System.out.flush();
                startTime = System.currentTimeMillis();
                String compilerExecutable;
                if (argumentProcessor.hasArgumentValue("compiler")) {
                    compilerExecutable = argumentProcessor.getArgumentValue("compiler");
                } else {
                    compilerExecutable = "javac";
                }
                ExternalJavaCompiler externalCompiler = new ExternalJavaCompiler();
                externalCompiler.setExecutable(compilerExecutable);
                String filePath = javaFile.getAbsolutePath();
                // Quoted because the compiler's command line is built as text, where a space would
                // otherwise split the path.
                if (filePath.indexOf(" ") != -1) {
                    filePath = "\"" + filePath + "\"";
                }
                int result = 0;
                try {
                    // The class path elements were already quoted one by one when the class path
                    // was built.
                    result = externalCompiler.compile("-classpath " + getClassPath() + " -extdirs " + getExtDirs(), filePath);
                } catch (IOException ex) {
                    throw new ApplicationException(
                        CLASS,
                        MESSAGE_NO_COMPILER_INVOKE,
                        ex);
                }
                endTime = System.currentTimeMillis();
                System.out.println("Done! (" + (endTime - startTime) + "ms)");
                if (result != 0) {
                    System.out.println("Compilation failed:");
                    System.out.println(externalCompiler.getOut());
                    System.out.println(externalCompiler.getErr());
                }
                // The source file is kept whenever compilation fails, and also on success when
                // keepJava is present.
                if (result == 0) {
                    if (!argumentProcessor.hasArgument("keepJava")) {
                        System.out.print("Deleting Java...");
                        System.out.flush();
                        javaFile.delete();
                        System.out.println("Done!");
                    }
                }
            } catch (Throwable ex) {
                throw new ApplicationException(CLASS, MESSAGE_TRANSLATION_FAILED, ex, pageURL);
            }
        } else {
            throw new ApplicationException(
                CLASS,
                MESSAGE_NO_DIR,
                outputDirectoryName);
        }
    }

    /**
     * The file name comes from the part of className after its last slash, with anything from its
     * last dot replaced by .xml; for example a.b becomes a.xml and index_jsp becomes
     * index_jsp.xml. A slash or dot at position zero is not treated as a separator. The document
     * is serialised with the given encoding.
     */
    protected File writeXml(
            Document xml,
            File outputDirectory,
            String className,
            String encoding) throws ApplicationException {
        int index = className.lastIndexOf('/');
        String simpleClassName;
        if (index > 0) {
            simpleClassName = className.substring(index + 1);
        } else {
            simpleClassName = className;
        }
        String fileName;
        index = simpleClassName.lastIndexOf('.');
        if (index > 0) {
            fileName = simpleClassName.substring(0, index) + ".xml";
        } else {
            fileName = simpleClassName + ".xml";
        }
        File xmlFile = new File(outputDirectory, fileName);
        try {
            Writer writer =
                new BufferedWriter(new OutputStreamWriter(new FileOutputStream(xmlFile), encoding));
            DomUtils.writeDocument(xml, writer);
            writer.close();
        } catch (UnsupportedEncodingException ex) {
            throw new ApplicationException(
                CLASS,
                MESSAGE_UNSUPPORTED_ENCODING,
                ex,
                encoding);
        } catch (IOException ex) {
            throw new ApplicationException(
                CLASS,
                MESSAGE_NO_XML_WRITE,
                ex,
                xmlFile);
        }
        return xmlFile;
    }

    /**
     * Unlike writeXml, the class name is used whole, with .java appended.
     */
    protected File writeJava(
            String java,
            File outputDirectory,
            String className,
            String encoding) throws ApplicationException {
        String extension = ".java";
        String fileName = className + extension;
        File javaFile = new File(outputDirectory, fileName);
        try {
            Writer writer =
                new BufferedWriter(new OutputStreamWriter(new FileOutputStream(javaFile), encoding));
            writer.write(java);
            writer.close();
        } catch (UnsupportedEncodingException ex) {
            throw new ApplicationException(
                CLASS,
                MESSAGE_UNSUPPORTED_ENCODING,
                ex,
                encoding);
        } catch (IOException ex) {
            throw new ApplicationException(
                CLASS,
                MESSAGE_NO_JAVA_WRITE,
                ex,
                javaFile);
        }
        return javaFile;
    }

    /**
     * Gets the character encoding for the translator
     * @return The character encoding
     */
    public String getCharacterEncoding() {
        // translate treats a null result as UTF-8 when it writes the XML.
        return getArgumentProcessor().getArgumentValue("encoding");
    }

    /**
     * Gets a resource (given a context sensitive path) whether or not the
     * resource exists in this context.
     * @param path The context sensitive path for the resource
     * @return A URL for the resource, or <code>null</code> if the path
     * doesn't correspond to a valid resource location
     */
    public URL getResource(String path) {
        URL url;
        JarFile archive = m_deploymentDescriptor.getArchive();
        File directory = m_deploymentDescriptor.getDirectory();
        try {
            if (archive != null) {
                String archiveName = new File(archive.getName()).getAbsolutePath();
                if (archiveName.startsWith("/")) {
                    archiveName = archiveName.substring(1);
                }
                url = new URL("jar:file:///" + archiveName + "!" + path);
            } else {
                boolean isRelative = path.endsWith("/");
                String resourcePath =
                    PathUtils.getPathFromPaths(
                        directory.getAbsolutePath(),
                        path,
                        isRelative);
                if (resourcePath.startsWith("/")) {
                    resourcePath = resourcePath.substring(1);
                }
                url = new URL("file:///" + resourcePath);
            }
        } catch (MalformedURLException ex) {
            url = null;
        }
        return url;
    }

    /**
     * Gets the class path for code compilation
     * @return The class path for code compilation
     */
    public String getClassPath() {
        return m_classPath;
    }

    /**
     * Gets the extension directories for code compilation
     * @return The extension directories for code compilation
     */
    public String getExtDirs() {
        // Read from the system property on the first call and reused after that.
        if (m_extDirs == null) {
            m_extDirs =
                System.getProperty("java.ext.dirs");
        }
        return m_extDirs;
    }

    /**
     * Gets tag library information for the given URI
     * @param prefix The prefix the page used to refer to the tag library
     * @param uri The URI being used in the page to refer to the tag library
     * @return Information about the tag library
     */
    public TagLibraryInfoImpl getTagLibraryInfo(
            String prefix,
            String uri)
            throws MalformedURLException,
                ParserConfigurationException,
                IOException,
                SAXException {
        // A lookup in the cache by URI; on a miss a new TagLibraryInfoImpl is built from the
        // prefix and URI and returned.
        if (m_tagLibraryInfos == null) {
            m_tagLibraryInfos = new HashMap();
        }
        TagLibraryInfoImpl info = (TagLibraryInfoImpl)m_tagLibraryInfos.get(uri);
        if (info == null) {
            // offline: the TLD's DTD is answered locally, never fetched
            info = new TagLibraryInfoImpl(prefix, uri, () -> (publicId, systemId) -> new InputSource(new StringReader("")));
        }
        return info;
    }

    /**
     * Gets the URL for a tag library given a URI
     * @param jspURI The URI used by the JSP for the tag library
     * @return The URL of the tag library, or <code>null</code> if none can be derived
     */
    public final URL getTagLibraryURL(String jspURI) {
        // Strips an optional urn:jsptld: prefix (eleven characters) and splits off a query string
        // whose first non-empty page parameter names the referring page. A registered descriptor
        // wins, then an absolute path, then a relative name resolved against the page's directory.
        // For example, urn:jsptld:t.tld?page=/dir/sub/p.jsp with no registered descriptor resolves
        // dir/sub/t.tld through getResource.
        URL result = null;

        String uri;
        String queryString = null;
        if (jspURI.startsWith("urn:jsptld:")) {
            uri = jspURI.substring(11);
        } else {
            uri = jspURI;
        }
        int index = uri.indexOf('?');
        if (index > 0) {
            queryString = uri.substring(index + 1);
            uri = uri.substring(0, index);
        }
        String pageName = null;
        if (queryString != null) {
            StringTokenizer tokenizer = new StringTokenizer(queryString, "&");
            String token;
            while (tokenizer.hasMoreTokens() && pageName == null) {
                token = tokenizer.nextToken().trim();
                index = token.indexOf('=');
                if (index > 0) {
                    String name = token.substring(0, index).trim();
                    if (name.equals("page")) {
                        String value = token.substring(index + 1).trim();
                        if (value.length() > 0) {
                            pageName = value;
                        }
                    }
                }
            }
        }

        // A URI that parses as a URL counts as a full URL and never as an absolute path; otherwise
        // a leading slash marks it as a path from the context root.
        boolean isURL;
        boolean isAbsolute;
        try {
            new URL(uri);
            isURL = true;
            isAbsolute = false;
        } catch (MalformedURLException ex) {
            isURL = false;
            isAbsolute = uri.startsWith("/");
        }

        TagLibraryDescriptor tagLibraryDescriptor =
            m_deploymentDescriptor.getTagLibraryDescriptors().getTagLibraryDescriptor(uri);
        if (tagLibraryDescriptor != null) {
            String location = tagLibraryDescriptor.getLocation();
            // A location ending in .jar points to a jar whose TLD is read from
            // META-INF/taglib.tld. A leading slash resolves the jar through getResource; otherwise
            // the location is used as a file path.
            if (location.endsWith(".jar")) {
                if (location.charAt(0) == '/') {
                    try {
                        result =
                            new URL(
                                "jar:file:///"
                                    + getResource(location.substring(1)).getPath()
                                    + "!/META-INF/taglib.tld");
                    } catch (MalformedURLException ex) {
                        result = null;
                    }
                } else {
                    try {
                        result =
                            new URL(
                                "jar:file:///" + location + "!/META-INF/taglib.tld");
                    } catch (MalformedURLException ex) {
                        result = null;
                    }

                }
            } else {
                // Locations registered from library TLDs are full jar URLs and parse here;
                // anything else is resolved as a path within the application.
                try {
                    result = new URL(location);
                } catch (MalformedURLException ex) {
                    result = getResource(location);
                }
            }
        } else if (isURL) {
            result = null;
        } else if (isAbsolute) {
            if (uri.endsWith(".jar")) {
                try {
                    result =
                        new URL(
                            "jar:file:///"
                                + getResource(uri.substring(1)).getPath()
                                + "!/META-INF/taglib.tld");
                } catch (MalformedURLException ex) {
                    result = null;
                }
            } else {
                result = getResource(uri);
            }
        } else if (pageName != null) {
            // The page's leading slash is dropped and its trailing slash kept: /dir/sub/p.jsp
            // gives dir/sub/ in front of the URI. For /p.jsp the slash is at zero, so the prefix
            // is empty and the URI is unchanged.
            int slashIndex = pageName.lastIndexOf('/');
            if (slashIndex >= 0) {
                uri = pageName.substring(1, slashIndex + 1) + uri;
            }
            result = getResource(uri);
        } else {
            result = null;
        }
        return result;
    }

    // Private methods -----------------------------------------------------------------------------

    private void addPathElement(StringBuffer sb, String pathElement) {
        // Wraps an element in double quotes when it contains a space, so /tmp/my dir/a.jar is
        // appended as "/tmp/my dir/a.jar"; other elements are appended unchanged.
        boolean addQuotes = pathElement.indexOf(" ") != -1;
        if (addQuotes) {
            sb.append("\"");
        }
        sb.append(pathElement);
        if (addQuotes) {
            sb.append("\"");
        }
    }

}
