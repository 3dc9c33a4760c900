/*
 * Translates a JSP page, reached through TranslatorContext by a path that starts with '/', into a
 * DOM Document rooted at jsp:root. translate resets the encodings and calls include, which reruns
 * includeImpl from a clean state whenever a page directive changes the encoding and throws
 * PageEncodingChangedException. includeImpl reads the resource as text into m_content and keeps it
 * if it parses as XML with a jsp:root root; otherwise JspSource is scanned by appendElements,
 * which hands comments, directives, scripting elements, standard actions and custom actions to the
 * append methods and recurses into action bodies. Include directives re-enter includeImpl and
 * merge the included root's attributes and children into the current document. Tag attributes are
 * gathered into an AttributeSet and checked against the static AttributeManager table.
 */
package com.hp.mwlabs.j2ee.containers.servlet.jsp;

import com.hp.mw.common.xml.DomUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Per-translation state lives in instance fields that translate and include reset, so one instance
 * can translate successive pages; getURLs and the encoding getters report on the last translation.
 */
public class JspToXmlTranslator {

  /**
   * Class name passed as the first argument of each TranslatorException the outer class raises,
   * ahead of the message key.
   */
  public static final String CLASS = JspToXmlTranslator.class.getName();

  /**
   * The constants from here to MESSAGE_NOT_FOUND are message keys handed to TranslatorException
   * along with arguments such as a path or a source position; setEncodings uses two further keys
   * written inline.
   */
  private static final String MESSAGE_NULL_PATH = "nullPath";

  private static final String MESSAGE_INVALID_PATH = "invalidPath";

  private static final String MESSAGE_CYCLIC_INCLUDE = "cyclicInclude";

  private static final String MESSAGE_UNSUPPORTED_ENCODING = "unsupportedEncoding";

  private static final String MESSAGE_PAGE_ENCODING_CHANGED = "pageEncodingChanged";

  private static final String MESSAGE_CANT_READ = "cantRead";

  private static final String MESSAGE_BAD_DOC_BUILDER_FACTORY_CONFIG = "badDocBuilderFactoryConfig";

  private static final String MESSAGE_BAD_DOC_BUILDER_CONFIG = "badDocBuilderConfig";

  private static final String MESSAGE_NO_PARSE = "noParse";

  private static final String MESSAGE_NOT_VALID = "notValid";

  private static final String MESSAGE_NO_CREATE_DOC = "noCreateDoc";

  private static final String MESSAGE_OPEN_COMMENT = "openComment";

  private static final String MESSAGE_OPEN_DIRECTIVE = "openDirective";

  private static final String MESSAGE_OPEN_ACTION = "openAction";

  private static final String MESSAGE_OPEN_ACTION_END = "openActionEnd";

  private static final String MESSAGE_UNEXPECTED_TAG = "unexpectedTag";

  private static final String MESSAGE_TEMPLATE_TEXT = "templateText";

  private static final String MESSAGE_CYCLIC_INCLUDE_JSP = "cyclicIncludeJSP";

  private static final String MESSAGE_INVALID_INCLUDE = "invalidInclude";

  private static final String MESSAGE_INVALID_INCLUDE_DETAIL = "invalidIncludeDetail";

  private static final String MESSAGE_DUPLICATE_NAMESPACE = "duplicateNamespace";

  private static final String MESSAGE_INCLUDE_DUPLICATE_NAMESPACE = "includeDuplicateNamespace";

  private static final String MESSAGE_EXPECTED_TAG = "expectedTag";

  private static final String MESSAGE_INVALID_ACTION = "invalidAction";

  private static final String MESSAGE_MISSING_NAMESPACE = "missingNamespace";

  private static final String MESSAGE_MISSING_CLASS_OR_TYPE = "missingClassOrType";

  private static final String MESSAGE_BOTH_CLASS_AND_BEAN_NAME = "bothClassAndBeanName";

  private static final String MESSAGE_BOTH_PARAM_AND_VALUE = "bothParamAndValue";

  private static final String MESSAGE_OPEN_SET_PROPERTY = "openSetProperty";

  private static final String MESSAGE_OPEN_GET_PROPERTY = "openGetProperty";

  private static final String MESSAGE_JSP_PARAM_CANT_BE_CHILD = "JSPParamCantBeChild";

  private static final String MESSAGE_OPEN_JSP_PARAM = "openJSPParam";

  private static final String MESSAGE_JSP_PARAMS_CANT_BE_CHILD = "JSPParamsCantBeChild";

  private static final String MESSAGE_OPEN_JSP_PARAMS = "openJSPParams";

  private static final String MESSAGE_JSP_FALLBACK_CANT_BE_CHILD = "JSPFallbackCantBeChild";

  private static final String MESSAGE_OPEN_JSP_FALLBACK = "openJSPFallback";

  private static final String MESSAGE_MISSING_ATTRIBUTE_NAME = "missingAttributeName";

  private static final String MESSAGE_MISSING_EQUAL = "missingEqual";

  private static final String MESSAGE_MISSING_ATTRIBUTE_VALUE = "missingAttributeValue";

  private static final String MESSAGE_INVALID_ATTRIBUTE_VALUE = "invalidAttributeValue";

  private static final String MESSAGE_DUPLICATE_ATTRIBUTE = "duplicateAttribute";

  private static final String MESSAGE_INVALID_REQUEST_TIME = "invalidRequestTime";

  private static final String MESSAGE_INVALID_ATTRIBUTE_VALUE_FOR = "invalidAttributeValueFor";

  private static final String MESSAGE_MISSING_ATTRIBUTE_VALUE_FOR = "missingAttributeValueFor";

  private static final String MESSAGE_INVALID_ATTRIBUTE_FOR = "invalidAttributeFor";

  private static final String MESSAGE_INVALID_DIRECTIVE = "invalidDirective";

  private static final String MESSAGE_EXCEPTION = "exception";

  private static final String MESSAGE_NOT_FOUND = "notFound";

  /**
   * Table of the attributes each standard directive and action accepts, filled once by the static
   * block below; a tag with no entry, such as any custom action, is not validated against it.
   */
  private static AttributeManager s_manager = new AttributeManager();

  static {
    // Each put adds one attribute to the tag's map, creating the map on first use. The arguments
    // are the name, whether it is required, whether a request-time value is allowed, and
    // optionally the only literal values accepted; these are compared exactly, so language="Java"
    // is rejected.
    s_manager.put("jsp:directive.page", new AttributeDescriptor("language", false, false, new String[] { "java" }));
    s_manager.put("jsp:directive.page", new AttributeDescriptor("extends", false, false));
    s_manager.put("jsp:directive.page", new AttributeDescriptor("import", false, false));
    s_manager.put("jsp:directive.page", new AttributeDescriptor("session", false, false));
    s_manager.put("jsp:directive.page", new AttributeDescriptor("buffer", false, false));
    s_manager.put("jsp:directive.page", new AttributeDescriptor("autoFlush", false, false));
    s_manager.put("jsp:directive.page", new AttributeDescriptor("isThreadSafe", false, false));
    s_manager.put("jsp:directive.page", new AttributeDescriptor("info", false, false));
    s_manager.put("jsp:directive.page", new AttributeDescriptor("errorPage", false, false));
    s_manager.put("jsp:directive.page", new AttributeDescriptor("isErrorPage", false, false));
    s_manager.put("jsp:directive.page", new AttributeDescriptor("contentType", false, false));
    s_manager.put("jsp:directive.page", new AttributeDescriptor("pageEncoding", false, false));
    s_manager.put("jsp:directive.include", new AttributeDescriptor("file", true, false));
    s_manager.put("jsp:directive.taglib", new AttributeDescriptor("uri", true, false));
    s_manager.put("jsp:directive.taglib", new AttributeDescriptor("prefix", true, false));
    s_manager.put("jsp:useBean", new AttributeDescriptor("id", true, false));
    s_manager.put("jsp:useBean", new AttributeDescriptor("scope", false, false, new String[] { "page", "request",
        "session", "application" }));
    s_manager.put("jsp:useBean", new AttributeDescriptor("class", false, false));
    s_manager.put("jsp:useBean", new AttributeDescriptor("type", false, false));
    s_manager.put("jsp:useBean", new AttributeDescriptor("beanName", false, true));
    s_manager.put("jsp:setProperty", new AttributeDescriptor("name", true, false));
    s_manager.put("jsp:setProperty", new AttributeDescriptor("property", true, false));
    s_manager.put("jsp:setProperty", new AttributeDescriptor("param", false, false));
    s_manager.put("jsp:setProperty", new AttributeDescriptor("value", false, true));
    s_manager.put("jsp:getProperty", new AttributeDescriptor("name", true, false));
    s_manager.put("jsp:getProperty", new AttributeDescriptor("property", true, false));
    s_manager.put("jsp:include", new AttributeDescriptor("page", true, true));
    s_manager.put("jsp:include", new AttributeDescriptor("flush", false, false, new String[] { "true", "false" }));
    s_manager.put("jsp:forward", new AttributeDescriptor("page", true, true));
    s_manager.put("jsp:param", new AttributeDescriptor("name", true, false));
    s_manager.put("jsp:param", new AttributeDescriptor("value", true, true));
    s_manager.put("jsp:plugin", new AttributeDescriptor("type", true, false, new String[] { "bean", "applet" }));
    s_manager.put("jsp:plugin", new AttributeDescriptor("code", true, false));
    s_manager.put("jsp:plugin", new AttributeDescriptor("codebase", true, false));
    s_manager.put("jsp:plugin", new AttributeDescriptor("align", false, false));
    s_manager.put("jsp:plugin", new AttributeDescriptor("archive", false, false));
    s_manager.put("jsp:plugin", new AttributeDescriptor("height", false, true));
    s_manager.put("jsp:plugin", new AttributeDescriptor("hspace", false, false));
    s_manager.put("jsp:plugin", new AttributeDescriptor("jreversion", false, false));
    s_manager.put("jsp:plugin", new AttributeDescriptor("name", false, false));
    s_manager.put("jsp:plugin", new AttributeDescriptor("vspace", false, false));
    s_manager.put("jsp:plugin", new AttributeDescriptor("title", false, false));
    s_manager.put("jsp:plugin", new AttributeDescriptor("width", false, true));
    s_manager.put("jsp:plugin", new AttributeDescriptor("nspluginurl", false, false));
    s_manager.put("jsp:plugin", new AttributeDescriptor("iepluginurl", false, false));
    // jsp:params and jsp:fallback get empty maps, so validation rejects any attribute written on
    // them.
    s_manager.put(new AttributeMap("jsp:params"));
    s_manager.put(new AttributeMap("jsp:fallback"));
  }

