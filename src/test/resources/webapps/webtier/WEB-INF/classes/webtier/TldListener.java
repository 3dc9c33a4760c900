/*
 * Context listeners that append tldInitialized, or tldSecond for the nested subclass, which
 * overrides without calling super, to the Events log at startup, showing which tag-library
 * listeners ran and in what order.
 */
package webtier;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/** Declared in WEB-INF/listen.tld, with its Second. */
public class TldListener implements ServletContextListener
{
    public void contextInitialized(ServletContextEvent e) { Events.add("tldInitialized", null); }
    public void contextDestroyed(ServletContextEvent e) { }

    public static class Second extends TldListener
    {
        public void contextInitialized(ServletContextEvent e) { Events.add("tldSecond", null); }
    }
}
