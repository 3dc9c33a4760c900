package com.hp.mwlabs.j2ee.containers.servlet.jsp.tagext;

import com.hp.mw.common.lang.LocalizedIllegalArgumentException;
import com.hp.mwlabs.j2ee.containers.servlet.jsp.JspContainerRuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;
import javax.servlet.jsp.tagext.TagLibraryValidator;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.VariableInfo;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * Implementation of tag library info objects.
 */
public final class TagLibraryInfoImpl extends TagLibraryInfo {
    /**
     * Fully-qualified class name.
     */
    public static final String CLASS = TagLibraryInfoImpl.class.getName();

    /** Exception message that indicates that the TLD root element was not taglib. */
    private static final String MESSAGE_INVALID_TYPE = "invalidType";

    /** Exception message that indicates that the child element of a given type was invalid. */
    private static final String MESSAGE_INVALID_ELEMENT = "invalidElement";

    /** Exception message that indicates that the PCDATA of a given element was not present. */
    private static final String MESSAGE_MISSING_PCDATA = "missingPCDATA";

    /** Exception message that indicates that multiple occurrences of a given element were not allowed. */
    private static final String MESSAGE_MULTIPLE_ELEMENTS = "multipleElements";

    /** Exception message that indicates that a required element was missing. */
    private static final String MESSAGE_MISSING_ELEMENT = "missingElement";

    /** Exception message that indicates that a required class could not be loaded. */
    private static final String MESSAGE_NO_LOAD = "noLoad";

    /** Exception message that indicates that a required class was not extended. */
    private static final String MESSAGE_NOT_EXTEND = "notExtend";

    /** Exception message that indicates that a required interface was not implemented. */
    private static final String MESSAGE_NOT_IMPLEMENT = "notImplement";

    /** Exception message that indicates that a required class could not be instantiated. */
    private static final String MESSAGE_NO_INSTANTIATE = "noInstantiate";

    /**
     * Exception message that indicates that multiple validator initialization parameters with the same initialization
     * name were specified.
     */
    private static final String MESSAGE_DUPLICATE_INIT = "duplicateInit";

    /** Exception message that indicates an invalid body content type. */
    private static final String MESSAGE_INVALID_BODY = "invalidBody";

    /** Exception message that indicates multiple taglib definitions with the same tag name were specified. */
    private static final String MESSAGE_DUPLICATE_TAG = "duplicateTag";

    /** Excepion message that indicates an invalid required field value. */
    private static final String MESSAGE_INVALID_REQUIRED_VALUE = "invalidRequiredValue";

    /** Exception message that indicates an invalid rtexprvalue field value. */
    private static final String MESSAGE_INVALID_RT_VALUE = "invalidRtValue";

    /** Exception message that indicates an attribute type that does not fit its rtexprvalue setting. */
    private static final String MESSAGE_RT_TYPE_MISMATCH = "rtTypeMismatch";

    /** Exception message that indicates an duplicate attribute name. */
    private static final String MESSAGE_DUPLICATE_ATTRIBUTE = "duplicateAttribute";

    /** Exception message that indicates a variable element with neither of its name elements. */
    private static final String MESSAGE_MISSING_ELEMENT_XOR = "missingElementXor";

    /** Exception message that indicates an invalid (redundant) variable element. */
    private static final String MESSAGE_REDUNDANT_VARIABLE_NAME = "redundantVariableName";

    /** Exception message that indicates an variable name conflict. */
    private static final String MESSAGE_DUPLICATE_VARIABLE = "duplicateVariable";

    /** Exception message that indicates an variable name conflict from name from an attribute. */
    private static final String MESSAGE_DUPLICATE_VARIABLE_FROM_ATTRIBUTE = "duplicateVariableFromAttr";

    /**
     * The prefix that wasssociated with the taglib directive.
     */
    private String m_prefix;

    /**
     * The URI that was associated with the taglib directive.
     */
    private String m_uri;

    /**
     * The tag library version in the taglibrary.
     */
    private String m_tagLibraryVersion;

    /**
     * The JSP version of the taglibrary.
     */
    private String m_jspVersion;

    /**
     * The short name of the taglibrary.
     */
    private String m_shortName;

    /**
     * The reliable URI of the taglibrary.
     */
    private String m_reliableURN;

    /**
     * The display name of the taglibrary.
     */
    private String m_displayName;

    /**
     * The small icon file name of the taglibrary.
     */
    private String m_smallIcon;

    /**
     * The large icon file name of the taglibrary.
     */
    private String m_largeIcon;

    /**
     * The description of the taglibrary.
     */
    private String m_description;

    /**
     * The validator class of the taglibrary.
     */
    private Class m_validatorClass;

    /**
     * The list of event listener classes of the taglibrary.
     */
    private ArrayList m_listeners;

    /**
     * The list of validator initialization parameters.
     */
    private HashMap m_validatorInitParameters;

    /**
     * The array of tags defined in the tag library.
     */
    private TagInfo[] m_tags;

    /**
     * The TLD constants associated with this tag library instance.
     */
    private TLDConstants m_TLDConstants;

    /**
     * Constructor for creating an instance of TagLibraryInfo for a given uri.
     * 
     * @param prefix the prefix name
     * @param uri the URI to the tag library to process
     */
    public TagLibraryInfoImpl(String prefix, String uri, JspContainerRuntimeEnvironment environment)
            throws MalformedURLException, ParserConfigurationException, IOException, SAXException,
            IllegalArgumentException {
        // The base class keeps its own copies of prefix and uri. m_prefix and m_uri hold the same
        // values.
        super(prefix, uri);
        // -----------------------------------------------
        // Initialize other fields to their default values
        // -----------------------------------------------
        m_prefix = prefix;
        m_uri = uri;
        m_tagLibraryVersion = null;
        m_jspVersion = null;
        m_shortName = null;
        m_reliableURN = null;
        m_displayName = null;
        m_smallIcon = null;
        m_largeIcon = null;
        m_description = null;
        m_validatorClass = null;
        m_validatorInitParameters = null;
        m_tags = null;
        // The listener list is created before parsing because processListener appends to it. The
        // other fields stay null unless the TLD supplies them.
        m_listeners = new ArrayList();
        // ---------------------------------
        // Process the XML document provided
        // ---------------------------------
        parseTLD(uri, environment);
    }