  private static ArrayList s_reservedPrefixes = new ArrayList();

  static {
    // Add the initial set of reserved prefixes that must not be used by tags.
    s_reservedPrefixes.add("xml");
    s_reservedPrefixes.add("jsp");
    s_reservedPrefixes.add("jspx");
    s_reservedPrefixes.add("java");
    s_reservedPrefixes.add("javax");
    s_reservedPrefixes.add("servlet");
    s_reservedPrefixes.add("sun");
    s_reservedPrefixes.add("sunw");
  }

  /**
   * Actions whose bodies may not hold template text; appendTemplateText raises an error instead of
   * emitting jsp:text when such text appears directly inside one.
   */
  private static ArrayList s_templateTextFreeActions = new ArrayList();

  static {
    // Add the initial set of actions that must not have template text.
    s_templateTextFreeActions.add("jsp:setProperty");
    s_templateTextFreeActions.add("jsp:getProperty");
    s_templateTextFreeActions.add("jsp:include");
    s_templateTextFreeActions.add("jsp:forward");
    s_templateTextFreeActions.add("jsp:param");
    s_templateTextFreeActions.add("jsp:params");
    s_templateTextFreeActions.add("jsp:plugin");
  }

  /**
   * Resolves page paths to URLs in includeImpl.
   */
  private TranslatorContext m_context;

  /**
   * Paths currently being translated, the outermost at the bottom; used to detect cyclic includes,
   * and a size above one tells createDocument it is building an included page.
   */
  private Stack m_paths;

  /**
   * Each URL read during the current or last pass: the top page first, then included pages in the
   * order they were read.
   */
  private ArrayList m_urls;

  /**
   * Encoding used to decode resources; starts at ISO-8859-1 and is changed by setEncodings, which
   * then forces a full retranslation.
   */
  private String m_pageEncoding;

  /**
   * Charset taken from the page directive's contentType, or ISO-8859-1 by default.
   */
  private String m_charEncoding;

  /**
   * Set once a directive has fixed the charset, so a later different charset is an error rather
   * than another retry; include passes do not reset it.
   */
  private boolean m_charEncodingSet;

  /**
   * Set once a pageEncoding attribute has fixed the page encoding; like the charset flag it
   * survives retries, which is what lets the retry loop end.
   */
  private boolean m_pageEncodingSet;

  /**
   * Text of the resource most recently read. A nested include overwrites it, so parseDocument and
   * createDocument consume it right after getContent, before any include runs.
   */
  private String m_content;

  /**
   * Namespace attribute name such as xmlns:c mapped to its canonical URI for each taglib directive
   * seen in this pass; copied onto the root of each included page so that page can use those
   * prefixes.
   */
  private HashMap m_taglibs;

  public JspToXmlTranslator(TranslatorContext context) {

    m_context = context;
    m_paths = new Stack();
    m_urls = new ArrayList();
    m_taglibs = new HashMap();
  }

  /**
   * Resets both encodings to ISO-8859-1 and clears both set flags before delegating; include does
   * not reset them, which is how a retry keeps the encoding found on the previous pass. A missing
   * top-level resource surfaces as FileNotFoundException.
   */
  public Document translate(String path) throws TranslatorException, FileNotFoundException {

    m_pageEncoding = "ISO-8859-1";
    m_charEncoding = "ISO-8859-1";
    m_charEncodingSet = false;
    m_pageEncodingSet = false;
    return include(path);
  }

  /**
   * Returns the internal list itself, which the next translation clears and refills.
   */
  public List getURLs() {
    return m_urls;
  }

  /**
   * Loops until includeImpl finishes without PageEncodingChangedException. Each encoding can be
   * fixed only once per translation, so the number of retries is bounded, and on the retry the
   * directive finds the value it declared and does not throw again.
   */
  protected Document include(String path) throws TranslatorException, FileNotFoundException {
    Document document = null;
    boolean retry = false;
    do {
      document = null;
      retry = false;
      // Each pass starts from empty paths, URLs and taglibs, so state from an aborted pass never
      // leaks into the next.
      m_paths.clear();
      m_urls.clear();
      m_taglibs.clear();
      try {
        document = includeImpl(path);
      } catch (PageEncodingChangedException e) {
        // translate again with the new page encoding
        retry = true;
      }
    } while (retry);
    return document;
  }

  /**
   * Translates one resource and is re-entered by appendIncludeDirective for nested includes. The
   * path is validated and pushed before reading so a nested include of the same path is seen as a
   * cycle, and popped only once its document is complete. Any unexpected Throwable is wrapped in a
   * TranslatorException with MESSAGE_EXCEPTION, while the three declared exceptions pass through
   * unchanged.
   */
  protected Document includeImpl(String path) throws TranslatorException, FileNotFoundException,
      PageEncodingChangedException {

    Document document = null;
    try {
      if (path == null) {
        throw new TranslatorException(CLASS, MESSAGE_NULL_PATH);
      }

      // Paths must be context-absolute and name something: both "/" and "index.jsp" are rejected.
      if (!path.startsWith("/") || path.length() <= 1) {
        throw new TranslatorException(CLASS, MESSAGE_INVALID_PATH, path);
      }

      // A path already on the stack means the page includes itself directly or through others, as
      // in /a.jsp including /b.jsp including /a.jsp.
      if (m_paths.contains(path)) {
        throw new TranslatorException(CLASS, MESSAGE_CYCLIC_INCLUDE, path);
      }

      m_paths.push(path);

      // A null URL means the context has no such resource; translate passes the
      // FileNotFoundException on, while an include directive turns it into MESSAGE_NOT_FOUND.
      URL url = m_context.getResource(path);
      if (url == null) {
        throw new FileNotFoundException(path);
      }

      try {
        // The URL is recorded before reading, so it is listed even when reading or parsing then
        // fails.
        m_urls.add(url);
        // Decodes with the current page encoding; an unknown encoding name surfaces as
        // UnsupportedEncodingException and is reported with that name.
        m_content = getContent(url, m_pageEncoding);
        document = getDocument(path);
      } catch (UnsupportedEncodingException e) {
        throw new TranslatorException(CLASS, MESSAGE_UNSUPPORTED_ENCODING, e, m_pageEncoding);
      } catch (IOException e) {
        throw new TranslatorException(CLASS, MESSAGE_CANT_READ, e, url);
      }

      m_paths.pop();
    } catch (Throwable t) {
      if (t instanceof TranslatorException) {
        throw (TranslatorException) t;
      } else if (t instanceof FileNotFoundException) {
        throw (FileNotFoundException) t;
      } else if (t instanceof PageEncodingChangedException) {
        throw (PageEncodingChangedException) t;
      } else {
        throw new TranslatorException(CLASS, MESSAGE_EXCEPTION, t.toString(), t);
      }
    }

    return document;
  }

