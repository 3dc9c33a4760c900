/*
 * One servlet class, mapped under several names, acts out container behaviour for a request. Under
 * the name chain it prints the marks left by MarkFilter; under target it prints what a dispatched
 * request looks like; under any other name its path info picks a case that dispatches, fires
 * events, releases filters or fails. The dispatch cases feed target, whose output shows the URI,
 * paths, query and any include or error attributes seen after the dispatch. Path info matters only
 * when the name is neither chain nor target.
 */
package webtier;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.hp.mwlabs.common.util.objectpool.ObjectPoolException;
import com.hp.mwlabs.j2ee.containers.servlet.WebApplicationBean;

/** As "chain" prints the filters' marks, as "target" what a dispatch shows, as "tier" does what its path info says. */
public class TierServlet extends HttpServlet
{
    private static final String[] SHOWN = { "javax.servlet.include.request_uri", "javax.servlet.include.context_path",
        "javax.servlet.include.servlet_path", "javax.servlet.include.path_info", "javax.servlet.include.query_string",
        "javax.servlet.error.status_code", "javax.servlet.error.exception_type", "javax.servlet.error.message",
        "javax.servlet.error.exception", "javax.servlet.error.request_uri" };

    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        PrintWriter out = response.getWriter();
        String name = getServletName();
        // Path info is null when the mapping leaves none, so each comparison below puts the
        // literal first.
        String op = request.getPathInfo();
        if (name.equals("chain"))
        {
            out.print("marks=" + request.getAttribute("marks"));
        }
        else if (name.equals("target"))
        {
            // fail makes target throw, which lets the rescue case see the caller's request after a
            // failed include or forward.
            if (request.getParameter("fail") != null)
            {
                throw new ServletException("fail");
            }
            // x lists the merged parameter values; a dispatch with x=2 on a request that sent x=1
            // gives the new value first, as [2, 1].
            out.print("uri=" + request.getRequestURI() + " path=" + request.getServletPath() + request.getPathInfo()
                      + " query=" + request.getQueryString() + " x=" + Arrays.toString(request.getParameterValues("x")));
            for (String attribute : SHOWN)
            {
                if (request.getAttribute(attribute) != null)
                {
                    // substring(13) cuts before the dot after servlet, so
                    // javax.servlet.include.request_uri prints as .include.request_uri.
                    out.print(" " + attribute.substring(13) + "=" + request.getAttribute(attribute));
                }
            }
        }
        else if ("/forward".equals(op) || "/include".equals(op))
        {
            out.print("before ");
            // The relative path resolves against the current request path, so from /tier/forward
            // it names /tier/target/to?x=2.
            RequestDispatcher dispatcher = request.getRequestDispatcher("target/to?x=2");
            if (op.equals("/forward"))
            {
                // forward discards the uncommitted buffer, so before does not reach the client and
                // target sees its own paths.
                dispatcher.forward(request, response);
            }
            else
            {
                // include keeps before and adds after around target's output, and target sees the
                // caller's paths with its own in the include attributes.
                dispatcher.include(request, response);
                out.print(" after");
            }
        }
        else if ("/file".equals(op))
        {
            out.print("before ");
            // The included static file's contents appear between before and after.
            request.getRequestDispatcher("/docs/notes.txt").include(request, response);
            out.print("after");
        }
        else if ("/cross".equals(op))
        {
            // Output first comes from the application mounted at /v by include, then from this
            // application's target by forward, which needs the response still uncommitted.
            getServletContext().getContext("/v").getRequestDispatcher("/target/to").include(request, response);
            request.getRequestDispatcher("/target/to").forward(request, response);
        }
        else if ("/names".equals(op))
        {
            // forwards to itself with no query string, then with y=2, and prints the parameter names
            if (request.getAttribute("hop") == null)
            {
                // hop marks later passes: the first forward drops the query, the second adds y=2,
                // and the third pass prints.
                request.setAttribute("hop", "1");
                request.getRequestDispatcher("/tier/names").forward(request, response);
            }
            else if (request.getParameter("y") == null)
            {
                request.getRequestDispatcher("/tier/names?y=2").forward(request, response);
            }
            else
            {
                // Both sets are sorted, so a request /tier/names?a=1 prints [a, y] [a, y] when
                // enumeration and map agree.
                out.print(new TreeSet(Collections.list(request.getParameterNames())) + " " + new TreeSet(request.getParameterMap().keySet()));
            }
        }
        else if ("/rescue".equals(op))
        {
            // includes and forwards to a failing target, then prints the request state left
            try
            {
                // Exceptions from the failing target are swallowed so the lines after each
                // dispatch still run.
                request.getRequestDispatcher("/target/to?x=2&fail=1").include(request, response);
            }
            catch (ServletException e)
            {
            }
            try
            {
                request.getRequestDispatcher("/target/to?x=3&fail=1").forward(request, response);
            }
            catch (ServletException e)
            {
            }
            // Prints URI, query, x and the include attribute as they stand after both failed
            // dispatches, so any state a dispatch left behind shows here.
            out.print("uri=" + request.getRequestURI() + " query=" + request.getQueryString() + " x=" + Arrays.toString(request.getParameterValues("x"))
                      + " include=" + request.getAttribute("javax.servlet.include.request_uri"));
        }
        else if ("/named".equals(op))
        {
            // A named dispatch sets no new paths or query, so target prints the caller's own
            // values.
            getServletContext().getNamedDispatcher("target").forward(request, response);
        }
        else if ("/late".equals(op))
        {
            out.print("committed ");
            // flushBuffer commits the response, so the forward below throws IllegalStateException
            // and the output reads committed refused.
            response.flushBuffer();
            try
            {
                request.getRequestDispatcher("/target/late").forward(request, response);
            }
            catch (IllegalStateException e)
            {
                out.print("refused");
            }
        }
        else if ("/session".equals(op))
        {
            // With a new session this logs contextAdded:t.c contextReplaced:t.c=1
            // contextRemoved:t.c sessionCreated sessionAdded:t.s sessionReplaced:t.s=1
            // sessionRemoved:t.s sessionDestroyed.
            getServletContext().setAttribute("t.c", "1");
            getServletContext().setAttribute("t.c", "2");
            getServletContext().removeAttribute("t.c");
            HttpSession session = request.getSession();
            session.setAttribute("t.s", "1");
            session.setAttribute("t.s", "2");
            session.removeAttribute("t.s");
            session.invalidate();
            // events is the buffer Events stored at startup, so this prints the whole log since
            // then, not only this request's tokens.
            out.print(getServletContext().getAttribute("events"));
        }
        else if ("/released".equals(op))
        {
            // The cast requires the container's own ServletContext class; for each filter a
            // successful release prints held and an ObjectPoolException prints released.
            for (String filter : new String[] { "outer", "inner" })
            {
                try
                {
                    ((WebApplicationBean)getServletContext()).getFilterPool().release(getServletContext().getAttribute("filter." + filter));
                    out.print(filter + " held ");
                }
                catch (ObjectPoolException e)
                {
                    out.print(filter + " released ");
                }
            }
        }
        else if ("/send".equals(op))
        {
            // A missing or non-numeric code throws NumberFormatException instead of sending the
            // error.
            response.sendError(Integer.parseInt(request.getParameter("code")), "told");
        }
        else if ("/throw".equals(op))
        {
            // These unchecked exceptions leave service so the container's error handling, and the
            // error attributes target prints, take over.
            throw new IllegalStateException("boom");
        }
        else if ("/fail".equals(op))
        {
            throw new IllegalArgumentException("fail");
        }
        else
        {
            // Any other path info, or none, prints the servlet path used to reach this name.
            out.print("ran " + request.getServletPath());
        }
    }
}
