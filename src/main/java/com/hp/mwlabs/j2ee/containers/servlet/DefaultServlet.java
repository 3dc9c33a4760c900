/*
 * Answers GET requests with a fixed HTML page saying that the requested path could not be found,
 * and quotes the request's servlet path in it. The path is escaped before it is written, so any
 * characters in it show as text instead of being read as markup.
 */
package com.hp.mwlabs.j2ee.containers.servlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DefaultServlet
extends HttpServlet
{
    public final static String CLASS = DefaultServlet.class.getName();

    protected void doGet(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException
    {
        String uri = req.getServletPath();

        PrintWriter out = res.getWriter();
        
        res.setContentType("text/html");
        
        out.println("<HTML>");
        out.println("\t<HEADER>");
        out.println("\t\t<TITLE>Whoops!</TITLE>");
        out.println("\t</HEADER>");
        out.println("\t<BODY>");
        out.println("\t\t<H2>Whoops!</H2>");
        out.println("\t\t<P>The requested path '"+escapeHtml(uri)+"' could not be found on this server");
        out.println("\t</BODY>");
        out.println("</HTML>");
    }

    // Escapes the characters that would let the path be interpreted as markup
    private static String escapeHtml(String text) {
        // Null passes through unchanged, and string concatenation in doGet then prints it as the
        // word null.
        if(text == null) {
            return null;
        }
        StringBuffer buffer = new StringBuffer();
        for(int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Each of the five markup characters becomes an entity and every other character is
            // copied as it is; for example a<b becomes a&lt;b.
            switch(c) {
                case '&': buffer.append("&amp;"); break;
                case '<': buffer.append("&lt;"); break;
                case '>': buffer.append("&gt;"); break;
                case '"': buffer.append("&quot;"); break;
                case '\'': buffer.append("&#39;"); break;
                default: buffer.append(c);
            }
        }
        return buffer.toString();
    }
}
