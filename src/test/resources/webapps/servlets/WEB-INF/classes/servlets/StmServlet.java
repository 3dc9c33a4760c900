/*
 * Marks itself SingleThreadModel and holds each GET for about a second before writing its identity
 * hash, so concurrent requests reveal whether distinct instances served them.
 */
package servlets;

import java.io.IOException;

import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Holds each request a second and prints which instance served it. */
public class StmServlet extends HttpServlet implements SingleThreadModel
{
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        try
        {
            // An interrupt ends the wait early, and the response is still written.
            Thread.sleep(1000);
        }
        catch (InterruptedException e)
        {
        }
        response.getWriter().print(System.identityHashCode(this));
    }
}
