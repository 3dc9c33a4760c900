package com.hp.mwlabs.j2ee.containers.servlet.jsp;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mwlabs.j2ee.containers.servlet.jsp.tagext.PageDataImpl;
import com.hp.mwlabs.j2ee.containers.servlet.jsp.tagext.TagLibraryInfoImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryValidator;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.TryCatchFinally;
import javax.servlet.jsp.tagext.ValidationMessage;
import javax.servlet.jsp.tagext.VariableInfo;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * <p> The XmlToJavaTranslator is the default translator for translating an XML
 * document into 100% pure Java code that implements the
 * <code>javax.servlet.jsp.JspPage</code> interface.
 * </p>
 **/


public class XmlToJavaTranslator
{
	/**
	 * the fully qualified class name of the translator; this is needed
	 *	 for resource and translator exception processing.
	 **/
	public static final String  CLASS = XmlToJavaTranslator.class.getName();


	/**
	 * a translation exception if the XML document being translated is empty.
	 **/
	private static final String MESSAGE_EMPTY_DOCUMENT = "emptyDocument";


	/**
	 * a translation exception if the XML document being translated is not a
	 *	 JSP document because the root element is not "<code>jsp:root</code>".
	 **/
	private static final String MESSAGE_NOT_JSP_DOC = "notJSPDoc";


	/**
	 * a translation exception if a page directive attribute is defined more than
	 *	 once in the XML document.
	 **/
	private static final String MESSAGE_DUPLICATE_PAGE_DIRECTIVE = "duplicatePageDirective";


	/**
	 * a translation exception if the programming language specificed in the
	 *	 page directive is not Java.
	 **/
	private static final String MESSAGE_UNSUPPORTED_LANGUAGE = "unsupportedLanguage";


	/**
	 * a translation exception if the use of the autoFlush and buffer attributes
	 *	 is out of sync.
	 **/
	private static final String MESSAGE_AUTOFLUSH_BUFFER_MISMATCH = "autoflushBufferMismatch";


	/**
	 * a translation exception if the buffer attribute is defined but invalid.
	 **/
	private static final String MESSAGE_INVALID_BUFFER_SIZE = "invalidBufferSize";


	/**
	 * a translation exception if an unsupported element is included in a page.
	 **/
	private static final String MESSAGE_BAD_ELEMENT = "badElement";


	/**
	 * a translation exception if no taglib directive is defined for a tag
	 **/
	private static final String MESSAGE_NO_TAGLIB_FOR_PREFIX = "noTaglibForPrefix";


	/**
	 * a translation exception if a required attribute is not defined
	 **/
	private static final String MESSAGE_MISSING_ATTRIBUTE = "missingAttribute";


	/**
	 * a translation exception if an attribute is not permitted.
	 **/
	private static final String MESSAGE_INVALID_ATTRIBUTE = "invalidAttribute";


	/**
	 * a translation exception if the param and value are attributes specified together
	 *	 but only param/value should be defined.
	 **/
	private static final String MESSAGE_MULTIPLE_ATTRIBUTES = "multipleAttributes";


	/**
	 * a translation exception if information about a taglib cannot be obtained.
	 **/
	private static final String MESSAGE_NO_TAGLIB_INFO = "noTaglibInfo";


	/**
	 * a translation exception if the version of JSP is not 1.1 or 1.2.
	 **/
	private static final String MESSAGE_INVALID_JSP_VERSION = "invalidJSPVersion";


	/**
	 * a translation exception if the taglib validator cannot be obtained.
	 **/
	private static final String MESSAGE_NO_TAGLIB_VALIDATOR = "noTaglibValidator";


	/**
	 * a translation exception if an exception is thrown by a taglib validator.
	 **/
	private static final String MESSAGE_EXCEPTION_FROM_VALIDATOR = "exceptionFromValidator";


	/**
	 * a translation exception if a taglib is not valid.
	 **/
	private static final String MESSAGE_VALIDATION_FAILED = "validationFailed";


	/**
	 * a translation exception if a tag is not defined in a given taglib
	 **/
	private static final String MESSAGE_UNDEFINED_TAG = "undefinedTag";


	/**
	 * a translation exception if a session scoped bean is used on a page with
	 *	 session="false".
	 **/
	private static final String MESSAGE_NO_SESSION = "noSession";


	/**
	 * a translation exception if jsp:useBean doesn't define class or having type
	 **/
	private static final String MESSAGE_MISSING_CLASS_OR_TYPE = "missingClassOrType";


	/**
	 * a translation exception if jsp:useBean defines class and beanName attributes
	 **/
	private static final String MESSAGE_BOTH_CLASS_AND_BEAN_NAME = "bothClassAndBeanName";


	/**
	 * a translation exception if jsp:setProperty has invalid attribute with *
	 **/
	private static final String MESSAGE_INVALID_ATTRIBUTE_FOR_SET = "invalidAttributeForSet";


	/**
	 * a translation exception if id is already defined
	 **/
	private static final String MESSAGE_DUPLICATE_ID = "duplicateId";


	/**
	 * a translation exception if id is not defined
	 **/
	private static final String MESSAGE_MISSING_ID = "missingId";


	/**
	 * a translation exception if taglib does not permit a request time attribute value.
	 **/
	private static final String MESSAGE_TAGLIB_NOT_PERMIT_REQ_TIME = "taglibNotPermitReqTime";


	/**
	 * a translation exception if a tag element is missing a required attribute.
	 **/
	private static final String MESSAGE_MISSING_ATTRIBUTE_FOR = "missingAttributeFor";


	/**
	 * a translation exception if a tag element contains an undefined/invalid attribute.
	 **/
	private static final String MESSAGE_INVALID_ATTRIBUTE_FOR = "invalidAttributeFor";


	/**
	 * a translation exception if a tag element contains an attribute rejected by a 
	 *	 TagExtraInfo class.
	 **/
	private static final String MESSAGE_REJECTED_ATTRIBUTES_FOR = "rejectedAttributesFor";


	/**
	 * a translation exception if a tag element violates empty body in its TLD.
	 **/
	private static final String MESSAGE_EMPTY_BODY_MISMATCH = "emptyBodyMismatch";


	/**
	 * a translation exception if the tag handler class specified in the TLD
	 *	 cannot be loaded.
	 **/
	private static final String MESSAGE_CLASS_NOT_LOADED_FOR = "classNotLoadedFor";


	/**
	 * a translation exception if the tag handler class specified in the TLD
	 *	 doesn't implement Tag.
	 **/
	private static final String MESSAGE_NOT_TAG = "notTag";


	/**
	 * a translation exception if TLD contains tag variable information but the TagExtraInfo class returned
	 *	 the scripting objects over which it has control.
	 **/
	private static final String MESSAGE_TLD_VARIABLE_NON_NULL_TEI = "tldVariableNonNullTei";


	/**
	 * a translation exception if the specified prefix is invalid.
	 **/
	private static final String MESSAGE_INVALID_PREFIX = "invalidPrefix";


	/**
	 * the location of the SourceSupport class within the class path; this is
	 *	 needed to access resources for code generation.
	 **/
	private static final String SOURCE_SUPPORT = "com.hp.mwlabs.j2ee.containers.servlet.jsp.SourceSupport";


	/**
	 * the default base class for all generated servlet source code.
	 **/
	private static final String DEFAULT_BASE_CLASS = "com.hp.mwlabs.j2ee.containers.servlet.jsp.AbstractJspPage";


	/**
	 * the scope values for tag handler and object scope.  This can be used for
	 *	 both usebean and tag handler code generation.
	 **/
	private static HashMap s_scopeValues = new HashMap();
	/**
	 * Maps scope names to the PageContext constant names written into generated code: "session"
	 * maps to SESSION_SCOPE, used as PageContext.SESSION_SCOPE. Lookups are case-sensitive.
	 */
	static
	{
		s_scopeValues.put( "page", "PAGE_SCOPE" );
		s_scopeValues.put( "request", "REQUEST_SCOPE" );
		s_scopeValues.put( "session", "SESSION_SCOPE" );
		s_scopeValues.put( "application", "APPLICATION_SCOPE" );
	}


	/**
	 * a character lookup table for generating unicode encoded strings for
	 *	 characters outside the printable ASCII range.
	 **/
	private static char[] m_hexValues =
	{
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
	};


	/**
	 * the translator context.
	 **/
	private TranslatorContext  m_context;


	/**
	 * a class method for obtaining the PageContext scope value for a given
	 *	 scope name.
	 *
	 * @param name the scope name; one of: application, session, request, or page.
	 *
	 * @return the scope value or <code>null</code> if the provided scope name is
	 *	 not a supported scope name.
	 **/
	public static String getScopeValue( String name )
	{
		// Also null for a null name, since HashMap.get accepts null keys.
		return( (String)s_scopeValues.get( name ) );
	}


	/**
	 * Constructs an XmlToJavaTranslator with the specified translator context.
	 *
	 * @param context the translator context with the information needed to
	 *	 translate the specified document.
	 **/
	public XmlToJavaTranslator( TranslatorContext context )
	{
		// The context supplies the tag library information for every taglib lookup during
		// translation.
		m_context = context;
	}


	/**
	 * Translates the provided XML document to pure Java source code.
	 *
	 * @param document the XML document to be translated; never null.
	 *
	 * @return the Java source code for the provided XML document; never null.
	 *
	 * @exception TranslatorException is thrown if there is an error during
	 *	 translation.  This allows for the translation to be terminated as
	 *	 early as possible on an error.
	 **/
	public String translate( String jspPath, Document document )
		throws TranslatorException
	{
		// A null package and class name make generateClassCode derive both from the JSP path.
		return( translate( jspPath, document, null, null ) );
	}


	/**
	 * Translates the provided XML document to pure Java source code.
	 *
	 * @param document the XML document to be translated; never null.
	 *
	 * @return the Java source code for the provided XML document; never null.
	 *
	 * @exception TranslatorException is thrown if there is an error during
	 *	 translation.  This allows for the translation to be terminated as
	 *	 early as possible on an error.
	 **/
	public String translate( String jspPath, Document document, String packageName, String className )
		throws TranslatorException
	{
		Element  root;
		StringBuffer  source = null;
		String  result;


		//--------------------------------------------------------------------------
		// get the root element of the document.
		//--------------------------------------------------------------------------
		root = document.getDocumentElement();
		// getDocumentElement returns null for a document without an element, which is reported as
		// an empty document.
		if( root != null )
		{
			//------------------------------------------------------------------------
			// make sure that it is a JSP document before beginning to process it.
			//------------------------------------------------------------------------
			if( root.getTagName().equals( "jsp:root" ) )
			{
				//----------------------------------------------------------------------
				// validate the taglib(s) with their implementation classes allowing
				// them to validate and/or transform the document prior to translation.
				//----------------------------------------------------------------------
				validateTagLibraries( jspPath, document );

				//----------------------------------------------------------------------
				// process the document to generate a Java translation of the JSP page.
				//----------------------------------------------------------------------
				source = new StringBuffer( 8192 );
				// Tag libraries are validated before any code is generated. The buffer is
				// afterwards passed through unicodeEscape, so the returned source is ASCII only.
				generateClassCode( jspPath, document, root, source, packageName, className );

				//----------------------------------------------------------------------
				// force the source to a non-null string buffer for the unicode escape.
				//----------------------------------------------------------------------
				if( source == null )
				{
					source = new StringBuffer();
				}

				//----------------------------------------------------------------------
				// unicode escape the source string buffer and return the result.
				//----------------------------------------------------------------------
				result = unicodeEscape( source.toString() );
			}

			//------------------------------------------------------------------------
			// otherwise, the document is not a valid JSP document so terminate
			// translation.
			//------------------------------------------------------------------------
			else
			{
				throw( new TranslatorException( CLASS, MESSAGE_NOT_JSP_DOC, jspPath ) );
			}
		}

		//--------------------------------------------------------------------------
		// otherwise, the document is empty so terminate translation.
		//--------------------------------------------------------------------------
		else
		{
			throw( new TranslatorException( CLASS, MESSAGE_EMPTY_DOCUMENT, jspPath ) );
		}

		//--------------------------------------------------------------------------
		// return the translated source code for the JSP document.
		//--------------------------------------------------------------------------
		return( result );
	}


	/**
	 * appends the JSP page URI to a URI accessed by a taglib.
	 **/
	protected String addPagePath( String uri, String jspPath )
	{
		// A relative taglib URI gets the JSP path added as a page parameter. A URI starting with
		// '/' is returned unchanged, as is a null uri or path. Any other URI, including one with a
		// scheme, counts as relative here.
		String  result = uri;


		//--------------------------------------------------------------------------
		// check to make sure that both uri and jspPath are not null first.
		//--------------------------------------------------------------------------
		if( ( result != null ) && ( jspPath != null ) )
		{
			//------------------------------------------------------------------------
			// if the uri does not start with the '/' character then it's a relative
			// uri so update it with the absolute jsp path reference.
			//------------------------------------------------------------------------
			if( !result.startsWith( "/" ) )
			{
				//----------------------------------------------------------------------
				// if the uri is not passing any parameters yet then start the query
				// string with the page.
				//----------------------------------------------------------------------
				if( result.indexOf( '?' ) == -1 )
				{
					// Example: "tags.tld" for /a/b.jsp becomes "tags.tld?page=/a/b.jsp".
					result += ( "?page=" + jspPath );
				}

				//----------------------------------------------------------------------
				// otherwise, there are already parameters being passed so it must be
				// appended like a standard parameter.
				//----------------------------------------------------------------------
				else
				{
					// Example: "tags.tld?v=2" for /a/b.jsp becomes "tags.tld?v=2&page=/a/b.jsp".
					result += ( "&page=" + jspPath );
				}
			}
		}

		//--------------------------------------------------------------------------
		// return the uri value.
		//--------------------------------------------------------------------------
		return( result );
	}


	/**
	 * Validates the taglibs used in the JSP page.
	 *
	 * @param jspPath the JSP page URI.
	 * @param document the XML document from which taglibs are to be validated.
	 *
	 * @exception TranslatorException is thrown if taglib validation fails.
	 **/
	protected void validateTagLibraries( String jspPath, Document document )
		throws TranslatorException
	{
		NamedNodeMap  attrs;
		Attr  attr;
		String  name;


		//--------------------------------------------------------------------------
		// get the attributes that are defined in the jsp:root element.
		//--------------------------------------------------------------------------
		attrs = document.getDocumentElement().getAttributes();

		//--------------------------------------------------------------------------
		// validate each taglib.
		//--------------------------------------------------------------------------
		for( int i = 0; i < attrs.getLength(); i++ )
		{
			//------------------------------------------------------------------------
			// get the next valid prefix mapped uri attributes.
			//------------------------------------------------------------------------
			attr = (Attr)attrs.item( i );
			name = attr.getName();
			// Every xmlns: attribute of jsp:root except the reserved xml and jsp prefixes is a
			// taglib. substring( 6 ) drops "xmlns:", so "xmlns:c" gives prefix c. A default
			// namespace declaration (xmlns with no colon) does not match.
			if( ( name.startsWith( "xmlns:" ) ) && ( !name.equals( "xmlns:xml" ) ) && ( !name.equals( "xmlns:jsp" ) ) )
			{
				//----------------------------------------------------------------------
				// validate the next taglib found among the jsp:root attributes.
				//----------------------------------------------------------------------
				validateTagLibrary( jspPath, document, name.substring( 6 ), addPagePath( attr.getValue(), jspPath ) );
			}
		}
	}


	/**
	 * Validates a given taglib.
	 *
	 * @param jspPath the JSP page URI.
	 * @param document the XML document from which taglibs are to be validated.
	 * @param prefix the taglib prefix.
	 * @param uri the taglib URI.
	 *
	 * @exception TranslatorException is thrown if taglib validation fails.
	 **/
	protected void validateTagLibrary( String jspPath, Document document, String prefix, String uri )
		throws TranslatorException
	{
		// message starts empty so validator messages can be concatenated directly; they are joined
		// with no separator.
		String  message = "";
		String  requiredVersion;
		TagLibraryInfoImpl  tagLibraryInfo;
		TagLibraryValidator  tagLibraryValidator;


		//--------------------------------------------------------------------------
		// first, validate that the prefix is valid.
		//--------------------------------------------------------------------------
		if( ( prefix != null ) && ( !prefix.equals( "" ) ) )
		{
			//------------------------------------------------------------------------
			// obtain the TagLibraryInfo for the given taglib.
			//------------------------------------------------------------------------
			try
			{
				tagLibraryInfo = m_context.getTagLibraryInfo( prefix, uri );
			}
			catch( Exception exception )
			{
				exception.printStackTrace();
				throw( new TranslatorException( CLASS, MESSAGE_NO_TAGLIB_INFO, exception, uri ) );
			}

			// A taglib without a required version counts as 1.2; only exactly "1.1" or "1.2" is
			// accepted.
			requiredVersion = tagLibraryInfo.getRequiredVersion();
			if( requiredVersion == null )
			{
				requiredVersion = "1.2";
			}

			if( !( requiredVersion.equals( "1.1" ) || requiredVersion.equals( "1.2" ) ) )
			{
				throw( new TranslatorException( CLASS, MESSAGE_INVALID_JSP_VERSION, requiredVersion, uri ) );
			}

			//------------------------------------------------------------------------
			// attempt to extract the taglib validator class if one is defined for the
			// taglib.
			//------------------------------------------------------------------------
			try
			{
				// Any Throwable is caught because obtaining the validator may load a class;
				// linkage errors are reported as no validator.
				tagLibraryValidator = tagLibraryInfo.getTagLibraryValidator();
			}
			catch( Throwable throwable )
			{
				throw( new TranslatorException( CLASS, MESSAGE_NO_TAGLIB_VALIDATOR, throwable, uri ) );
			}
	
			//------------------------------------------------------------------------
			// if a taglib validator is defined then allow it to validate.
			//------------------------------------------------------------------------
			if( tagLibraryValidator != null )
			{
				ValidationMessage[]  messages;
	
				//----------------------------------------------------------------------
				// now allow the taglib validator to validate the document.
				//----------------------------------------------------------------------
				try
				{
					// The validator sees the page through a PageDataImpl over the parsed document.
					messages = tagLibraryValidator.validate( prefix, uri, new PageDataImpl( document ) );
				}
				catch( Throwable throwable )
				{
					throw( new TranslatorException( CLASS, MESSAGE_EXCEPTION_FROM_VALIDATOR, throwable, uri ) );
				}
				finally
				{
					// release() runs whether validate returned or threw, before the messages are
					// examined.
					tagLibraryValidator.release();
				}
				
				//----------------------------------------------------------------------
				// check to see if the validator generated any validation messages and
				// if so then report them to the user.
				//----------------------------------------------------------------------
				if( ( messages != null ) && ( messages.length > 0 ) )
				{
					//--------------------------------------------------------------------
					// iterate through all of the messages to create a single string
					// containing all of the validation errors reported by the taglib 
					// validator.
					//--------------------------------------------------------------------
					for( int i = 0; i < messages.length; i++ )
					{
						message += messages[ i ].getMessage();
					}
	
					// A null or empty message array means the page passed; any message fails the
					// whole translation.
					throw( new TranslatorException( CLASS, MESSAGE_VALIDATION_FAILED, uri, message ) );
				}
			}
		}

		//--------------------------------------------------------------------------
		// otherwise, the prefix is invalid so terminate translation.
		//--------------------------------------------------------------------------
		else
		{
			// An empty prefix, as from an attribute named just "xmlns:", fails here.
			throw( new TranslatorException( CLASS, MESSAGE_INVALID_PREFIX, prefix ) );
		}
	}


