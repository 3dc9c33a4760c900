/*
 * Writes "plain" followed by the servlet path and the path info of each GET, showing how the
 * request path was split.
 */
package servlets;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Named by no web.xml entry. */
public class Plain extends HttpServlet
{
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        response.getWriter().print("plain " + request.getServletPath() + " " + request.getPathInfo());
    }
}
