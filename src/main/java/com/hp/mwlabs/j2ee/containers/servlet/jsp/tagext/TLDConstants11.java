/*
 * Supplies the element names of a version 1.1 tag library descriptor by setting the inherited TAG_
 * fields in the constructor, so readers of those fields get the unhyphenated 1.1 spellings.
 */
package com.hp.mwlabs.j2ee.containers.servlet.jsp.tagext;

/**
 * For DTD version 1.1
 */
public class TLDConstants11 extends TLDConstants {

    public TLDConstants11() {
        TAG_TAGLIB = "taglib";

        TAG_TLIB_VERSION = "tlibversion";
        TAG_JSP_VERSION = "jspversion";
        TAG_SHORT_NAME = "shortname";
        TAG_URI = "uri";
        // In 1.1 the descriptive text element is "info", held in the same field that
        // TLDConstants12 sets to "description".
        TAG_DESCRIPTION = "info";

        TAG_TAG = "tag";
        TAG_NAME = "name";
        TAG_TAG_CLASS = "tagclass";
        TAG_TEI_CLASS = "teiclass";
        TAG_BODY_CONTENT = "bodycontent";

        TAG_ATTRIBUTE = "attribute";
        TAG_REQUIRED = "required";
        TAG_RTEXPRVALUE = "rtexprvalue";
        TAG_TYPE = "type";
    }
}
