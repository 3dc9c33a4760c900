/*
 * Lets each filter in a chain append its own mark to a shared request attribute on the way in and
 * print /mark on the way out, so a response shows the nesting order; with outer mark a and inner
 * mark b, the chain servlet prints marks=ab and the filters then add /b/a.
 */
package webtier;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/** Adds its init-param "mark" to the request attribute "marks" before the chain and writes "/mark" after it. */
public class MarkFilter implements Filter
{
    private String m_mark;

    public void init(FilterConfig config)
    {
        m_mark = config.getInitParameter("mark");
        // Registers this instance under filter.<filter name> so a servlet can later hand it back
        // to the container's filter pool.
        config.getServletContext().setAttribute("filter." + config.getFilterName(), this);
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
    {
        Object marks = request.getAttribute("marks");
        // Without an earlier mark the attribute starts empty; a filter with no mark init-param
        // appends the text null.
        request.setAttribute("marks", (marks == null ? "" : marks) + m_mark);
        chain.doFilter(request, response);
        response.getWriter().print("/" + m_mark);
    }

    public void destroy()
    {
    }
}