	/**
	 * Generates the Java class code from the XML document.
	 *
	 * @param document the XML document being translated; never null.
	 * @param root the root element of the document; never null.
	 * @param source the string buffer to which the source code for the JSP page
	 *	 is appended; never null.
	 *
	 * @exception TranslatorException is thrown if there is an error during
	 *	 translation.  This allows for the translation to be terminated as
	 *	 early as possible on an error.
	 **/
	protected void generateClassCode( String jspPath, Document document, Element root, StringBuffer source, String packageName, String className )
		throws TranslatorException
	{
		// Builds the source file in this order: header comment, package, imports, class
		// declaration, static property support, constructor, getServletInfo, jsp:declaration
		// members, _jspService, instance property support, toString. Page directives are collected
		// first because most later steps read them from info.
		Properties  info = new Properties();
		String  language;
		String  extendsClass;


		//--------------------------------------------------------------------------
		// process the page directives within the document.
		//--------------------------------------------------------------------------
		processPageDirectives( jspPath, document, root, info );

		//--------------------------------------------------------------------------
		// now that all of the page directives have been processed, check the
		// language attribute because only java is supported.
		//--------------------------------------------------------------------------
		language = info.getProperty( "language", "java" );
		// The comparison is case-sensitive; only "java" or an absent language passes.
		if( !language.equals( "java" ) )
		{
			throw( new TranslatorException( CLASS, MESSAGE_UNSUPPORTED_LANGUAGE, language ) );
		}

		//--------------------------------------------------------------------------
		// if there is no package name already defined then generate the package
		// name from the jsp path.
		//--------------------------------------------------------------------------
		if( ( packageName == null ) || packageName.length() == 0 )
		{
			// A null or empty package or class name is derived from the JSP path by JspUtils.
			packageName = JspUtils.getServletPackageNameForJspPath( jspPath );
		}

		//--------------------------------------------------------------------------
		// also, if there is no class name already defined then generate it from the
		// jsp path.
		//--------------------------------------------------------------------------
		if( ( className == null ) || className.length() == 0 )
		{
			className = JspUtils.getServletClassNameForJspPath( jspPath );
		}

		//--------------------------------------------------------------------------
		// generate a source code header and information comment.
		//--------------------------------------------------------------------------
		source.append( "/*==========================================================================*\n" );
		source.append( " * Autogenerated javax.servlet.jsp.JspPage for '" + jspPath + "'\n" );
		source.append( " *==========================================================================*\n" );
		// The generation time is stamped into the header, so translating the same page twice never
		// yields identical source.
		source.append( " * Generated on " + new Date() + "\n" );
		source.append( " * Do not modify!\n" );
		source.append( " *==========================================================================*/\n" );

		//--------------------------------------------------------------------------
		// generate the package declarations, if necessary.
		//--------------------------------------------------------------------------
		source.append( '\n' );
		// If the package name is still null here, the class is generated in the default package.
		if( packageName != null )
		{
			source.append( "package " + packageName + ";\n\n" );
		}

		//--------------------------------------------------------------------------
		// generate the imports that are defined in the page directives.
		//--------------------------------------------------------------------------
		extendsClass = info.getProperty( "extends", DEFAULT_BASE_CLASS );
		// extends defaults to AbstractJspPage; the imports and property support depend on whether
		// another base class is named.
		generateImports( jspPath, document, root, source, info, extendsClass );

		//--------------------------------------------------------------------------
		// generate the class declaration line; the class declaration comment and
		// class name with optional extends and implements clauses.
		//--------------------------------------------------------------------------
		source.append( "/**\n" );
		source.append( " * Implementation of 'javax.servlet.jsp.JspPage' for '" + jspPath + "'\n" );
		source.append( " */\n" );
		source.append( "public class " + className + " extends " + extendsClass );
		// Only isThreadSafe="false", exactly, adds SingleThreadModel; any other value leaves the
		// clause out.
		if( info.getProperty( "isThreadSafe", "true" ).equals( "false" ) )
		{
			source.append( " implements SingleThreadModel" );
		}
		source.append( '\n' );
		source.append( "{\n" );

		//--------------------------------------------------------------------------
		// if a special base class is being used then generate the reflection and
		// bean property get/set capabilities needed to support jsp:setProperty and
		// jsp:getProperty.
		//--------------------------------------------------------------------------
		if( !extendsClass.equals( DEFAULT_BASE_CLASS ) )
		{
			// A page that names its own base class gets the reflective property helpers inlined in
			// two parts: the static fragments here and the instance fragments after _jspService.
			// With the default base class none are generated.
			generatePropertySupport( jspPath, document, root, source, info, "java.static" );
		}
		
		//--------------------------------------------------------------------------
		// generate a default constructor.
		//--------------------------------------------------------------------------
		source.append( "\t/**\n" );
		source.append( "\t * Constructs a new " + className + " instance.\n" );
		source.append( "\t */\n" );
		source.append( "\tpublic " + className + "()\n" );
		source.append( "\t{\n" );
		source.append( "\t\tsuper();\n" );
		source.append( "\t}\n" );

		//--------------------------------------------------------------------------
		// generate JSP service methods and utility methods.
		//--------------------------------------------------------------------------
		source.append( '\n' );
		// getServletInfo is always generated, because the generated toString calls it.
		generateServletInfo( jspPath, document, root, source, info );
		generateDeclarations( jspPath, document, root, source, info );
		generateService( jspPath, document, root, source, info );

		//--------------------------------------------------------------------------
		// if a special base class is being used then generate the reflection and
		// bean property get/set capabilities needed to support jsp:setProperty and
		// jsp:getProperty.
		//--------------------------------------------------------------------------
		if( !extendsClass.equals( DEFAULT_BASE_CLASS ) )
		{
			generatePropertySupport( jspPath, document, root, source, info, "java.instance" );
		}

		//--------------------------------------------------------------------------
		// generate a 'toString()' method and close off the class declaration.
		//--------------------------------------------------------------------------
		generateToString( jspPath, document, root, source, info );
		source.append( "}\n" );
	}


	/**
	 * Processes the page directives within the document which place constraints
	 *	 on the generated Servlet.
	 *
	 * @param document the XML documents being translated; never null.
	 * @param root the root element of the document; never null.
	 * @param info the properties collection where page directive properties are
	 *	 stored.
	 *
	 * @exception TranslatorException is thrown if there is an error during
	 *	 translation.  This allows for the translation to be terminated as
	 *	 early as possible on an error.
	 **/
	protected void processPageDirectives( String jspPath, Document document, Element root, Properties info )
		throws TranslatorException
	{
		// Walks the whole element tree, not only top-level children, so a jsp:directive.page
		// anywhere applies to the entire page. Each attribute may be set once per page, except
		// import, whose values are joined with commas.
		NamedNodeMap  attrs;
		NodeList  nodes;
		Attr  attr;
		String  name;
		String  value;


		//--------------------------------------------------------------------------
		// get the page directive properties
		//--------------------------------------------------------------------------
		if( ( root.getTagName().equals( "jsp:directive.page" ) ) && ( root.hasAttributes() ) )
		{
			//------------------------------------------------------------------------
			// process all page directive attributes for the current element.
			//------------------------------------------------------------------------
			attrs = root.getAttributes();
			for( int i = 0; i < attrs.getLength(); i++ )
			{
				//----------------------------------------------------------------------
				// get the next attribute value and make sure that it's s valid
				// attribute if the same attribute has not been set before.
				//----------------------------------------------------------------------
				attr = (Attr)attrs.item( i );
				name = attr.getName();
				value = info.getProperty( name );
				// A repeated import is appended: import="java.util.*" followed by
				// import="java.io.*" gives "java.util.*,java.io.*". Any other attribute seen twice
				// throws, even with the same value.
				if( ( value == null ) || name.equals( "import" ) )
				{
					//--------------------------------------------------------------------
					// if the attribute is an import directive then add it to the
					// attribute list, otherwise use the new value.
					//--------------------------------------------------------------------
					if( name.equals( "import" ) )
					{
						if( value != null )
						{
							value = value + "," + attr.getValue();
						}
						else
						{
							value = attr.getValue();
						}
					}
					else
					{
						value = attr.getValue();
					}

					info.setProperty( name, value );
				}
				else
				{
					throw( new TranslatorException( CLASS, MESSAGE_DUPLICATE_PAGE_DIRECTIVE, name ) );
				}
			}
		}

		//--------------------------------------------------------------------------
		// if the node has child nodes then process them because page directives
		// may be nested within them.
		//--------------------------------------------------------------------------
		if( root.hasChildNodes() )
		{
			//------------------------------------------------------------------------
			// get all of the child nodes for the current node.
			//------------------------------------------------------------------------
			nodes = root.getChildNodes();

			//------------------------------------------------------------------------
			// now process all of the child nodes for the current node.
			//------------------------------------------------------------------------
			for( int i = 0; i < nodes.getLength(); i++ )
			{
				//----------------------------------------------------------------------
				// get the next node and if it is an element node then process it.
				//----------------------------------------------------------------------
				Node  node = nodes.item( i );
				// Only element children are descended into, since a directive is always an
				// element.
				if( node.getNodeType() == Node.ELEMENT_NODE )
				{
					processPageDirectives( jspPath, document, (Element)node, info );
				}
			}
		}
	}


	/**
	 *  Generates import statements.  Custom imports are added after the
	 *	 default imports that are always included.
	 *
	 * @param root the root element of the XML document.
	 * @param source the source buffer to which the generated code is appended.
	 * @param info the properties read from the JSP page's XML document.
	 * @param extendsClass the base class of the servlet being generated.
	 **/
	protected void generateImports( String jspPath, Document document, Element root, StringBuffer source, Properties info, String extendsClass )
		throws TranslatorException
	{
		// Import order is: the reflective imports (non-default base class only), the four servlet
		// packages, then page imports in directive order. An entry already listed is skipped by
		// exact string match after trimming.
		ArrayList  imports = new ArrayList();
		StringTokenizer  tokenizer;
		String  token;
		String  name;


		//--------------------------------------------------------------------------
		// if a special base class is being used then add the imports needed to
		// support jsp:setProperty and jsp:getProperty, namely java.lang.reflect
		// for using reflection for getting/setting bean properties in the
		// 'getProperty()' and 'setProperty()' utility methods.
		//--------------------------------------------------------------------------
		if( !extendsClass.equals( DEFAULT_BASE_CLASS ) )
		{
			imports.add( "java.lang.reflect.*" );
			imports.add( "java.beans.*" );
			imports.add( "java.util.*" );
		}

		//--------------------------------------------------------------------------
		// add the default imports that are always included.
		//--------------------------------------------------------------------------
		imports.add( "javax.servlet.*" );
		imports.add( "javax.servlet.http.*" );
		imports.add( "javax.servlet.jsp.*" );
		imports.add( "javax.servlet.jsp.tagext.*" );

		//--------------------------------------------------------------------------
		// get all of the import entries defined within the page directive properties
		// and add them to the imports list if they are not already included in the
		// list.
		//--------------------------------------------------------------------------
		name = info.getProperty( "import" );
		if( name != null )
		{
			//------------------------------------------------------------------------
			// iterate through all of the import entries listed as comma separated 
			// values and add them to the imports list if they are not already included.
			//------------------------------------------------------------------------
			tokenizer = new StringTokenizer( name, "," );
			while( tokenizer.hasMoreTokens() )
			{
				token = tokenizer.nextToken().trim();
				// Example: a page import of "javax.servlet.*" is not written twice, but
				// "javax.servlet.http.HttpServlet" is still added beside javax.servlet.http.*.
				if( !imports.contains( token ) )
				{
					imports.add( token );
				}
			}
		}

		//--------------------------------------------------------------------------
		// generate the import declaration for each of the imports.
		//--------------------------------------------------------------------------
		for( int i = 0; i < imports.size(); i++ )
		{
			//------------------------------------------------------------------------
			// get the next import specification and append the import declaration
			// statement using it to the source buffer.
			//------------------------------------------------------------------------
			token = (String)imports.get( i );
			source.append( "import " + token + ";\n" );
		}

		//--------------------------------------------------------------------------
		// insert a trailing new line to separate the import declarations from the
		// rest of the code because it adds a bit of readability.
		//--------------------------------------------------------------------------
		source.append( '\n' );
	}


	/**
	 * Generates the reflection and bean property get/set capabilities needed to
	 *	 support jsp:setProperty and jsp:getProperty.
	 *
	 * @param jspPath the JSP page URI being translated.
	 * @param document the XML document being traversed.
	 * @param root the root node of the document.
	 * @param source the source code being generated.
	 * @param info the properties associated with this class, ie. from page dirs.
	 * @param suffix the property support code resource suffix.  This will be either
	 *	 java.static or java.instance.
	 *
	 * @exception TranslatorException is thrown if there is an error processing
	 *	 the provided XML document or tag libraries used by the document.  This
	 *	 is thrown to terminate the translation early instead of wasting any
	 *	 more time in an innocuous way.
	 **/
	protected void generatePropertySupport( String jspPath, Document document, Element root, StringBuffer source, Properties info, String suffix )
		throws TranslatorException
	{
		// Appends code fragments from the SourceSupport resources named suffix.1, suffix.2 and so
		// on, each as one tab-indented line. It stops at the first number without a resource, so a
		// gap in the numbering ends the list early.
		String  code;
		String  key;
		int  index;


		//--------------------------------------------------------------------------
		// set the index to begin processing at.  This is incremented after every
		// resource key is successfully processed.
		//--------------------------------------------------------------------------
		index = 1;
		
		//--------------------------------------------------------------------------
		// get each of the code fragments and append them to the provided source
		// buffer.
		//--------------------------------------------------------------------------
		do
		{
			//------------------------------------------------------------------------
			// compute the next resource key that is being looked up.
			//------------------------------------------------------------------------
			key = suffix + "." + index;

			//------------------------------------------------------------------------
			// get the next body on code in the list; if one is not found then no
			// more are available.
			//------------------------------------------------------------------------
			code = ResourceManager.getString( SOURCE_SUPPORT, key );
			if( code != null )
			{
				//----------------------------------------------------------------------
				// resources are stored as literals in java.util.Property files so if it
				// starts with a doublequote and ends with one then remove them.
				//----------------------------------------------------------------------
				if( ( code.startsWith( "\"" ) ) && ( code.endsWith( "\"" ) ) && ( code.length() >= 2 ) )
				{
					// The length test keeps a lone quote, which both starts and ends with a quote,
					// from being cut with substring( 1, 0 ).
					code = code.substring( 1, code.length() - 1 );
				}
	
				//----------------------------------------------------------------------
				// indent the code and append the source buffer.
				//----------------------------------------------------------------------
				source.append( "\t" + code + "\n" );
	
				//----------------------------------------------------------------------
				// now increment the index because we successfully processed one.
				//----------------------------------------------------------------------
				index++;
			}
		} while( code != null );
	}


	/**
	 * Generates a handle servlet info for the Servlet.
	 *
	 * @param jspPath the JSP page URI being translated.
	 * @param document the XML document being traversed.
	 * @param root the root node of the document.
	 * @param source the source code being generated.
	 * @param info the properties associated with this class, ie. from page dirs.
	 *
	 * @exception TranslatorException is thrown if there is an error processing
	 *	 the provided XML document or tag libraries used by the document.  This
	 *	 is thrown to terminate the translation early instead of wasting any
	 *	 more time in an innocuous way.
	 **/
	protected void generateServletInfo( String jspPath, Document document, Element root, StringBuffer source, Properties info )
		throws TranslatorException
	{
		String  servletInfo;


		//--------------------------------------------------------------------------
		// get the servlet info; a default value is provided if one is not
		// specified.
		//--------------------------------------------------------------------------
		servletInfo = info.getProperty( "info", "javax.servlet.jsp.JspPage implementation for '" + jspPath + "'" );
	
		//--------------------------------------------------------------------------
		// insert a servlet info handler method.
		//--------------------------------------------------------------------------
		source.append( "\t/**\n" );
		source.append( "\t * Returns servlet info for the JSP page.\n" );
		source.append( "\t *\n" );
		source.append( "\t * @return info the servlet info; never null.\n" );
		source.append( "\t */\n" );
		source.append( "\tpublic String getServletInfo()\n" );
		source.append( "\t{\n" );
		// The info text, from the page directive or the default, is escaped so that quotes,
		// backslashes and line breaks cannot end the literal.
		source.append( "\t\treturn( \"" + encodeStringValue( servletInfo ) + "\" );\n" );
		source.append( "\t}\n" );
		source.append( '\n' );
	}


	/**
	 * Generates the declarations defined in jsp:declaration elements.
	 *
	 * @param jspPath the JSP page URI being translated.
	 * @param document the XML document being traversed.
	 * @param root the root node of the document.
	 * @param source the source code being generated.
	 * @param info the properties associated with this class, ie. from page dirs.
	 *
	 * @exception TranslatorException is thrown if there is an error processing
	 *	 the provided XML document or tag libraries used by the document.  This
	 *	 is thrown to terminate the translation early instead of wasting any
	 *	 more time in an innocuous way.
	 **/
	protected void generateDeclarations( String jspPath, Document document, Element root, StringBuffer source, Properties info )
		throws TranslatorException
	{
		// Copies every jsp:declaration in the tree, in document order, verbatim into the class
		// body, so its text must be valid member declarations. processElements skips
		// jsp:declaration, so the text does not also land inside _jspService.
		NodeList  nodes;
		Node  node;


		//--------------------------------------------------------------------------
		// check to see if the node is a declaration of variables.
		//--------------------------------------------------------------------------
		if( root.getTagName().equals( "jsp:declaration" ) )
		{
			//------------------------------------------------------------------------
			// get all of the child nodes for the current node.
			//------------------------------------------------------------------------
			nodes = root.getChildNodes();
			if( nodes.getLength() > 0 )
			{
				//----------------------------------------------------------------------
				// process all of the child nodes as the declaration body.
				//----------------------------------------------------------------------
				for( int i = 0; i < nodes.getLength(); i++ )
				{
					//--------------------------------------------------------------------
					// get the next node and if it is a text or cdata section node then
					// append the data within the node.
					//--------------------------------------------------------------------
					node = nodes.item( i );
					// Other children of a declaration are not copied, though the recursion below
					// still visits nested elements.
					switch( node.getNodeType() )
					{
						case Node.TEXT_NODE:
							source.append( ( (Text)node ).getData() );
							source.append( '\n' );
							break;
	
						case Node.CDATA_SECTION_NODE:
							source.append( ( (CDATASection)node ).getData() );
							source.append( '\n' );
							break;
					}
				}

				//--------------------------------------------------------------------
				// append an extra new line for readability.
				//--------------------------------------------------------------------
				source.append( '\n' );
			}
		}

		//--------------------------------------------------------------------------
		// if the node has child nodes then process them because declarations may
		// be nested within them.
		//--------------------------------------------------------------------------
		if( root.hasChildNodes() )
		{
			//------------------------------------------------------------------------
			// get all of the child nodes for the current node.
			//------------------------------------------------------------------------
			nodes = root.getChildNodes();

			//------------------------------------------------------------------------
			// now process all of the child nodes for the current node.
			//------------------------------------------------------------------------
			for( int i = 0; i < nodes.getLength(); i++ )
			{
				//----------------------------------------------------------------------
				// get the next node and if it is an element node then process it.
				//----------------------------------------------------------------------
				node = nodes.item( i );
				if( node.getNodeType() == Node.ELEMENT_NODE )
				{
					generateDeclarations( jspPath, document, (Element)node, source, info );
				}
			}
		}
	}


