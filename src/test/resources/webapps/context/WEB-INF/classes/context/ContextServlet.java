/*
 * Exercises the servlet context API on each GET and writes the answers as text lines. It first
 * sets, replaces and removes the attribute color, so an attribute listener has recorded those
 * events before the events line is printed. It then reports init parameters, resources, real
 * paths, MIME types, the other context, the temp directory, the server info and resource path
 * sets.
 */
package context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Prints what the servlet context answers, one "name=value" a line; parameter other names another context path. */
public class ContextServlet extends HttpServlet
{
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        ServletContext context = getServletContext();
        // Set twice and then removed, so a listener sees add, replace and remove, and color reads
        // null below.
        context.setAttribute("color", "red");
        context.setAttribute("color", "blue");
        context.removeAttribute("color");
        context.log("logged by " + request.getContextPath());
        // getContext receives the raw parameter; when it returns null, the other line prints null.
        ServletContext other = context.getContext(request.getParameter("other"));
        Set docs = context.getResourcePaths("/docs");
        response.setContentType("text/plain");
        PrintWriter out = response.getWriter();
        out.println("name=" + context.getServletContextName());
        out.println("greeting=" + context.getInitParameter("greeting") + " " + Collections.list(context.getInitParameterNames()));
        // The events buffer is printed with color appended directly after it, with no separator.
        out.println("events=" + context.getAttribute("events") + "" + context.getAttribute("color"));
        out.println("resource=" + context.getResource("/WEB-INF/data.txt"));
        out.println("data=" + new BufferedReader(new InputStreamReader(context.getResourceAsStream("/WEB-INF/data.txt"))).readLine());
        out.println("real=" + context.getRealPath("/index.html"));
        out.println("mime=" + context.getMimeType("a.foo") + " " + context.getMimeType("b.gif"));
        out.println("other=" + (other == null ? null : other.getRealPath("/index.html")));
        out.println("tempdir=" + context.getAttribute("javax.servlet.context.tempdir"));
        out.println("server=" + context.getServerInfo());
        // The path sets are copied into TreeSets, so they print in sorted order; /docs prints null
        // when getResourcePaths returns null for it.
        out.println("paths=" + new TreeSet(context.getResourcePaths("/")) + " " + (docs == null ? null : new TreeSet(docs))
                    + " " + context.getResourcePaths("/none"));
    }
}
