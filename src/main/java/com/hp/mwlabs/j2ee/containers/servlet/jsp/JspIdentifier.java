package com.hp.mwlabs.j2ee.containers.servlet.jsp;

/**
 * Convenience class for marking Threads as executing JSPs.
 * <p>
 * Used to restrict access to the Writer/OutputStream objects associated
 * with the Response.
 * 
 * @see JspResponseWrapper
 * @see JspRequestDispatcherWrapper
 */
public class JspIdentifier
{
    
    /** Debugging support. */
    public static final String CLASS = JspIdentifier.class.getName();
    
    /**
     * Both flags are per thread and stay set on that thread until changed; an unset flag reads as
     * false.
     */
    private static ThreadLocal
    m_isExecutingJsp  = new ThreadLocal(),
    m_isJsp           = new ThreadLocal();
    
    /**
     * Mark current Thread as running a JSP.
     */
    public static void setJsp() {
        setJsp(Boolean.TRUE);
    }
    
    /**
     * Unmark current Thread as running a JSP.
     */
    public static void unsetJsp() {
        setJsp(Boolean.FALSE);
    }
    
    /**
     * <i>Helper method.</i>
     * 
     * @param value
     */
    protected static void setJsp(Boolean value) {
        m_isJsp.set(value);
    }
    
    /**
     * Determine whether current {@link Thread} is running a JSP.
     * 
     * @return {@code true} if currently in JSP execution.
     */
    public static boolean isJsp() {
        // An unset flag is stored as FALSE on first read, so later reads on this thread find a
        // value.
        Boolean o = (Boolean) m_isJsp.get();
        if (o == null) {
            o = Boolean.FALSE;
            setJsp(o);
        }
        return o.booleanValue();
    }
    
    /**
     * Set flag indicating whether the current {@link Thread} is actually
     * executing code in the JSP page.
     * 
     * @param flag  {@code true} if the current Thread is executing JSP code.
     */
    public static void setExecutingJsp(boolean flag) {
        m_isExecutingJsp.set(new Boolean(flag));
    }
    
    /**
     * Determine whether current {@link Thread} is executing within a JSP page.
     * <p>
     * If no flag has been set for the current Thread yet, it is set to {@code false}.
     * 
     * @return  {@code true} if current Thread is currently executing JSP code.
     */
    public static boolean isExecutingJsp() {
        // An unset flag is stored as FALSE on first read.
        Boolean o = (Boolean) m_isExecutingJsp.get();
        if (o == null) {
            setExecutingJsp(false);
            o = Boolean.FALSE;
        }
        
        return o.booleanValue();
    }
}