	/**
	 * Generates the _jspService method for the Servlet.
	 *
	 * @param jspPath the JSP page URI being translated.
	 * @param document the XML document being traversed.
	 * @param root the root node of the document.
	 * @param source the source code being generated.
	 * @param info the properties associated with this class, ie. from page dirs.
	 *
	 * @exception TranslatorException is thrown if there is an error processing
	 *	 the provided XML document or tag libraries used by the document.  This
	 *	 is thrown to terminate the translation early instead of wasting any
	 *	 more time in an innocuous way.
	 **/
	protected void generateService( String jspPath, Document document, Element root, StringBuffer source, Properties info )
		throws TranslatorException
	{
		// declaredNames collects the jsp:useBean ids of the whole method; jsp:setProperty and
		// jsp:getProperty resolve their names against it.
		ArrayList  declaredNames = new ArrayList();
		String  session;


		//--------------------------------------------------------------------------
		// get the JSP page session property.
		//--------------------------------------------------------------------------
		session = info.getProperty( "session", "true" );

		//--------------------------------------------------------------------------
		// insert a servlet handler service method declaration.
		//--------------------------------------------------------------------------
		source.append( "\t/**\n" );
		source.append( "\t * Services the JSP page request.\n" );
		source.append( "\t *\n" );
		source.append( "\t * @param request the HTTP servlet request; never null.\n" );
		source.append( "\t * @param response the HTTP servlet response; never null.\n" );
		source.append( "\t *\n" );
		source.append( "\t * @throws ServletException\n" );
		source.append( "\t * @throws IOException\n" );
		source.append( "\t */\n" );
		source.append( "\tpublic void _jspService( HttpServletRequest request, HttpServletResponse response ) throws ServletException, java.io.IOException\n" );
		source.append( "\t{\n" );

		//--------------------------------------------------------------------------
		// generate the declarations for all of the implicit objects used as part of
		// the service method.
		//--------------------------------------------------------------------------
		generateImplicitObjects( jspPath, document, root, source, info, declaredNames );

		//--------------------------------------------------------------------------
		// if there are any jsp:plugin elements then generate the declarations of
		// the objects used by the plugin code.
		//--------------------------------------------------------------------------
		generatePluginObjects( jspPath, document, root, source, info, declaredNames );

		//--------------------------------------------------------------------------
		// if there are any taglibs defined in the jsp:root element then generate the
		// Java code for dealing with the taglibs and any other utility objects used
		// by taglibs.  This is done so that all of the taglib objects are allocated
		// before being used.
		//--------------------------------------------------------------------------
		generateTaglibObjects( jspPath, document, root, source, info, declaredNames );

		//--------------------------------------------------------------------------
		// reset the tag handler counter so that the code generation phase uses the
		// same tag handler names that were just declared.
		//--------------------------------------------------------------------------
		info.remove( "$TAG_COUNTER$" );

		//--------------------------------------------------------------------------
		// before beginning the code generation, set the implicit objects to their
		// initial values.
		//--------------------------------------------------------------------------
		source.append( '\n' );
		source.append( '\n' );
		// These assignments mirror the declarations from generateImplicitObjects: session only
		// with session="true", and exception only with isErrorPage="true".
		if( session.equals( "true" ) )
		{
			source.append( "\t\tsession = pageContext.getSession();\n" );
		}
		source.append( "\t\tapplication = pageContext.getServletContext();\n" );
		source.append( "\t\tout = pageContext.getOut();\n" );
		source.append( "\t\tconfig = pageContext.getServletConfig();\n" );
		source.append( "\t\tpage = pageContext.getPage();\n" );
		if( info.getProperty( "isErrorPage", "false" ).equals( "true" ) )
		{
			source.append( "\t\texception = pageContext.getException();\n" );
		}

		//--------------------------------------------------------------------------
		// begin the service method body.
		//--------------------------------------------------------------------------
		source.append( "\t\ttry\n" );
		source.append( "\t\t{\n" );
		
		//--------------------------------------------------------------------------
		// generate the code needed to set the response content type.
		//--------------------------------------------------------------------------
		source.append( "\t\t\tresponse.setContentType( \"" + info.getProperty( "contentType", "text/html;charset=ISO-8859-1" ) + "\" );\n" );

		//--------------------------------------------------------------------------
		// start looking at the elements contained within this element and translate
		// them one by one.
		//--------------------------------------------------------------------------
		info.setProperty( "$TAG_PARENT$", "null" );
		// $TAG_PARENT$ was just set to the text null, so top-level tags get setParent( null ).
		// generateTagHandler replaces it with the enclosing handler's name while it processes a
		// tag body.
		processElements( jspPath, document, root, source, info, declaredNames, "\t\t\t" );

		//--------------------------------------------------------------------------
		// close off the try block and attempt to handle any errors that might be
		// thrown as well as releasing/resetting the output.
		//--------------------------------------------------------------------------
		source.append( "\t\t}\n" );
		// All page code runs inside this try. Any throwable goes to handlePageException, and the
		// returns generated for forward and SKIP_PAGE still pass through the finally block.
		source.append( "\t\tcatch( Throwable t )\n" );
		source.append( "\t\t{\n" );
		source.append( "\t\t\tpageContext.handlePageException( t );\n" );
		source.append( "\t\t}\n" );
		source.append( "\t\tfinally\n" );
		source.append( "\t\t{\n" );
		// out is read again from the page context rather than reused, because body tags reassign
		// the local with pushBody and popBody.
		source.append( "\t\t\tout = pageContext.getOut();\n" );
		source.append( "\t\t\tout.flush();\n" );
		// The page context obtained in generateImplicitObjects is released here on normal
		// completion, on an early return, or after a handled exception.
		source.append( "\t\t\tJspFactory.getDefaultFactory().releasePageContext( pageContext );\n" );
		source.append( "\t\t}\n" );

		//--------------------------------------------------------------------------
		// end the service method.
		//--------------------------------------------------------------------------
		source.append( "\t}\n" );
		source.append( '\n' );
	}


	/**
	 * generates the definition of the implicit objects for the JSP.
	 **/
	protected void generateImplicitObjects( String jspPath, Document document, Element root, StringBuffer source, Properties info, ArrayList declaredNames )
		throws TranslatorException
	{
		// Declares the implicit objects at the top of _jspService and creates the page context.
		// generateService assigns them later, after the tag handler declarations.
		int  bufferSize;
		String  session;
		String  errorPage;
		String  buffer;
		String  autoflush;


		//--------------------------------------------------------------------------
		// generate the session object if it is needed.
		//--------------------------------------------------------------------------
		if( info.getProperty( "session", "true" ).equals( "true" ) )
		{
			// session is declared only when session is "true", the default. This matches the
			// assignment in generateService and the session-scope check in generateUseBean.
			source.append( "\t\tHttpSession          session;\n" );
		}

		//--------------------------------------------------------------------------
		// the other implicit objects (application, out, etc.) are always generated.
		//--------------------------------------------------------------------------
		source.append( "\t\tServletContext       application;\n" );
		source.append( "\t\tJspWriter            out;\n" );
		source.append( "\t\tServletConfig        config;\n" );
		source.append( "\t\tObject               page;\n" );

		//--------------------------------------------------------------------------
		// the exception is only generated when the page is defined as an error page.
		//--------------------------------------------------------------------------
		if( info.getProperty( "isErrorPage", "false" ).equals( "true" ) )
		{
			source.append( "\t\tThrowable            exception;\n" );
		}

		//--------------------------------------------------------------------------
		// get the error page property, session property, and buffer size property.
		//--------------------------------------------------------------------------
		errorPage = info.getProperty( "errorPage" );
		session = info.getProperty( "session", "true" );
		autoflush = info.getProperty( "autoFlush", "true" );
		// buffer is "none" or a number of kilobytes with an optional "kb" suffix; the default 8kb
		// gives 8192 bytes.
		buffer = info.getProperty( "buffer", "8kb" );

		//--------------------------------------------------------------------------
		// convert the buffer size from kilobytes to bytes, limiting it to 64kb; a
		// buffer of "none" requires autoFlush to be enabled.
		//--------------------------------------------------------------------------
		if( buffer.equals( "none" ) )
		{
			// An unbuffered writer cannot hold output back, so buffer="none" with
			// autoFlush="false" is rejected.
			if( autoflush.equals( "true" ) )
			{
				bufferSize = 0;
			}
			else
			{
				throw( new TranslatorException( CLASS, MESSAGE_AUTOFLUSH_BUFFER_MISMATCH ) );
			}
		}
		else
		{
			if( buffer.endsWith( "kb" ) )
			{
				// Only the lowercase suffix is stripped; "8KB" or "8 kb" fails to parse and is
				// reported as an invalid size.
				buffer = buffer.substring( 0, buffer.length() - 2 );
			}

			try
			{
				// Example: "16kb" and "16" both give 16384 bytes, and "100kb" gives 102400, which
				// is reduced to 65536 below.
				bufferSize = Integer.parseInt( buffer ) * 1024;
				if( bufferSize > 64 * 1024 )
				{
					bufferSize = 64 * 1024;
				}
			}
			catch( NumberFormatException exception )
			{
				throw( new TranslatorException( CLASS, MESSAGE_INVALID_BUFFER_SIZE, exception, buffer, jspPath ) );
			}
		}

		//--------------------------------------------------------------------------
		// generate the implicit pageContext object.
		//--------------------------------------------------------------------------
		source.append( "\t\tfinal PageContext    pageContext = JspFactory.getDefaultFactory().getPageContext( this, request, response, " );
		// A null errorPage is appended by StringBuffer as the word null, giving a null argument;
		// otherwise the path is quoted, e.g. "err.jsp".
		source.append( ( errorPage != null ) ? ( "\"" + errorPage + "\"" ) : errorPage );
		// session and autoFlush are copied as written into the call, where they stand as Java
		// boolean literals; the defaults end the call with ", true, 8192, true )".
		source.append( ", " + session + ", " + bufferSize + ", " + autoflush + " );\n" );
	}


	/**
	 * generates objects that might be used to process jsp:plugin elements.
	 **/
	protected void generatePluginObjects( String jspPath, Document document, Element root, StringBuffer source, Properties info, ArrayList declaredNames )
		throws TranslatorException
	{
		//--------------------------------------------------------------------------
		// if there are any jsp:plugin elements defined within the entire page then
		// generate the declarations for all of the objects.
		//--------------------------------------------------------------------------
		if( root.getElementsByTagName( "jsp:plugin" ).getLength() > 0 )
		{
			// getElementsByTagName searches the whole subtree, so one pair of declarations serves
			// every jsp:plugin on the page, however deeply nested.
			source.append( "\t\tString         _jspUserAgent = request.getHeader( \"User-Agent\" );\n" );
			source.append( "\t\tString[][]     _jspPluginParams = null;\n" );
		}
	}


	/**
	 * generates taglib objects (use bean, tag handlers, etc.).
	 **/
	protected void generateTaglibObjects( String jspPath, Document document, Element root, StringBuffer source, Properties info, ArrayList declaredNames )
		throws TranslatorException
	{
		// First pass over the body. It declares one variable per custom tag element, initialized
		// to null, so every handler is in scope for the whole of _jspService whichever block its
		// code is later generated in. Bean ids and scripting variables are not declared here.
		NodeList  nodes;
		Node  node;
		Element  element;
		TagLibraryInfoImpl  tagLibraryInfo;
		String  prefix;
		String  action;
		String  name;
		String  uri;
		int  index;
		TagInfo  tag;
		String  tagHandler;


		//--------------------------------------------------------------------------
		// get all of the child nodes for the current node.
		//--------------------------------------------------------------------------
		nodes = root.getChildNodes();

		//------------------------------------------------------------------------
		// now process all of the child nodes for the current node.
		//------------------------------------------------------------------------
		for( int i = 0; i < nodes.getLength(); i++ )
		{
			//----------------------------------------------------------------------
			// get the next node and if it is an element node then process it.
			//----------------------------------------------------------------------
			node = nodes.item( i );
			if( node.getNodeType() == Node.ELEMENT_NODE )
			{
				//--------------------------------------------------------------------
				// cast the node as an Element because only elements can be processed
				// during code generation.
				//--------------------------------------------------------------------
				element = (Element)node;

				//--------------------------------------------------------------------
				// get the tag's prefix and ensure that one is specified.
				//--------------------------------------------------------------------
				name = element.getTagName();
				index = name.indexOf( ':' );
				// An element name without a prefix is not allowed in the body.
				if( index < 0 )
				{
					throw( new TranslatorException( CLASS, MESSAGE_BAD_ELEMENT, name, jspPath ) );
				}
				prefix = name.substring( 0, index );
				action = name.substring( index + 1 );
				// Among jsp elements only jsp:useBean is descended into, because processElements
				// generates nested code only inside jsp:useBean and custom tags.
				if( prefix.equals( "jsp" ) )
				{
					//----------------------------------------------------------------
					// if the tag is a use bean element then process its children.
					//----------------------------------------------------------------
					if( action.equals( "useBean" ) )
					{
						generateTaglibObjects( jspPath, document, element, source, info, declaredNames );
					}
				}
				else
				{
					//----------------------------------------------------------------
					// obtain the taglib uri from the root element's attributes.
					//----------------------------------------------------------------
					uri = document.getDocumentElement().getAttribute( "xmlns:" + prefix ).trim();
					// getAttribute gives "" for an undeclared prefix, which is reported as no
					// taglib for the prefix.
					if( uri.length() > 0 )
					{
						//------------------------------------------------------------
						// add the jsp page uri (page attribute) to the uri reference.
						//------------------------------------------------------------
						uri = addPagePath( uri, jspPath );

						//------------------------------------------------------------
						// get the taglib information associated with the specified
						// taglib uri.
						//------------------------------------------------------------
						try
						{
							tagLibraryInfo = m_context.getTagLibraryInfo( prefix, uri );
						}
						catch( Exception exception )
						{
							throw( new TranslatorException( CLASS, MESSAGE_NO_TAGLIB_INFO, exception, uri ) );
						}
	
						//------------------------------------------------------------
						// get information about the tag that is being inserted.
						//------------------------------------------------------------
						tag = tagLibraryInfo.getTag( action );
						// An action the taglib does not define fails translation here, before any
						// tag code is written.
						if( tag != null )
						{
							//----------------------------------------------------------
							// generate the tag handler declaration; the action variable
							// is declared once along with the first tag handler.
							//----------------------------------------------------------
							tagHandler = getTagHandlerName( info );
							// generateTagHandler draws from the same tag counter after
							// generateService removes it. Both passes must meet the custom tags in
							// the same document order, so that the _jspTagHandlerN declared here
							// has the class of the tag that later assigns it. The first name in
							// this pass is _jspTagHandler1, so the shared action variable is
							// declared once, and only when the page has at least one custom tag.
							if( tagHandler.equals( "_jspTagHandler1" ) )
							{
								source.append( "\t\tint            _jspTagHandlerAction = 0;\n" );
							}
							source.append( "\t\t" + tag.getTagClassName() + " " + tagHandler + " = null;\n" );

							//----------------------------------------------------------
							// process any elements within the current element just in
							// case of any other taglibs.
							//----------------------------------------------------------
							generateTaglibObjects( jspPath, document, element, source, info, declaredNames );
						}

						//------------------------------------------------------------
						// otherwise, an undefined tag is being used also so error out.
						//------------------------------------------------------------
						else
						{
							throw( new TranslatorException( CLASS, MESSAGE_UNDEFINED_TAG, action, uri ) );
						}
					}

					//----------------------------------------------------------------
					// otherwise, no prefix is defined so throw an error.
					//----------------------------------------------------------------
					else
					{
						throw( new TranslatorException( CLASS, MESSAGE_NO_TAGLIB_FOR_PREFIX, prefix, jspPath ) );
					}
				}
			}
		}
	}


	/**
	 *  Generates code for a dynamic element within a JSP page.
	 *
	 * @param jspPath the JSP page URI being translated.
	 * @param document the XML document being traversed.
	 * @param root the root node of the document.
	 * @param source the source code being generated.
	 * @param info the properties associated with this class, ie. from page dirs.
	 *
	 * @exception TranslatorException is thrown if there is an error processing
	 *	 the provided XML document or tag libraries used by the document.  This
	 *	 is thrown to terminate the translation early instead of wasting any
	 *	 more time in an innocuous way.
	 **/
	protected void processElements( String jspPath, Document document, Element root, StringBuffer source, Properties info, ArrayList declaredNames, String indent )
		throws TranslatorException
	{
		// Dispatches each child element of root in document order; text nodes directly under root
		// produce no output. Any element whose prefix is not jsp is handled as a custom tag.
		NodeList  nodes;
		Node  node;
		Element  element;
		String  name;
		String  prefix;
		String  action;
		int  index;


		//--------------------------------------------------------------------------
		// get all of the child nodes for the current node.
		//--------------------------------------------------------------------------
		nodes = root.getChildNodes();

		//--------------------------------------------------------------------------
		// get all of the child nodes for this node and process them one-by-one.
		//--------------------------------------------------------------------------
		for( int i = 0; i < nodes.getLength(); i++ )
		{
			//----------------------------------------------------------------------
			// get the next node and if it is an element node then process it.
			//----------------------------------------------------------------------
			node = nodes.item( i );
			if( node.getNodeType() == Node.ELEMENT_NODE )
			{
				//--------------------------------------------------------------------
				// cast the node as an Element because only elements can be processed
				// during code generation.
				//--------------------------------------------------------------------
				element = (Element)node;

				//--------------------------------------------------------------------
				// get the tag's prefix and ensure that one is specified.
				//--------------------------------------------------------------------
				name = element.getTagName();
				index = name.indexOf( ':' );
				if( index < 0 )
				{
					throw( new TranslatorException( CLASS, MESSAGE_BAD_ELEMENT, name, jspPath ) );
				}
				prefix = name.substring( 0, index );
				action = name.substring( index + 1 );
				if( prefix.equals( "jsp" ) )
				{
					//----------------------------------------------------------------
					// the root, directives and declarations are handled elsewhere so
					// ignore them here.
					//----------------------------------------------------------------
					if( ( action.equals( "root" ) ) || ( action.equals( "directive.page" ) ) || ( action.equals( "directive.taglib" ) ) || ( action.equals( "directive.include" ) ) || ( action.equals( "declaration" ) ) )
					{
						// These produce no code here: page directives and declarations are handled
						// by their own passes, and a nested jsp:root is skipped.
						continue;
					}

					//----------------------------------------------------------------
					// if the child node is a template text node then generate output
					//----------------------------------------------------------------
					if( action.equals( "text" ) )
					{
						generateTemplateText( jspPath, document, element, source, info, declaredNames, indent );
					}

					//----------------------------------------------------------------
					// otherwise, if the child node is a scriplet then generate output
					//----------------------------------------------------------------
					else if( action.equals( "scriptlet" ) )
					{
						generateScriptlet( jspPath, document, element, source, info, declaredNames, indent );
					}

					//----------------------------------------------------------------
					// otherwise, if the child node is a expression then generate it
					//----------------------------------------------------------------
					else if( action.equals( "expression" ) )
					{
						generateExpression( jspPath, document, element, source, info, declaredNames, indent );
					}

					//----------------------------------------------------------------
					// otherwise, if the child node is a useBean then generate it
					//----------------------------------------------------------------
					else if( action.equals( "useBean" ) )
					{
						generateUseBean( jspPath, document, element, source, info, declaredNames, indent );
					}

					//----------------------------------------------------------------
					// otherwise, if the child node is a setProperty then generate it
					//----------------------------------------------------------------
					else if( action.equals( "setProperty" ) )
					{
						generateSetProperty( jspPath, document, element, source, info, declaredNames, indent );
					}

					//----------------------------------------------------------------
					// otherwise, if the child node is a getProperty then generate it
					//----------------------------------------------------------------
					else if( action.equals( "getProperty" ) )
					{
						generateGetProperty( jspPath, document, element, source, info, declaredNames, indent );
					}

					//----------------------------------------------------------------
					// otherwise, if the child node is a include then generate it
					//----------------------------------------------------------------
					else if( action.equals( "include" ) )
					{
						generateIncludeOrForward( jspPath, document, element, source, info, declaredNames, indent, "include" );
					}

					//----------------------------------------------------------------
					// otherwise, if the child node is a forward then generate it
					//----------------------------------------------------------------
					else if( action.equals( "forward" ) )
					{
						generateIncludeOrForward( jspPath, document, element, source, info, declaredNames, indent, "forward" );
					}

					//----------------------------------------------------------------
					// otherwise, if the child node is a jsp:plugin then generate it
					//----------------------------------------------------------------
					else if( action.equals( "plugin" ) )
					{
						generatePlugin( jspPath, document, element, source, info, declaredNames, indent );
					}

					//----------------------------------------------------------------
					// otherwise, this node is not one that can currently be processed.
					//----------------------------------------------------------------
					else
					{
						// Any other jsp element, such as a jsp:param outside include, forward or
						// plugin, fails translation.
						throw( new TranslatorException( CLASS, MESSAGE_BAD_ELEMENT, name, jspPath ) );
					}
				}
				else
				{
					generateTagHandler( jspPath, document, element, source, info, declaredNames, indent );
				}
			}
		}
	}


