package webtier;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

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
        String op = request.getPathInfo();
        if (name.equals("chain"))
        {
            out.print("marks=" + request.getAttribute("marks"));
        }
        else if (name.equals("target"))
        {
            out.print("uri=" + request.getRequestURI() + " path=" + request.getServletPath() + request.getPathInfo()
                      + " query=" + request.getQueryString() + " x=" + Arrays.toString(request.getParameterValues("x")));
            for (String attribute : SHOWN)
            {
                if (request.getAttribute(attribute) != null)
                {
                    out.print(" " + attribute.substring(13) + "=" + request.getAttribute(attribute));
                }
            }
        }
        else if ("/forward".equals(op) || "/include".equals(op))
        {
            out.print("before ");
            RequestDispatcher dispatcher = request.getRequestDispatcher("target/to?x=2");
            if (op.equals("/forward"))
            {
                dispatcher.forward(request, response);
            }
            else
            {
                dispatcher.include(request, response);
                out.print(" after");
            }
        }
        else if ("/file".equals(op))
        {
            out.print("before ");
            request.getRequestDispatcher("/docs/notes.txt").include(request, response);
            out.print("after");
        }
        else if ("/cross".equals(op))
        {
            getServletContext().getContext("/v").getRequestDispatcher("/target/to").include(request, response);
            request.getRequestDispatcher("/target/to").forward(request, response);
        }
        else if ("/named".equals(op))
        {
            getServletContext().getNamedDispatcher("target").forward(request, response);
        }
        else if ("/late".equals(op))
        {
            out.print("committed ");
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
            getServletContext().setAttribute("t.c", "1");
            getServletContext().setAttribute("t.c", "2");
            getServletContext().removeAttribute("t.c");
            HttpSession session = request.getSession();
            session.setAttribute("t.s", "1");
            session.setAttribute("t.s", "2");
            session.removeAttribute("t.s");
            session.invalidate();
            out.print(getServletContext().getAttribute("events"));
        }
        else if ("/released".equals(op))
        {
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
            response.sendError(Integer.parseInt(request.getParameter("code")), "told");
        }
        else if ("/throw".equals(op))
        {
            throw new IllegalStateException("boom");
        }
        else if ("/fail".equals(op))
        {
            throw new IllegalArgumentException("fail");
        }
        else
        {
            out.print("ran " + request.getServletPath());
        }
    }
}
