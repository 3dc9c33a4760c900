/*
 * Answers each GET with plain text greeting the name parameter; without that parameter the text
 * reads "Hello, null", because string concatenation prints null.
 */
package hello;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HelloServlet extends HttpServlet
{
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        response.setContentType("text/plain");
        response.getWriter().print("Hello, " + request.getParameter("name"));
    }
}
