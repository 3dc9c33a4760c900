package com.hp.mwlabs.j2ee.containers.servlet.jsp;

/**
 * This interface exposes the constants used for JSP processing
 */
public interface JspConstants {
    String PAGE_DIR_ATTR_PAGE_ENCODING = "pageEncoding";
    String PAGE_DIR_ATTR_CONTENT_TYPE = "contentType";
}
