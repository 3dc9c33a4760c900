package jsp;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Puts a Counter labelled "servlet" in request scope and forwards to request.jsp, whose jsp:useBean finds it. */
public class BeanServlet extends HttpServlet
{
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        Counter bean = new Counter();
        bean.setLabel("servlet");
        // The name "r" must match the bean id that request.jsp looks up.
        request.setAttribute("r", bean);
        request.getRequestDispatcher("/request.jsp").forward(request, response);
    }
}