	/**
	 *  Generates the Java code buffered output for template text.
	 *
	 * @param jspPath the JSP page URI being translated.
	 * @param document the XML document being traversed.
	 * @param root the root node of the document.
	 * @param source the source code being generated.
	 * @param info the properties associated with this class, ie. from page dirs.
	 *
	 * @exception TranslatorException is thrown if there is an error processing
	 *	 the provided XML document or tag libraries used by the document.  This
	 *	 is thrown to terminate the translation early instead of wasting any
	 *	 more time in an innocuous way.
	 **/
	protected void generateTemplateText( String jspPath, Document document, Element root, StringBuffer source, Properties info, ArrayList declaredNames, String indent )
		throws TranslatorException
	{
		// Emits template text as out.write calls with Java string literals. Each text or CDATA
		// child gets its own run of writes, and an empty child emits nothing. The text buffer is
		// reused and is emptied after each flush.
		StringBuffer  text = new StringBuffer();
		NodeList  nodes;
		Node  node;
		String  data;
		char  ch;
		int  count;


		//--------------------------------------------------------------------------
		// get all of the child nodes for the current node.
		//--------------------------------------------------------------------------
		nodes = root.getChildNodes();

		//--------------------------------------------------------------------------
		// now process the text and cdata section nodes as template text nodes.
		//--------------------------------------------------------------------------
		for( int i = 0; i < nodes.getLength(); i++ )
		{
			//----------------------------------------------------------------------
			// get the next node and if it is a text or cdata section node then
			// append the data within the node.
			//----------------------------------------------------------------------
			node = nodes.item( i );
			data = null;
			switch( node.getNodeType() )
			{
				case Node.TEXT_NODE:
					data = ( (Text)node ).getData();
					break;
	
				case Node.CDATA_SECTION_NODE:
					data = ( (CDATASection)node ).getData();
					break;
			}

			//----------------------------------------------------------------------
			// write out the data string if it is not null.
			//----------------------------------------------------------------------
			if( data != null )
			{
				//----------------------------------------------------------------------
				// get the length of the text being generated and if it is greater than
				// zero then output the text into a string buffer.
				//----------------------------------------------------------------------
				int  length = data.length();
				if( length > 0 )
				{
					//------------------------------------------------------------------
					// initialize the write length; this is needed to make sure that
					// the generated code does not end up being larger than the maximum
					// size of the string literal stored in a compiled class file which
					// is 64k.
					//------------------------------------------------------------------
					count = 0;

					//------------------------------------------------------------------
					// now add each character in the output string to the formatted text
					// being printed.
					//------------------------------------------------------------------
					for( int j = 0; j < length; j++ )
					{
						//----------------------------------------------------------------
						// if the count is zero then initialize the string buffer for
						// the output write method.
						//----------------------------------------------------------------
						if( count == 0 )
						{
							// A new out.write( " is opened only when there is a character to put
							// in it, so a split that falls on the last character leaves no empty
							// write.
							text.append( indent + "out.write( \"" );
						}

						//----------------------------------------------------------------
						// get the next character to write out to the text being 
						// generated and append it.
						//----------------------------------------------------------------
						ch = data.charAt( j );
						switch( ch )
						{
							// count measures characters written into the literal's source, so an
							// escape such as \\ counts 2 although it prints one character.
							case '\\':
								text.append( "\\\\" );
								count += 2;
								break;

							case '"':
								text.append( "\\\"" );
								count += 2;
								break;

							// A single quote needs no escape in a string literal; \' is still
							// valid and prints the same character.
							case '\'':
								text.append( "\\\'" );
								count += 2;
								break;

							case '\b':
								text.append( "\\b" );
								count += 2;
								break;

							case '\t':
								text.append( "\\t" );
								count += 2;
								break;

							case '\n':
								text.append( "\\n" );
								count += 2;
								break;

							case '\f':
								text.append( "\\f" );
								count += 2;
								break;

							case '\r':
								text.append( "\\r" );
								count += 2;
								break;

							default:
								text.append( ch );
								count++;
								break;
						}

						//----------------------------------------------------------------
						// if the current number of characters being generated is greater
						// than 8k then split up the string.
						//----------------------------------------------------------------
						if( count > 8 * 1024 )
						{
							//--------------------------------------------------------------
							// terminate the generated text and append it to the output
							// buffer.
							//--------------------------------------------------------------
							text.append( "\" );\n" );
							// Once a literal passes 8192 characters it is closed and a new
							// out.write is started. A literal therefore holds at most 8194 source
							// characters, since the last one added may be a two-character escape.
							// For example, 20000 plain characters give writes of 8193, 8193 and
							// 3614. Even at three UTF-8 bytes per character a chunk stays below
							// the 65535-byte limit for a constant string in a class file.
							source.append( text.toString() );

							//--------------------------------------------------------------
							// reset the text buffer so it can be reconstructed.
							//--------------------------------------------------------------
							count = 0;
							text.setLength( 0 );
						}
					}

					//------------------------------------------------------------------
					// now that the string has been generated into the formatted text
					// string buffer that will be inserted into the translated source.
					//------------------------------------------------------------------
					if( count > 0 )
					{
						// Closes the last partial literal of this child. count is 0 only when the
						// data ended exactly at a split, and then the buffer is already empty.
						text.append( "\" );\n" );
						source.append( text.toString() );
						text.setLength( 0 );
					}
				}
			}
		}
	}


	/**
	 *  Generates a scriptlet segment of code.
	 *
	 * @param jspPath the JSP page URI being translated.
	 * @param document the XML document being traversed.
	 * @param root the root node of the document.
	 * @param source the source code being generated.
	 * @param info the properties associated with this class, ie. from page dirs.
	 *
	 * @exception TranslatorException is thrown if there is an error processing
	 *	 the provided XML document or tag libraries used by the document.  This
	 *	 is thrown to terminate the translation early instead of wasting any
	 *	 more time in an innocuous way.
	 **/
	protected void generateScriptlet( String jspPath, Document document, Element root, StringBuffer source, Properties info, ArrayList declaredNames, String indent )
		throws TranslatorException
	{
		// Scriptlet code becomes statements of _jspService at the given indent. Each text or CDATA
		// child is split on line feeds on its own.
		NodeList  nodes;
		Node  node;
		String  data;
		StringTokenizer  tokens;
		String  line;


		//--------------------------------------------------------------------------
		// get all of the child nodes for the current node.
		//--------------------------------------------------------------------------
		nodes = root.getChildNodes();

		//--------------------------------------------------------------------------
		// now process the scriplet text and cdata section nodes as scriplet text
		// nodes.
		//--------------------------------------------------------------------------
		for( int i = 0; i < nodes.getLength(); i++ )
		{
			//----------------------------------------------------------------------
			// get the next node and if it is a text or cdata section node then
			// append the data within the node.
			//----------------------------------------------------------------------
			node = nodes.item( i );
			data = null;
			switch( node.getNodeType() )
			{
				case Node.TEXT_NODE:
					data = ( (Text)node ).getData();
					break;
	
				case Node.CDATA_SECTION_NODE:
					data = ( (CDATASection)node ).getData();
					break;
			}

			//----------------------------------------------------------------------
			// write out the data string if it is not null.
			//----------------------------------------------------------------------
			if( data != null )
			{
				//--------------------------------------------------------------------
				// insert the character data into the source buffer.
				//--------------------------------------------------------------------
				tokens = new StringTokenizer( data, "\n" );
				while( tokens.hasMoreTokens() )
				{
					// Each line is trimmed and blank lines are dropped before re-indenting; trim
					// also removes the carriage return of a CRLF line. Line breaks are kept, so //
					// comments in scriptlet code still end where they did.
					line = tokens.nextToken().trim();
					if( line.length() > 0 )
					{
						source.append( indent + line );
						source.append( '\n' );
					}
				}
			}
		}
	}


	/**
	 *  Generates an expression segment of code.
	 *
	 * @param jspPath the JSP page URI being translated.
	 * @param document the XML document being traversed.
	 * @param root the root node of the document.
	 * @param source the source code being generated.
	 * @param info the properties associated with this class, ie. from page dirs.
	 *
	 * @exception TranslatorException is thrown if there is an error processing
	 *	 the provided XML document or tag libraries used by the document.  This
	 *	 is thrown to terminate the translation early instead of wasting any
	 *	 more time in an innocuous way.
	 **/
	protected void generateExpression( String jspPath, Document document, Element root, StringBuffer source, Properties info, ArrayList declaredNames, String indent )
		throws TranslatorException
	{
		// The text of all text and CDATA children is concatenated untouched, newlines included,
		// into one out.print( ... ) call, so together it must form a single Java expression.
		NodeList  nodes;
		Node  node;
		String  data;


		//--------------------------------------------------------------------------
		// insert the character data into the source buffer but it needs to be placed
		// inside a call to out.print( <<exp>> ); so that it can be evaluated and the
		// result which is accessible via 'toString()' interpolated into the stream.
		//--------------------------------------------------------------------------
		source.append( indent + "out.print( " );

		//--------------------------------------------------------------------------
		// get all of the child nodes for the current node.
		//--------------------------------------------------------------------------
		nodes = root.getChildNodes();

		//--------------------------------------------------------------------------
		// now process the expression text and cdata section nodes as expression nodes.
		//--------------------------------------------------------------------------
		for( int i = 0; i < nodes.getLength(); i++ )
		{
			//----------------------------------------------------------------------
			// get the next node and if it is a text or cdata section node then
			// append the data within the node.
			//----------------------------------------------------------------------
			data = null;
			node = nodes.item( i );
			switch( node.getNodeType() )
			{
				case Node.TEXT_NODE:
					data = ( (Text)node ).getData();
					break;
	
				case Node.CDATA_SECTION_NODE:
					data = ( (CDATASection)node ).getData();
					break;
			}

			//----------------------------------------------------------------------
			// write out the data string if it is not null.
			//----------------------------------------------------------------------
			if( data != null )
			{
				// No trimming or escaping here: the data is Java source, not a literal.
				source.append( data );
			}
		}

		//--------------------------------------------------------------------------
		// complete the out.print( <<exp>> ); statment that was started at the
		// beginning of the code generation process for an expression.
		//--------------------------------------------------------------------------
		source.append( " );\n" );
	}


	/**
	 * generates a usebean segment of code.
	 **/
	protected void generateUseBean( String jspPath, Document document, Element root, StringBuffer source, Properties info, ArrayList declaredNames, String indent )
		throws TranslatorException
	{
		// Emits a lookup-or-create block for a bean. The id is required and must not belong to an
		// earlier jsp:useBean. The scope must be page, request, session or application, defaulting
		// to page; session scope needs session="true". class or type is required, and class and
		// beanName may not both be given.
		String  id;
		String  scope;
		String  scopeValue;
		String  className;
		String  type;
		String  beanName;


		//--------------------------------------------------------------------------
		// get all of the properties provided on the useBean tag.
		//--------------------------------------------------------------------------
		id = root.getAttribute( "id" ).trim();
		// An absent or blank scope falls back to page; getAttribute returns "" for an absent
		// attribute, so the trims never see null.
		scope = root.getAttribute( "scope" ).trim();
		if( scope.length() == 0 )
		{
			scope = "page";
		}
		className = root.getAttribute( "class" ).trim();
		type = root.getAttribute( "type" ).trim();
		// beanName is read without trim, unlike the other attributes, so surrounding spaces stay
		// part of the value and also keep it from matching the request-time form.
		beanName = root.getAttribute( "beanName" );

		//--------------------------------------------------------------------------
		// if there is an id then it's a valid tag construct.
		//--------------------------------------------------------------------------
		if( id.length() > 0 )
		{
			//------------------------------------------------------------------------
			// determine whether or not the scope is a valid scope or not.
			//------------------------------------------------------------------------
			if( scope.length() > 0 )
			{
				//----------------------------------------------------------------------
				// get the scope value for the scope name which allows the default page
				// scope to be used.
				//----------------------------------------------------------------------
				scopeValue = getScopeValue( scope );
				// getScopeValue returns null for anything outside the four names, including
				// differently cased ones such as "Session".
				if( scopeValue != null )
				{
					// A session-scoped bean needs the session implicit object, which
					// generateImplicitObjects declares only when session is "true".
					if( ( scope.equals( "session" ) ) && ( info.getProperty( "session", "true" ).equals( "false" ) ) )
					{
						throw( new TranslatorException( CLASS, MESSAGE_NO_SESSION, jspPath ) );
					}

					if( ( className.length() <= 0 ) && ( type.length() <= 0 ) )
					{
						throw( new TranslatorException( CLASS, MESSAGE_MISSING_CLASS_OR_TYPE, jspPath ) );
					}

					if( ( className.length() != 0 ) && ( beanName.length() != 0 ) )
					{
						throw( new TranslatorException( CLASS, MESSAGE_BOTH_CLASS_AND_BEAN_NAME, jspPath ) );
					}

					//----------------------------------------------------------------------
					// before generating the bean declaration ensure that the variable has
					// not already been defined so it is generated just once!
					//----------------------------------------------------------------------
					if( !declaredNames.contains( id ) )
					{
						// declaredNames is the page-wide list of bean ids. jsp:setProperty and
						// jsp:getProperty accept only names added here, so they must follow their
						// jsp:useBean in document order.
						declaredNames.add( id );
						source.append( indent );
						// type, when given, is both the declared and the cast type; otherwise
						// class serves for both.
						if( type.length() > 0 )
						{
							source.append( type );
						}
						else
						{
							source.append( className );
						}
						source.append( ' ' );
						source.append( id );
						source.append( ";\n" );
						// The scope name doubles as the implicit object variable (page, request,
						// session or application). Lookup and creation are therefore synchronized
						// on that object, so two requests sharing a session or application cannot
						// both see null and each create a bean.
						source.append( indent + "synchronized( " + scope + " )\n" );
						source.append( indent + "{\n" );
						source.append( indent + "\t" );
						source.append( id );
						source.append( " = (" );
						if( type.length() > 0 )
						{
							source.append( type );
						}
						else
						{
							source.append( className );
						}
						// Example: id="cart" scope="session" class="Cart" gives
						// (Cart)pageContext.getAttribute( "cart", PageContext.SESSION_SCOPE ).
						source.append( ")pageContext.getAttribute( \"" + id + "\", PageContext." + scopeValue + " );\n" );
						source.append( indent + "\tif( " + id + " == null )\n" );
						source.append( indent + "\t{\n" );

						// Only class or beanName can create the bean. With type alone, the
						// generated code throws InstantiationException when no bean with this id
						// exists in the scope.
						if( ( className.length() > 0 ) || ( beanName.length() > 0 ) )
						{
							source.append( indent + "\t\ttry\n" );
							source.append( indent + "\t\t{\n" );
							source.append( indent + "\t\t\t" + id + " = (" );
							if( type.length() > 0 )
							{
								source.append( type );
							}
							else
							{
								source.append( className );
							}

							if( className.length() > 0 )
							{
								// The class is instantiated through java.beans.Beans with the
								// generated page's own class loader, so it must be visible to that
								// loader.
								source.append( ")java.beans.Beans.instantiate( getClass().getClassLoader(), \"" + className + "\" );\n" );
							}
							else
							{
								source.append( ")java.beans.Beans.instantiate( getClass().getClassLoader(), " );
								if( isRequestTime( beanName ) )
								{
									// A request-time beanName is evaluated as a Java expression
									// giving the name; for example "%=n%" yields n.
									source.append( beanName.substring( 2, beanName.length() - 1 ) );
								}
								else
								{
									source.append( "\"" + beanName + "\"" );
								}
								source.append( " );\n" );
							}

							source.append( indent + "\t\t}\n" );
							source.append( indent + "\t\tcatch( Throwable t )\n" );
							source.append( indent + "\t\t{\n" );
							// Any failure from instantiate or the cast is rethrown as
							// InstantiationException carrying only its message; the caught
							// throwable is not attached.
							source.append( indent + "\t\t\tthrow( new InstantiationException( t.getMessage() ) );\n" );
							source.append( indent + "\t\t}\n" );

							// The new bean is stored only when it is created. The jsp:useBean body
							// elements generated next run only in this branch, once per newly
							// created bean, and inside the synchronized block.
							source.append( indent + "\t\tpageContext.setAttribute( \"" + id + "\", " + id + ", PageContext." + scopeValue + " );\n" );
								
							//----------------------------------------------------------------------
							// all elements are children of the jsp:useBean element so they can be
							// processed here.
							//----------------------------------------------------------------------
							processElements( jspPath, document, root, source, info, declaredNames, indent + "\t\t" );
						}

						//----------------------------------------------------------------------
						// otherwise, neither class nor beanName is defined so throw an error
						// because no action can be performed.
						//----------------------------------------------------------------------
						else
						{
							source.append( indent + "\t\tthrow( new InstantiationException( \"" + id + "\" ) );\n" );
						}

						source.append( indent + "\t}\n" );
						source.append( indent + "}\n" );
					}

					//----------------------------------------------------------------------
					// otherwise, the id is already defined so error out.
					//----------------------------------------------------------------------
					else
					{
						throw( new TranslatorException( CLASS, MESSAGE_DUPLICATE_ID, id, "jsp", "useBean", jspPath ) );
					}
				}

				//----------------------------------------------------------------------
				// otherwise, the scope is invalid so error out.
				//----------------------------------------------------------------------
				else
				{
					throw( new TranslatorException( CLASS, MESSAGE_INVALID_ATTRIBUTE, "scope", scope, "jsp:useBean", jspPath ) );
				}
			}

			//------------------------------------------------------------------------
			// otherwise, the scope is missing so error out.
			//------------------------------------------------------------------------
			else
			{
				throw( new TranslatorException( CLASS, MESSAGE_MISSING_ATTRIBUTE, "scope", "jsp:useBean", jspPath ) );
			}
		}

		//--------------------------------------------------------------------------
		// otherwise, the usebean is missing an id so error out because it doesn't
		// make any sense as to how to reference it otherwise.
		//--------------------------------------------------------------------------
		else
		{
			throw( new TranslatorException( CLASS, MESSAGE_MISSING_ATTRIBUTE, "id", "jsp:useBean", jspPath ) );
		}
	}


