package context;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Sets the response locale given by parameters language and country, then writes "日本". */
public class LocaleServlet extends HttpServlet
{
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // No charset is given here, so the locale set next may choose it.
        response.setContentType("text/plain");
        // Both parameters are required, since Locale rejects a null language or country.
        response.setLocale(new Locale(request.getParameter("language"), request.getParameter("country")));
        response.getWriter().print("\u65e5\u672c");
    }
}
