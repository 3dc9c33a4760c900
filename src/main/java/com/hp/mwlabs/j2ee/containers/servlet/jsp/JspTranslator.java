package com.hp.mwlabs.j2ee.containers.servlet.jsp;

import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.common.util.ExternalJavaCompiler;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Translates a JSP page to a byte array of class code.<br>
 * Translation consists of two steps. First, the JSP is translated to an XML
 * representation by {@link JspToXmlTranslator}. Secondly, the XML representation
 * is translated to Java source code and compiled.
 * <p>
 * The latter step potentially causes temporary files to be created and the
 * Java compiler to be run.
 * 
 * @see JspToXmlTranslator 
 * @see XmlToJavaTranslator
 */
public class JspTranslator {

	/**
	 * Class identifier.
	 */
	public static final String CLASS = JspTranslator.class.getName();
	
	/**
	 * {@link TranslatorException TranslatorException} message identifier: failed to write file.
	 * 
	 * @see TranslatorException
	 */
	private static final String MESSAGE_NO_FILE_WRITE		= "noFileWrite";
	/**
	 * {@link TranslatorException TranslatorException} message identifier: failed to execute java compiler.
	 * 
	 * @see TranslatorException
	 */
	private static final String MESSAGE_NO_COMPILER_EXECUTE	= "noCompilerExecute";
	/**
	 * {@link TranslatorException TranslatorException} message identifier: failed to compile file.
	 * 
	 * @see TranslatorException
	 */
	private static final String MESSAGE_NO_COMPILE			= "noCompile";
	/**
	 * {@link TranslatorException TranslatorException} message identifier: failed to read file.
	 * 
	 * @see TranslatorException
	 */
	private static final String MESSAGE_NO_FILE_READ		= "noFileRead";

	/**
	 * Translator context.
	 * 
	 * @see TranslatorContext 
	 */
	private TranslatorContext m_context;
	/**
	 * JSP to XML translator.
	 * 
	 * @see JspToXmlTranslator
	 */
	private JspToXmlTranslator m_jspToXml;
	/**
	 * XML to Java translator.
	 * 
	 * @see XmlToJavaTranslator 
	 */
	private XmlToJavaTranslator m_xmlToJava;
	/**
	 * Java compiler.
	 * 
	 * @see ExternalJavaCompiler
	 */
	private ExternalJavaCompiler m_compiler;

	/**
	 * If <code>true</code>, when creating the Java class file, sourcepath is
	 * also used.
	 */
	private boolean m_useSourcepath;

	/**
	 * Root where files are written.
	 */
	private File m_directory;

	/**
	 * If <code>true</code>, XML file is written.
	 */
	private boolean m_keepXml;
	/**
	 * If <code>true</code>, Java source file is not deleted.
	 */
	private boolean m_keepJava;
	/**
	 * If <code>true</code>, Class file is not deleted.
	 */
	private boolean m_keepClass;


	/**
	 * Constructor.
	 * 
	 * @param context <code>TranslatorContext</code>, <b>not null</b>
	 * @see #m_context
	 */
	public JspTranslator(TranslatorContext context) {
		super();

		m_context = context;
		m_jspToXml = new JspToXmlTranslator(m_context);
		m_xmlToJava = new XmlToJavaTranslator(m_context);
		m_compiler = new ExternalJavaCompiler();
		m_directory = null;

		m_keepXml = false;
		m_keepJava = false;
		m_keepClass = false;
	}

	/**
	 * Sets root directory where generated files are written.
	 * 
	 * @param directory <code>File</code>
	 * @see #getDirectory()
	 */
	public void setDirectory(File directory) {
		m_directory = directory;
	}

	/**
	 * Gets directory where generated files are written.
	 * 
	 * @return <code>File</code> or <code>null</code>
	 */
	public File getDirectory() {
		return m_directory;
	}

	/**
	 * Sets the external Java compiler executable name.
	 * 
	 * @param executable Executable name of Java compiler
	 */
	public void setJavaCompiler(String executable) {
		m_compiler.setExecutable(executable);
	}

	/**
	 * Sets a flag that causes the -sourcepath option to be used during
	 * creation of the class file.
	 *   
	 * @param useSourcepath If <code>true</code>, <i>-sourcepath</i> is used
	 * @see #m_useSourcepath
	 */
	public void setUseSourcepath(boolean useSourcepath) {
		m_useSourcepath = useSourcepath;
	}

