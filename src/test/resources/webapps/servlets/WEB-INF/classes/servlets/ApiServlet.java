/*
 * Answers GET and POST alike. The do parameter chooses an early redirect or error; otherwise the
 * servlet writes one line of request data and adds two cookies, after first resetting the response
 * when do is reset.
 */
package servlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Prints what the request offers; with parameter "do", answers by redirect, error, status or reset. */
public class ApiServlet extends HttpServlet
{
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        String action = request.getParameter("do");
        if ("redirect".equals(action))
        {
            response.sendRedirect("other");
            return;
        }
        if ("error".equals(action))
        {
            response.sendError(409, "busy");
            return;
        }
        // The buffer is sized before the writer is taken, so the text written for reset stays
        // buffered and reset can discard it.
        response.setBufferSize(4096);
        PrintWriter out = response.getWriter();
        if ("reset".equals(action))
        {
            response.setHeader("X-Gone", "1");
            out.print("gone");
            // reset clears the buffered text, the X-Gone header and the status; 202 is then set
            // and the writer fetched again.
            response.reset();
            response.setStatus(202);
            out = response.getWriter();
        }
        Cookie[] cookies = request.getCookies();
        response.addCookie(new Cookie("out", "4"));
        // Expires the first cookie the client sent by adding it again, empty and with max age 0;
        // cookies[0] is read, so the request must carry at least one cookie.
        Cookie gone = new Cookie(cookies[0].getName(), "");
        gone.setMaxAge(0);
        response.addCookie(gone);
        // getDateHeader yields -1 when If-Modified-Since is absent.
        out.print(Collections.list(request.getParameterNames()).size() + " " + request.getParameter("q") + " "
                  + request.getParameter("a") + " " + request.getHeader("X-In") + " "
                  + request.getDateHeader("If-Modified-Since") + " " + cookies[0].getName() + "=" + cookies[0].getValue()
                  + " " + Collections.list(request.getLocales()) + " " + request.getRemoteAddr() + " "
                  + request.getServerName() + " " + request.getServerPort());
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        doGet(request, response);
    }
}
