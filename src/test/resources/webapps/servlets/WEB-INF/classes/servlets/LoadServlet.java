package servlets;

import javax.servlet.http.HttpServlet;

/** Marks its initialisation in a context attribute; never requested. */
public class LoadServlet extends HttpServlet
{
    public void init()
    {
        // The attribute appears only once the container has initialised this servlet.
        getServletContext().setAttribute("loaded", "yes");
    }
}
