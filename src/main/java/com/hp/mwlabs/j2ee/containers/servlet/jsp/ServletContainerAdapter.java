package com.hp.mwlabs.j2ee.containers.servlet.jsp;

/**
 * Names shared by the servlet container and the JSP engine.
 */
public interface ServletContainerAdapter
{
    /**
     * Request attribute holding the <code>&lt;jsp-file&gt;</code> of a servlet
     * that the JSP servlet is to run.
     */
    String JSP_FILE = "com.hp.mwlabs.j2ee.containers.servlet.jsp.jsp_file";
}
