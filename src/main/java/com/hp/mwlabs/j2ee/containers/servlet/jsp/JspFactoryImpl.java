package com.hp.mwlabs.j2ee.containers.servlet.jsp;

import com.hp.mw.common.lang.LocalizedIllegalStateException;
import com.hp.mwlabs.common.util.RingBuffer;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspEngineInfo;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

/**
 * Implementation of {@link JspFactory} that keeps a pool of reusable
 * {@link PageContext} objects.
 */
public final class JspFactoryImpl extends JspFactory
{
    
    /**
     * Maximum number of {@link PageContext} objects that can be kept in the
     * object pool.
     */
    private static final int MAX_NUM_PAGE_CONTEXTS = 32;
    
    /** Debugging support. */
    public static final String CLASS = JspFactoryImpl.class.getName();
    
    /** {@link IllegalStateException} message identifier: the page context could not be initialized. */
    private static final String MESSAGE_NO_PAGE_CONTEXT = "noPageContext";
    
    private JspEngineInfo   m_engineInfo;   // currently returns JspEngineInfoImpl instance
    private RingBuffer      m_pageContexts;
    
    /**
     * Default Constructor.
     * 
     * Initialises the JspEngineInfo and the PageContext object pool.
     */
    public JspFactoryImpl() {
        m_engineInfo = new JspEngineInfoImpl();
        m_pageContexts = new RingBuffer(MAX_NUM_PAGE_CONTEXTS);
    }
    
    /**
     * @see JspFactory#getEngineInfo
     */
    public final JspEngineInfo getEngineInfo() {
        return m_engineInfo;
    }
    
    /**
     * @see JspFactory#getPageContext
     */
    public final PageContext
    getPageContext(Servlet servlet,
                   ServletRequest request, ServletResponse response,
                   String errorPageURL,
                   boolean needsSession,
                   int bufferSize, boolean autoFlush) {
        
        PageContext pageContext = null;
        
        // Unlocked check skips the lock when the pool looks empty; the check is repeated under the
        // lock because another thread may take the last context in between.
        if ( m_pageContexts.size() > 0 ) {
            synchronized(m_pageContexts) {
                if ( m_pageContexts.size() > 0 ) {
                    pageContext = (PageContext) m_pageContexts.dequeue();
                }
            }
        }
        
        // Empty pool, or lost the race for the last entry: a fresh context is created, so callers
        // always get one.
        if ( pageContext == null ) {
            pageContext = new PageContextImpl();
        }
        
        // If initialize fails, the context is neither returned nor pooled.
        try {
            pageContext.initialize(servlet, request, response, errorPageURL,
                                    needsSession, bufferSize, autoFlush);
        }
        catch (IOException ioe) {
            // Could not initialize PageContext
            throw new LocalizedIllegalStateException(CLASS, MESSAGE_NO_PAGE_CONTEXT, ioe);
        }
        
        return pageContext;
    }
    
    /**
     * @see JspFactory#releasePageContext
     */
    public final void releasePageContext(PageContext pageContext) {
        
        // Released before pooling so a pooled context is only handed out after release(); a null
        // argument throws NullPointerException here.
        pageContext.release();
        
        // Same double check as in getPageContext; when the pool is full the context is simply not
        // kept.
        if ( m_pageContexts.size() < MAX_NUM_PAGE_CONTEXTS ) {
            synchronized(m_pageContexts) {
                if ( m_pageContexts.size() < MAX_NUM_PAGE_CONTEXTS ) {
                    m_pageContexts.enqueue(pageContext);
                }
            }
        }
    }
    
    /**
     * Override {@link Object#toString} to display size of PageContext object pool.
     * 
     * @return  String representation of this JspFactory object.
     */
    public String toString() {
        return getClass().getName() + "[size=" + m_pageContexts.size() + "]";
    }
}
