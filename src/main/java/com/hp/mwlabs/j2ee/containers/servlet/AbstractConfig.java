/*
 * Holds the configuration that a servlet-style config object exposes: the owning web application,
 * handed out as its ServletContext, and the set of init parameters read from the deployment
 * descriptor. Lookups by name and name enumeration both delegate to the InitParameters set, while
 * the application bean is returned directly as the context.
 */
package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mwlabs.j2ee.containers.servlet.dd.InitParameter;
import com.hp.mwlabs.j2ee.containers.servlet.dd.InitParameters;

import java.util.Enumeration;

import javax.servlet.ServletContext;

public abstract class AbstractConfig {

    public final static String CLASS = AbstractConfig.class.getName();

    private WebApplicationBean m_application;
    private InitParameters m_initParameters;

    /**
     * Constructor for AbstractConfig.
     * 
     * @param application
     * @param initParameters
     */
    public AbstractConfig(WebApplicationBean application, InitParameters initParameters) {
        m_application = application;
        m_initParameters = initParameters;
    }

    /**
     * @see javax.servlet.ServletConfig#getServletContext()
     */
    public ServletContext getServletContext() {
        // The application bean itself is the context, so WebApplicationBean must be assignable to
        // ServletContext.
        return m_application;
    }

    /**
     * @see javax.servlet.ServletConfig#getInitParameter(String)
     */
    public String getInitParameter(String name) {
        String value = null;

        // A null name returns null without consulting the parameter set; an unknown name also ends
        // as null.
        if (name != null) {
            InitParameter initParameter = m_initParameters.getInitParameter(name);
            if (initParameter != null) {
                value = initParameter.getValue();
            }
        }

        return value;
    }

    /**
     * @see javax.servlet.ServletConfig#getInitParameterNames()
     */
    public Enumeration getInitParameterNames() {
        // Delegates straight to the parameter set, so m_initParameters must be non-null here.
        return m_initParameters.getInitParameterNames();
    }

    protected InitParameters getInitParameters() {
        return m_initParameters;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Both parts go through the getters, so a subclass that overrides them changes this output
        // too.
        return getClass().getName() + "[application=" + getServletContext() + ", initParameters="
            + getInitParameters() + "]";
    }

}
