/*
 * For each context start and stop, appends the event name and the name of the context's temp
 * directory to a list taken from the system properties under deploy.events. When no such list is
 * present, the event is dropped.
 */
package deploy;

import java.io.File;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/** Records "event tempdir-name" in the list that a test puts in the system properties as "deploy.events". */
public class EventListener implements ServletContextListener
{
    public void contextInitialized(ServletContextEvent event)
    {
        record(event.getServletContext(), "contextInitialized");
    }

    public void contextDestroyed(ServletContextEvent event)
    {
        record(event.getServletContext(), "contextDestroyed");
    }

    @SuppressWarnings("unchecked")
    static void record(ServletContext context, String event)
    {
        List events = (List)System.getProperties().get("deploy.events");
        if (events != null)
        {
            // Requires the tempdir attribute to be a File; otherwise the cast or getName throws.
            events.add(event + " " + ((File)context.getAttribute("javax.servlet.context.tempdir")).getName());
        }
    }
}
