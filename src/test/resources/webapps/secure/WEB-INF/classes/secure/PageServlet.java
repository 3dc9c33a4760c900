/*
 * Writes on each GET the item parameter, the request protocol, the authentication type and the
 * X-Tag header, separated by spaces; an absent parameter, auth type or header prints as null.
 */
package secure;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Prints "item protocol authType X-Tag" of the request. */
public class PageServlet extends HttpServlet
{
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        response.getWriter().print(request.getParameter("item") + " " + request.getProtocol() + " " + request.getAuthType()
                                   + " " + request.getHeader("X-Tag"));
    }
}
