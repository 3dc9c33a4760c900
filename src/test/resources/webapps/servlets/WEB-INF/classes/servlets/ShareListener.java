package servlets;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/** Stores itself in context attribute "shared"; WhereServlet?shared casts it back and counts the casts, and its destroy the destroys. */
public class ShareListener implements ServletContextListener
{
    public int m_casts;
    public int m_destroys;

    /**
     * The context holds this very object, so WhereServlet's counts change it.
     */
    public void contextInitialized(ServletContextEvent e) { e.getServletContext().setAttribute("shared", this); }
    /**
     * Destroys are counted by WhereServlet.destroy, not here.
     */
    public void contextDestroyed(ServletContextEvent e) { }
    public String toString() { return "casts=" + m_casts + " destroys=" + m_destroys; }
}
