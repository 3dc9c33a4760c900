/*
 * Collects the add, replace and remove events of the context attribute color in one static buffer,
 * each followed by a space. At context start it publishes that buffer as the attribute events, so
 * a servlet can print it. Events for other attribute names are ignored, and because the buffer is
 * static it keeps growing for as long as the class stays loaded.
 */
package context;

import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/** Records the events of context attribute "color" in context attribute "events" (servlets have their own loader). */
public class AttributeListener implements ServletContextAttributeListener, ServletContextListener
{
    static final StringBuffer EVENTS = new StringBuffer();

    public void contextInitialized(ServletContextEvent event)
    {
        event.getServletContext().setAttribute("events", EVENTS);
    }

    public void contextDestroyed(ServletContextEvent event)
    {
    }

    public void attributeAdded(ServletContextAttributeEvent event)
    {
        record("added", event);
    }

    public void attributeReplaced(ServletContextAttributeEvent event)
    {
        record("replaced", event);
    }

    public void attributeRemoved(ServletContextAttributeEvent event)
    {
        record("removed", event);
    }

    private void record(String kind, ServletContextAttributeEvent event)
    {
        if (event.getName().equals("color"))
        {
            EVENTS.append(kind).append(' ');
        }
    }
}
