package context;

import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;

/** Records the events of context attribute "color". */
public class AttributeListener implements ServletContextAttributeListener
{
    static final StringBuffer EVENTS = new StringBuffer();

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
