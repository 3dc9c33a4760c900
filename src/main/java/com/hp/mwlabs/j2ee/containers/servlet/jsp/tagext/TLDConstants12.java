/*
 * Supplies the element names of a version 1.2 tag library descriptor by setting the inherited TAG_
 * fields in the constructor. Names are hyphenated, and extra fields cover display data,
 * validators, listeners, init parameters and scripting variables.
 */
package com.hp.mwlabs.j2ee.containers.servlet.jsp.tagext;

/**
 * For DTD version 1.2
 */
public class TLDConstants12 extends TLDConstants {

    public TLDConstants12() {
        TAG_TAGLIB = "taglib";

        TAG_TLIB_VERSION = "tlib-version";
        TAG_JSP_VERSION = "jsp-version";
        TAG_SHORT_NAME = "short-name";
        TAG_URI = "uri";
        // Of the two classes shown, only this one sets these fields and the validator, listener,
        // variable and init-param fields below.
        TAG_DISPLAY_NAME = "display-name";
        TAG_SMALL_ICON = "small-icon";
        TAG_LARGE_ICON = "large-icon";
        TAG_DESCRIPTION = "description";

        TAG_VALIDATOR = "validator";
        TAG_VALIDATOR_CLASS = "validator-class";

        TAG_LISTENER = "listener";
        TAG_LISTENER_CLASS = "listener-class";

        // In a variable element, name-given and name-from-attribute are the two ways to name the
        // scripting variable.
        TAG_NAME_GIVEN ="name-given";
        TAG_NAME_FROM_ATTRIBUTE = "name-from-attribute";
        TAG_VARIABLE_CLASS = "variable-class";
        TAG_DECLARE = "declare";
        TAG_SCOPE = "scope";

        TAG_INIT_PARAM = "init-param";
        TAG_PARAM_NAME = "param-name";
        TAG_PARAM_VALUE = "param-value";

        TAG_TAG = "tag";
        TAG_NAME = "name";
        TAG_TAG_CLASS = "tag-class";
        TAG_TEI_CLASS = "tei-class";
        TAG_BODY_CONTENT = "body-content";

        TAG_VARIABLE = "variable";
        TAG_ATTRIBUTE = "attribute";
        TAG_REQUIRED = "required";
        TAG_RTEXPRVALUE = "rtexprvalue";
        TAG_TYPE = "type";
    }

}
