package deploy;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Prints the context path, the path info and deplib.Lib.name(); ?locale=ll_CC sets the response locale;
 * ?redirect redirects to "other?from=" and the request URI;
 * /wait waits for the latch that a test puts in the system properties as "deploy.latch".
 */
public class InfoServlet extends HttpServlet
{
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        String locale = request.getParameter("locale");
        response.setContentType("text/plain");
        if (locale != null)
        {
            // Expects ll_CC: "fr_CA" gives fr and CA. A value shorter than 3 characters throws.
            response.setLocale(new Locale(locale.substring(0, 2), locale.substring(3)));
        }
        if (request.getParameter("redirect") != null)
        {
            // A relative location. Returning here keeps anything from being written after the
            // redirect.
            response.sendRedirect("other?from=" + request.getRequestURI());
            return;
        }
        if ("/wait".equals(request.getPathInfo()))
        {
            // Recorded before waiting, so a test can tell the request has arrived.
            EventListener.record(getServletContext(), "wait");
            try
            {
                ((CountDownLatch)System.getProperties().get("deploy.latch")).await();
            }
            catch (InterruptedException e)
            {
                // doGet may only throw IOException here, so the interrupt is wrapped.
                throw new IOException(e);
            }
        }
        // A missing path info prints "null".
        response.getOutputStream().print(request.getContextPath() + " " + request.getPathInfo() + " " + deplib.Lib.name());
    }

    public void destroy()
    {
        // Recorded with the same temp directory name as the context events.
        EventListener.record(getServletContext(), "destroy");
    }
}