	/**
	 * Sets whether to keep the generated XML.
	 * 
	 * @param keepXml If <code>true</code>, keep generated XML code file
	 * @see #m_keepXml
	 */
	public void setKeepXml(boolean keepXml) {
		m_keepXml = keepXml;
	}
	
	/**
	 * Gets whether to keep the generated XML.
	 * 
	 * @return <code>boolean</code> value
	 */
	public boolean getKeepXml() {
		return m_keepXml;
	}

	/**
	 * Sets whether to keep the generated Java code.
	 * 
	 * @param keepJava If <code>true</code>, keep generated Java code file
	 * @see #m_keepJava
	 */
	public void setKeepJava(boolean keepJava) {
		m_keepJava = keepJava;
	}

	/**
	 * Gets whether to keep the generated java code.
	 * 
	 * @return <code>boolean</code> value
	 */
	public boolean getKeepJava() {
		return m_keepJava;
	}

	/**
	 * Sets whether to keep the generated class bytecode.
	 * 
	 * @param keepClass If <code>true</code>, keep generated Java class file
	 * @see #m_keepClass
	 */
	public void setKeepClass(boolean keepClass) {
		m_keepClass = keepClass;
	}
	
	/**
	 * Gets whether to keep the generated class bytecode.
	 * 
	 * @return <code>boolean</code> value
	 */
	public boolean getKeepClass() {
		return m_keepClass;
	}

	/**
	 * Translates JSP file to Java class code.<br>
	 * Translation consists of two steps. First, the JSP is translated to an XML
	 * representation by <code>JspToXmlTranslator</code>. Secondly, the XML
	 * representation is translated to Java source code and compiled.
	 * <p>
	 * The latter step potentially causes temporary files to be created and the
	 * Java compiler to be run.
	 * <p>
	 * Note: This method is equivalent to:<br>
	 * <code>return translate(jspPath, null, null);</code>
	 * 
	 * @param jspPath Path to JSP file
	 * @return Java class code
	 * @throws FileNotFoundException If JSP file is not found
	 * @throws TranslatorException If parsing or translating JSP fails
	 */
	public byte[] translate(String jspPath) throws TranslatorException, FileNotFoundException {
		return translate(jspPath, null, null);
	}

