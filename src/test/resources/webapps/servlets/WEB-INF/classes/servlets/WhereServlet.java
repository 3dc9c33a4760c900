package servlets;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Tells which servlet serves the request and how the path was split; with a query string, the context attribute it names. */
public class WhereServlet extends HttpServlet
{
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        String attribute = request.getQueryString();
        response.getWriter().print(getServletName() + " " + request.getServletPath() + " " + request.getPathInfo() + " "
                                   + getInitParameter("greeting") + (attribute == null ? "" : " " + getServletContext().getAttribute(attribute)));
    }
}