	/**
	 * generates a set property segment of code.
	 **/
	protected void generateSetProperty( String jspPath, Document document, Element root, StringBuffer source, Properties info, ArrayList declaredNames, String indent )
		throws TranslatorException
	{
		// Emits code that finds the bean by name at run time and sets one property or, for
		// property="*", every property from the request parameters. The generated code calls
		// setProperty and setProperties unqualified, so they must be reachable from the generated
		// class.
		String  name;
		String  property;
		String  param;
		String  value;
		String  beanName;
		String  paramName;


		//--------------------------------------------------------------------------
		// get all of the properties provided on the setProperty tag.
		//--------------------------------------------------------------------------
		name = root.getAttribute( "name" ).trim();
		property = root.getAttribute( "property" ).trim();
		param = root.getAttribute( "param" ).trim();
		value = root.getAttribute( "value" ).trim();

		//--------------------------------------------------------------------------
		// if there is an name then it's a valid tag construct.
		//--------------------------------------------------------------------------
		if( name.length() > 0 )
		{
			//------------------------------------------------------------------------
			// if there is a property then it's a valid tag construct.
			//------------------------------------------------------------------------
			if( property.length() > 0 )
			{
				// param and value are mutually exclusive. With neither, the request parameter that
				// has the property's name is used.
				if( ( param.length() != 0 ) && ( value.length() != 0 ) )
				{
					throw( new TranslatorException( CLASS, MESSAGE_MULTIPLE_ATTRIBUTES, "param", "value", "jsp:setProperty", jspPath ) );
				}
				else
				{
					//----------------------------------------------------------------------
					// a property of '*' sets all of the bean's properties from the
					// request parameters.
					//----------------------------------------------------------------------
					if( property.equals( "*" ) )
					{
						// For "*", neither param nor value may be given.
						if( param.length() != 0 )
						{
							throw( new TranslatorException( CLASS, MESSAGE_INVALID_ATTRIBUTE_FOR_SET, "param", jspPath ) );
						}
						if( value.length() != 0 )
						{
							throw( new TranslatorException( CLASS, MESSAGE_INVALID_ATTRIBUTE_FOR_SET, "value", jspPath ) );
						}

						//----------------------------------------------------------------------
						// before getting the tag to be processed, make sure that the id that
						// is being referenced is actually defined.
						//----------------------------------------------------------------------
						if( declaredNames.contains( name ) )
						{
							// A fresh _jspBeanN per element keeps two setProperty elements in the
							// same block from declaring the same local twice; e.g. the second one
							// uses _jspBean2.
							beanName = getBeanName( info );
							// The bean is found with findAttribute, which searches page, request,
							// session and application scope in turn, not through the local that
							// jsp:useBean declared. A missing bean raises a JspException wrapping
							// a NullPointerException that names it.
							source.append( indent + "Object " + beanName + " = pageContext.findAttribute( \"" + name + "\" );\n" );
							source.append( indent + "if( " + beanName + " != null )\n" );
							source.append( indent + "{\n" );
	
							source.append( indent + "\tsetProperties( " + beanName + ", request );\n" );
	
							source.append( indent + "}\n" );
							source.append( indent + "else\n" );
							source.append( indent + "{\n" );
							source.append( indent + "\tthrow( new JspException( new NullPointerException( \"" + name + "\" ) ) );\n" );
							source.append( indent + "}\n" );
						}

						//----------------------------------------------------------------------
						// otherwise, the id does not exist so error out.
						//----------------------------------------------------------------------
						else
						{
							throw( new TranslatorException( CLASS, MESSAGE_MISSING_ID, name, jspPath ) );
						}
					}

					//----------------------------------------------------------------------
					// otherwise, the property is not an asterisk so handle it the same way
					// as any other property.
					//----------------------------------------------------------------------
					else
					{
						//----------------------------------------------------------------------
						// before getting the tag to be processed, make sure that the id that
						// is being referenced is actually defined.
						//----------------------------------------------------------------------
						if( declaredNames.contains( name ) )
						{
							beanName = getBeanName( info );
							source.append( indent + "Object " + beanName + " = pageContext.findAttribute( \"" + name + "\" );\n" );
							source.append( indent + "if( " + beanName + " != null )\n" );
							source.append( indent + "{\n" );

							if( value.length() > 0 )
							{
								source.append( indent + "\tsetProperty( " + beanName + ", \"" + property + "\", " );
								// A request-time value is inserted as its Java expression; any
								// other value becomes a string literal.
								if( isRequestTime( value ) )
								{
									source.append( value.substring( 2, value.length() - 1 ) );
								}
								else
								{
									source.append( "\"" + value + "\"" );
								}
								source.append( " );\n" );
							}
							else
							{
								if( param.length() == 0 )
								{
									// Without param, the request parameter has the property's own
									// name: property="age" reads request.getParameter( "age" ).
									param = property;
								}

								// A fresh _jspParameterN per element, for the same reason as the
								// bean local.
								paramName = getParamName( info );
								source.append( indent + "\tString " + paramName + " = request.getParameter( \"" + param + "\" );\n" );
								// An absent or empty parameter leaves the bean property unchanged.
								source.append( indent + "\tif( ( " + paramName + " != null ) && ( " + paramName + ".length() > 0 ) )\n" );
								source.append( indent + "\t{\n" );
								source.append( indent + "\t\tsetProperty( " + beanName + ", \"" + property + "\", " + paramName + " );\n" );
								source.append( indent + "\t}\n" );
							}
	
							source.append( indent + "}\n" );
							source.append( indent + "else\n" );
							source.append( indent + "{\n" );
							source.append( indent + "\tthrow( new JspException( new NullPointerException( \"" + name + "\" ) ) );\n" );
							source.append( indent + "}\n" );
						}

						//----------------------------------------------------------------------
						// otherwise, the id does not exist so error out.
						//----------------------------------------------------------------------
						else
						{
							throw( new TranslatorException( CLASS, MESSAGE_MISSING_ID, name, jspPath ) );
						}
					}
				}
			}

			//------------------------------------------------------------------------
			// otherwise, the property is missing so error out.
			//------------------------------------------------------------------------
			else
			{
				throw( new TranslatorException( CLASS, MESSAGE_MISSING_ATTRIBUTE, "property", "jsp:setProperty", jspPath ) );
			}
		}

		//--------------------------------------------------------------------------
		// otherwise, the name is missing so error out because it doesn't make any
		// sense as to how to reference it otherwise.
		//--------------------------------------------------------------------------
		else
		{
			throw( new TranslatorException( CLASS, MESSAGE_MISSING_ATTRIBUTE, "name", "jsp:setProperty", jspPath ) );
		}
	}


	/**
	 * generates a get property segment of code.
	 **/
	protected void generateGetProperty( String jspPath, Document document, Element root, StringBuffer source, Properties info, ArrayList declaredNames, String indent )
		throws TranslatorException
	{
		String  name;
		String  property;
		String  beanName;


		//--------------------------------------------------------------------------
		// get all of the properties provided on the getProperty tag.
		//--------------------------------------------------------------------------
		name = root.getAttribute( "name" ).trim();
		property = root.getAttribute( "property" ).trim();

		//--------------------------------------------------------------------------
		// if there is an name then it's a valid tag construct.
		//--------------------------------------------------------------------------
		if( name.length() > 0 )
		{
			//------------------------------------------------------------------------
			// if there is a property then it's a valid tag construct.
			//------------------------------------------------------------------------
			if( property.length() > 0 )
			{
				//----------------------------------------------------------------------
				// before getting the tag to be processed, make sure that the id that
				// is being referenced is actually defined.
				//----------------------------------------------------------------------
				if( declaredNames.contains( name ) )
				{
					beanName = getBeanName( info );
					source.append( indent + "Object " + beanName + " = pageContext.findAttribute( \"" + name + "\" );\n" );
					source.append( indent + "if( " + beanName + " != null )\n" );
					source.append( indent + "{\n" );
					// The value is printed with out.print; getProperty must be reachable from the
					// generated class.
					source.append( indent + "\tout.print( getProperty( " + beanName + ", \"" + property + "\" ) );\n" );
					source.append( indent + "}\n" );
					source.append( indent + "else\n" );
					source.append( indent + "{\n" );
					source.append( indent + "\tthrow( new JspException( new NullPointerException( \"" + name + "\" ) ) );\n" );
					source.append( indent + "}\n" );
				}

				//----------------------------------------------------------------------
				// otherwise, the id is missing so error out.
				//----------------------------------------------------------------------
				else
				{
					throw( new TranslatorException( CLASS, MESSAGE_MISSING_ID, name, jspPath ) );
				}
			}

			//------------------------------------------------------------------------
			// otherwise, the property is missing so error out.
			//------------------------------------------------------------------------
			else
			{
				throw( new TranslatorException( CLASS, MESSAGE_MISSING_ATTRIBUTE, "property", "jsp:getProperty", jspPath ) );
			}
		}

		//--------------------------------------------------------------------------
		// otherwise, the name is missing so error out because it doesn't make any
		// sense as to how to reference it otherwise.
		//--------------------------------------------------------------------------
		else
		{
			throw( new TranslatorException( CLASS, MESSAGE_MISSING_ATTRIBUTE, "name", "jsp:getProperty", jspPath ) );
		}
	}


	/**
	 * generates an include or forward segment of code.
	 **/
	protected void generateIncludeOrForward( String jspPath, Document document, Element root, StringBuffer source, Properties info, ArrayList declaredNames, String indent, String action )
		throws TranslatorException
	{
		// Emits pageContext.include or pageContext.forward. If the page or any jsp:param value is
		// request-time, the URL is built into a String variable at run time; otherwise it is a
		// single literal.
		String  page;
		String  flush;
		NodeList  params;
		Element  param;
		String  name;
		String  value;
		boolean  reqtime;
		String  pageName;


		//--------------------------------------------------------------------------
		// get the page attribute and the flush attribute.
		//--------------------------------------------------------------------------
		page = root.getAttribute( "page" ).trim();
		if( action.equals( "include" ) )
		{
			flush = root.getAttribute( "flush" ).trim();
		}
		else
		{
			flush = "";
			// A forward discards whatever out has buffered before control passes on; flush is
			// ignored for forward.
			source.append( indent + "out.clear();\n" );
		}

		//--------------------------------------------------------------------------
		// if the page name is a request time value or one of its parameters are 
		// then the system generates a statement for constructing the page name to
		// be included by the servlet.
		//--------------------------------------------------------------------------
		params = root.getElementsByTagName( "jsp:param" );
		// getElementsByTagName returns jsp:param elements at any depth below this element, in
		// document order, not only direct children.
		reqtime = isRequestTime( page );
		// The scan stops at the first request-time value, since one is enough to need the run-time
		// form.
		for( int i = 0; ( !reqtime ) && ( i < params.getLength() ); i++ )
		{
			param = (Element)params.item( i );
			value = param.getAttribute( "value" ).trim();
			reqtime = isRequestTime( value );
		}

		//--------------------------------------------------------------------------
		// if the page or one of its parameters is a request time value then the
		// page name is constructed at request time.
		//--------------------------------------------------------------------------
		if( reqtime )
		{
			//------------------------------------------------------------------------
			// create a temporary variable that is used to hold the page name.
			//------------------------------------------------------------------------
			pageName = getPageName( info );
			// Example: page="a.jsp" with params x="%=v%" and y="1" gives String _jspPage1 =
			// "a.jsp" + "?x=" + v + "&y=1";
			source.append( indent + "String " + pageName + " = " );

			//------------------------------------------------------------------------
			// request time values are inserted as code while other pages are
			// quoted as string literals.
			//------------------------------------------------------------------------
			if( isRequestTime( page ) )
			{
				// A request-time page is used as the Java expression between "%=" and the closing
				// "%".
				source.append( page.substring( 2, page.length() - 1 ) );
			}
			else
			{
				source.append( "\"" + page + "\"" );
			}

			//------------------------------------------------------------------------
			// add all of the parameters to the page being included.
			//------------------------------------------------------------------------
			for( int i = 0; i < params.getLength(); i++ )
			{
				source.append( " + \"" );
				// The first parameter starts the query with '?', and later ones use '&'.
				if( i == 0 )
				{
					source.append( '?' );
				}
				else
				{
					source.append( '&' );
				}

				//----------------------------------------------------------------------
				// for each parameter, extract the name and value and save it to the
				// constructed name variable.
				//----------------------------------------------------------------------
				param = (Element)params.item( i );
				name = param.getAttribute( "name" ).trim();
				value = param.getAttribute( "value" ).trim();
				source.append( name );
				source.append( "=" );
				if( isRequestTime( value ) )
				{
					// The literal is closed before the expression, so a request-time value is
					// concatenated without URL encoding.
					source.append( "\" + " + value.substring( 2, value.length() - 1 ) );
				}
				else
				{
					// A literal value goes through encodeURLValue, and the literal opened before
					// the name is closed here.
					source.append( encodeURLValue( value ) + "\"" );
				}
			}

			source.append( ";\n" );
		}

		//--------------------------------------------------------------------------
		// otherwise, the page name is written directly into the method call.
		//--------------------------------------------------------------------------
		else
		{
			pageName = null;
		}

		//--------------------------------------------------------------------------
		// now generate the Java code for the method call to
		// 'pageContext.<include|forward>()', so start the method call.
		//--------------------------------------------------------------------------
		source.append( indent + "pageContext." + action + "( " );

		//--------------------------------------------------------------------------
		// if the page attribute is a request time value then use the page name that
		// was computed above rather than the original page and its attributes.
		//--------------------------------------------------------------------------
		if( !reqtime )
		{
			//------------------------------------------------------------------------
			// add all of the parameters to the page being included.
			//------------------------------------------------------------------------
			source.append( "\"" + page );
			// Literal form: page="a.jsp" with x="1" and y="50%" gives pageContext.include(
			// "a.jsp?x=1&y=50%25" ).
			for( int i = 0; i < params.getLength(); i++ )
			{
				if( i == 0 )
				{
					source.append( '?' );
				}
				else
				{
					source.append( '&' );
				}

				//----------------------------------------------------------------------
				// for each parameter, extract the name and value and save it to the
				// constructed name variable.
				//----------------------------------------------------------------------
				param = (Element)params.item( i );
				name = param.getAttribute( "name" ).trim();
				value = param.getAttribute( "value" ).trim();
				source.append( name );
				source.append( '=' );
				source.append( encodeURLValue( value ) );
			}
			source.append( "\"" );
		}
		else
		{
			// pageName holds the variable built above and is set whenever this branch runs.
			source.append( pageName );
		}

		//--------------------------------------------------------------------------
		// end the method call and explicitly flush the stream if necessary.
		//--------------------------------------------------------------------------
		source.append( " );\n" );
		// Only flush="true" on jsp:include adds an explicit out.flush() after the call.
		if( flush.equals( "true" ) )
		{
			source.append( indent + "out.flush();\n" );
		}

		//--------------------------------------------------------------------------
		// finally, if this is a forward call then return immediately after calling it
		// so that no other code will be output.
		//--------------------------------------------------------------------------
		if( action.equals( "forward" ) )
		{
			// The return is wrapped in "if( true )" so the compiler does not reject statements
			// generated after the forward as unreachable; a bare return followed by more code
			// would not compile. Returning still runs the generated finally block, which flushes
			// the writer and releases the page context.
			source.append( indent + "if( true )\n" );
			source.append( indent + "{\n" );
			source.append( indent + "\treturn;\n" );
			source.append( indent + "}\n" );
		}
	}


	/**
	 * returns the forwarded uri with an attached query param; encoding the value.
	 **/
	protected String encodeURLValue( String value )
	{
		// Escapes a jsp:param value for a Java string literal that forms part of a URL. Only four
		// characters change: '"', '\'' and '\\' get a backslash, and '%' becomes %25 so a literal
		// percent is not read as the start of a URL escape; e.g. 50% becomes 50%25. Spaces, '&'
		// and '=' pass unchanged.
		StringBuffer  buffer = new StringBuffer();


		//--------------------------------------------------------------------------
		// iterate through each of the characters in the url and escape it if it
		// needs escaping.
		//--------------------------------------------------------------------------
		for( int i = 0; i < value.length(); i++ )
		{
			char  ch = value.charAt( i );
			switch( ch )
			{
				case '\"':
					buffer.append( '\\' );
					buffer.append( '\"' );
					break;

				case '\'':
					buffer.append( '\\' );
					buffer.append( '\'' );
					break;

				case '\\':
					buffer.append( '\\' );
					buffer.append( '\\' );
					break;

				case '%':
					buffer.append( "%25" );
					break;

				default:
					buffer.append( ch );
					break;
			}
		}

		//--------------------------------------------------------------------------
		// return the newly constructed value.
		//--------------------------------------------------------------------------
		return( buffer.toString() );
	}


	/**
	 * returns the value escaped for use inside a Java string literal.
	 **/
	protected String encodeStringValue( String value )
	{
		// The backslash is doubled first. Doing it after the quote step would also double the
		// backslash just added, turning a"b into a\\"b instead of a\"b. CR and LF are escaped
		// because a string literal may not span lines; other characters are left for
		// unicodeEscape.
		return( value.replace( "\\", "\\\\" ).replace( "\"", "\\\"" ).replace( "\n", "\\n" ).replace( "\r", "\\r" ) );
	}


