package context;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Echoes parameter text; decodes the body with the charset of header X-Charset when there is one. */
public class EchoServlet extends HttpServlet
{
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        if (request.getHeader("X-Charset") != null)
        {
            // This runs before getParameter, because the body's encoding only applies if set
            // before parameters are read.
            request.setCharacterEncoding(request.getHeader("X-Charset"));
        }
        // The response is always UTF-8, whatever charset the request used.
        response.setContentType("text/plain; charset=UTF-8");
        response.getWriter().print(request.getParameter("text"));
    }
}
