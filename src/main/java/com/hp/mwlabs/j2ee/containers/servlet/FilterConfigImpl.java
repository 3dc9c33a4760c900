/*
 * Supplies a filter's configuration. The web application bean, acting as the servlet context, and
 * the init parameters are passed to AbstractConfig, and this class adds only the filter's name.
 * toString reports the context, the parameters and the name for diagnostics.
 */
package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mwlabs.j2ee.containers.servlet.dd.InitParameters;

import javax.servlet.FilterConfig;

public final class FilterConfigImpl
extends AbstractConfig
implements FilterConfig
{
    public final static String CLASS = FilterConfigImpl.class.getName();
    private String m_filterName;

    public FilterConfigImpl(WebApplicationBean servletContext, InitParameters initParameters, String filterName) {
        super(servletContext, initParameters);
        m_filterName = filterName;
    }

    public final String getFilterName() {
        return m_filterName;
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getName());
        buffer.append('[');
        buffer.append("application=");
        buffer.append(getServletContext());
        buffer.append(", ");
        buffer.append("initParameters=");
        buffer.append(getInitParameters());
        buffer.append(", ");
        buffer.append("filterName=");
        buffer.append(getFilterName());
        buffer.append(']');
        return buffer.toString();
    }
}