	/**
	 * generate the code for jsp:plugin.
	 *
	 * @param jspPath the JSP page URI being translated.
	 * @param document the XML document being traversed.
	 * @param root the root node of the document.
	 * @param source the source code being generated.
	 * @param info the properties associated with this class, ie. from page dirs.
	 *
	 * @exception TranslatorException is thrown if there is an error processing
	 *	 the provided XML document or tag libraries used by the document.  This
	 *	 is thrown to terminate the translation early instead of wasting any
	 *	 more time in an innocuous way.
	 **/
	protected void generatePlugin( String jspPath, Document document, Element root, StringBuffer source, Properties info, ArrayList declaredNames, String indent )
		throws TranslatorException
	{
		// Emits HTML for jsp:plugin, chosen by user agent at run time. type, code and codebase are
		// required and are checked in that order; type must then be "applet" or "bean".
		String  align;
		String  archive;
		String  code;
		String  codebase;
		String  height;
		String  hspace;
		String  jreversion;
		String  mimetype;
		String  name;
		String  nsurl;
		String  pluginParams;
		String  type;
		String  vspace;
		String  width;
		String  ieurl;


		//--------------------------------------------------------------------------
		// get the type of JSP plugin code that is being generated.
		//--------------------------------------------------------------------------
		type = root.getAttribute( "type" ).trim();

		//--------------------------------------------------------------------------
		// verify that one of the plugin types was specified.
		//--------------------------------------------------------------------------
		if( type.length() > 0 )
		{
			//------------------------------------------------------------------------
			// obtain all of the attributes for the plugin.
			//------------------------------------------------------------------------
			code = root.getAttribute( "code" ).trim();
			if( code.length() > 0 )
			{
				codebase = root.getAttribute( "codebase" ).trim();
				if( codebase.length() > 0 )
				{
					align = root.getAttribute( "align" ).trim();
					archive = root.getAttribute( "archive" ).trim();
					height = root.getAttribute( "height" ).trim();
					hspace = root.getAttribute( "hspace" ).trim();
					jreversion = root.getAttribute( "jreversion" ).trim();
					if( jreversion.length() == 0 )
					{
						// An absent jreversion defaults to 1.2, written into the type, e.g.
						// application/x-java-applet;version=1.2.
						jreversion = "1.2";
					}
					name = root.getAttribute( "name" ).trim();
					vspace = root.getAttribute( "vspace" ).trim();
					width = root.getAttribute( "width" ).trim();
					nsurl = root.getAttribute( "nspluginurl" ).trim();
					// Blank nspluginurl and iepluginurl fall back to fixed defaults. The first
					// becomes pluginspage of EMBED, and the second becomes codebase of OBJECT.
					if( nsurl.length() == 0 )
					{
						nsurl = "http://java.sun.com/products/plugin/1.3/plugin-install.html";
					}
					ieurl = root.getAttribute( "iepluginurl" ).trim();
					if( ieurl.length() == 0 )
					{
						ieurl = "http://java.sun.com/products/plugin/1.3/jinstall-13-win32.cab#Version=1,3,0,0";
					}

					//----------------------------------------------------------------------
					// determine the mime type of the plugin and whether applets or beans
					// are being generated.
					//----------------------------------------------------------------------
					if( type.equals( "applet" ) )
					{
						mimetype = "application/x-java-applet";
					}
					else if( type.equals( "bean" ) )
					{
						mimetype = "application/x-java-bean";
					}
					else
					{
						// The type value is checked after code and codebase, so a page lacking
						// codebase reports that before an unknown type.
						throw( new TranslatorException( CLASS, MESSAGE_INVALID_ATTRIBUTE, "type", type, "jsp:plugin", jspPath ) );
					}

					//----------------------------------------------------------------------
					// get parameters specified as nested jsp:param tags.
					//----------------------------------------------------------------------
					pluginParams = getPluginParams( root, jspPath );
					// _jspPluginParams is declared once by generatePluginObjects and reassigned
					// for every jsp:plugin; the value is an array initializer or the literal null.
					// A user agent matching the MSIE test usually also starts with "Mozilla", so
					// the MSIE branch must come before the Mozilla branch.
					source.append( indent + "_jspPluginParams = " + pluginParams + ";\n" );

					//----------------------------------------------------------------------
					// generate the JSP plugin code for use with Internet Explorer.
					//----------------------------------------------------------------------
					source.append( indent + "if( ( _jspUserAgent != null ) && ( _jspUserAgent.indexOf( \"MSIE\" ) > 0 ) && ( _jspUserAgent.indexOf( \"Win\" ) > 0 ) && ( _jspUserAgent.indexOf( \"Windows 3.1\" ) < 0 ) )\n" );
					source.append( indent + "{\n" );
					source.append( indent + "\tout.println( \"<!-- " + ResourceManager.getString( SOURCE_SUPPORT, "plugin.comment.ie" ) + " -->\" );\n" );
					// OBJECT is printed by one out.println whose string literal stays open while
					// the optional attributes are appended, and is closed at the ">" below. Every
					// piece appended in between is text inside that generated literal.
					source.append( indent + "\tout.println( \"<OBJECT classid=\\\"clsid:8AD9C840-044E-11D1-B3E9-00805F499D93\\\"" );
					if( align.length() > 0 )
					{
						source.append( " align=\\\"" + align + "\\\"" );
					}
					if( height.length() > 0 )
					{
						source.append( " height=\\\"" + height + "\\\"" );
					}
					if( hspace.length() > 0 )
					{
						source.append( " hspace=\\\"" + hspace + "\\\"" );
					}
					if( name.length() > 0 )
					{
						source.append( " name=\\\"" + name + "\\\"" );
					}
					if( vspace.length() > 0 )
					{
						source.append( " vspace=\\\"" + vspace + "\\\"" );
					}
					if( width.length() > 0 )
					{
						source.append( " width=\\\"" + width + "\\\"" );
					}
					// On OBJECT, codebase is the plugin download location. The applet codebase
					// goes into the java_codebase PARAM below.
					source.append( " codebase=\\\"" + ieurl + "\\\"" );
					source.append( ">\" );\n" );
					source.append( indent + "\tout.println( \"   <PARAM name=\\\"java_code\\\" value=\\\"" + code + "\\\">\" );\n" );
					source.append( indent + "\tout.println( \"   <PARAM name=\\\"java_codebase\\\" value=\\\"" + codebase + "\\\">\" );\n" );
					source.append( indent + "\tout.println( \"   <PARAM name=\\\"java_type\\\" value=\\\"" + mimetype + ";version=" + jreversion + "\\\">\" );\n" );
					if( archive.length() > 0 )
					{
						source.append( indent + "\tout.println( \"   <PARAM name=\\\"java_archive\\\" value=\\\"" + archive + "\\\">\" );\n" );
					}
					// Nested jsp:param values are printed at run time as extra PARAM tags, after
					// the fixed java_* ones.
					source.append( indent + "\tif( _jspPluginParams != null )\n" );
					source.append( indent + "\t{\n" );
					source.append( indent + "\t\tfor( int _jspIndex = 0; _jspIndex < _jspPluginParams.length; _jspIndex++ )\n" );
					source.append( indent + "\t\t{\n" );
					source.append( indent + "\t\t\tout.println( \"   <PARAM name=\\\"\" + _jspPluginParams[ _jspIndex ][ 0 ] + \"\\\" value=\\\"\" + _jspPluginParams[ _jspIndex ][ 1 ] + \"\\\">\" );\n" );
					source.append( indent + "\t\t}\n" );
					source.append( indent + "\t}\n" );

					//----------------------------------------------------------------------
					// generate the dynamic code for the generated plugin fallback text.
					//----------------------------------------------------------------------
					source.append( indent + "\tout.println( \"   " + getPluginFallback( root, "plugin.fallback.ie" ) + "\" );\n" );
					source.append( indent + "\tout.println( \"</OBJECT>\" );\n" );
					source.append( indent + "}\n" );

					//----------------------------------------------------------------------
					// generate the JSP plugin code for use with Netscape Navigator.
					//----------------------------------------------------------------------
					source.append( indent + "else if( ( _jspUserAgent != null ) && ( _jspUserAgent.startsWith( \"Mozilla\" ) ) )\n" );
					source.append( indent + "{\n" );
					source.append( indent + "\tout.println( \"<!-- " + ResourceManager.getString( SOURCE_SUPPORT, "plugin.comment.ns" ) + " -->\" );\n" );
					// EMBED uses print rather than println because the parameters are added at run
					// time as name="value" attributes of the same tag, before pluginspage closes
					// it.
					source.append( indent + "\tout.print( \"<EMBED code=\\\"" + code + "\\\" codebase=\\\"" + codebase + "\\\" type=\\\"" + mimetype + ";version=" + jreversion + "\\\"" );
					if( align.length() > 0 )
					{
						source.append( " align=\\\"" + align + "\\\"" );
					}
					if( archive.length() > 0 )
					{
						source.append( " archive=\\\"" + archive + "\\\"" );
					}
					if( height.length() > 0 )
					{
						source.append( " height=\\\"" + height + "\\\"" );
					}
					if( hspace.length() > 0 )
					{
						source.append( " hspace=\\\"" + hspace + "\\\"" );
					}
					if( name.length() > 0 )
					{
						source.append( " name=\\\"" + name + "\\\"" );
					}
					if( vspace.length() > 0 )
					{
						source.append( " vspace=\\\"" + vspace + "\\\"" );
					}
					if( width.length() > 0 )
					{
						source.append( " width=\\\"" + width + "\\\"" );
					}
					source.append( "\" );\n" );
					source.append( indent + "\tif( _jspPluginParams != null )\n" );
					source.append( indent + "\t{\n" );
					source.append( indent + "\t\tfor( int _jspIndex = 0; _jspIndex < _jspPluginParams.length; _jspIndex++ )\n" );
					source.append( indent + "\t\t{\n" );
					// Each run-time parameter becomes an EMBED attribute: { "a", "1" } prints
					// a="1".
					source.append( indent + "\t\t\tout.print( \" \" + _jspPluginParams[ _jspIndex ][ 0 ] + \"=\\\"\" + _jspPluginParams[ _jspIndex ][ 1 ] + \"\\\"\" );\n" );
					source.append( indent + "\t\t}\n" );
					source.append( indent + "\t}\n" );
					source.append( indent + "\tout.println( \" pluginspage=\\\"" + nsurl + "\\\">\" );\n" );
					source.append( indent + "\tout.println( \"   <NOEMBED>\" );\n" );
					source.append( indent + "\tout.println( \"      " + getPluginFallback( root, "plugin.fallback.ns" ) + "\" );\n" );
					source.append( indent + "\tout.println( \"   </NOEMBED>\" );\n" );
					source.append( indent + "\tout.println( \"</EMBED>\" );\n" );
					source.append( indent + "}\n" );

					//----------------------------------------------------------------------
					// generate the JSP plugin code for use with unknown browsers.
					//----------------------------------------------------------------------
					source.append( indent + "else\n" );
					// Any other user agent, or none, gets a plain APPLET tag with PARAM children.
					source.append( indent + "{\n" );
					source.append( indent + "\tout.println( \"<!-- " + ResourceManager.getString( SOURCE_SUPPORT, "plugin.comment.generic" ) + " -->\" );\n" );
					source.append( indent + "\tout.println( \"<APPLET code=\\\"" + code + "\\\" codebase=\\\"" + codebase + "\\\"" );
					if( align.length() > 0 )
					{
						source.append( " align=\\\"" + align + "\\\"" );
					}
					if( archive.length() > 0 )
					{
						source.append( " archive=\\\"" + archive + "\\\"" );
					}
					if( height.length() > 0 )
					{
						source.append( " height=\\\"" + height + "\\\"" );
					}
					if( hspace.length() > 0 )
					{
						source.append( " hspace=\\\"" + hspace + "\\\"" );
					}
					if( name.length() > 0 )
					{
						source.append( " name=\\\"" + name + "\\\"" );
					}
					if( vspace.length() > 0 )
					{
						source.append( " vspace=\\\"" + vspace + "\\\"" );
					}
					if( width.length() > 0 )
					{
						source.append( " width=\\\"" + width + "\\\"" );
					}
					source.append( ">\" );\n" );
					source.append( indent + "\tif( _jspPluginParams != null )\n" );
					source.append( indent + "\t{\n" );
					source.append( indent + "\t\tfor( int _jspIndex = 0; _jspIndex < _jspPluginParams.length; _jspIndex++ )\n" );
					source.append( indent + "\t\t{\n" );
					source.append( indent + "\t\t\tout.println( \"   <PARAM name=\\\"\" + _jspPluginParams[ _jspIndex ][ 0 ] + \"\\\" value=\\\"\" + _jspPluginParams[ _jspIndex ][ 1 ] + \"\\\">\" );\n" );
					source.append( indent + "\t\t}\n" );
					source.append( indent + "\t}\n" );
					source.append( indent + "\tout.println( \"   " + getPluginFallback( root, "plugin.fallback.generic" ) + "\" );\n" );
					source.append( indent + "\tout.println( \"</APPLET>\" );\n" );
					source.append( indent + "}\n" );
				}

				//----------------------------------------------------------------------
				// otherwise, the codebase attribute is missing.
				//----------------------------------------------------------------------
				else
				{
					throw( new TranslatorException( CLASS, MESSAGE_MISSING_ATTRIBUTE, "codebase", "jsp:plugin", jspPath ) );
				}
			}

			//------------------------------------------------------------------------
			// otherwise, the code attribute is missing.
			//------------------------------------------------------------------------
			else
			{
				throw( new TranslatorException( CLASS, MESSAGE_MISSING_ATTRIBUTE, "code", "jsp:plugin", jspPath ) );
			}
		}

		//--------------------------------------------------------------------------
		// otherwise, the type attribute is missing.
		//--------------------------------------------------------------------------
		else
		{
			throw( new TranslatorException( CLASS, MESSAGE_MISSING_ATTRIBUTE, "type", "jsp:plugin", jspPath ) );
		}
	}


	/**
	 * extracts the plugin parameters.
	 **/
	protected String getPluginParams( Element root, String jspPath )
		throws TranslatorException
	{
		// Builds the Java source of a String[][] initializer from every jsp:param below the
		// element, at any depth. Both a name and a non-empty value are required.
		NodeList  nodes;
		Element  element;
		StringBuffer  params;
		String  name;
		String  value;


		//--------------------------------------------------------------------------
		// get the nested jsp:param elements.
		//--------------------------------------------------------------------------
		nodes = root.getElementsByTagName( "jsp:param" );
		if( nodes.getLength() > 0 )
		{
			//----------------------------------------------------------------------
			// create a buffer for holding the constructed parameters JSP plugin 
			// string code.
			//----------------------------------------------------------------------
			params = new StringBuffer();
			params.append( "new String[][] {" );

			//----------------------------------------------------------------------
			// process all of the parameter elements.
			//----------------------------------------------------------------------
			for( int i = 0; i < nodes.getLength(); i++ )
			{
				//--------------------------------------------------------------------
				// obtain the nested element and cast it to an element type instance.
				//--------------------------------------------------------------------
				element = (Element)nodes.item( i );

				//--------------------------------------------------------------------
				// get the name of the parameter element.  If one is not found then 
				// error out.
				//--------------------------------------------------------------------
				name = element.getAttribute( "name" ).trim();
				if( name.length() > 0 )
				{
					//--------------------------------------------------------------------
					// if a value is not specified then throw an exception as well.
					//--------------------------------------------------------------------
					value = element.getAttribute( "value" );
					// The value is checked untrimmed, so a value of only spaces is accepted while
					// "" is rejected.
					if( value.length() > 0 )
					{
						//--------------------------------------------------------------------
						// add the entry to the parameters listing.
						//--------------------------------------------------------------------
						if( i > 0 )
						{
							// Any bad entry throws, so i is 0 only for the first entry written,
							// and the separator goes before every later one.
							params.append( ", " );
						}

						// Example: params a="1" and b="%=x%" give new String[][] { { "a", "1" },
						// { "b", (String)x } }.
						params.append( " { \"" + name + "\", " );
						if( isRequestTime( value ) )
						{
							// A request-time value is cast to String, so its expression must yield
							// a String at run time; the name is always a literal.
							params.append( "(String)" + value.substring( 2, value.length() - 1 ) );
						}
						else
						{
							params.append( "\"" + encodeStringValue( value ) + "\"" );
						}
						params.append( " }" );
					}

					//--------------------------------------------------------------------
					// otherwise, the value attribute is missing.
					//--------------------------------------------------------------------
					else
					{
						throw( new TranslatorException( CLASS, MESSAGE_MISSING_ATTRIBUTE, "value", "jsp:param", jspPath ) );
					}
				}

				//--------------------------------------------------------------------
				// otherwise, the name attribute is missing.
				//--------------------------------------------------------------------
				else
				{
					throw( new TranslatorException( CLASS, MESSAGE_MISSING_ATTRIBUTE, "name", "jsp:param", jspPath ) );
				}
			}

			//----------------------------------------------------------------------
			// add the closing array index element to the constructed string and then 
			// convert the buffer to a string.
			//----------------------------------------------------------------------
			params.append( " }" );

			//----------------------------------------------------------------------
			// generate the code that will construct the parameter block for passing
			// in plugins.
			//----------------------------------------------------------------------
			return( params.toString() );
		}

		//--------------------------------------------------------------------------
		// otherwise, no parameters are specified on the tag so just return null.
		//--------------------------------------------------------------------------
		else
		{
			// The word null is returned as source text. The generated assignment becomes
			// _jspPluginParams = null;, and the generated loops test for that.
			return( "null" );
		}
	}


	/**
	 * extracts the fallback text, escaped for a Java string literal.
	 **/
	protected String getPluginFallback( Element root, String resource )
	{
		// Takes the text of the first jsp:text inside the first jsp:fallback below the plugin, at
		// any depth. If there is none, or it is blank after trimming, the default is read from the
		// SourceSupport resource named by the resource argument. The result is escaped for a
		// string literal.
		NodeList  nodes;
		Node  node;
		Element  element;
		String  text;


		//--------------------------------------------------------------------------
		// get the fall back text that is to be displayed if the correct plugin is
		// not supported.
		//--------------------------------------------------------------------------
		text = null;
		nodes = root.getElementsByTagName( "jsp:fallback" );
		if( nodes.getLength() > 0 )
		{
			//----------------------------------------------------------------------
			// get the element.
			//----------------------------------------------------------------------
			element = (Element)nodes.item( 0 );

			//----------------------------------------------------------------------
			// now get all of the text from the fallback tag excluding any of the
			// other jsp elements.
			//----------------------------------------------------------------------
			nodes = element.getElementsByTagName( "jsp:text" );
			if( nodes.getLength() > 0 )
			{
				element = (Element)nodes.item( 0 );
				// normalize() merges adjacent text nodes so the first text child holds the whole
				// run. It changes the document in place.
				element.normalize();

				//------------------------------------------------------------------
				// get all of the text-like children of the element and extract the
				// first string that is found.
				//------------------------------------------------------------------
				nodes = element.getChildNodes();
				// The loop stops at the first text or CDATA child; later children are ignored.
				for( int i = 0; ( i < nodes.getLength() ) && ( text == null ); i++ )
				{
					node = nodes.item( i );
					switch( node.getNodeType() )
					{
						case Node.TEXT_NODE:
							text = ( (Text)node ).getData().trim();
							break;

						case Node.CDATA_SECTION_NODE:
							text = ( (CDATASection)node ).getData().trim();
							break;
					}
				}
			}
		}

		//--------------------------------------------------------------------------
		// if no fallback was specified then use the default text from the given
		// resource.
		//--------------------------------------------------------------------------
		if( ( text == null ) || ( text.length() == 0 ) )
		{
			text = ResourceManager.getString( SOURCE_SUPPORT, resource );
		}

		//--------------------------------------------------------------------------
		// return the translated fallback text, escaped for the string literal that
		// it is generated into.
		//--------------------------------------------------------------------------
		return( encodeStringValue( text ) );
	}


