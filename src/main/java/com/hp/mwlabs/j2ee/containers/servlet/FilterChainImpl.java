/*
 * Runs a request through an ordered list of filters and then one servlet. The chain is first built
 * by adding named filters and then a single servlet, and is then started by doFilter; m_index,
 * which starts at -1, records how far the walk has gone. Each doFilter call advances the index and
 * hands this chain to the next filter, which continues by calling doFilter again; once the index
 * passes the last filter, the servlet is serviced. After the first doFilter, adding a filter or a
 * servlet throws.
 */
package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mw.common.lang.LocalizedIllegalStateException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public final class FilterChainImpl
implements FilterChain
{
    public final static String CLASS = FilterChainImpl.class.getName();
    private final static String MESSAGE_ALREADY_STARTED = "alreadyStarted";
    private final static String MESSAGE_HAS_SERVLET = "hasServlet";
    private final static String MESSAGE_NO_FILTERS = "noFilters";
    private final static String MESSAGE_CANT_START = "cantStart";
    private final static String FILTER = "filter";
    private final static String SERVLET = "servlet";
    /**
     * Filters and their names are kept in two Vectors in the same order.
     */
    private Vector m_filters = new Vector(4, 1);
    private Vector m_filterNames = new Vector(4, 1);
    private int m_index = -1;
    private Servlet m_servlet = null;

    protected final Vector getFilters() {
        return m_filters;
    }

    protected final int getIndex() {
        return m_index;
    }

    protected final Servlet getServlet() {
        return m_servlet;
    }

    /**
     * A null filter or name is ignored, and every filter must be added before the servlet and
     * before the chain starts.
     */
    public final void addFilter(Filter filter, String name) {
        if(filter != null && name != null) {
            if(m_index != -1)
                throw new LocalizedIllegalStateException(CLASS, MESSAGE_ALREADY_STARTED, FILTER);
            if(m_servlet != null)
                throw new LocalizedIllegalStateException(CLASS, MESSAGE_HAS_SERVLET, FILTER);

            m_filters.add(filter);
            m_filterNames.add(name);
        }
    }

    /**
     * Names are not checked for duplicates when they are added, so this only says whether at least
     * one filter has the name.
     */
    public final boolean hasFilter(String name) {
        boolean result = false;
        if(m_filterNames != null && name != null) {
            result = m_filterNames.contains(name);
        }
        return result;
    }

    public final Enumeration filters() {
        return m_filters.elements();
    }

    public final void addServlet(Servlet servlet) {
        if(m_index == -1) {
            if(m_servlet == null) {
                // A servlet is accepted only once at least one filter is present, so filters
                // always come before the servlet.
                if(m_filters.size() > 0) {
                    m_servlet = servlet;
                } else {
                    throw new LocalizedIllegalStateException(CLASS, MESSAGE_NO_FILTERS);
                }
            } else {
                throw new LocalizedIllegalStateException(CLASS, MESSAGE_HAS_SERVLET, SERVLET);
            }
        } else {
            throw new LocalizedIllegalStateException(CLASS, MESSAGE_ALREADY_STARTED, SERVLET);
        }
    }

    public final void doFilter(ServletRequest request, ServletResponse response)
    throws IOException, ServletException
    {
        if(m_filters.size() > 0) {
            if(m_servlet != null) {
                // Example with filters A and B: the first call moves the index to 0 and runs A;
                // A's call moves it to 1 and runs B; B's call moves it to 2, past the end, and the
                // servlet is serviced.
                m_index++;

                if(m_index < m_filters.size()) {
                    ((Filter)m_filters.get(m_index)).doFilter(request, response, this);
                } else {
                    m_servlet.service(request, response);
                }
            } else {
                throw new LocalizedIllegalStateException(CLASS, MESSAGE_CANT_START, SERVLET);
            }
        } else {
            throw new LocalizedIllegalStateException(CLASS, MESSAGE_CANT_START, FILTER);
        }
    }

    /**
     * Drops the filters and the servlet; m_filters becomes null, so the chain cannot be used again
     * after this.
     */
    public final void close() {
        m_filters.clear();
        m_filters = null;
        m_servlet = null;
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getName());
        buffer.append('[');
        buffer.append("filters=");
        buffer.append(getFilters());
        buffer.append(", ");
        buffer.append("index=");
        buffer.append(getIndex());
        buffer.append(", ");
        buffer.append("servlet=");
        buffer.append(getServlet());
        buffer.append(']');
        return buffer.toString();
    }
}
