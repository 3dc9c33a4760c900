/*
 * Reports a fixed JSP specification version of 1.2 through the JspEngineInfo contract, and repeats
 * that version in its string form.
 */
package com.hp.mwlabs.j2ee.containers.servlet.jsp;

import javax.servlet.jsp.JspEngineInfo;

/**
 * This class is an implementation of the JspEngineInfo class
 */
public final class JspEngineInfoImpl extends JspEngineInfo {
    public static final String CLASS = JspEngineInfoImpl.class.getName();

    public final String getSpecificationVersion() {
        return "1.2";
    }
    
    /**
     * Gives the class name followed by "[specificationVersion=1.2]".
     */
    public String toString() {
    	return new StringBuffer().
    		append(getClass().getName()).
    		append("[").
    		append("specificationVersion=").
    		append(getSpecificationVersion()).
    		append("]").toString();
    }
}
