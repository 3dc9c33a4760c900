package com.hp.mwlabs.j2ee.containers.servlet.jsp.tagext;

import com.hp.mw.common.lang.LocalizedIllegalArgumentException;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Enumerates, by chosen name, the DTD element names for the tag library description.
 * It presents a single access point through which a given implementation of the interface
 * may discover the element names to be used for the DTD version which it will parse.
 */
public abstract class TLDConstants {

    private static final String CLASS =
        TLDConstants.class.getName();

    /**
     * Message keys for the exceptions thrown by processElementText, which also pass the element's
     * tag name.
     */
    private static final String MESSAGE_MISSING_PCDATA =
        "missingPCDATA";

    private static final String MESSAGE_MULTIPLE_ELEMENTS =
        "multipleElements";

    /**
     * The root element name is fixed here, since getTLDConstants must check it before any version
     * is chosen.
     */
    private static final String _TAG_TAGLIB = "taglib";

    public String TAG_TAGLIB = _TAG_TAGLIB;
    public String TAG_TLIB_VERSION = "";
    public String TAG_JSP_VERSION = "";
    public String TAG_SHORT_NAME = "";
    public String TAG_URI = "";
    public String TAG_DISPLAY_NAME = "";
    public String TAG_SMALL_ICON = "";
    public String TAG_LARGE_ICON = "";
    public String TAG_DESCRIPTION = "";

    public String TAG_VALIDATOR = "";
    public String TAG_VALIDATOR_CLASS = "";

    public String TAG_LISTENER = "";
    public String TAG_LISTENER_CLASS = "";

    public String TAG_INIT_PARAM = "";
    public String TAG_PARAM_NAME = "";
    public String TAG_PARAM_VALUE = "";

    public String TAG_TAG = "";
    public String TAG_NAME = "";
    public String TAG_TAG_CLASS = "";
    public String TAG_TEI_CLASS = "";
    public String TAG_BODY_CONTENT = "";
    public String TAG_VARIABLE = "";
    public String TAG_NAME_GIVEN = "";
    public String TAG_NAME_FROM_ATTRIBUTE = "";
    public String TAG_VARIABLE_CLASS = "";
    public String TAG_DECLARE = ""; 
    public String TAG_SCOPE = "";

    public String TAG_ATTRIBUTE = "";
    public String TAG_REQUIRED = "";
    public String TAG_RTEXPRVALUE = "";
    public String TAG_TYPE = "";

    /**
     * Shared instances, so every call to getTLDConstants returns one of these two objects rather
     * than a new one.
     */
    protected static final TLDConstants
        m_TLDConstants11 = new TLDConstants11();
    protected static final TLDConstants
        m_TLDConstants12 = new TLDConstants12();

    /**
     * Returns null when the root is not "taglib" or the version is anything other than 1.1 or 1.2.
     * Throws when the version element has no text.
     */
    public static TLDConstants getTLDConstants(Document doc) {

        Element taglib = doc.getDocumentElement();

        String taglib_name = taglib.getTagName();

        String jspVersion = null;
        TLDConstants tldConstants = null;
        if (taglib_name.equals(_TAG_TAGLIB)) {
            NodeList taglibElmList = taglib.getChildNodes();
            // Only direct children of the root are searched, and the loop stops at the first
            // version element found.
            for (int i=0; i < taglibElmList.getLength() && jspVersion == null; i++) {
                Node node = taglibElmList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element elm = (Element)node;
                    String name = elm.getTagName();
                    // Either version's element name is accepted as the version element.
                    if (name.equals(m_TLDConstants12.TAG_JSP_VERSION)) {
                        jspVersion = processElementText(elm, jspVersion);
                    } else if (name.equals(m_TLDConstants11.TAG_JSP_VERSION)) {
                        jspVersion = processElementText(elm, jspVersion);
                    } 
               }            
            }
             
            // a descriptor without a version element is one of DTD 1.1, which implies 1.1
            if (jspVersion == null)
                jspVersion = "1.1";


            double version; 
       
            try { 
                // A number compares by value, so "1.20" matches 1.2 as well. Text that is not a
                // number becomes -1 and gives null.
                version = Double.parseDouble(jspVersion);
            } catch (NumberFormatException e) {
                version = -1;
            }

            // The exact comparison holds because both sides come from parsing the same decimal
            // text.
            if (version == 1.2) {
                tldConstants = m_TLDConstants12;
            } else if (version == 1.1) {
                tldConstants = m_TLDConstants11;
            } else
                tldConstants = null;      
        } else {
            tldConstants = null;
        } 


        return tldConstants;
    }

   /**
     * Get the text of an element, checking that it is present and not a repeat.
     *
     * @param elm the element to get content from
     * @param previousText the text already found for this element, if any
     * @return the element text
     */
    protected static final String processElementText(Element elm, String previousText) {

        String elementText = getElementText(elm);

        // Whitespace-only text counts as missing, because getElementText trims it.
        if (elementText == null || elementText.length() == 0)
            throw new LocalizedIllegalArgumentException(CLASS,
                                                        MESSAGE_MISSING_PCDATA,
                                                        elm.getTagName());
        // Any earlier non-empty text for the same element means the element was repeated.
        if (previousText != null && previousText.length() > 0) {
            throw new LocalizedIllegalArgumentException(CLASS,
                                                        MESSAGE_MULTIPLE_ELEMENTS,
                                                        elm.getTagName());
        }

        return elementText;
    }

    /**
     * Get the element text.
     *
     * @param elm the element to get content from
     * @return the <code>String</code> element text value.
     */
    protected static final String getElementText(Element elm) {
       String retText = null;
        // is there anything to do?
        if (elm.hasChildNodes()) {
            // normalize text representation
            elm.normalize();
            // Only the first child is read. If it is a comment or an element, the result is null.
            Node nd = elm.getFirstChild();
            switch (nd.getNodeType()) {
                case Node.TEXT_NODE: {
                    Text text = (Text)nd;
                    retText = text.getData();
                    // Surrounding whitespace is dropped, so "  1.2 \n" becomes "1.2".
                    retText = retText.trim();
                    break;
                }
                case Node.CDATA_SECTION_NODE: {
                    CDATASection cdata = (CDATASection)nd;
                    retText = cdata.getData();
                    retText = retText.trim();
                    break;
                }
            }
        }
        return retText;
    } // getElementText(Element) : String

} // class TLDConstants