    /**
     * Parse the TLD associated with the tag library.
     * 
     * @param tldURI the URI of the TLD
     * @exception MalformedURLException if the URL passed was malformed
     * @exception ParserConfigurationException if an error occurs in setting up the parser
     * @exception IOException if an occurs parsing the document
     * @exception SAXException if an occurs parsing the document
     * @exception IllegalArgumentException if an error occurs in validating the TLD
     */
    protected final void parseTLD(String tldURI, JspContainerRuntimeEnvironment environment)
            throws MalformedURLException, ParserConfigurationException, IOException, SAXException {
        // --------------------------------------
        // Create the URL required to parse the
        // XML document
        // --------------------------------------
        URL tldURL = new URL("tld:" + tldURI);
        // ----------------------------
        // Setup to parse the document
        // ----------------------------
        DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
        // ----------------------------------------------------------
        // Allow Java encoding names in the XML encoding declaration
        // ----------------------------------------------------------
        documentFactory.setAttribute("http://apache.org/xml/features/allow-java-encodings", new Boolean(true));
        // DocumentBuilderFactory.setAttribute above throws IllegalArgumentException when the
        // underlying parser does not recognise the Xerces attribute name. Configuration therefore
        // depends on that parser being in use.
        DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
        // Without an environment or resolver, the parser's default entity resolution is used for
        // external DTD references.
        if (null != environment) {
            if (null != environment.getEntityResolver()) {
                // ---------------------------------------------------
                // Resolve entities through the container's resolver
                // ---------------------------------------------------
                documentBuilder.setEntityResolver(environment.getEntityResolver());
            }
        }
        // --------------------
        // Open up a stream on
        // the passed TLD
        // --------------------
        InputStream inputStream = tldURL.openStream();
        // ----------------------------
        // Read in the XML document
        // ----------------------------
        Document tldDoc;
        // The stream is closed in finally, so it is released even when parsing throws.
        try {
            tldDoc = documentBuilder.parse(inputStream);
        } finally {
            inputStream.close();
        }
        // --------------------
        // IMPORTANT! Determine
        // the JSP Version
        // --------------------
        setTLDConstants(TLDConstants.getTLDConstants(tldDoc));
        // --------------------------
        // Get the tablib root element
        // --------------------------
        Element tldRoot = tldDoc.getDocumentElement();
        // m_TLDConstants must be set before this point. Every element name below, the root name
        // included, comes from the version-specific constants chosen from the parsed document.
        String tldRootName = tldRoot.getTagName();
        if (tldRootName.equals(m_TLDConstants.TAG_TAGLIB)) {
            // ---------------------------
            // Process the child elements
            // ---------------------------
            NodeList childNodes = tldRoot.getChildNodes();
            ArrayList tagList = new ArrayList();
            // Whitespace, comment and processing-instruction nodes between elements are skipped.
            // Any unexpected element aborts parsing.
            for (int i = 0; i < childNodes.getLength(); i++) {
                // ---------------------
                // Get the current node
                // ---------------------
                Node curChild = childNodes.item(i);
                // ----------------------
                // Only elements are
                // processed
                // ----------------------
                if (curChild.getNodeType() == Node.ELEMENT_NODE) {
                    // --------------------------------
                    // Get the current child element
                    // --------------------------------
                    Element curChildElement = (Element) curChild;
                    String curElementName = curChildElement.getTagName();
                    if (curElementName.equals(m_TLDConstants.TAG_TLIB_VERSION)) {
                        // Passing the current field value makes a second non-empty occurrence of
                        // the element throw MESSAGE_MULTIPLE_ELEMENTS.
                        m_tagLibraryVersion = processElementText(curChildElement, m_tagLibraryVersion);
                    } else if (curElementName.equals(m_TLDConstants.TAG_JSP_VERSION)) {
                        m_jspVersion = processElementText(curChildElement, m_jspVersion);
                    } else if (curElementName.equals(m_TLDConstants.TAG_SHORT_NAME)) {
                        m_shortName = processElementText(curChildElement, m_shortName);
                    } else if (curElementName.equals(m_TLDConstants.TAG_URI)) {
                        // The uri, display-name, icons and description may be empty. Only
                        // tlib-version, jsp-version and short-name require text.
                        m_reliableURN = processElementText(curChildElement, m_reliableURN, false);
                    } else if (curElementName.equals(m_TLDConstants.TAG_DISPLAY_NAME)) {
                        m_displayName = processElementText(curChildElement, m_displayName, false);
                    } else if (curElementName.equals(m_TLDConstants.TAG_SMALL_ICON)) {
                        m_smallIcon = processElementText(curChildElement, m_smallIcon, false);
                    } else if (curElementName.equals(m_TLDConstants.TAG_LARGE_ICON)) {
                        m_largeIcon = processElementText(curChildElement, m_largeIcon, false);
                    } else if (curElementName.equals(m_TLDConstants.TAG_DESCRIPTION)) {
                        m_description = processElementText(curChildElement, m_description, false);
                    } else if (curElementName.equals(m_TLDConstants.TAG_VALIDATOR)) {
                        processValidator(curChildElement);
                    } else if (curElementName.equals(m_TLDConstants.TAG_LISTENER)) {
                        processListener(curChildElement);
                    } else if (curElementName.equals(m_TLDConstants.TAG_TAG)) {
                        processTag(curChildElement, tagList);
                    } else {
                        // --------------
                        // Invalid child
                        // element
                        // --------------
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_ELEMENT, curElementName,
                                m_TLDConstants.TAG_TAGLIB);
                    }
                }
            }
            // --------------------------------
            // Validate that required elements
            // were found
            // --------------------------------
            if (null == m_tagLibraryVersion) {
                // tlib-version is always required. jsp-version may be omitted only for
                // TLDConstants11 documents, and at least one tag element must be present. Checks
                // run in this order, so only the first missing item is reported.
                throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT,
                        m_TLDConstants.TAG_TLIB_VERSION, m_TLDConstants.TAG_TAGLIB);
            } else if (null == m_jspVersion && !(m_TLDConstants instanceof TLDConstants11)) {
                throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT,
                        m_TLDConstants.TAG_JSP_VERSION, m_TLDConstants.TAG_TAGLIB);
            } else if (tagList.size() <= 0) {
                throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT, m_TLDConstants.TAG_TAG,
                        m_TLDConstants.TAG_TAGLIB);
            } else {
                // ----------
                // Set m_tags
                // ----------
                m_tags = new TagInfo[tagList.size()];
                // Tags keep document order. Duplicate names were already rejected in processTag,
                // so getTag's first match is the only match.
                for (int i = 0; i < m_tags.length; i++) {
                    m_tags[i] = (TagInfo) tagList.get(i);
                }
            }
        } else {
            // -----------------
            // failed to find
            // tablib element
            // -----------------
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_TYPE, tldURI, tldRootName);
        }
    }

    /**
     * Helper method for processing the validator element.
     * 
     * @value validatorElement the validator element representing the taglibrary validator
     * @exception IllegalArgumentException if an error occurs in validating the TLD
     */
    protected final void processValidator(Element validatorElement) {
        // -------------------------------
        // Create temporary storage to
        // contain the validator properties
        // found
        // -------------------------------
        String className = null;
        // Parameters are collected locally and stored on the instance only after the validator
        // class has loaded and type-checked.
        HashMap initParameters = new HashMap();
        // ----------------------------------
        // Loop through child nodes and
        // obtain the validators properties
        // ----------------------------------
        NodeList childNodes = validatorElement.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node curChild = childNodes.item(i);
            // ----------------------------
            // If its element we process it
            // ----------------------------
            if (curChild.getNodeType() == Node.ELEMENT_NODE) {
                // ----------------------------------------
                // Determine what kind of validator child
                // element exists
                // ----------------------------------------
                Element curElement = (Element) curChild;
                String curElementName = curElement.getTagName();
                if (curElementName.equals(m_TLDConstants.TAG_VALIDATOR_CLASS)) {
                    className = processElementText(curElement, className);
                } else if (curElementName.equals(m_TLDConstants.TAG_INIT_PARAM)) {
                    processInitParam(curElement, initParameters);
                } else if (!curElementName.equals(m_TLDConstants.TAG_DESCRIPTION)) {
                    // --------------
                    // Invalid child
                    // element
                    // --------------
                    throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_ELEMENT, curElementName,
                            m_TLDConstants.TAG_VALIDATOR);
                }
            }
        }
        // --------------------------------
        // Validate that required elements
        // were found
        // --------------------------------
        if (null == className) {
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT,
                    m_TLDConstants.TAG_VALIDATOR_CLASS, m_TLDConstants.TAG_VALIDATOR);
        }
        // ----------------------------------
        // Ensure the class represented
        // extends the required class
        // ----------------------------------
        Class tagValClass = null;
        try {
            // Passing true for initialization runs the class's static initializers now. Any
            // Throwable, including linkage errors and ExceptionInInitializerError, is reported as
            // a load failure that carries only the class name.
            tagValClass = Class.forName(className, true, getClassLoader());
        } catch (Throwable t) {
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NO_LOAD, className);
        }
        // isAssignableFrom accepts TagLibraryValidator itself as well as any subclass.
        if (TagLibraryValidator.class.isAssignableFrom(tagValClass)) {
            // A second validator element replaces the class stored by an earlier one.
            m_validatorClass = tagValClass;
        } else {
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NOT_EXTEND, className,TagLibraryValidator.class.getName());
        }
        // --------------------------
        // We have all the data
        // necessary to declare an
        // instance
        // --------------------------
        if (initParameters.size() > 0) {
            m_validatorInitParameters = initParameters;
        }
    }

    /**
     * Helper method for processing a tag library listener.
     * 
     * @value listenerElement the listener element representing the taglibrary listener
     * @exception IllegalArgumentException if an error occurs in validating the TLD
     */
    protected final void processListener(Element listenerElement) {
        // ------------------------------------
        // Loop through and find the
        // required listener-class name
        // ------------------------------------
        String listenerClass = null;
        NodeList childNodes = listenerElement.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node curChild = childNodes.item(i);
            if (curChild.getNodeType() == Node.ELEMENT_NODE) {
                Element curChildElement = (Element) curChild;
                // Unlike the other nested elements, a listener allows no description child:
                // anything but listener-class is rejected.
                String curElementName = curChildElement.getTagName();
                if (curElementName.equals(m_TLDConstants.TAG_LISTENER_CLASS)) {
                    listenerClass = processElementText(curChildElement, listenerClass);
                } else {
                    // --------------
                    // Invalid child
                    // element
                    // --------------
                    throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_ELEMENT, curElementName,
                            m_TLDConstants.TAG_LISTENER);
                }
            }
        }
        // ------------------------------
        // Validate the required field
        // was found and add it the list
        // of listeners
        // ------------------------------
        if (null != listenerClass) {
            // Only the class name is stored. Listener classes are never loaded or checked here.
            m_listeners.add(listenerClass);
        } else {
            // ----------------------------
            // important field not found
            // ----------------------------
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT,
                    m_TLDConstants.TAG_LISTENER_CLASS, m_TLDConstants.TAG_LISTENER);
        }
    }

    /**
     * Helper method for processing the init-param element that applies to a taglibrary validator.
     * 
     * @value initParamElement the init-param element to process
     * @param paramTable the destination table which recieves the init-param name/value pair that was read.
     * @exception IllegalArgumentException if an error occurs in validating the TLD
     */
    protected final void processInitParam(Element initParamElement, HashMap paramTable) {
        // -------------------------------
        // Create temporary storage to
        // contain the init-param properties
        // found
        // -------------------------------
        String paramName = null;
        String paramValue = null;
        // ----------------------------------
        // Loop through child nodes and
        // obtain the properties
        // ----------------------------------
        NodeList childNodes = initParamElement.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node curChild = childNodes.item(i);
            // ----------------------------
            // If its element we process it
            // ----------------------------
            if (curChild.getNodeType() == Node.ELEMENT_NODE) {
                // ----------------------------------------
                // Determine what kind of init-param child
                // element exists
                // ----------------------------------------
                Element curElement = (Element) curChild;
                String curElementName = curElement.getTagName();
                if (curElementName.equals(m_TLDConstants.TAG_PARAM_NAME)) {
                    paramName = processElementText(curElement, paramName);
                } else if (curElementName.equals(m_TLDConstants.TAG_PARAM_VALUE)) {
                    paramValue = processElementText(curElement, paramValue);
                } else if (!curElementName.equals(m_TLDConstants.TAG_DESCRIPTION)) {
                    // --------------
                    // Invalid child
                    // element
                    // --------------
                    throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_ELEMENT, curElementName,
                            m_TLDConstants.TAG_INIT_PARAM);
                }
            }
        }
        // --------------------------------
        // Validate that required elements
        // were found
        // --------------------------------
        if (null == paramName) {
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT, m_TLDConstants.TAG_PARAM_NAME,
                    m_TLDConstants.TAG_INIT_PARAM);
        } else if (null == paramValue) {
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT,
                    m_TLDConstants.TAG_PARAM_VALUE, m_TLDConstants.TAG_INIT_PARAM);
        } else if (paramTable.containsKey(paramName)) {
            // Parameter names must be unique within one validator. Name and value are both
            // required, and a missing name is reported before a missing value.
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_INIT, paramName);
        } else {
            paramTable.put(paramName, paramValue);
        }
    }

    /**
     * Helper method for processing the tag element that applies to a taglibrary.
     * 
     * @value tagElement the tag element representing the taglibrary tag
     * @exception IllegalArgumentException if an error occurs in validating the TLD
     */
    protected final void processTag(Element tagElement, ArrayList tagList) {
        // -------------------------------
        // Create temporary storage to
        // contain the tag properties
        // found
        // -------------------------------
        String tagName = null;
        String className = null;
        String tagExtraInfoClass = null;
        String bodyContentType = null;
        String displayName = null;
        String smallIcon = null;
        String largeIcon = null;
        String description = null;
        // ---------------------------
        // Default values applied to
        // tags that have omitted
        // tag properties
        // ---------------------------
        TagExtraInfo tei = null;
        TagAttributeInfo[] attrInfo = null;
        TagVariableInfo[] varInfo = null;
        // ---------------------------
        // Variables used to store
        // variable and attribute
        // definitions
        // ---------------------------
        ArrayList varList = new ArrayList();
        // Attributes and variables are collected per tag and checked for duplicates only within
        // this tag element.
        ArrayList attrList = new ArrayList();
        // ------------------------------
        // Loop through children elements
        // read in the tag properties
        // ------------------------------
        NodeList childNodes = tagElement.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node curChild = childNodes.item(i);
            // ----------------------------
            // If its element we process it
            // ----------------------------
            if (curChild.getNodeType() == Node.ELEMENT_NODE) {
                // --------------------------------
                // Get the current child element
                // --------------------------------
                Element curChildElement = (Element) curChild;
                String curElementName = curChildElement.getTagName();
                // ------------------
                // IMPORTANT!
                // map the element
                // name to TagInfo
                // constructor
                // -------------------
                if (curElementName.equals(m_TLDConstants.TAG_NAME)) {
                    tagName = processElementText(curChildElement, tagName);
                } else if (curElementName.equals(m_TLDConstants.TAG_TAG_CLASS)) {
                    className = processElementText(curChildElement, className);
                } else if (curElementName.equals(m_TLDConstants.TAG_TEI_CLASS)) {
                    // The tei-class element is optional. When it is absent, tei stays null and no
                    // class is loaded.
                    tagExtraInfoClass = processElementText(curChildElement, tagExtraInfoClass, false);
                } else if (curElementName.equals(m_TLDConstants.TAG_BODY_CONTENT)) {
                    bodyContentType = processElementText(curChildElement, bodyContentType, false);
                } else if (curElementName.equals(m_TLDConstants.TAG_DISPLAY_NAME)) {
                    displayName = processElementText(curChildElement, displayName, false);
                } else if (curElementName.equals(m_TLDConstants.TAG_SMALL_ICON)) {
                    smallIcon = processElementText(curChildElement, smallIcon, false);
                } else if (curElementName.equals(m_TLDConstants.TAG_LARGE_ICON)) {
                    largeIcon = processElementText(curChildElement, largeIcon, false);
                } else if (curElementName.equals(m_TLDConstants.TAG_DESCRIPTION)) {
                    description = processElementText(curChildElement, description, false);
                } else if (curElementName.equals(m_TLDConstants.TAG_VARIABLE)) {
                    processVariable(curChildElement, varList);
                } else if (curElementName.equals(m_TLDConstants.TAG_ATTRIBUTE)) {
                    processAttribute(curChildElement, attrList);
                } else {
                    // --------------
                    // Invalid child
                    // element
                    // --------------
                    throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_ELEMENT, curElementName,
                            m_TLDConstants.TAG_TAG);
                }
            }
        }
        // --------------------------------
        // Validate that required elements
        // were found
        // --------------------------------
        if (null == tagName) {
            // Name and tag-class are checked before any class loading, so a missing name is
            // reported even when the class also would not load.
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT, m_TLDConstants.TAG_NAME,
                    m_TLDConstants.TAG_TAG);
        } else if (null == className) {
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT,
                    m_TLDConstants.TAG_TAG_CLASS, m_TLDConstants.TAG_TAG);
        }
        // ----------------------------------
        // Ensure the class represented
        // implements the required interface
        // ----------------------------------
        Class tagClass = null;
        try {
            // The tag handler class is loaded and initialized through the thread's context loader,
            // with the same error mapping as the validator class.
            tagClass = Class.forName(className, true, getClassLoader());
        } catch (Throwable t) {
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NO_LOAD, className);
        }
        if (!Tag.class.isAssignableFrom(tagClass)) {
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NOT_IMPLEMENT, className,
                    Tag.class.getName());
        }
        // -----------------------------------
        // If a TagExtraInfo class was
        // declared we must make sure
        // of its type and instantiate an
        // instance
        // -----------------------------------
        if (null != tagExtraInfoClass) {
            Class teiClass = null;
            try {
                teiClass = Class.forName(tagExtraInfoClass, true, getClassLoader());
            } catch (Throwable t) {
                throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NO_LOAD, tagExtraInfoClass);
            }
            // The assignability check comes before instantiation, so the cast below cannot fail.
            if (!TagExtraInfo.class.isAssignableFrom(teiClass)) {
                throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NOT_EXTEND, tagExtraInfoClass,
                        TagExtraInfo.class.getName());
            }
            try {
                // This requires an accessible no-argument constructor. Any failure during
                // construction is reported with only the TagExtraInfo class name.
                tei = (TagExtraInfo) teiClass.newInstance();
            } catch (Throwable t) {
                throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NO_INSTANTIATE, tagExtraInfoClass);
            }
        }
        // ---------------------------------------
        // If there was no body content declared
        // used the default; which is JSP
        // ---------------------------------------
        if (null == bodyContentType) {
            // The value is validated case-insensitively but stored as written. A TLD value "jsp"
            // reaches TagInfo as "jsp", not as the BODY_CONTENT_JSP constant.
            bodyContentType = TagInfo.BODY_CONTENT_JSP;
        } else if (bodyContentType.equalsIgnoreCase(TagInfo.BODY_CONTENT_EMPTY)
                || bodyContentType.equalsIgnoreCase(TagInfo.BODY_CONTENT_JSP)
                || bodyContentType.equalsIgnoreCase(TagInfo.BODY_CONTENT_TAG_DEPENDENT)) {
        } else {
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_BODY, bodyContentType);
        }
        // ---------------------------------------------------
        // Validate that duplicate tags were not added
        // ---------------------------------------------------
        for (int i = 0; i < tagList.size(); i++) {
            // Each new tag is compared with every tag already parsed, so checking n tags costs on
            // the order of n squared comparisons. Names are compared case-sensitively.
            if (tagName.equals(((TagInfo) tagList.get(i)).getTagName())) {
                throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_TAG, tagName);
            }
        }
        // -------------------------------------------------------
        // Finally, construct the arrays for attributes and vars
        // -------------------------------------------------------
        if (attrList.size() > 0) {
            // With no attributes or variables, the arrays stay null and TagInfo receives null, not
            // an empty array.
            attrInfo = new TagAttributeInfo[attrList.size()];
            for (int i = 0; i < attrInfo.length; i++) {
                attrInfo[i] = (TagAttributeInfo) attrList.get(i);
            }
        }
        if (varList.size() > 0) {
            varInfo = new TagVariableInfo[varList.size()];
            for (int i = 0; i < varInfo.length; i++) {
                varInfo[i] = (TagVariableInfo) varList.get(i);
            }
        }
        // -------------------------------------------------------
        // Determine whether we should call the TagInfo
        // constructor for JSP 1.2 or JSP 1.1
        // -------------------------------------------------------
        TagInfo result;
        // TLDConstants11 selects the shorter TagInfo constructor. Display name, icons and
        // variables are parsed and validated for such TLDs, but they are not passed on.
        if (m_TLDConstants instanceof TLDConstants11) {
            result = new TagInfo(tagName, className, bodyContentType, description, this, tei, attrInfo);
        } else {
            result = new TagInfo(tagName, className, bodyContentType, description, this, tei, attrInfo, displayName,
                    smallIcon, largeIcon, varInfo);
        }
        // -------------
        // Add tag to
        // list
        // -------------
        tagList.add(result);
    }

    /**
     * Helper method for processing the variable elements that belong to a tag definition.
     * 
     * @value variableElement the variable element representing XMl taglib
     * @param variables the list to which any processed TagVariableInfo objects must be added to.
     * @exception IllegalArgumentException if an error occurs in validating the TLD
     */
    protected final void processVariable(Element variableElement, ArrayList variables) {
        // -------------------------------------
        // Create storage containers for parsed
        // values
        // -------------------------------------
        String nameGiven = null;
        String nameFromAttribute = null;
        String variableClass = null;
        String declare = null;
        String scope = null;
        // -----------------------------------
        // Loop through and process children
        // that are elements
        // -----------------------------------
        NodeList childNodes = variableElement.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node curChild = childNodes.item(i);
            if (curChild.getNodeType() == Node.ELEMENT_NODE) {
                // -----------------------------
                // Determine the kind of child
                // -----------------------------
                Element curChildElement = (Element) curChild;
                String curElementName = curChildElement.getTagName();
                if (curElementName.equals(m_TLDConstants.TAG_NAME_GIVEN)) {
                    nameGiven = processElementText(curChildElement, nameGiven);
                } else if (curElementName.equals(m_TLDConstants.TAG_NAME_FROM_ATTRIBUTE)) {
                    nameFromAttribute = processElementText(curChildElement, nameFromAttribute);
                } else if (curElementName.equals(m_TLDConstants.TAG_VARIABLE_CLASS)) {
                    variableClass = processElementText(curChildElement, variableClass, false);
                } else if (curElementName.equals(m_TLDConstants.TAG_DECLARE)) {
                    declare = processElementText(curChildElement, declare, false);
                } else if (curElementName.equals(m_TLDConstants.TAG_SCOPE)) {
                    scope = processElementText(curChildElement, scope, false);
                } else {
                    // ---------------------------------------------------
                    // The variable element has some invalid child
                    // element defined
                    // ---------------------------------------------------
                    throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_ELEMENT, curElementName,
                            m_TLDConstants.TAG_VARIABLE);
                }
            }
        }
        // ----------------------------------------------------
        // All done with our XML; now validattion starts
        // ----------------------------------------------------
        // ----------------------------------------------------
        // This code checks for the required OR relationship
        // between the nameGiven and nameFromAttribute elements.
        // One must be specified in the TagVariableInfo object
        // ----------------------------------------------------
        if (null == nameGiven && null == nameFromAttribute) {
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT_XOR, m_TLDConstants.TAG_NAME_GIVEN,
                    m_TLDConstants.TAG_NAME_FROM_ATTRIBUTE, m_TLDConstants.TAG_VARIABLE);
        }
        // -------------------------------------------------------
        // You must default the following: variableClass, declare
        // and scope elements
        // -------------------------------------------------------
        if (null == variableClass) {
            // When omitted, variable-class defaults to java.lang.String, declare to "true" and
            // scope to "NESTED". Explicit values are checked case-insensitively.
            variableClass = "java.lang.String";
        }
        if (null == declare) {
            declare = "true";
        } else if (declare.equalsIgnoreCase("true") || declare.equalsIgnoreCase("false")
                || declare.equalsIgnoreCase("yes") || declare.equalsIgnoreCase("no")) {
        } else {
            // An invalid declare value is reported with the same message key as an invalid
            // required value.
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_REQUIRED_VALUE, declare);
        }
        // --------------------------------------------
        // Since we have a default for scope
        // it shouldn't be set to null; set it now
        // --------------------------------------------
        if (null == scope) {
            scope = "NESTED";
        } else if (scope.equalsIgnoreCase("NESTED") || scope.equalsIgnoreCase("AT_BEGIN")
                || scope.equalsIgnoreCase("AT_END")) {
        } else {
            // After this check, getVariableScope always receives one of its three recognised
            // names, so it never returns -1 for values passed from here.
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_REQUIRED_VALUE, scope);
        }
        // -----------------------------------------
        // Validate that only one of the elements
        // "nameGiven" or "nameFromAttribute" was
        // defined
        // -----------------------------------------
        if (null != nameGiven && null != nameFromAttribute) {
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_REDUNDANT_VARIABLE_NAME,
                    m_TLDConstants.TAG_NAME_GIVEN, m_TLDConstants.TAG_NAME_FROM_ATTRIBUTE,
                    m_TLDConstants.TAG_VARIABLE);
        }
        // -----------------------------------------------
        // This code checks for a duplicate name
        // attribute (given or from attribute) in the
        // same tag definition
        // -----------------------------------------------
        for (int i = 0; i < variables.size(); i++) {
            TagVariableInfo curVariable = (TagVariableInfo) variables.get(i);
            // ----------------------------------------
            // Verify that nameFromAttribute and/or
            // nameGiven didn't collide with a
            // previously define name in other variable
            // definitions
            // ----------------------------------------
            if (null != curVariable.getNameGiven() && null != nameGiven && nameGiven.equals(curVariable.getNameGiven())) {
                throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_VARIABLE, nameGiven);
            } else if (null != curVariable.getNameFromAttribute() && null != nameFromAttribute
                    && nameFromAttribute.equals(curVariable.getNameFromAttribute())) {
                throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_VARIABLE_FROM_ATTRIBUTE,
                        nameFromAttribute);
            }
        }
        // -------------------------------
        // Finally, add it to the list
        // of parsed variables
        // -------------------------------
        variables.add(new TagVariableInfo(nameGiven, nameFromAttribute, variableClass, getBooleanFromValue(declare),
                getVariableScope(scope)));
    }

    /**
     * Helper method for processing the attribute elements that belong to a tag definition.
     * 
     * @value attributeElement the attribute element representing XMl taglib
     * @param attributes the list to which any processed TagAttributeInfo objects must be added to.
     * @exception IllegalArgumentException if an error occurs in validating the TLD
     */
    protected final void processAttribute(Element attributeElement, ArrayList attributes) {
        // ------------------------------------
        // Create storage for the attributes
        // ------------------------------------
        String name = null;
        String required = null;
        String rtExprValue = null;
        String type = null;
        // -----------------------------------
        // Loop through and process children
        // that are elements
        // -----------------------------------
        NodeList childNodes = attributeElement.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node curChild = childNodes.item(i);
            if (curChild.getNodeType() == Node.ELEMENT_NODE) {
                // -----------------------------
                // Determine the kind of child
                // -----------------------------
                Element curChildElement = (Element) curChild;
                String curElementName = curChildElement.getTagName();
                if (curElementName.equals(m_TLDConstants.TAG_NAME)) {
                    name = processElementText(curChildElement, name);
                } else if (curElementName.equals(m_TLDConstants.TAG_REQUIRED)) {
                    required = processElementText(curChildElement, required, false);
                } else if (curElementName.equals(m_TLDConstants.TAG_RTEXPRVALUE)) {
                    rtExprValue = processElementText(curChildElement, rtExprValue, false);
                } else if (curElementName.equals(m_TLDConstants.TAG_TYPE)) {
                    type = processElementText(curChildElement, type, false);
                } else if (!curElementName.equals(m_TLDConstants.TAG_DESCRIPTION)) {
                    // --------------
                    // Invalid child
                    // element
                    // --------------
                    throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_ELEMENT, curElementName,
                            m_TLDConstants.TAG_ATTRIBUTE);
                }
            }
        }
        // -------------------------------------------------------------
        // Validate the required field was declared and default fields
        // that were omitted
        // -------------------------------------------------------------
        if (null == name) {
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT, m_TLDConstants.TAG_NAME,
                    m_TLDConstants.TAG_ATTRIBUTE);
        }
        // When omitted, required and rtexprvalue default to "false", and type defaults to
        // java.lang.String.
        if (null == required) {
            required = "false";
        } else if (required.equalsIgnoreCase("true") || required.equalsIgnoreCase("false")
                || required.equalsIgnoreCase("yes") || required.equalsIgnoreCase("no")) {
        } else {
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_REQUIRED_VALUE, required);
        }
        if (null == rtExprValue) {
            rtExprValue = "false";
        } else if (rtExprValue.equalsIgnoreCase("true") || rtExprValue.equalsIgnoreCase("false")
                || rtExprValue.equalsIgnoreCase("yes") || rtExprValue.equalsIgnoreCase("no")) {
        } else {
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_RT_VALUE, rtExprValue);
        }
        if (null == type) {
            // The default type also satisfies the rtexprvalue check below, so an attribute with
            // neither element always passes it.
            type = "java.lang.String";
        }
        // ----------------------------------------------------
        // Ensure that if the attribute is NOT a run-time
        // expression value its type is java.lang.String
        // ----------------------------------------------------
        if ((!rtExprValue.equalsIgnoreCase("false") && !rtExprValue.equalsIgnoreCase("no"))
                || type.equals("java.lang.String")) {
             // Do nothing, valid
        } else {
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_RT_TYPE_MISMATCH, name, rtExprValue, type);
        }
        // -----------------------------------------------
        // This code checks for a duplicate name in the
        // same tag definition
        // -----------------------------------------------
        for (int i = 0; i < attributes.size(); i++) {
            TagAttributeInfo curAttribute = (TagAttributeInfo) attributes.get(i);
            // Attribute names must be unique within one tag, compared case-sensitively.
            if (name.equals(curAttribute.getName())) {
                throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ATTRIBUTE, name);
            }
        }
        // -------------------------------
        // Finally, add it to the list
        // of parsed attributes
        // -------------------------------
        attributes.add(new TagAttributeInfo(name, getBooleanFromValue(required), type, getBooleanFromValue(rtExprValue)));
    }

    /**
     * Helper method to convert a boolean value specified as a string value "true", "false", "yes" or "no".
     * 
     * @param value the string to convert
     * @return true if the value is "true" or "yes", ignoring case.
     */
    protected final boolean getBooleanFromValue(String value) {
        // Callers must validate the value first, because anything other than true/yes in any case
        // maps to false. A null value throws NullPointerException.
        return (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes"));
    }

    /**
     * Helper method to obtain the required text of an element.
     * 
     * @param element the DOM Element to read
     * @param previousText any text that was found previously
     * @return the text of the element.
     */
    protected final String processElementText(Element element, String previousText) {
        return processElementText(element, previousText, true);
    }

    /**
     * Helper method to obtain the text of an element.
     * 
     * @param element the DOM Element to read
     * @param previousText any text that was found previously
     * @param required whether the element must contain text
     * @return the text of the element.
     */
    protected final String processElementText(Element element, String previousText, boolean required) {
        // ----------------------------------------------------
        // Attempt to read the text representing the element
        // ----------------------------------------------------
        String text = getElementText(element);
        // An empty or missing text child counts as absent only for required elements. Optional
        // elements may return null or "" to the caller.
        if ((null == text || text.length() == 0) && required) {
            // ----------------------------------------------------
            // The required text child node was not found
            // ----------------------------------------------------
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, element.getTagName());
        }
        // The duplicate check runs after the required check. It only triggers when the earlier
        // value is non-empty, so an optional element that first appears empty can be given again
        // without error.
        if (null != previousText && previousText.length() > 0) {
            // ----------------------------------------------------
            // The element was already declared with text
            // ----------------------------------------------------
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MULTIPLE_ELEMENTS, element.getTagName());
        }
        // The result may be null when the first child is not text or CDATA, even for a required
        // element whose text appears later.
        return text;
    }

    /**
     * Helper method to obtain the trimmed text of the first child node of an element.
     * 
     * @param element the DOM Element to search through
     * @return the text representing the PCDATA of the given DOM Element, or null if the first child is not text
     */
    protected final String getElementText(Element element) {
        String strReturn = null;
        if (element.hasChildNodes()) {
            // ------------------------------------
            // Normalize the node: merges adjacent
            // text nodes
            // ------------------------------------
            element.normalize();
            // The element has children here, so the first child is never null. Normalizing first
            // merges adjacent text nodes, so text split across several nodes is read whole. It
            // also alters the shared DOM tree. CDATA sections are not merged with neighbouring
            // text, so only a leading CDATA section's own content is returned.
            Node firstChild = element.getFirstChild();
            // --------------------------------
            // Check if 1st child is text/CDATA
            // --------------------------------
            switch (firstChild.getNodeType()) {
            case Node.TEXT_NODE:
                strReturn = ((Text) firstChild).getData();
                // Only the first child is read, so text that follows a leading comment or element
                // is never seen and null is returned. Surrounding whitespace is trimmed, so
                // "<name>  foo </name>" yields "foo", and whitespace-only content yields "" and
                // fails a required check.
                strReturn = strReturn.trim();
                break;
            case Node.CDATA_SECTION_NODE:
                strReturn = ((CDATASection) firstChild).getData();
                strReturn = strReturn.trim();
                break;
            }
        }
        return strReturn;
    }

    /**
     * Helper to obtain the ClassLoader from the current thread.
     * 
     * @return the ClassLoader that belongs to the current thread.
     */
    protected final ClassLoader getClassLoader() {
        // The thread context loader is preferred, so classes named in a TLD resolve against the
        // calling application's loader. This class's own loader is used only when no context
        // loader is set.
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        if (null == contextLoader) {
            contextLoader = getClass().getClassLoader();
        }
        return contextLoader;
    }

    /**
     * Helper method to map variable scope string to the predefined constant values.
     * 
     * @param scope the string to map to a scope constant
     * @return integer representing VariableInfo scope constant
     */
    protected final int getVariableScope(String scope) {
        // -----------------------------
        // Default error condition
        // -----------------------------
        int scopeValue = -1;
        // -----------------------------
        // Parse the string and return
        // value based on that.
        // -----------------------------
        if (scope != null) {
            // Unrecognised non-null names return -1, which is not a VariableInfo scope constant.
            // Null throws the required-value exception with a null argument.
            if (scope.equalsIgnoreCase("NESTED")) {
                scopeValue = VariableInfo.NESTED;
            } else if (scope.equalsIgnoreCase("AT_BEGIN")) {
                scopeValue = VariableInfo.AT_BEGIN;
            } else if (scope.equalsIgnoreCase("AT_END")) {
                scopeValue = VariableInfo.AT_END;
            }
        } else {
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_REQUIRED_VALUE, scope);
        }
        return scopeValue;
    }

    /**
     * Accessor mehtod which gives the version of the tablib as defined in the tldLib attribute in the tainglib element.
     * 
     * @return the string representing the version or null if none was specified.
     */
    public final String getTagLibraryVersion() {
        return m_tagLibraryVersion;
    }

    /**
     * Accessor mehtod which gives the required version of JSP as defined by the jspversion attribute in the taglib
     * element.
     * 
     * @return the string representing the JSP version or null if none was specified.
     */
    public final String getRequiredVersion() {
        return m_jspVersion;
    }

    /**
     * Accessor mehtod which gives the reliableURN of the taglib as defined in the uri element in the taglib
     * element.
     * 
     * @return the string representing the URI or null if none was specified.
     */
    public final String getReliableURN() {
        return m_reliableURN;
    }

    /**
     * Accessor mehtod which gives the displayName attribute of the taglib as defined in the displayName element in the
     * taglib element.
     * 
     * @return the string representing the displayName or null if none was specified.
     */
    public final String getDisplayName() {
        return m_displayName;
    }

    /**
     * Accessor mehtod which gives the icon attribute of the taglib as defined in the icon element in the taglib
     * element.
     * 
     * @return the string representing the file name containing the small icon or null if none was specified.
     */
    public final String getSmallIcon() {
        return m_smallIcon;
    }

    /**
     * Accessor mehtod which gives the large icon attribute of the taglib as defined in the icon element in the taglib
     * element.
     * 
     * @return the string representing the file name containing the large icon or null of none was specified.
     */
    public final String getLargeIcon() {
        return m_largeIcon;
    }

    /**
     * Get the information string for this tag library.
     * 
     * @return the information string, which is the content of the "description" element in the TLD.
     */
    public final String getInfoString() {
        return m_description;
    }

    /**
     * Returns the short name (value of the short-name element) of the Tag Library.
     * 
     * @return the Tag Library name
     */
    public final String getShortName() {
        return m_shortName;
    }

    /**
     * Creates a new instance of the declared Tag Library Validator, initialized with the declared init parameters.
     * 
     * @return a new validator instance, or null if no validator was declared.
     */
    public final TagLibraryValidator getTagLibraryValidator() throws InstantiationException, IllegalAccessException {
        // --------------------------------
        // Create the declared Validator
        // object
        // --------------------------------
        TagLibraryValidator validatorObject = null;
        if (null != m_validatorClass) {
            // A new validator instance is created on every call. This needs an accessible
            // no-argument constructor, and instantiation exceptions propagate to the caller.
            validatorObject = (TagLibraryValidator) m_validatorClass.newInstance();
            // ----------------------------------------
            // Initalize the instance with the declared
            // init parameters
            // ----------------------------------------
            if (null != m_validatorInitParameters) {
                // Every instance receives the same map object, not a separate copy per validator.
                validatorObject.setInitParameters(m_validatorInitParameters);
            }
        }
        return validatorObject;
    }

    /**
     * Get the translation-time Event Listeners for this tag library.
     * 
     * @return a list of Strings with the names of the listener classes.
     */
    public ArrayList getListenerClasses() {
        // This returns the internal list, so changes made by the caller affect this object.
        return m_listeners;
    }

    /**
     * Get the TagInfo information on a given action in this Tag Library.
     * 
     * @param tagName the name of the TagInfo to locate
     * @return the corresponding TagInfo object, or null if none matches
     */
    public final TagInfo getTag(String tagName) {
        // ---------------
        // Default return
        // ---------------
        TagInfo result = null;
        // m_tags is non-null after successful construction, because parsing fails without at least
        // one tag. When tags exist, a null tagName throws NullPointerException.
        if (null != m_tags) {
            // --------------------------------------------------------------
            // Loop through the array of tags and check the name of the
            // tag until we come across the first match
            // --------------------------------------------------------------
            for (int i = 0; i < m_tags.length && null == result; i++) {
                // -----------------------------------
                // Get the name of the current tag
                // then determine if it matches
                // -----------------------------------
                if (tagName.equals(m_tags[i].getTagName())) {
                    result = m_tags[i];
                }
            }
        }
        return result;
    }

    /**
     * Get the TagInfo information on all the actions in this Tag Library.
     * 
     * @return the array of TagInfo objects
     */
    public final TagInfo[] getTags() {
        // This returns the internal array, which holds at least one tag after successful
        // construction.
        return m_tags;
    }

    /**
     * Sets the TLDConstants field that holds the TLD constant strings for parsing. This depends on the JSP one declares
     * in the tld
     * 
     * @param tldConstants TLDConstants corresponding to the JSP version this tld.
     */
    protected void setTLDConstants(TLDConstants tldConstants) {
        // This must be called before any parsing method compares element names, because every TAG_
        // constant is read through this field.
        m_TLDConstants = tldConstants;
    }

    /**
     * Gets the TLDConstants field that holds the TLD constant strings for parsing. This depends on the JSP one declares
     * in the tld
     * 
     * @return TLDContans corresponding to the JSP version taken from the tld.
     */
    protected TLDConstants getTLDConstants() {
        return m_TLDConstants;
    }

    public String toString() {
        // The prefix and URI come from the superclass accessors, which hold the values passed to
        // super in the constructor.
        return getClass().getName() + "[prefix=" + getPrefixString() + ", uri=" + getURI() + "]";
    }
}