	/**
	 * Translates JSP file to Java class code.<br>
	 * Translation consists of two steps. First, the JSP is translated to an XML
	 * representation by <code>JspToXmlTranslator</code>. Secondly, the XML
	 * representation is translated to Java source code and compiled.
	 * <p>
	 * The latter step potentially causes temporary files to be created and the
	 * Java compiler to be run.
	 * <p>
	 * The specified package and class names are taken as the base for the names
	 * of the XML and Java source files generated during the translation.
	 * 
	 * @param jspPath Path to JSP file
	 * @param packageName Symbolic Java package name
	 * @param className Symbolic Java class name
	 * @return Java class code
	 * @throws FileNotFoundException If JSP file is not found
	 * @throws TranslatorException If parsing or translating JSP fails
	 */
	public byte[] translate(String jspPath, String packageName, String className) throws TranslatorException, FileNotFoundException {
		// The JSP is parsed before the name defaults are applied, so a parse failure ends
		// translation before this method writes any file.
		Document doc = m_jspToXml.translate(jspPath);
		// Assign name defaults if values are not set
		if (packageName == null || packageName.length() == 0) {
			// Stays null when the path has no '/' after its first character, e.g. "/page.jsp"; the
			// files then go directly under the root directory.
			packageName = JspUtils.getServletPackageNameForJspPath(jspPath);
		}
		if (className == null || className.length() == 0) {
			// Example: "/shop/cart.jsp" gives package "shop" and class "JspPage_cart_jsp_Impl".
			className = JspUtils.getServletClassNameForJspPath(jspPath);
		}
		String source = m_xmlToJava.translate(jspPath, doc, packageName, className);
		
		// Keep generated XML under our own file naming convention if flag is set
		if (m_keepXml) {
			// The same encoding name is passed to the writer and to the serializer so both agree.
			String enc = "UTF-8";
			File xmlFile = new File(JspUtils.getBaseFileName(packageName, className, getDirectory()) + ".xml");
			BufferedWriter out = null;
			try {
				out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(xmlFile), enc));
				String xml = DomUtils.writeDocument(doc, enc, 3);
				out.write(xml);
				// Closed here so a failure on close is caught like a write failure; the close in
				// finally then has no effect.
				out.close();
			} catch (IOException ex) {
				// The XML copy is optional output: a failure is only printed, and translation goes
				// on.
				ex.printStackTrace();
			} finally {
				close(out);
			}
		}
		
		// Write Java source file
		File sourceFile = new File(JspUtils.getBaseFileName(packageName, className, getDirectory()) + ".java");
		BufferedWriter out = null;
		try {
			// No charset is given, so the source is written in the platform default encoding,
			// unlike the UTF-8 XML copy.
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(sourceFile)));
			out.write(source);
			out.close();
		} catch (IOException ex) {
			// A source that cannot be written stops translation, and nothing is compiled.
			throw new TranslatorException(CLASS, MESSAGE_NO_FILE_WRITE, ex, sourceFile);
		} finally {
			close(out);
		}

		// Execute compiler
		String classpath = m_context.getClassPath();
		// Context settings win. A null one falls back to the running JVM's own class path or
		// extension directories.
		if (classpath == null) {
			classpath = System.getProperty("java.class.path");
		}
		String extdirs = m_context.getExtDirs();
		if (extdirs == null) {
			extdirs = System.getProperty("java.ext.dirs");
		}
		String options = null;
		try {
			// Using the source's own directory as sourcepath lets the compiler find other sources
			// placed beside it.
			if (m_useSourcepath) {
				options = "-classpath " + classpath + " -extdirs " + extdirs + " -sourcepath " + sourceFile.getParent();
			} else {
				options = "-classpath " + classpath + " -extdirs " + extdirs;
			}
			// A nonzero exit status means compilation failed, and the compiler's output is printed
			// before throwing. On this or any later failure the .java file stays on disk.
			if (m_compiler.compile(options, sourceFile.getAbsolutePath()) != 0) {
				// Print compiler output
				System.out.println(m_compiler.getOut());
				System.out.println(m_compiler.getErr());
				
				throw new TranslatorException(CLASS, MESSAGE_NO_COMPILE, sourceFile);
			}
		} catch (IOException ex) {
			throw new TranslatorException(CLASS, MESSAGE_NO_COMPILER_EXECUTE, ex);
		}

		// Slurp class file into byte array
		File classFile = getClassFile(sourceFile.getParentFile(), className);
		int numRead = 0, n = 0;
		// Sized from the file length. A single read may return fewer bytes, so reading repeats
		// until the array is full.
		byte[] classCode = new byte[(int)classFile.length()];
		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(classFile));
			do {
				n = in.read(classCode, numRead, classCode.length - numRead);
				if (n > 0) {
					numRead += n;
				}
			} while (numRead < classCode.length);
			in.close();
			// Files are deleted only after the bytes are fully read. Delete results are ignored,
			// and a read failure leaves both files in place.
			if (!m_keepClass) {
				classFile.delete();
			}
			if (!m_keepJava) {
				sourceFile.delete();
			}
		} catch (IOException ex) {
			throw new TranslatorException(CLASS, MESSAGE_NO_FILE_READ, ex, classFile);
		} finally {
			close(in);
		}

		// Return class file bytecode
		return classCode;
	}

	/**
	 * Gets translation resource URLs.
	 * 
	 * @return <code>URL</code> array
	 */
	public URL[] getURLs() {
		// Each list element must be a URL, otherwise the cast fails with ClassCastException.
		List list = m_jspToXml.getURLs();
		URL[] urls = new URL[list.size()];
		for (int i = 0; i < urls.length; i++) {
			urls[i] = (URL)list.get(i);
		}
		return urls;
	}

	/**
	 * Gets the compiled class file.
	 * 
	 * @param parentDir Parent directory
	 * @param className Symbolic class name
	 * @return <code>File</code>
	 */
	protected File getClassFile(File parentDir, String className) {
		// Overridable to look for the class file elsewhere. The default matches where the compiler
		// writes it beside the source.
		return new File(parentDir, className + ".class");
	}

	/**
	 * Closes the stream, if any, after a failure; a stream already closed stays so.
	 * 
	 * @param stream Stream to close, or <code>null</code>
	 */
	private static void close(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException ex) {
				// the failure that left it open is already reported
			}
		}
	}

	/**
	 * Returns string representation of the object.
	 * 
	 * @return <code>String</code> representation of object
	 */
	public String toString() {
		return getClass().getName() + "[context=" + m_context + "]";
	}
}
