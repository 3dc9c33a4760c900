/*
 * Listens to context and session lifecycle and attribute events and appends one short token per
 * event to a single static buffer, which it also publishes as the context attribute events so a
 * servlet can print the sequence. Attribute events pass only for names starting with t., while
 * lifecycle events always pass. The buffer belongs to the class, so every instance in its class
 * loader writes to it, and nothing here ever clears it.
 */
package webtier;

import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Records the events of the application's attributes named "t.*" (the value too when replaced) and of its sessions,
 * in context attribute "events".
 */
public class Events implements ServletContextListener, ServletContextAttributeListener, HttpSessionListener,
                               HttpSessionAttributeListener
{
    /**
     * Each single append is synchronized, but the three appends in add are not one atomic step, so
     * tokens from concurrent threads can interleave.
     */
    public static final StringBuffer LOG = new StringBuffer();

    static void add(String event, String name)
    {
        // A null name marks a lifecycle event and is always logged; attributes outside the t.
        // prefix leave no trace.
        if (name == null || name.startsWith("t."))
        {
            LOG.append(event).append(name == null ? "" : ":" + name).append(' ');
        }
    }

    /**
     * Setting events fires attributeAdded, which add drops because the name lacks the t. prefix.
     */
    public void contextInitialized(ServletContextEvent e) { add("contextInitialized", null); e.getServletContext().setAttribute("events", LOG); }
    public void contextDestroyed(ServletContextEvent e) { add("contextDestroyed", null); }
    public void attributeAdded(ServletContextAttributeEvent e) { add("contextAdded", e.getName()); }
    /**
     * On replacement getValue gives the old value, so setting t.c to 1 and then to 2 logs
     * contextAdded:t.c then contextReplaced:t.c=1.
     */
    public void attributeReplaced(ServletContextAttributeEvent e) { add("contextReplaced", e.getName() + "=" + e.getValue()); }
    public void attributeRemoved(ServletContextAttributeEvent e) { add("contextRemoved", e.getName()); }
    public void sessionCreated(HttpSessionEvent e) { add("sessionCreated", null); }
    public void sessionDestroyed(HttpSessionEvent e) { add("sessionDestroyed", null); }
    public void attributeAdded(HttpSessionBindingEvent e) { add("sessionAdded", e.getName()); }
    /**
     * As in the context case, the logged value is the one being replaced.
     */
    public void attributeReplaced(HttpSessionBindingEvent e) { add("sessionReplaced", e.getName() + "=" + e.getValue()); }
    public void attributeRemoved(HttpSessionBindingEvent e) { add("sessionRemoved", e.getName()); }
}
