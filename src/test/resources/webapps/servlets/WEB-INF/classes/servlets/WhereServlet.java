package servlets;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Tells which servlet serves the request and how the path was split; with a query string, the context attribute it names.
 * "shared" casts the listener's object, of an application class, back to that class. */
public class WhereServlet extends HttpServlet
{
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        String attribute = request.getQueryString();
        // Only "shared" is cast and counted. Any other query string is just looked up and printed.
        if ("shared".equals(attribute))
        {
            ((ShareListener)getServletContext().getAttribute(attribute)).m_casts++;
        }
        // Without a greeting init-param this prints "null". With no query string nothing is
        // appended.
        response.getWriter().print(getServletName() + " " + request.getServletPath() + " " + request.getPathInfo() + " "
                                   + getInitParameter("greeting") + (attribute == null ? "" : " " + getServletContext().getAttribute(attribute)));
    }

    /**
     * Needs the "shared" attribute still in the context at destroy time. Without it this throws
     * NullPointerException.
     */
    public void destroy()
    {
        ((ShareListener)getServletContext().getAttribute("shared")).m_destroys++;
    }
}