	/**
	 * Generates the Java code needed to process a tag handler.
	 **/
	protected void generateTagHandler( String jspPath, Document document, Element root, StringBuffer source, Properties info, ArrayList declaredNames, String indent )
		throws TranslatorException
	{
		// Generates the whole life cycle of one custom tag: handler creation, attribute setters,
		// variable declarations, doStartTag, the body with optional buffering and iteration,
		// doEndTag, TryCatchFinally handling and release. The element name always contains ':'
		// here, because processElements rejects names without one before calling.
		VariableInfo  variableInfo[] = null;
		String  tagClassName;
		TagLibraryInfoImpl  tagLibraryInfo;
		TagExtraInfo  tagExtraInfo;
		TagVariableInfo[]  tagVariableInfo;
		String  uri = null;
		int  index = 0;


		//--------------------------------------------------------------------------
		// deal with insertion of all other tags that are beyond the simple original
		// jsp set.  This is accomplished by looking up the taglib information 
		// looking for each action tag and inserting it.
		//--------------------------------------------------------------------------
		tagClassName = root.getTagName();
		index = tagClassName.indexOf( ':' );
		String  prefix = tagClassName.substring( 0, index );
		String  action = tagClassName.substring( index + 1 );

		//----------------------------------------------------------------------------
		// obtain the uri that the prefix that has been defined is to be used within.
		//----------------------------------------------------------------------------
		uri = addPagePath( document.getDocumentElement().getAttribute( "xmlns:" + prefix ).trim(), jspPath );

		//----------------------------------------------------------------------------
		// attempt to obtain a reference to the taglib information for the given URI.
		//----------------------------------------------------------------------------
		try
		{
			tagLibraryInfo = m_context.getTagLibraryInfo( prefix, uri );
		}
		catch( Exception exception )
		{
			throw( new TranslatorException( CLASS, MESSAGE_NO_TAGLIB_INFO, exception, uri ) );
		}

		//----------------------------------------------------------------------------
		// get information about the tag that is being inserted along with the tag
		// data built from the element's attributes.
		//----------------------------------------------------------------------------
		TagInfo  tagInfo = tagLibraryInfo.getTag( action );
		tagExtraInfo = tagInfo.getTagExtraInfo();
		tagVariableInfo = tagInfo.getTagVariableInfos();
		TagData  tagData = getTagData( root );

		if( tagExtraInfo != null )
		{
			// setTagInfo is called before getVariableInfo so that the TagExtraInfo can consult its
			// tag.
			tagExtraInfo.setTagInfo( tagInfo );

			variableInfo = tagExtraInfo.getVariableInfo( tagData );
		}

		//--------------------------------------------------------------------------
		// without variables from a TEI the TLD's variables are synchronized; they
		// are declared from tagVariableInfo, hence declare is false here.
		//--------------------------------------------------------------------------
		if( ( variableInfo == null ) && ( tagVariableInfo != null ) )
		{
			// Without TagExtraInfo variables, the TLD variables are converted so the
			// synchronization code can treat both sources alike. They are created with declare
			// false because generateTagVariableDeclarations declares TLD variables from
			// tagVariableInfo directly; declaring from both arrays would emit each local twice.
			variableInfo = new VariableInfo[ tagVariableInfo.length ];
			for( int i = 0; i < tagVariableInfo.length; i++ )
			{
				// A name-from-attribute variable takes the attribute's value as its name. If the
				// attribute is absent, the entry stays null and is skipped later.
				String  varName = ( tagVariableInfo[ i ].getNameGiven() != null ) ? tagVariableInfo[ i ].getNameGiven() : tagData.getAttributeString( tagVariableInfo[ i ].getNameFromAttribute() );
				variableInfo[ i ] = ( varName != null ) ? new VariableInfo( varName, tagVariableInfo[ i ].getClassName(), false, tagVariableInfo[ i ].getScope() ) : null;
			}
		}

		// A body content of EMPTY, in any letter case, allows no child nodes at all. Whitespace
		// text counts, so <x:t> </x:t> is rejected while <x:t/> passes.
		if( tagInfo.getBodyContent().equalsIgnoreCase( "EMPTY" ) && root.hasChildNodes() )
		{
			throw( new TranslatorException( CLASS, MESSAGE_EMPTY_BODY_MISMATCH, prefix, tagInfo.getTagName() ) );
		}

		//--------------------------------------------------------------------------
		// now that all of the TagData objects have been created and populated it is
		// time to validate the tag itself.  If the tag is not valid then terminate
		// the code generation as early as possible.
		//--------------------------------------------------------------------------
		validateTagData( jspPath, prefix, uri, tagData, tagInfo, tagExtraInfo, tagVariableInfo, declaredNames );

		//--------------------------------------------------------------------------
		// get the reference to the thread's current context class loader and if not
		// null then use it.
		//--------------------------------------------------------------------------
		ClassLoader  loader = Thread.currentThread().getContextClassLoader();
		// The context class loader is preferred so that tag classes of the web application are
		// found; without one, the translator's own loader is used.
		if( loader == null )
		{
			loader = getClass().getClassLoader();
		}

		//--------------------------------------------------------------------------
		// load the tag class for the current tag.
		//--------------------------------------------------------------------------
		tagClassName = tagInfo.getTagClassName();
		Class  tagClass;
		try
		{
			// Initializing the class runs its static initializers during translation. Any
			// Throwable, including a linkage error, is reported as the class not loading.
			tagClass = Class.forName( tagClassName, true, loader );
		}
		catch( Throwable throwable )
		{
			throw( new TranslatorException( CLASS, MESSAGE_CLASS_NOT_LOADED_FOR, tagClassName, prefix, tagInfo.getTagName(), jspPath ) );
		}

		//--------------------------------------------------------------------------
		// the tag handler class must implement the Tag interface.
		//--------------------------------------------------------------------------
		if( !Tag.class.isAssignableFrom( tagClass ) )
		{
			// Tag is required; the optional interfaces tested next only change which code is
			// generated.
			throw( new TranslatorException( CLASS, MESSAGE_NOT_TAG, tagClassName, prefix, tagInfo.getTagName(), jspPath ) );
		}

		//--------------------------------------------------------------------------
		// determine whether or not the taglib is an iteration or body tag.
		//--------------------------------------------------------------------------
		boolean  iterationTag = IterationTag.class.isAssignableFrom( tagClass );
		// BodyTag extends IterationTag, so a body tag is always an iteration tag too and takes the
		// looping branch below.
		boolean  bodyTag = BodyTag.class.isAssignableFrom( tagClass );
		boolean  tryCatchFinally = TryCatchFinally.class.isAssignableFrom( tagClass );

		//--------------------------------------------------------------------------
		// generate a reference to the next tag handler by current pool counter.
		//--------------------------------------------------------------------------
		String  tagHandler = getTagHandlerName( info );
		// $TAG_PARENT$ holds the Java expression for the enclosing handler. It is the text null
		// for a top-level tag, as set by generateService, or the variable name of the outer tag
		// while that tag's body is being processed. tagHandler above comes from the counter that
		// generateService reset, so it matches the variable declared for this element in
		// generateTaglibObjects.
		String  tagParent = info.getProperty( "$TAG_PARENT$" );
		// The variable was declared with this class name in generateTaglibObjects; here it gets a
		// fresh instance each time the element runs.
		source.append( indent + tagHandler + " = new " + tagInfo.getTagClassName() + "();\n" );
		source.append( indent + tagHandler + ".setPageContext( pageContext );\n" );
		// The parent is either the enclosing handler variable or the literal null for a top-level
		// tag.
		source.append( indent + tagHandler + ".setParent( " + tagParent + " );\n" );

		generateTagProperties( jspPath, document, root, source, info, declaredNames, indent, tagHandler );
		// AT_END variables are declared before any try or NESTED block is opened, so they stay in
		// scope after the tag finishes.
		generateTagVariableDeclarations( jspPath, document, root, source, info, declaredNames, indent, variableInfo, tagVariableInfo, VariableInfo.AT_END );

		//--------------------------------------------------------------------------
		// if the tag handler implements TryCatchFinally then wrap the tag in a try
		// block.
		//--------------------------------------------------------------------------
		String  bodyIndent;
		if( tryCatchFinally )
		{
			// With TryCatchFinally, everything up to doEndTag is enclosed in try, and the body
			// code moves one level deeper.
			bodyIndent = indent + "\t";
			source.append( indent + "try\n" );
			source.append( indent + "{\n" );
		}
		else
		{
			bodyIndent = indent;
		}

		// AT_BEGIN variables are declared at the body's level. NESTED ones may open a block; when
		// they do, everything up to doEndTag is indented once more, and the block is closed after
		// the end-tag switch.
		generateTagVariableDeclarations( jspPath, document, root, source, info, declaredNames, bodyIndent, variableInfo, tagVariableInfo, VariableInfo.AT_BEGIN );
		boolean generatedScoping = generateTagVariableDeclarations( jspPath, document, root, source, info, declaredNames, bodyIndent, variableInfo, tagVariableInfo, VariableInfo.NESTED );
		if( generatedScoping )
		{
			bodyIndent += "\t";
		}
		//--------------------------------------------------------------------------
		// generate the call to doStartTag() and keep the returned action.
		//--------------------------------------------------------------------------
		source.append( bodyIndent + "_jspTagHandlerAction = " + tagHandler + ".doStartTag();\n" );

		//--------------------------------------------------------------------------
		// if it is not a body tag then synchronize the AT_BEGIN variables right
		// after the start tag.
		//--------------------------------------------------------------------------
		if( !bodyTag )
		{
			// For a tag that is not a body tag, AT_BEGIN variables are refreshed right after
			// doStartTag. For body tags this happens after doInitBody, inside the buffered branch,
			// when the element has a body.
			generateTagVariableSynchronizations( jspPath, document, root, source, info, declaredNames, bodyIndent, variableInfo, VariableInfo.AT_BEGIN );
		}

		// Accepted doStartTag results are SKIP_BODY, EVAL_BODY_INCLUDE and, for body tags only,
		// EVAL_BODY_BUFFERED. Anything else reaches the default case and throws a JspException
		// carrying the resource message.
		source.append( bodyIndent + "switch( _jspTagHandlerAction )\n" );
		source.append( bodyIndent + "{\n" );

		//--------------------------------------------------------------------------
		// skip the body of this element as well as any other elements within it.
		//--------------------------------------------------------------------------
		source.append( bodyIndent + "	case Tag.SKIP_BODY:\n" );
		// SKIP_BODY leaves the switch, so neither the body nor doAfterBody runs.
		source.append( bodyIndent + "		break;\n\n" );

		//--------------------------------------------------------------------------
		// evaluate the contents of the body of the element.  This will call doAfter
		// Body() repeatedly until SKIP_BODY is returned.
		//--------------------------------------------------------------------------
		source.append( bodyIndent + "	case Tag.EVAL_BODY_INCLUDE:\n" );
		// bufferedBody stays null when the element has no children; push and pop code is generated
		// only when it is set.
		String  bufferedBody = null;
		//--------------------------------------------------------------------------
		// a body tag may also ask for its body to be buffered.
		//--------------------------------------------------------------------------
		if( bodyTag )
		{
			// EVAL_BODY_BUFFERED shares the EVAL_BODY_INCLUDE case; which of the two applies is
			// decided at run time by the flag computed below.
			source.append( bodyIndent + "	case BodyTag.EVAL_BODY_BUFFERED:\n" );
		}

		// Without child nodes no flag is created and no pushBody or popBody is generated, but an
		// iteration tag still gets its doAfterBody loop.
		if( root.hasChildNodes() )
		{
			//----------------------------------------------------------------------
			// get and update the name of the tag's.  In the code below the out
			// variable is temporarily pushed so that nested tag and jsp elements
			// write out to the correct location.
			//----------------------------------------------------------------------
			bufferedBody = getBodyBufferedName( info );
			// Properties.setProperty returns the previous value, which is the parent read above.
			// That value is written back after the body, so sibling tags see the outer parent
			// again.
			tagParent = (String)info.setProperty( "$TAG_PARENT$", tagHandler );

			//----------------------------------------------------------------------
			// write out of tag doInit() code for a tag that extends BodyTag.
			//----------------------------------------------------------------------
			if( bodyTag )
			{
				// The action is saved in a local boolean because _jspTagHandlerAction is one
				// variable shared by every tag handler in _jspService. Nested tags generated below
				// overwrite it, so the popBody tests after the body must read this saved flag, not
				// the action.
				source.append( bodyIndent + "		boolean " + bufferedBody + " = ( _jspTagHandlerAction == BodyTag.EVAL_BODY_BUFFERED );\n" );
				source.append( bodyIndent + "		if( " + bufferedBody + " )\n" );
				source.append( bodyIndent + "		{\n" );
				// pushBody makes a BodyContent the page's current writer. out is reassigned so
				// that nested template text, expressions and tags write into that buffer. Each
				// pushBody must be paired with the popBody generated after the body.
				source.append( bodyIndent + "			out = pageContext.pushBody();\n" );
				source.append( bodyIndent + "			" + tagHandler + ".setBodyContent( (BodyContent)out );\n" );
				// doInitBody runs only for a buffered body, after setBodyContent.
				source.append( bodyIndent + "			" + tagHandler + ".doInitBody();\n" );

				generateTagVariableSynchronizations( jspPath, document, root, source, info, declaredNames, bodyIndent + "			", variableInfo, VariableInfo.AT_BEGIN );
				generateTagVariableSynchronizations( jspPath, document, root, source, info, declaredNames, bodyIndent + "			", variableInfo, VariableInfo.NESTED );
				source.append( bodyIndent + "		}\n" );
			}
		}
		//--------------------------------------------------------------------------
		// otherwise, there is nothing to include within the tag so generate a
		// simple non-operational comment for clarity.
		//--------------------------------------------------------------------------
		else
		{
			source.append( bodyIndent + "		// No body to evaluate\n" );
		}

		//--------------------------------------------------------------------------
		// if the taglib element is an iterator then embed all child nodes in a loop.
		//--------------------------------------------------------------------------
		if( iterationTag )
		{
			source.append( bodyIndent + "		do\n" );
			source.append( bodyIndent + "		{\n" );

			//------------------------------------------------------------------------
			// process the child elements, popping a buffered body if they fail.
			//------------------------------------------------------------------------
			if( bufferedBody != null && bodyTag )
			{
				// For a buffered body tag the body is wrapped so that a throwable first restores
				// the previous writer with popBody and is then rethrown; otherwise out and the
				// page context would stay on the BodyContent.
				source.append( bodyIndent + "			try\n" );
				source.append( bodyIndent + "			{\n" );
				processElements( jspPath, document, root, source, info, declaredNames, bodyIndent + "				" );
				source.append( bodyIndent + "			}\n" );
				source.append( bodyIndent + "			catch( Throwable thr )\n" );
				source.append( bodyIndent + "			{\n" );
				source.append( bodyIndent + "				if( " + bufferedBody + " )\n" );
				source.append( bodyIndent + "				{\n" );
				source.append( bodyIndent + "					out = pageContext.popBody();\n" );
				source.append( bodyIndent + "				}\n" );
				source.append( bodyIndent + "				throw( thr );\n" );
				source.append( bodyIndent + "			}\n" );
			}
			else
			{
				processElements( jspPath, document, root, source, info, declaredNames, bodyIndent + "			" );
			}

			//------------------------------------------------------------------------
			// generate code for the while loop so that the body contents are generated
			// as many times as necessary or just once if it is not iterative.
			//------------------------------------------------------------------------
			source.append( bodyIndent + "			_jspTagHandlerAction = " + tagHandler + ".doAfterBody();\n" );
			// Variables are refreshed after every doAfterBody, so the next pass and the code after
			// the loop see what the handler just published.
			generateTagVariableSynchronizations( jspPath, document, root, source, info, declaredNames, bodyIndent + "			", variableInfo, VariableInfo.AT_BEGIN );
			generateTagVariableSynchronizations( jspPath, document, root, source, info, declaredNames, bodyIndent + "			", variableInfo, VariableInfo.NESTED );
			// doAfterBody may return only EVAL_BODY_AGAIN to repeat or SKIP_BODY to stop; any
			// other value throws a JspException with a resource message.
			source.append( bodyIndent + "			switch( _jspTagHandlerAction )\n" );
			source.append( bodyIndent + "			{\n" );
			source.append( bodyIndent + "				case IterationTag.EVAL_BODY_AGAIN:\n" );
			source.append( bodyIndent + "					break;\n\n" );
			source.append( bodyIndent + "				case IterationTag.SKIP_BODY:\n" );
			source.append( bodyIndent + "					break;\n\n" );
			source.append( bodyIndent + "				default:\n" );
			source.append( bodyIndent + "					throw( new JspException( \"" + ResourceManager.getString( SOURCE_SUPPORT, "message.illegal.after_body_action" ) + "\" ) );\n" );
			source.append( bodyIndent + "			}\n" );
			source.append( bodyIndent + "		} while( _jspTagHandlerAction == IterationTag.EVAL_BODY_AGAIN );\n" );
		}

		//--------------------------------------------------------------------------
		// process all non-iterative child elements since they do not need repeated
		// translation.
		//--------------------------------------------------------------------------
		else
		{
			// Only plain Tag handlers reach this branch; their body runs once, with no
			// doAfterBody.
			processElements( jspPath, document, root, source, info, declaredNames, bodyIndent + "		" );
		}

		//--------------------------------------------------------------------------
		// for body tags, if a buffered body was encountered then pop it off the
		// stack.
		//--------------------------------------------------------------------------
		if( bodyTag )
		{
			if( bufferedBody != null )
			{
				// The saved flag, not the shared action variable, decides whether to pop.
				source.append( bodyIndent + "		if( " + bufferedBody + " )\n" );
				source.append( bodyIndent + "		{\n" );
				source.append( bodyIndent + "			out = pageContext.popBody();\n" );
				source.append( bodyIndent + "		}\n" );
			}
		}

		//--------------------------------------------------------------------------
		// restore the parent for the parent before popping this tag off the stack.
		//--------------------------------------------------------------------------
		info.setProperty( "$TAG_PARENT$", tagParent );

		source.append( bodyIndent + "		break;\n\n" );

		//--------------------------------------------------------------------------
		// the end of this iterative tag element has been reached.
		//--------------------------------------------------------------------------
		source.append( bodyIndent + "	default:\n" );
		source.append( bodyIndent + "		throw( new JspException( \"" + ResourceManager.getString( SOURCE_SUPPORT, "message.illegal.start_tag_action" ) + "\" ) );\n" );
		source.append( bodyIndent + "}\n" );

		// doEndTag's result overwrites the shared action variable, and the SKIP_PAGE test after
		// the try reads it.
		source.append( bodyIndent + "_jspTagHandlerAction = " + tagHandler + ".doEndTag();\n" );
		source.append( bodyIndent + "switch( _jspTagHandlerAction )\n" );
		source.append( bodyIndent + "{\n" );

		//--------------------------------------------------------------------------
		// skip remaining body entries in entire page.
		//--------------------------------------------------------------------------
		source.append( bodyIndent + "	case Tag.SKIP_PAGE:\n" );
		// SKIP_PAGE leaves the variables untouched; the test after the try then returns from
		// _jspService.
		source.append( bodyIndent + "		break;\n\n" );

		//--------------------------------------------------------------------------
		// continue evaluating the page after synchronizing the tag variables.
		//--------------------------------------------------------------------------
		source.append( bodyIndent + "	case Tag.EVAL_PAGE:\n" );

		// On EVAL_PAGE both AT_BEGIN and AT_END variables are refreshed, so the code after the tag
		// sees their final values.
		generateTagVariableSynchronizations( jspPath, document, root, source, info, declaredNames, bodyIndent + "		", variableInfo, VariableInfo.AT_BEGIN );
		generateTagVariableSynchronizations( jspPath, document, root, source, info, declaredNames, bodyIndent + "		", variableInfo, VariableInfo.AT_END );

		source.append( bodyIndent + "		break;\n\n" );
		source.append( bodyIndent + "	default:\n" );
		source.append( bodyIndent + "		throw( new JspException( \"" + ResourceManager.getString( SOURCE_SUPPORT, "message.illegal.end_tag_action" ) + "\" ) );\n" );
		source.append( bodyIndent + "}\n" );

		//--------------------------------------------------------------------------
		// close off the block used for NESTED tag variable scoping.
		//--------------------------------------------------------------------------
		if( generatedScoping )
		{
			// Closes the block that generateTagVariableDeclarations opened for NESTED variables,
			// so those locals end with the tag.
			source.append( indent + "} // end block used for NESTED tag variable scoping\n" );
		}

		//--------------------------------------------------------------------------
		// close off the try block and pass errors to doCatch() and always call
		// doFinally() for tags implementing TryCatchFinally.
		//--------------------------------------------------------------------------
		if( tryCatchFinally )
		{
			source.append( indent + "}\n" );
			source.append( indent + "catch( Throwable t )\n" );
			source.append( indent + "{\n" );
			// doCatch receives any throwable from the tag or its body; the handler decides whether
			// it propagates. doFinally runs in every case.
			source.append( indent + "	" + tagHandler + ".doCatch( t );\n" );
			source.append( indent + "}\n" );
			source.append( indent + "finally\n" );
			source.append( indent + "{\n" );
			source.append( indent + "	" + tagHandler + ".doFinally();\n" );
			source.append( indent + "}\n" );
		}

		// SKIP_PAGE ends _jspService at once; the service method's finally still flushes out and
		// releases the page context.
		source.append( indent + "if( _jspTagHandlerAction == Tag.SKIP_PAGE )\n" );
		source.append( indent + "{\n" );
		source.append( indent + "	return;\n" );
		source.append( indent + "}\n" );

		// release() is reached only when execution continues past the SKIP_PAGE test.
		source.append( indent + tagHandler + ".release();\n" );
	}


