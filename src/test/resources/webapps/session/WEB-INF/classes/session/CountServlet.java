/*
 * Keeps a per-session request counter and prints it with the session id, the idle timeout and an
 * encoded URL, so a response shows whether a request joined an existing session; query parameters
 * switch it to reporting id validity, invalidating the session, changing the timeout or restarting
 * the count.
 */
package session;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Counts the requests of a session: "count id maxInactiveInterval encodeURL(next)"; ?op=invalidate, ?ttl=seconds;
 * ?op=valid prints isRequestedSessionIdValid() alone; ?op=reset sets the count to null first; ?next=url encodes url
 * instead of "next".
 */
public class CountServlet extends HttpServlet
{
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // The validity check returns before getSession, so it never creates a session and reports
        // only on the id the client sent.
        if ("valid".equals(request.getParameter("op")))
        {
            response.getWriter().print(request.isRequestedSessionIdValid()); // asked before getSession
            return;
        }
        HttpSession session = request.getSession(true);
        if ("invalidate".equals(request.getParameter("op")))
        {
            session.invalidate();
            response.getWriter().print("invalidated");
            return;
        }
        if (request.getParameter("ttl") != null)
        {
            // A ttl that is not an integer throws NumberFormatException out of doGet; a valid one
            // already shows in this same response.
            session.setMaxInactiveInterval(Integer.parseInt(request.getParameter("ttl")));
        }
        if ("reset".equals(request.getParameter("op")))
        {
            session.setAttribute("count", null);
        }
        Integer count = (Integer)session.getAttribute("count");
        // A missing or reset count starts at 1; otherwise the stored value goes up by one, so 3
        // becomes 4.
        count = Integer.valueOf(count == null ? 1 : count.intValue() + 1);
        session.setAttribute("count", count);
        // encodeURL may add the session id when the container tracks sessions by URL rewriting,
        // which the last field then shows.
        response.getWriter().print(count + " " + session.getId() + " " + session.getMaxInactiveInterval() + " "
                                   + response.encodeURL(request.getParameter("next") == null ? "next" : request.getParameter("next")));
    }
}