  /**
   * Reads the whole stream into one string, 32768 characters at a time, stopping when read returns
   * -1. UnsupportedEncodingException comes from the InputStreamReader constructor when
   * pageEncoding is not a known charset.
   */
  protected String getContent(URL url, String pageEncoding) throws IOException, UnsupportedEncodingException {

    StringBuffer content = new StringBuffer();
    int length;
    BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), pageEncoding));
    char[] charBuffer = new char[32768];
    do {
      length = reader.read(charBuffer);
      if (length > 0) {
        content.append(charBuffer, 0, length);
      }
    } while (length > 0);
    reader.close();

    return content.toString();
  }

  /**
   * Tries the content as XML first and keeps it only when its root is jsp:root. Any
   * TranslatorException from parseDocument, or a well-formed document with another root such as a
   * plain XHTML page, falls back to createDocument, which reads the text as JSP syntax.
   */
  protected Document getDocument(String path) throws TranslatorException, PageEncodingChangedException {

    Document document = null;

    boolean create = true;
    try {
      document = parseDocument(path);

      Node rootNode = document.getDocumentElement();
      // getDocumentElement returns null for a document without a root element, hence the null
      // check.
      if (rootNode != null && rootNode.getNodeName().equals("jsp:root")) {
        create = false;
      }
    } catch (TranslatorException e) {
      // not an XML document; it is built from the JSP syntax below
    }
    if (create) {
      document = createDocument(path);
    }

    return document;
  }

  /**
   * Parses m_content, which is already decoded to characters, so the XML declaration's encoding
   * does not govern decoding. Factory, configuration and parse failures all become
   * TranslatorException, which lets getDocument treat any of them as "not XML".
   */
  protected Document parseDocument(String path) throws TranslatorException {

    Document document = null;
    try {

      // get a new DocumentBuilderFactory instance
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

      // set configuration parameters
      factory.setAttribute("http://apache.org/xml/features/allow-java-encodings", new Boolean(true));

      // get a new DocumentBuilder and parse the pages content
      DocumentBuilder builder = factory.newDocumentBuilder();
      document = builder.parse(new InputSource(new StringReader(m_content)));
    } catch (FactoryConfigurationError e) {
      throw new TranslatorException(CLASS, MESSAGE_BAD_DOC_BUILDER_FACTORY_CONFIG, e);
    } catch (ParserConfigurationException e) {
      throw new TranslatorException(CLASS, MESSAGE_BAD_DOC_BUILDER_CONFIG, e);
    } catch (IOException e) {
      throw new TranslatorException(CLASS, MESSAGE_NO_PARSE, e, path);
    } catch (SAXException e) {
      throw new TranslatorException(CLASS, MESSAGE_NOT_VALID, e, path);
    }

    return document;
  }

  /**
   * Builds an empty jsp:root document with the JSP namespace and version 1.2, then fills it by
   * scanning the text with appendElements. The root is appended before scanning because
   * appendTaglibDirective, appendIncludeDirective and appendAction read and extend the namespace
   * declarations on document.getDocumentElement().
   */
  protected Document createDocument(String path) throws TranslatorException, PageEncodingChangedException {

    Document document = null;
    try {

      // get a new DocumentBuilderFactory instance
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

      // set configuration parameters
      factory.setAttribute("http://apache.org/xml/features/allow-java-encodings", new Boolean(true));

      // get a new Document node
      DocumentBuilder builder = factory.newDocumentBuilder();
      document = builder.newDocument();

      // create the XML node
      Element rootNode = document.createElement("jsp:root");
      rootNode.setAttribute("xmlns:jsp", "http://java.sun.com/JSP/Page");
      rootNode.setAttribute("version", "1.2");

      // when this file is included, add the namespace declarations
      // collected from the taglib directives seen so far
      if (m_paths != null && m_paths.size() > 1) {
        // Taglibs of each page on the stack are copied, so a top page that declared xmlns:c lets
        // an included page use c: tags without its own taglib directive.
        for (String namespace : (Set<String>) m_taglibs.keySet()) {
          rootNode.setAttribute(namespace, (String) m_taglibs.get(namespace));
        }
      }
      document.appendChild(rootNode);

      // create the children of the XML node
      appendElements(path, new JspSource(m_content), document, rootNode);
    } catch (FactoryConfigurationError e) {
      throw new TranslatorException(CLASS, MESSAGE_BAD_DOC_BUILDER_FACTORY_CONFIG, e);
    } catch (ParserConfigurationException e) {
      throw new TranslatorException(CLASS, MESSAGE_BAD_DOC_BUILDER_CONFIG, e);
    } catch (DOMException e) {
      throw new TranslatorException(CLASS, MESSAGE_NO_CREATE_DOC, e);
    }

    return document;
  }

  /**
   * Scans the source from its current position until the end of input or until the end tag that
   * closes parentNode, appending children to parentNode. Before each construct, pending template
   * text is flushed so the node order matches the source order. Characters that start no construct
   * are stepped over one at a time; the stretch since the last setOffset is what hasTemplateText
   * and appendTemplateText treat as template text. A nested call returns as soon as it consumes a
   * matching end tag, handing control back to the action method that opened it.
   */
  protected void appendElements(String path, JspSource source, Document document, Element parentNode)
      throws TranslatorException, PageEncodingChangedException {

    int offset = 0;
    int index;
    boolean done;
    do {
      done = source.isDone();
      if (!done) {
        if (source.isCommentOpen()) {
          if (source.hasTemplateText()) {
            // save template text
            appendTemplateText(path, source, document, parentNode);
          }
          // Steps past the four-character opener <%-- and looks for --%>; the whole comment,
          // closer included, is dropped without producing a node.
          source.adjustIndex(4);
          index = source.indexOf("--%>");
          // The result is used as a position for setIndex, and a non-positive value means no
          // closing --%> was found.
          if (index > 0) {
            source.setIndex(index + 4);
          } else {
            throw new TranslatorException(CLASS, MESSAGE_OPEN_COMMENT, source.getLineAndOffset(), path);
          }
          source.setOffset(); // reset
        } else if (source.isElementOpen()) {
          if (source.hasTemplateText()) {
            // save template text
            appendTemplateText(path, source, document, parentNode);
          }
          // A %> must follow; the third character picks the kind: <%@ is a directive, <%! a
          // declaration, <%= an expression, anything else a scriptlet. The position of %> is
          // passed on as the end of the body.
          index = source.indexOf("%>");
          if (index > 0) {
            switch (source.getChar(2)) {
              case '@':
                appendDirective(path, source, document, parentNode);
                break;
              case '!':
                appendDeclaration(path, source, document, parentNode, index);
                break;
              case '=':
                appendExpression(path, source, document, parentNode, index);
                break;
              default:
                appendScriptlet(path, source, document, parentNode, index);
            }
          } else {
            throw new TranslatorException(CLASS, MESSAGE_OPEN_DIRECTIVE, source.getLineAndOffset());
          }
        } else if (source.isActionBeginOpen()) {
          if (source.hasTemplateText()) {
            // save template text
            appendTemplateText(path, source, document, parentNode);
          }
          // Only checks that a '>' exists ahead; appendAction does the parsing.
          index = source.indexOf('>');
          if (index > 0) {
            appendAction(path, source, document, parentNode);
          } else {
            throw new TranslatorException(CLASS, MESSAGE_OPEN_ACTION, source.getLineAndOffset());
          }
        } else if (source.isActionEndOpen()) {
          // End tag: after skipping </, the text up to the '>' found here is the tag name and must
          // equal parentNode's name. At top level parentNode is jsp:root, so a stray </x:y> there
          // is reported as unexpected.
          index = source.indexOf('>');
          if (index > 0) {
            if (source.hasTemplateText()) {
              // save template text
              appendTemplateText(path, source, document, parentNode);
            }
            source.adjustIndex(2);
            String endTagName = source.getString(index - source.getIndex());
            String currentTagName = parentNode.getTagName();
            if (!endTagName.equals(currentTagName)) {
              throw new TranslatorException(CLASS, MESSAGE_UNEXPECTED_TAG, "</" + currentTagName + ">", source
                  .getLineAndOffset(), path, "</" + endTagName + ">");
            }
            source.setIndex(index + 1);
            source.setOffset(); // reset
            // Ends this level; the enclosing action method resumes after its end tag.
            done = true;
          } else {
            throw new TranslatorException(CLASS, MESSAGE_OPEN_ACTION_END, source.getLineAndOffset());
          }
        } else {
          // just move on
          source.adjustIndex(1);
        }
      }
    } while (!done);
    // cater for the case that the jsp document ends with template text
    if (source.hasTemplateText()) {
      // save template text
      appendTemplateText(path, source, document, parentNode);
    }
  }

  /**
   * Turns the pending template text into a jsp:text element with one CDATA child, after turning
   * the escape <\% back into <%. A null result from getTemplateText means there is nothing to
   * emit. Inside an action listed in s_templateTextFreeActions, any returned text is an error
   * located at the text's start offset.
   */
  protected void appendTemplateText(String path, JspSource source, Document doc, Element parentNode)
      throws TranslatorException {

    String tagName = parentNode.getTagName();
    boolean inUnsupportedTag = s_templateTextFreeActions.contains(tagName);
    String text = source.getTemplateText(inUnsupportedTag);
    if (text != null) {
      if (inUnsupportedTag) {
        throw new TranslatorException(CLASS, MESSAGE_TEMPLATE_TEXT, source.getLineAndOffsetAt(source.getOffset()),
            path, tagName);
      } else {
        Element textNode = doc.createElement("jsp:text");
        textNode.appendChild(doc.createCDATASection(unquoteTemplateText(text)));
        parentNode.appendChild(textNode);
      }
    }
  }

  /**
   * Skips <%@ and whitespace, dispatches on the directive name, then skips the closing %> and
   * marks the start of new template text. Each sub-handler skips its own name (page 4, taglib 6,
   * include 7 characters) before reading attributes up to the element close.
   */
  protected void appendDirective(String path, JspSource source, Document doc, Element parentNode)
      throws TranslatorException, PageEncodingChangedException {

    source.adjustIndex(3);
    source.skipWhitespace();
    String directive = source.getDirective();
    if (directive.equals("page")) {
      appendPageDirective(path, source, doc, parentNode);
    } else if (directive.equals("taglib")) {
      appendTaglibDirective(path, source, doc, parentNode);
    } else if (directive.equals("include")) {
      appendIncludeDirective(path, source, doc, parentNode);
    } else {
      throw new TranslatorException(CLASS, MESSAGE_INVALID_DIRECTIVE, directive, source.getLineAndOffset());
    }
    source.adjustIndex(2);
    source.setOffset(); // reset
  }

  /**
   * A page encoding that differs, ignoring case, from the current one is stored and marked as set,
   * and the translation restarts. A charset is stored once and also becomes the page encoding when
   * no pageEncoding has been declared. Example: contentType="text/html; charset=UTF-8" with no
   * pageEncoding sets both to UTF-8 and restarts; on the retry both match, so nothing is thrown. A
   * second, different value for either one raises a TranslatorException.
   */
  private void setEncodings(String newPageEncoding, String newCharEncoding) throws PageEncodingChangedException,
      TranslatorException {

    String oldPageEncoding = m_pageEncoding;
    String oldCharEncoding = m_charEncoding;
    if (newPageEncoding != null && !newPageEncoding.equalsIgnoreCase(oldPageEncoding)) {
      if (m_pageEncodingSet) {
        throw new TranslatorException(CLASS, "pageEncodingSetAgain", oldPageEncoding, newPageEncoding);
      } else {
        m_pageEncoding = newPageEncoding;
        m_pageEncodingSet = true;
        throw new PageEncodingChangedException();
      }
    }
    if (newCharEncoding != null && !newCharEncoding.equalsIgnoreCase(oldCharEncoding)) {
      if (m_charEncodingSet) {
        throw new TranslatorException(CLASS, "charEncodingSetAgain", oldCharEncoding, newCharEncoding);
      } else {
        m_charEncoding = newCharEncoding;
        m_charEncodingSet = true;
        // A charset moves the page encoding only when no pageEncoding attribute has fixed it; a
        // differing pageEncoding was already handled above.
        if (!m_pageEncodingSet && !m_pageEncoding.equalsIgnoreCase(newCharEncoding)) {
          m_pageEncoding = newCharEncoding;
          throw new PageEncodingChangedException();
        }
      }
    }
  }

  /**
   * Splits contentType on ';' and returns the trimmed text after '=' in the first part whose key
   * is exactly charset. Example: "text/html ; charset = UTF-8" yields the parts "text/html" and
   * "charset = UTF-8", and the latter gives "UTF-8". Returns null when contentType is absent or
   * has no charset part; the key comparison is case sensitive, so "Charset=" is not matched.
   */
  private String getCharEncoding(AttributeSet attributes) {
    String charset = null;

    String contentType = attributes.value("contentType");
    if (contentType != null) {
      StringTokenizer tokenizer = new StringTokenizer(contentType, ";");
      // more is cleared on a match to stop the loop, and otherwise tracks whether tokens remain.
      for (boolean more = tokenizer.hasMoreTokens(); more;) {
        String token = tokenizer.nextToken().trim();
        int offset = token.indexOf('=');
        if (offset > 0) {
          if (token.substring(0, offset).trim().equals("charset")) {
            charset = token.substring(offset + 1).trim();
            more = false;
          }
        }
        more = more && tokenizer.hasMoreTokens();
      }
    }
    return charset;
  }

  private String getPageEncoding(AttributeSet attributes) {
    return attributes.value("pageEncoding");
  }

  /**
   * Attributes are validated and copied onto a jsp:directive.page node before the encodings are
   * applied, so if setEncodings throws PageEncodingChangedException the node is discarded with the
   * rest of the pass. start is the position of the directive name and locates missing-attribute
   * errors.
   */
  protected void appendPageDirective(String path, JspSource source, Document document, Element parent)
      throws TranslatorException, PageEncodingChangedException {

    int start = source.getIndex();
    source.adjustIndex(4);
    // Attribute values are read up to the directive's %>, which appendDirective then skips.
    AttributeSet attributes = getElementAttributes(path, source);
    s_manager.validate(path, source, "page directive", start, "jsp:directive.page", attributes);
    Element node = document.createElement("jsp:directive.page");
    attributes.set(node);
    parent.appendChild(node);

    String pageEncoding = getPageEncoding(attributes);
    String charEncoding = getCharEncoding(attributes);
    if (pageEncoding != null || charEncoding != null) {
      setEncodings(pageEncoding, charEncoding);
    }
  }

  /**
   * Records prefix and URI as a namespace declaration on the root: prefix="c" uri="mytags" gives
   * xmlns:c="urn:jsptld:mytags". Redeclaring a prefix with the same canonical URI is accepted
   * silently, and a different URI is an error. The directive itself adds no element.
   */
  protected void appendTaglibDirective(String path, JspSource source, Document document, Element parent)
      throws TranslatorException {

    int start = source.getIndex();
    source.adjustIndex(6);
    AttributeSet attributes = getElementAttributes(path, source);
    s_manager.validate(path, source, "taglib directive", start, "jsp:directive.taglib", attributes);
    String uri = canonicalizeURI(attributes.value("uri"));
    String prefix = attributes.value("prefix");
    String namespace = "xmlns:" + prefix;
    Attr ns = document.getDocumentElement().getAttributeNode(namespace);
    if (ns != null) {
      // check that the uri is the same
      if (!uri.equals(ns.getValue())) {
        throw new TranslatorException(CLASS, MESSAGE_DUPLICATE_NAMESPACE, namespace, ns.getValue(), uri, path, source
            .getLineAndOffset(start));
      }
    } else {
      m_taglibs.put(namespace, uri);
      document.getDocumentElement().setAttribute(namespace, uri);
    }
  }

  /**
   * Translates the named file in place through includeImpl, so the file may be either XML or JSP
   * syntax and may nest further includes. Its root must be jsp:root; the root's attributes are
   * merged into this document's root and its children are deep-cloned under parent, so the include
   * leaves no wrapper node.
   */
  protected void appendIncludeDirective(String path, JspSource source, Document document, Element parent)
      throws TranslatorException, PageEncodingChangedException {

    int start = source.getIndex();
    source.adjustIndex(7);
    AttributeSet attributes = getElementAttributes(path, source);
    s_manager.validate(path, source, "include directive", start, "jsp:directive.include", attributes);
    String curPath = attributes.value("file");
    // A relative file is resolved against the directory of the current path: file="inc/a.jsp" in
    // /app/page.jsp gives /app/inc/a.jsp.
    if (!curPath.startsWith("/")) {
      curPath = path.substring(0, path.lastIndexOf('/') + 1) + curPath;
    }
    // Checked here as well as in includeImpl so the cycle is reported together with the including
    // file and position.
    if (!m_paths.contains(curPath)) {
      try {
        Document document2 = includeImpl(curPath);
        Element root2 = document2.getDocumentElement();
        if (root2 == null) {
          throw new TranslatorException(CLASS, MESSAGE_INVALID_INCLUDE, curPath, path, source.getLineAndOffsetAt(start));
        } else {
          String rootName = root2.getTagName();
          if (!rootName.equals("jsp:root")) {
            throw new TranslatorException(CLASS, MESSAGE_INVALID_INCLUDE_DETAIL, curPath, rootName, path, source
                .getLineAndOffsetAt(start));
          } else {
            // The root attributes include xmlns:jsp and version as well as taglib namespaces;
            // equal values merge silently, and a prefix bound to a different URI is an error.
            if (root2.hasAttributes()) {
              NamedNodeMap rootAttributes = root2.getAttributes();
              for (int i = 0; i < rootAttributes.getLength(); i++) {
                Attr attr = (Attr) rootAttributes.item(i);
                String name = attr.getName();
                String value = attr.getValue();
                // check that there is not an existing namespace
                // with
                // the same prefix but a different uri
                Attr ns = document.getDocumentElement().getAttributeNode(name);
                if (ns != null) {
                  if (!value.equals(ns.getValue())) {
                    throw new TranslatorException(CLASS, MESSAGE_INCLUDE_DUPLICATE_NAMESPACE, curPath, name, ns
                        .getValue(), value);
                  }
                } else {
                  document.getDocumentElement().setAttribute(name, value);
                }
              }
            }

            // amalgamate the xml
            NodeList children2 = root2.getChildNodes();
            if (children2 != null && children2.getLength() > 0) {
              // The children belong to the included page's Document, so each is cloned into this
              // document with DomUtils.cloneNode before appending; appendChild rejects a node
              // owned by another document with a DOMException.
              for (int i = 0; i < children2.getLength(); i++) {
                // deep clone the child node to the new
                // document
                Node child = DomUtils.cloneNode(document, children2.item(i), true);
                parent.appendChild(child);
              }
            }
          }
        }
      } catch (FileNotFoundException e) {
        // Within an include a missing file is a translation error, unlike a missing top-level
        // page.
        throw new TranslatorException(CLASS, MESSAGE_NOT_FOUND, curPath);
      }
    } else {
      throw new TranslatorException(CLASS, MESSAGE_CYCLIC_INCLUDE_JSP, curPath, path, source.getLineAndOffsetAt(start));
    }
  }

  /**
   * Skips <%!, takes the text up to end (the position of %>) as a text node, then skips the body
   * and %>. Example: for <%! int x; %> at index 0, end is 11, the cursor moves to 3, length is 8
   * and the cursor finishes at 13, just past the closing %>.
   */
  protected void appendDeclaration(String path, JspSource source, Document doc, Element parentNode, int end)
      throws TranslatorException {

    source.adjustIndex(3);
    Element node = doc.createElement("jsp:declaration");
    int length = end - source.getIndex();
    node.appendChild(doc.createTextNode(unquoteScriptingElement(source.getString(length))));
    parentNode.appendChild(node);
    source.adjustIndex(length + 2);
    source.setOffset(); // reset
  }

  /**
   * Same layout as appendDeclaration for <%= ... %>, producing jsp:expression.
   */
  protected void appendExpression(String path, JspSource source, Document doc, Element parentNode, int end)
      throws TranslatorException {

    source.adjustIndex(3);
    Element node = doc.createElement("jsp:expression");
    int length = end - source.getIndex();
    node.appendChild(doc.createTextNode(unquoteScriptingElement(source.getString(length))));
    parentNode.appendChild(node);
    source.adjustIndex(length + 2);
    source.setOffset(); // reset
  }

  /**
   * Skips only <% because the third character already belongs to the code; the body goes into a
   * CDATA section, so characters such as < and & are kept literal rather than escaped.
   */
  protected void appendScriptlet(String path, JspSource source, Document doc, Element parentNode, int end)
      throws TranslatorException {

    source.adjustIndex(2);
    Element node = doc.createElement("jsp:scriptlet");
    int length = end - source.getIndex();
    node.appendChild(doc.createCDATASection(unquoteScriptingElement(source.getString(length))));
    parentNode.appendChild(node);
    source.adjustIndex(length + 2);
    source.setOffset(); // reset
  }

  /**
   * Reads the tag name after '<' and splits it at its first colon. jsp: tags go to their dedicated
   * handlers; any other prefix is a custom action, which must already be declared as xmlns:prefix
   * on the root, meaning its taglib directive must come earlier in this page or in an including
   * page. A custom action's attributes are copied without validation.
   */
  protected void appendAction(String path, JspSource source, Document document, Element parent)
      throws TranslatorException, PageEncodingChangedException {

    source.adjustIndex(1);
    String tagName = source.getTagName();
    if (tagName != null) {
      int colon = tagName.indexOf(':');
      String prefix = tagName.substring(0, colon);
      String localName = tagName.substring(colon + 1);
      if (prefix.equals("jsp")) {
        if (localName.equals("useBean")) {
          appendUseBean(path, source, document, parent);
        } else if (localName.equals("setProperty")) {
          appendSetProperty(path, source, document, parent);
        } else if (localName.equals("getProperty")) {
          appendGetProperty(path, source, document, parent);
        } else if (localName.equals("include")) {
          appendInclude(path, source, document, parent);
        } else if (localName.equals("forward")) {
          appendForward(path, source, document, parent);
        } else if (localName.equals("param")) {
          appendParam(path, source, document, parent);
        } else if (localName.equals("plugin")) {
          appendPlugin(path, source, document, parent);
        } else if (localName.equals("params")) {
          appendParams(path, source, document, parent);
        } else if (localName.equals("fallback")) {
          appendFallback(path, source, document, parent);
        } else {
          throw new TranslatorException(CLASS, MESSAGE_INVALID_ACTION, tagName, source.getLineAndOffset(), path);
        }
      } else {
        // custom action
        if (document.getDocumentElement().getAttributeNode("xmlns:" + prefix) == null) {
          throw new TranslatorException(CLASS, MESSAGE_MISSING_NAMESPACE, prefix, source.getLineAndOffset(), path);
        }
        source.adjustIndex(tagName.length());
        int index = source.getIndex();
        AttributeSet attributes = getActionAttributes(path, source, true);
        Element node = document.createElement(tagName);
        attributes.set(node);
        parent.appendChild(node);
        // A '>' means a body follows, which is scanned recursively under the new node until its
        // end tag; otherwise the tag is taken to end with /> and both characters are skipped.
        if (source.isChar('>')) {
          // for non-empty Jsp actions
          source.adjustIndex(1);
          source.setOffset(); // reset
          appendElements(path, source, document, node);
        } else {
          // for empty actions
          source.adjustIndex(2);
          source.setOffset(); // reset
        }
      }
    } else {
      throw new TranslatorException(CLASS, MESSAGE_EXPECTED_TAG, source.getLineAndOffset(), path);
    }
  }

  /**
   * The 11 skipped characters are jsp:useBean. Either class or type is required, and class
   * together with beanName is rejected, so the valid forms are class, type, class with type, and
   * type with beanName. A body, if present, is scanned like other nested content.
   */
  protected void appendUseBean(String path, JspSource source, Document document, Element parent)
      throws TranslatorException, PageEncodingChangedException {

    int start = source.getIndex();
    source.adjustIndex(11);
    AttributeSet attributes = getActionAttributes(path, source, true);
    s_manager.validate(path, source, "jsp:useBean action", start, "jsp:useBean", attributes);
    String className = attributes.value("class");
    String typeName = attributes.value("type");
    String beanName = attributes.value("beanName");
    if (className != null || typeName != null) {
      if (className == null || beanName == null) {
        Element node = document.createElement("jsp:useBean");
        attributes.set(node);
        parent.appendChild(node);
        if (source.isChar('>')) {
          // for non-empty Jsp actions
          source.adjustIndex(1);
          source.setOffset(); // reset
          appendElements(path, source, document, node);
        } else {
          // for empty actions
          source.adjustIndex(2);
          source.setOffset(); // reset
        }
      } else {
        throw new TranslatorException(CLASS, MESSAGE_BOTH_CLASS_AND_BEAN_NAME, source.getLineAndOffset(start), path);
      }
    } else {
      throw new TranslatorException(CLASS, MESSAGE_MISSING_CLASS_OR_TYPE, source.getLineAndOffset(start), path);
    }
  }

  /**
   * Rejects param together with value, and accepts only the empty form ending in />; any body is
   * an error.
   */
  protected void appendSetProperty(String path, JspSource source, Document document, Element parent)
      throws TranslatorException {

    int start = source.getIndex();
    source.adjustIndex(15);
    AttributeSet attributes = getActionAttributes(path, source, true);
    s_manager.validate(path, source, "jsp:setProperty action", start, "jsp:setProperty", attributes);
    String param = attributes.value("param");
    String value = attributes.value("value");
    if (param == null || value == null) {
      if (source.isString("/>")) {
        Element node = document.createElement("jsp:setProperty");
        attributes.set(node);
        parent.appendChild(node);
        source.adjustIndex(2);
        source.setOffset(); // reset
      } else {
        throw new TranslatorException(CLASS, MESSAGE_OPEN_SET_PROPERTY, source.getLineAndOffsetAt(start), path);
      }
    } else {
      throw new TranslatorException(CLASS, MESSAGE_BOTH_PARAM_AND_VALUE, source.getLineAndOffset(start), path);
    }
  }

  /**
   * As with setProperty, only the empty /> form is accepted; validation enforces the required name
   * and property.
   */
  protected void appendGetProperty(String path, JspSource source, Document document, Element parent)
      throws TranslatorException {

    int start = source.getIndex();
    source.adjustIndex(15);
    AttributeSet attributes = getActionAttributes(path, source, true);
    s_manager.validate(path, source, "jsp:getProperty action", start, "jsp:getProperty", attributes);
    if (source.isString("/>")) {
      Element node = document.createElement("jsp:getProperty");
      attributes.set(node);
      parent.appendChild(node);
      source.adjustIndex(2);
      source.setOffset(); // reset
    } else {
      throw new TranslatorException(CLASS, MESSAGE_OPEN_GET_PROPERTY, source.getLineAndOffsetAt(start), path);
    }
  }

  /**
   * Validated against the jsp:include table: page is required and may be a request-time value, and
   * flush may only be true or false. The body, if any, may hold jsp:param children.
   */
  protected void appendInclude(String path, JspSource source, Document document, Element parent)
      throws TranslatorException, PageEncodingChangedException {

    int start = source.getIndex();
    source.adjustIndex(11);
    AttributeSet attributes = getActionAttributes(path, source, true);
    s_manager.validate(path, source, "jsp:include action", start, "jsp:include", attributes);
    Element node = document.createElement("jsp:include");
    attributes.set(node);
    parent.appendChild(node);
    if (source.isChar('>')) {
      // for non-empty Jsp actions
      source.adjustIndex(1);
      source.setOffset(); // reset
      appendElements(path, source, document, node);
    } else {
      // for empty actions
      source.adjustIndex(2);
      source.setOffset(); // reset
    }
  }

  /**
   * Same shape as appendInclude, for jsp:forward.
   */
  protected void appendForward(String path, JspSource source, Document document, Element parent)
      throws TranslatorException, PageEncodingChangedException {

    int start = source.getIndex();
    source.adjustIndex(11);
    AttributeSet attributes = getActionAttributes(path, source, true);
    s_manager.validate(path, source, "jsp:forward action", start, "jsp:forward", attributes);
    Element node = document.createElement("jsp:forward");
    attributes.set(node);
    parent.appendChild(node);
    if (source.isChar('>')) {
      // for non-empty Jsp actions
      source.adjustIndex(1);
      source.setOffset(); // reset
      appendElements(path, source, document, node);
    } else {
      // for empty actions
      source.adjustIndex(2);
      source.setOffset(); // reset
    }
  }

  /**
   * Allowed only directly under jsp:include, jsp:forward or jsp:params, and only in the empty />
   * form.
   */
  protected void appendParam(String path, JspSource source, Document document, Element parent)
      throws TranslatorException {

    int start = source.getIndex();
    source.adjustIndex(9);
    AttributeSet attributes = getActionAttributes(path, source, true);
    s_manager.validate(path, source, "jsp:param action", start, "jsp:param", attributes);
    String parentTag = parent.getTagName();
    if (parentTag.equals("jsp:include") || parentTag.equals("jsp:forward") || parentTag.equals("jsp:params")) {
      if (source.isString("/>")) {
        Element node = document.createElement("jsp:param");
        attributes.set(node);
        parent.appendChild(node);
        source.adjustIndex(2);
        source.setOffset(); // reset
      } else {
        throw new TranslatorException(CLASS, MESSAGE_OPEN_JSP_PARAM, source.getLineAndOffsetAt(start), path);
      }
    } else {
      throw new TranslatorException(CLASS, MESSAGE_JSP_PARAM_CANT_BE_CHILD, source.getLineAndOffsetAt(start), path,
          parentTag);
    }
  }

  /**
   * type must be bean or applet, code and codebase are required, and height and width may be
   * request-time values; the body is scanned for jsp:params and jsp:fallback.
   */
  protected void appendPlugin(String path, JspSource source, Document document, Element parent)
      throws TranslatorException, PageEncodingChangedException {

    int start = source.getIndex();
    source.adjustIndex(10);
    AttributeSet attributes = getActionAttributes(path, source, true);
    s_manager.validate(path, source, "jsp:plugin action", start, "jsp:plugin", attributes);
    Element node = document.createElement("jsp:plugin");
    attributes.set(node);
    parent.appendChild(node);
    if (source.isChar('>')) {
      // for non-empty Jsp actions
      source.adjustIndex(1);
      source.setOffset(); // reset
      appendElements(path, source, document, node);
    } else {
      // for empty actions
      source.adjustIndex(2);
      source.setOffset(); // reset
    }
  }

  /**
   * Must sit directly under jsp:plugin and have a body. Validation against its empty table rejects
   * every attribute, so the new node never carries any.
   */
  protected void appendParams(String path, JspSource source, Document document, Element parent)
      throws TranslatorException, PageEncodingChangedException {

    int start = source.getIndex();
    source.adjustIndex(10);
    AttributeSet attributes = getActionAttributes(path, source, true);
    s_manager.validate(path, source, "jsp:params action", start, "jsp:params", attributes);
    String parentTag = parent.getTagName();
    if (parentTag.equals("jsp:plugin")) {
      if (source.isChar('>')) {
        Element node = document.createElement("jsp:params");
        parent.appendChild(node);
        source.adjustIndex(1);
        source.setOffset(); // reset
        appendElements(path, source, document, node);
      } else {
        throw new TranslatorException(CLASS, MESSAGE_OPEN_JSP_PARAMS, source.getLineAndOffsetAt(start), path);
      }
    } else {
      throw new TranslatorException(CLASS, MESSAGE_JSP_PARAMS_CANT_BE_CHILD, source.getLineAndOffsetAt(start), path,
          parentTag);
    }
  }

  /**
   * Same rules as appendParams, for jsp:fallback; unlike jsp:params its body may hold template
   * text, since jsp:fallback is not in s_templateTextFreeActions.
   */
  protected void appendFallback(String path, JspSource source, Document document, Element parent)
      throws TranslatorException, PageEncodingChangedException {

    int start = source.getIndex();
    source.adjustIndex(12);
    AttributeSet attributes = getActionAttributes(path, source, true);
    s_manager.validate(path, source, "jsp:fallback action", start, "jsp:fallback", attributes);
    String parentTag = parent.getTagName();
    if (parentTag.equals("jsp:plugin")) {
      if (source.isChar('>')) {
        Element node = document.createElement("jsp:fallback");
        parent.appendChild(node);
        source.adjustIndex(1);
        source.setOffset(); // reset
        appendElements(path, source, document, node);
      } else {
        throw new TranslatorException(CLASS, MESSAGE_OPEN_JSP_FALLBACK, source.getLineAndOffsetAt(start), path);
      }
    } else {
      throw new TranslatorException(CLASS, MESSAGE_JSP_FALLBACK_CANT_BE_CHILD, source.getLineAndOffsetAt(start), path,
          parentTag);
    }
  }

  /**
   * A URI without a colon is treated as a bare name and given the urn:jsptld: scheme, so "mytags"
   * becomes "urn:jsptld:mytags"; a value containing a colon, or null, is returned as is.
   */
  protected String canonicalizeURI(String uri) {
    if (uri != null && uri.indexOf(":") <= -1) {
      uri = "urn:jsptld:" + uri;
    }

    return uri;
  }

  /**
   * Reads name=value pairs of a directive until the element close. Each value must be at least two
   * characters long and end with the character it starts with, so 'a' and "a" pass while an
   * unterminated "a is rejected. The stored index is where the name starts, used for later error
   * positions; values are unquoted before storing, and a repeated name is an error.
   */
  protected AttributeSet getElementAttributes(String path, JspSource source) throws TranslatorException {

    AttributeSet set = new AttributeSet();
    int index;
    do {
      source.skipWhitespace();
      if (!source.isElementClose()) {
        index = source.getIndex();
        String name = source.getAttributeName();
        if (name != null) {
          source.adjustIndex(name.length());
          source.skipWhitespace();
          if (source.isChar('=')) {
            source.adjustIndex(1);
            source.skipWhitespace();
            String value = source.getAttributeValue();
            if (value != null) {
              int length = value.length();
              if (length > 1 && value.endsWith(value.substring(0, 1))) {
                if (!set.has(name)) {
                  set.put(new Attribute(name, unquoteAttribute(value), index));
                  source.adjustIndex(length);
                } else {
                  throw new TranslatorException(CLASS, MESSAGE_DUPLICATE_ATTRIBUTE, value, source.getLineAndOffset(),
                      path);
                }
              } else {
                throw new TranslatorException(CLASS, MESSAGE_INVALID_ATTRIBUTE_VALUE, value, source.getLineAndOffset(),
                    path);
              }
            } else {
              throw new TranslatorException(CLASS, MESSAGE_MISSING_ATTRIBUTE_VALUE, source.getLineAndOffset(), path);
            }
          } else {
            throw new TranslatorException(CLASS, MESSAGE_MISSING_EQUAL, source.getLineAndOffset(), path);
          }
        } else {
          throw new TranslatorException(CLASS, MESSAGE_MISSING_ATTRIBUTE_NAME, source.getLineAndOffset(), path);
        }
      }
    } while (!source.isElementClose());

    return set;
  }

  /**
   * Same loop for action tags, stopping at the action close. The stored value is unquoted and may
   * come out in the request-time form %=...% that validation checks.
   */
  protected AttributeSet getActionAttributes(String path, JspSource source, boolean failOnDuplicateNonRequestTime)
      throws TranslatorException {
    AttributeSet set = new AttributeSet();
    int index;
    do {
      source.skipWhitespace();
      if (!source.isActionClose()) {
        index = source.getIndex();
        String name = source.getAttributeName();
        if (name != null) {
          source.adjustIndex(name.length());
          source.skipWhitespace();
          if (source.isChar('=')) {
            source.adjustIndex(1);
            source.skipWhitespace();
            String value = source.getAttributeValue();
            if (value != null) {
              int length = value.length();
              if (!set.has(name)) {
                set.put(new Attribute(name, unquoteAttribute(value), index));
                source.adjustIndex(length);
              } else {
                throw new TranslatorException(CLASS, MESSAGE_DUPLICATE_ATTRIBUTE, value, source.getLineAndOffset(),
                    path);
              }
            } else {
              throw new TranslatorException(CLASS, MESSAGE_MISSING_ATTRIBUTE_VALUE, source.getLineAndOffset(), path);
            }
          } else {
            throw new TranslatorException(CLASS, MESSAGE_MISSING_EQUAL, source.getLineAndOffset(), path);
          }
        } else {
          throw new TranslatorException(CLASS, MESSAGE_MISSING_ATTRIBUTE_NAME, source.getLineAndOffset(), path);
        }
      }
    } while (!source.isActionClose());

    return set;
  }

  /**
   * Replaces each escaped %\> with %>, so a%\>b becomes a%>b; text without that sequence is
   * returned as is. The i < length - 2 guard keeps i + 2 inside the string.
   */
  protected String unquoteScriptingElement(String content) {
    if (content.indexOf("%\\>") >= 0) {
      int length = content.length();
      StringBuffer buffer = new StringBuffer(length);
      for (int i = 0; i < length; i++) {
        char ch = content.charAt(i);
        switch (ch) {
          case '%':
            if (i < length - 2 && content.charAt(i + 1) == '\\' && content.charAt(i + 2) == '>') {
              buffer.append("%>");
              i += 2;
            } else {
              buffer.append(ch);
            }
            break;
          default:
            buffer.append(ch);
        }
      }
      content = buffer.toString();
    }

    return content;
  }

  /**
   * Replaces each escaped <\% with <% the same way, so x<\%y becomes x<%y.
   */
  protected String unquoteTemplateText(String content) {
    if (content.indexOf("<\\%") >= 0) {
      int length = content.length();
      StringBuffer buffer = new StringBuffer(length);
      for (int i = 0; i < length; i++) {
        char ch = content.charAt(i);
        switch (ch) {
          case '<':
            if (i < length - 2 && content.charAt(i + 1) == '\\' && content.charAt(i + 2) == '%') {
              buffer.append("<%");
              i += 2;
            } else {
              buffer.append(ch);
            }
            break;
          default:
            buffer.append(ch);
        }
      }
      content = buffer.toString();
    }

    return content;
  }

  /**
   * Strips the surrounding quotes and undoes the escapes \\, \', \", <\% and %\>. When the text
   * has no backslash after its first character it simply drops the first and last characters.
   * Example: 'it\'s' becomes it's. Finally a value of the form <%=expr%> is cut to %=expr%, the
   * form Attribute.isRequestTime recognises.
   */
  protected String unquoteAttribute(String content) {
    String result = null;
    int length = content.length();
    if (content.indexOf('\\') > 0) {
      // length now excludes the closing quote, and the loop starts at 1 to skip the opening one.
      length--;
      StringBuffer buffer = new StringBuffer(length);
      for (int i = 1; i < length; i++) {
        char ch = content.charAt(i);
        switch (ch) {
          case '\\':
            // A backslash before any character other than \, ' or " is kept, and that character is
            // appended on the next pass, so \n stays as two characters.
            if (i < (length - 1)) {
              switch (content.charAt(i + 1)) {
                case '\\':
                  i++;
                  break;
                case '\'':
                  ch = '\'';
                  i++;
                  break;
                case '"':
                  ch = '\"';
                  i++;
                  break;
              }
            }
            buffer.append(ch);
            break;
          case '<':
            if (i < length - 2 && content.charAt(i + 1) == '\\' && content.charAt(i + 2) == '%') {
              buffer.append("<%");
              i += 2;
            } else {
              buffer.append(ch);
            }
            break;
          case '%':
            if (i < length - 2 && content.charAt(i + 1) == '\\' && content.charAt(i + 2) == '>') {
              buffer.append("%>");
              i += 2;
            } else {
              buffer.append(ch);
            }
            break;
          default:
            buffer.append(ch);
        }
      }
      result = buffer.toString();
    } else {
      result = content.substring(1, length - 1);
    }
    // Example: <%= user.getName() %> becomes %= user.getName() %.
    if (result.startsWith("<%=") && result.endsWith("%>")) {
      result = result.substring(1, result.length() - 1);
    }

    return result;
  }

  /**
   * Same test as Attribute.isRequestTime, applied to a value already unquoted by unquoteAttribute.
   */
  protected boolean isRequestTimeAttribute(String attributeValue) {
    return attributeValue.startsWith("%=") && attributeValue.endsWith("%");
  }

  public String toString() {
    return getClass().getName();
  }

  /**
   * Page encoding in effect after the last translation, including any value a page directive set.
   */
  public String getPageEncoding() {
    return m_pageEncoding;
  }

  /**
   * Charset in effect after the last translation, ISO-8859-1 unless contentType named one.
   */
  public String getCharEncoding() {
    return m_charEncoding;
  }

  /**
   * Class defining the full set of available attribute names for all the elements in the JSP specification.
   * 
   * @see AttributeMap
   * @see AttributeDescriptor
   */

  private static class AttributeManager {

    private HashMap m_maps;

    public AttributeManager() {
      m_maps = new HashMap();
    }

    public int size() {
      return m_maps.size();
    }

    public void clear() {
      m_maps.clear();
    }

    /**
     * Creates the tag's map on first use, so descriptors for one tag can be added one at a time.
     */
    public void put(String tagName, AttributeDescriptor descriptor) {
      AttributeMap map = get(tagName);
      if (map == null) {
        map = new AttributeMap(tagName);
        put(map);
      }
      map.put(descriptor);
    }

    /**
     * Replaces any existing map registered under the same tag name.
     */
    public void put(AttributeMap map) {
      m_maps.put(map.getTagName(), map);
    }

    public AttributeMap get(String tagName) {
      return (AttributeMap) m_maps.get(tagName);
    }

    public boolean has(String tagName) {
      return m_maps.containsKey(tagName);
    }

    public Iterator keys() {
      return m_maps.keySet().iterator();
    }

    /**
     * Tags without a registered map, such as custom actions, pass without checks.
     */
    public void validate(String resource, JspSource source, String context, int contextOffset, String tagName,
        AttributeSet attributes) throws TranslatorException {
      AttributeMap map = get(tagName);
      if (map != null) {
        map.validate(resource, source, context, contextOffset, attributes);
      }
    }

    public String toString() {
      StringBuffer buffer = new StringBuffer();
      buffer.append(getClass().getName());
      buffer.append("[maps=");
      buffer.append(m_maps);
      buffer.append("]");
      return buffer.toString();
    }

  }

  /**
   * Class defining the full set of available attribute names for a JSP element.
   * 
   * @see AttributeDescriptor
   */

  private static class AttributeMap {

    /**
     * Shadows the outer CLASS, so validation errors name AttributeMap as their source.
     */
    private static final String CLASS = AttributeMap.class.getName();

    private String m_tagName;

    private HashMap m_descriptors;

    public AttributeMap(String tagName) {
      m_tagName = tagName;
      m_descriptors = new HashMap();
    }

    public String getTagName() {
      return m_tagName;
    }

    public int size() {
      return m_descriptors.size();
    }

    public void clear() {
      m_descriptors.clear();
    }

    public void put(AttributeDescriptor descriptor) {
      m_descriptors.put(descriptor.getName(), descriptor);
    }

    public AttributeDescriptor get(String name) {
      return (AttributeDescriptor) m_descriptors.get(name);
    }

    public boolean has(String name) {
      return m_descriptors.containsKey(name);
    }

    public Iterator keys() {
      return m_descriptors.keySet().iterator();
    }

    /**
     * First, each known attribute is checked: a request-time value must be allowed, a literal
     * value must be one of the listed values, and a missing required attribute is reported at
     * contextOffset. Descriptors are visited in HashMap order, so which of several faults is
     * reported first is not fixed. Then each given attribute is checked in source order, and a
     * name the tag does not know is rejected. Example: jsp:include with flush="yes" fails on
     * flush.
     */
    public void validate(String resource, JspSource source, String context, int contextOffset, AttributeSet attributes)
        throws TranslatorException {
      String name;
      AttributeDescriptor descriptor;
      Attribute attribute;
      Iterator iter = keys();
      while (iter.hasNext()) {
        name = (String) iter.next();
        descriptor = get(name);
        attribute = attributes.get(name);
        if (attribute != null) {
          // Request-time values skip the allowed-values check.
          if (attribute.isRequestTime()) {
            if (!descriptor.isRequestTimeAllowed()) {
              throw new TranslatorException(CLASS, MESSAGE_INVALID_REQUEST_TIME, name, source
                  .getLineAndOffsetAt(attribute.getIndex()), resource, context);
            }
          } else {
            String value = attribute.getValue();
            if (!descriptor.isValidValue(value)) {
              throw new TranslatorException(CLASS, MESSAGE_INVALID_ATTRIBUTE_VALUE_FOR, value, name, source
                  .getLineAndOffsetAt(attribute.getIndex()), resource);
            }
          }
        } else if (descriptor.isRequired()) {
          throw new TranslatorException(CLASS, MESSAGE_MISSING_ATTRIBUTE_VALUE_FOR, name, context, source
              .getLineAndOffsetAt(contextOffset), resource);
        }
      }

      iter = attributes.keys();
      while (iter.hasNext()) {
        name = (String) iter.next();
        attribute = attributes.get(name);
        if (!has(name)) {
          throw new TranslatorException(CLASS, MESSAGE_INVALID_ATTRIBUTE_FOR, name, source.getLineAndOffsetAt(attribute
              .getIndex()), resource, context);
        }
      }
    }

    public String toString() {
      StringBuffer buffer = new StringBuffer();
      buffer.append(getClass().getName());
      buffer.append("[descriptors=");
      buffer.append(m_descriptors);
      buffer.append("]");
      return buffer.toString();
    }

  }

  /**
   * Class describing the properties of an attribute within a JSP element.
   */

  private static class AttributeDescriptor {

    private String m_name;

    private boolean m_required;

    private boolean m_requestTimeAllowed;

    private String[] m_values;

    public AttributeDescriptor(String name, boolean required, boolean requestTimeAllowed, String[] values) {
      m_name = name;
      m_required = required;
      m_requestTimeAllowed = requestTimeAllowed;
      m_values = values;
    }

    public AttributeDescriptor(String name, boolean required, boolean requestTimeAllowed) {
      this(name, required, requestTimeAllowed, null);
    }

    public String getName() {
      return m_name;
    }

    /**
     * Returns true if the attribute value is required.
     * 
     * @return <true> if the attribute value is required.
     */
    public boolean isRequired() {
      return m_required;
    }

    public boolean isRequestTimeAllowed() {
      return m_requestTimeAllowed;
    }

    /**
     * With no list, or an empty one, any value passes; otherwise the value must equal one entry
     * exactly, case included, and null matches nothing.
     */
    public boolean isValidValue(String value) {
      boolean valid = true;
      if (m_values != null && m_values.length > 0) {
        valid = false;
        int i = 0;
        while (i < m_values.length && !valid) {
          valid = m_values[i].equals(value);
          i++;
        }
      }
      return valid;
    }

    public String toString() {
      StringBuffer buffer = new StringBuffer();
      buffer.append(getClass().getName());
      buffer.append("[name=");
      buffer.append(getName());
      buffer.append(", required=");
      buffer.append(isRequired());
      buffer.append(", requestTimeAllowed=");
      buffer.append(isRequestTimeAllowed());
      buffer.append("]");
      return buffer.toString();
    }

  }

  /**
   * Class defining the set of attributes found in a JSP element in the jsp document.
   * 
   * @see Attribute
   */

  private static class AttributeSet {

    /**
     * Attributes by name, for lookup.
     */
    private HashMap m_attributes;

    /**
     * Names in first-insertion order, so set writes attributes to the element, and validate
     * reports unknown ones, in source order; putting an existing name again replaces its value but
     * keeps its place.
     */
    private ArrayList m_keys;

    public AttributeSet() {
      m_attributes = new HashMap();
      m_keys = new ArrayList();
    }

    public int size() {
      return m_attributes.size();
    }

    public void clear() {
      m_attributes.clear();
      m_keys.clear();
    }

    public void put(Attribute attribute) {
      String name = attribute.getName();
      m_attributes.put(name, attribute);
      if (!m_keys.contains(name)) {
        m_keys.add(name);
      }
    }

    public Attribute get(String name) {
      return (Attribute) m_attributes.get(name);
    }

    public boolean has(String name) {
      return m_attributes.containsKey(name);
    }

    /**
     * Returns null when the attribute is absent, which callers use to tell optional attributes
     * apart.
     */
    public String value(String name) {
      String value = null;
      Attribute attribute = get(name);
      if (attribute != null) {
        value = attribute.getValue();
      }
      return value;
    }

    public Iterator keys() {
      return m_keys.iterator();
    }

    /**
     * Copies each attribute onto element as a plain DOM attribute, in source order.
     */
    public void set(Element element) {
      String name;
      Attribute attribute;

      Iterator iter = keys();
      while (iter.hasNext()) {
        name = (String) iter.next();
        attribute = get(name);
        element.setAttribute(attribute.getName(), attribute.getValue());
      }
    }

    public String toString() {
      StringBuffer buffer = new StringBuffer();
      buffer.append(getClass().getName());
      buffer.append("[attributes=");
      buffer.append(m_attributes);
      buffer.append("]");
      return buffer.toString();
    }

  }

  /**
   * Class describing an attribute within a JSP element.
   */

  private static class Attribute {

    private String m_name;

    private String m_value;

    /**
     * Source position where the attribute's name starts, used to locate errors about this
     * attribute.
     */
    private int m_index;

    public Attribute(String name, String value, int index) {
      m_name = name;
      m_value = value;
      m_index = index;
    }

    public String getName() {
      return m_name;
    }

    public String getValue() {
      return m_value;
    }

    public int getIndex() {
      return m_index;
    }

    /**
     * True for values that unquoteAttribute derived from <%=...%>, such as %= x %.
     */
    public boolean isRequestTime() {
      return m_value.startsWith("%=") && m_value.endsWith("%");
    }

    public String toString() {
      StringBuffer buffer = new StringBuffer();
      buffer.append(getClass().getName());
      buffer.append("[name=");
      buffer.append(getName());
      buffer.append(", value=");
      buffer.append(getValue());
      buffer.append(",index=");
      buffer.append(getIndex());
      buffer.append("]");
      return buffer.toString();

    }

  }

}