	/**
	 * retrieve and extract the tag data from the XML Element.
	 **/
	protected TagData getTagData( Element root )
	{
		// Builds TagData from every attribute of the element. A request-time value is replaced by
		// the shared TagData.REQUEST_TIME_VALUE marker, which validateTagData compares by
		// identity.
		NamedNodeMap  attributes;
		Hashtable  atts;
		Attr  attr;
		String  name;
		String  value;


		//--------------------------------------------------------------------------
		// obtain the mapping of tag handler attributes to their values.
		//--------------------------------------------------------------------------
		atts = new Hashtable();
		attributes = root.getAttributes();
		for( int i = 0; i < attributes.getLength(); i++ )
		{
			//------------------------------------------------------------------------
			// get the next attribute name and value and insert it into the tag data
			// object, marking it as a request time value if appropriate.
			//------------------------------------------------------------------------
			attr = (Attr)attributes.item( i );
			name = attr.getName();
			value = attr.getValue();
			// Example: value="%=user%" maps to REQUEST_TIME_VALUE, and value="10" maps to "10".
			if( isRequestTime( value ) )
			{
				atts.put( name, TagData.REQUEST_TIME_VALUE );
			}
			else
			{
				atts.put( name, value );
			}
		}

		//--------------------------------------------------------------------------
		// return the constructed tag data object.
		//--------------------------------------------------------------------------
		return( new TagData( atts ) );
	}


	/**
	 * Validates that the specified tag data is valid for the given tag.
	 *
	 **/
	protected void validateTagData( String jspPath, String prefix, String uri, TagData tagData, TagInfo tagInfo, TagExtraInfo tagExtraInfo, TagVariableInfo[] tagVariableInfo, ArrayList declaredNames )
		throws TranslatorException
	{
		// Checks the tag data against the TLD in stages and stops at the first error. First, each
		// declared attribute is checked for presence when required and for request-time
		// permission. Next, every given attribute must be declared. Then the TagExtraInfo, if any,
		// runs isValid. Finally, variables may come from the TLD or from the TagExtraInfo, not
		// both.
		TagAttributeInfo[]  tagAttributeInfo;
		Enumeration  attributes;
		String  name;
		Object  value;
		TagAttributeInfo  attributeInfo;


		//--------------------------------------------------------------------------
		// validate that the all of the attributes specified within the JSP page exist
		// within the tag, are required by the tag, and do not exceed the tag's
		// requirements for actions occurring at request time.
		//--------------------------------------------------------------------------
		tagAttributeInfo = tagInfo.getAttributes();
		if( ( tagAttributeInfo != null ) && ( tagAttributeInfo.length > 0 ) )
		{
			for( int i = 0; i < tagAttributeInfo.length; i++ )
			{
				name = tagAttributeInfo[ i ].getName();
				value = tagData.getAttribute( name );
				if( value != null )
				{
					// The identity test works because getTagData stores the one REQUEST_TIME_VALUE
					// object for every request-time attribute.
					if( ( value == TagData.REQUEST_TIME_VALUE ) && ( !tagAttributeInfo[ i ].canBeRequestTime() ) )
					{
						throw( new TranslatorException( CLASS, MESSAGE_TAGLIB_NOT_PERMIT_REQ_TIME, name, prefix, tagInfo.getTagName(), jspPath, uri ) );
					}
				}
				else if( tagAttributeInfo[ i ].isRequired() )
				{
					// An absent optional attribute is accepted.
					throw( new TranslatorException( CLASS, MESSAGE_MISSING_ATTRIBUTE_FOR, name, prefix, tagInfo.getTagName(), uri, jspPath ) );
				}
			}
		}

		//--------------------------------------------------------------------------
		// verify that none of the attributes specified are undefined for the tag.
		//--------------------------------------------------------------------------
		attributes = tagData.getAttributes();
		for( ;; )
		{
			if( attributes.hasMoreElements() )
			{
				attributeInfo = null;
				name = (String)attributes.nextElement();
	
				// When the TLD declares no attributes, every attribute given on the element is
				// rejected.
				if( ( tagAttributeInfo != null ) && ( tagAttributeInfo.length > 0 ) )
				{
					for( int i = 0; i < tagAttributeInfo.length; i++ )
					{
						// Only the first declaration with a matching name is kept.
						if( attributeInfo == null )
						{
							if( name.equals( tagAttributeInfo[ i ].getName() ) )
							{
								attributeInfo = tagAttributeInfo[ i ];
							}
						}
					}
				}
	
				if( attributeInfo == null )
				{
					throw( new TranslatorException( CLASS, MESSAGE_INVALID_ATTRIBUTE_FOR, name, prefix, tagInfo.getTagName(), uri, jspPath ) );
				}
			}

			//------------------------------------------------------------------------
			// all of the tag data attributes have been iterated over so break out of
			// the loop.
			//------------------------------------------------------------------------
			else
			{
				break;
			}
		}

		//--------------------------------------------------------------------------
		// tag data is level 1 validated so now invoke the taglib's tag extra info for
		// final level 2 validation.
		//--------------------------------------------------------------------------
		if( ( tagExtraInfo != null ) && ( !tagExtraInfo.isValid( tagData ) ) )
		{
			throw( new TranslatorException( CLASS, MESSAGE_REJECTED_ATTRIBUTES_FOR, prefix, tagInfo.getTagName(), tagExtraInfo, uri, jspPath ) );
		}

		//--------------------------------------------------------------------------
		// if there are variables defined for this taglib in the TLD then the tag
		// extra info must not define any variables as well.
		//--------------------------------------------------------------------------
		if( ( tagVariableInfo != null ) && ( tagExtraInfo != null ) )
		{
			VariableInfo  variableInfo[];

			// getVariableInfo is called a second time here, after generateTagHandler already
			// called it. A non-empty result together with TLD variables is an error.
			variableInfo = tagExtraInfo.getVariableInfo( tagData );
			if( ( variableInfo != null ) && ( variableInfo.length > 0 ) )
			{
				throw( new TranslatorException( CLASS, MESSAGE_TLD_VARIABLE_NON_NULL_TEI, uri, tagExtraInfo, variableInfo ) );
			}
		}
	}


	/**
	 * Handles generation of design time and request time tag attributes.
	 **/
	protected void generateTagProperties( String jspPath, Document document, Element root, StringBuffer source, Properties info, ArrayList declaredNames, String indent, String tagHandler )
		throws TranslatorException
	{
		// Every attribute of the element becomes setProperty( handler, "name", value ), in DOM
		// attribute-map order. A request-time value is inserted as its Java expression; any other
		// value becomes an escaped string literal. Which attributes may appear was already checked
		// by validateTagData.
		NamedNodeMap  attributes;
		Attr  attribute;
		String  name;
		String  value;


		//--------------------------------------------------------------------------
		// iterate through each of the attributes specified for the current element
		// and generate a set property method called for each.
		//--------------------------------------------------------------------------
		attributes = root.getAttributes();
		for( int j = 0; j < attributes.getLength(); j++ )
		{
			//------------------------------------------------------------------------
			// obtain the next attribute.
			//------------------------------------------------------------------------
			attribute = (Attr)attributes.item( j );

			//------------------------------------------------------------------------
			// the name can always safely be quoted because it is a constant value in
			// the JSP page.
			//------------------------------------------------------------------------
			name = attribute.getName();
			source.append( indent + "setProperty( " + tagHandler + ", \"" + name + "\", " );

			//------------------------------------------------------------------------
			// if the value is a request time value then it is treated as a code block
			// version of reqtime otherwise it is simply double quoted and escaped
			// as a string.
			//------------------------------------------------------------------------
			value = attribute.getValue();
			if( isRequestTime( value ) )
			{
				// Example: value="%=count + 1%" on attribute max gives setProperty(
				// _jspTagHandler1, "max", count + 1 ).
				source.append( value.substring( 2, value.length() - 1 ) );
			}
			else
			{
				source.append( "\"" + encodeStringValue( value ) + "\"" );
			}
			source.append( " );\n" );
		}
	}


	/**
	 * Declares the scripting variables of the given scope; for NESTED variables
	 *	 a new block is opened and true is returned.
	 **/
	protected boolean generateTagVariableDeclarations( String jspPath, Document document, Element root, StringBuffer code, Properties info, ArrayList declaredNames, String indent, VariableInfo[] variableInfo, TagVariableInfo[] tagVariableInfo, int scope )
		throws TranslatorException
	{
		// Declares, initialized to null, each variable of the requested scope whose declare flag
		// is set: first from the TagExtraInfo list, then from the TLD list. Returns true only when
		// a NESTED block was opened, which the caller must close.
		String  className;
		String  varName;
		String  nodeVal;
		String  nameGiven;
		String  nameFromAttribute;
		boolean  generatedScoping = false;

		if( variableInfo != null )
		{
			for( int iVariableInfoIdx = 0; iVariableInfoIdx < variableInfo.length; ++iVariableInfoIdx )
			{
				if( variableInfo[ iVariableInfoIdx ] != null )
				{
					if( variableInfo[ iVariableInfoIdx ].getScope() == scope && variableInfo[ iVariableInfoIdx ].getDeclare() )
					{
						// The block is opened once, before the first NESTED declaration; the
						// indent change affects only lines written by this method.
						if( !generatedScoping && scope == VariableInfo.NESTED )
						{
							generatedScoping = true;
							code.append( indent + "{ // new block for NESTED tag variable scoping\n" );
							indent += "\t";
						}
	
						className = variableInfo[ iVariableInfoIdx ].getClassName();
						varName = variableInfo[ iVariableInfoIdx ].getVarName();
						code.append( indent + className + " " + varName + " = null;\n" );
					}
				}
			}
		}

		if( tagVariableInfo != null )
		{
			for( int iTagVariableInfoIdx = 0; iTagVariableInfoIdx < tagVariableInfo.length; ++iTagVariableInfoIdx )
			{
				if( tagVariableInfo[ iTagVariableInfoIdx ] != null )
				{
					if( tagVariableInfo[ iTagVariableInfoIdx ].getScope() == scope && tagVariableInfo[ iTagVariableInfoIdx ].getDeclare() )
					{
						if( !generatedScoping && scope == VariableInfo.NESTED )
						{
							generatedScoping = true;
							code.append( indent + "{\n" );
							indent += "\t";
						}
	
						className = tagVariableInfo[ iTagVariableInfoIdx ].getClassName();
						if( tagVariableInfo[ iTagVariableInfoIdx ].getNameGiven() != null )
						{
							nameGiven = tagVariableInfo[ iTagVariableInfoIdx ].getNameGiven();
							code.append( indent + className + " " + nameGiven + " = null;\n" );
						}
						else
						{
							nameFromAttribute = tagVariableInfo[ iTagVariableInfoIdx ].getNameFromAttribute();
							// A name-from-attribute variable whose attribute is absent on this
							// element is not declared.
							if( root.hasAttribute( nameFromAttribute ) )
							{
								nodeVal = root.getAttributeNode( nameFromAttribute ).getNodeValue();
								code.append( indent + className + " " + nodeVal + " = null;\n" );
							}
						}
					}
				}
			}
		}

		return( generatedScoping );
	}


	/**
	 * Assigns the scripting variables of the given scope from the page context.
	 **/
	protected void generateTagVariableSynchronizations( String jspPath, Document document, Element root, StringBuffer code, Properties info, ArrayList declaredNames, String indent, VariableInfo[] variableInfo, int scope )
		throws TranslatorException
	{
		// Assigns each variable of the given scope from pageContext.findAttribute, cast to its
		// class, whether or not its declare flag is set. Example: variable item of class Item
		// gives item = (Item)pageContext.findAttribute( "item" ).
		String  className;
		String  varName;


		if( variableInfo != null )
		{
			for( int iVariableInfoIdx = 0; iVariableInfoIdx < variableInfo.length; ++iVariableInfoIdx )
			{
				if( variableInfo[ iVariableInfoIdx ] != null )
				{
					if( variableInfo[ iVariableInfoIdx ].getScope() == scope )
					{
						className = variableInfo[ iVariableInfoIdx ].getClassName();
						varName = variableInfo[ iVariableInfoIdx ].getVarName();
						code.append( indent + varName + " = (" + className + ")pageContext.findAttribute( \"" + varName + "\" );\n" );
					}
				}
			}
		}
	}


	/**
	 * returns the scripting variable used to hold a bean.
	 **/
	protected String getBeanName( Properties info )
	{
		return( getVariableName( "_jspBean", "$BEAN_COUNTER$", info ) );
	}

	
	/**
	 * Returns the next _jspParameterN local, which holds a request parameter in jsp:setProperty
	 * code.
	 */
	protected String getParamName( Properties info )
	{
		return( getVariableName( "_jspParameter", "$PARAM_COUNTER$", info ) );
	}


	/**
	 * Returns the next _jspPageN local, which holds a run-time include or forward URL.
	 */
	protected String getPageName( Properties info )
	{
		return( getVariableName( "_jspPage", "$PAGE_COUNTER$", info ) );
	}


	/**
	 * returns the scripting variable used to hold a tag handler.
	 **/
	protected String getTagHandlerName( Properties info )
	{
		return( getVariableName( "_jspTagHandler", "$TAG_COUNTER$", info ) );
	}


	/**
	 * returns the scripting variable used to hold whether a tag body is buffered.
	 **/
	protected String getBodyBufferedName( Properties info )
	{
		return( getVariableName( "_jspBodyBuffered", "$BODY_COUNTER$", info ) );
	}


	/**
	 * returns the next available scripting variable.
	 **/
	protected String getVariableName( String prefix, String key, Properties info )
	{
		// The counter is stored as an Integer with put and read with get, because
		// Properties.getProperty returns null for non-String values. The first call for a key
		// gives prefix + 1, e.g. _jspBean1, then _jspBean2. Removing the key restarts the
		// sequence. Counters are page-wide, so each name is unique within _jspService.
		Integer  index;


		index = (Integer)info.get( key );
		if( index == null )
		{
			index = new Integer( 1 );
		}
		else
		{
			index = new Integer( index.intValue() + 1 );
		}

		info.put( key, index );

		return( prefix + index );
	}


	/**
	 * Returns whether or not the expression string is an request-time value.
	 */
	protected boolean isRequestTime( String expr )
	{
		// A request-time value has the form %=expr% with at least one character between the
		// markers: "%=x%" (length 4) qualifies and callers take substring( 2, length - 1 ), giving
		// x, while "%=%" does not qualify. The markers must be the exact first and last
		// characters, so surrounding spaces make a value a plain literal.
		return( ( expr.length() > 3 ) && ( expr.startsWith( "%=" ) && expr.endsWith( "%" ) ) );
	}


	/**
	 * Generates a toString() method for the Servlet.
	 *
	 * @param jspPath the JSP page URI being translated.
	 * @param document the XML document being traversed.
	 * @param root the root node of the document.
	 * @param source the source code being generated.
	 * @param info the properties associated with this class, ie. from page dirs.
	 *
	 * @exception TranslatorException is thrown if there is an error processing
	 *	 the provided XML document or tag libraries used by the document.  This
	 *	 is thrown to terminate the translation early instead of wasting any
	 *	 more time in an innocuous way.
	 **/
	protected void generateToString( String jspPath, Document document, Element root, StringBuffer source, Properties info )
		throws TranslatorException
	{
		// The generated toString reports the class name and getServletInfo().
		source.append( "\t/**\n" );
		source.append( "\t * Returns a String representation of this.\n" );
		source.append( "\t *\n" );
		source.append( "\t * @return string the String representation of this.\n" );
		source.append( "\t*/\n" );
		source.append( "\tpublic String toString()\n" );
		source.append( "\t{\n" );
		source.append( "\t\treturn( getClass().getName() + \"[info=\" + getServletInfo() + \"]\" );\n" );
		source.append( "\t}\n" );
	}


	public String toString()
	{
		return( getClass().getName() );
	}


	/**
	 * Unicode escapes any character outside the printable ASCII range, except
	 *	 the common control and quote characters.
	 **/
	protected String unicodeEscape( String in )
	{
		char  ch;
		StringBuffer  buffer = new StringBuffer();


		//--------------------------------------------------------------------------
		// process all of the characters in the input string.
		//--------------------------------------------------------------------------
		for( int i = 0; i < in.length(); i++ )
		{
			//--------------------------------------------------------------------------
			// get the next character to be written out.
			//--------------------------------------------------------------------------
			ch = in.charAt( i );
			switch( ch )
			{
				case '\\':
				case '\"':
				case '\'':
				case '\t':
				case '\r':
				case '\f':
				case '\b':
					buffer.append( ch );
					break;

				// Line feeds are copied raw; an escaped line feed would still end the line for the
				// compiler.
				case '\n':
					buffer.append( ch );
					break;

				default:
					if( ( ch < 32 ) || ( ch > 126 ) )
					{
						buffer.append( "\\u" );
						// One hex digit per append, highest nibble first: for 0x20ac the digits
						// are 2, 0, a, c.
						buffer.append( m_hexValues[ ( ch >> 12 ) & 0xf ] );
						buffer.append( m_hexValues[ ( ch >> 8 ) & 0xf ] );
						buffer.append( m_hexValues[ ( ch >> 4 ) & 0xf ] );
						buffer.append( m_hexValues[ ch & 0xf ] );
					}
					else
					{
						buffer.append( ch );
					}
					break;
			}
		}

		//--------------------------------------------------------------------------
		// return the unicode escaped translated string.
		//--------------------------------------------------------------------------
		return( buffer.toString() );
	}
}
