/*
 * Looks up two environment entries and the container's UserTransaction through JNDI and prints
 * greeting, limit and transaction status; with begin it starts a transaction that it never commits
 * or rolls back, leaving it active after the response.
 */
package session;

import java.io.IOException;

import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.UserTransaction;

/** Prints the env-entries and the UserTransaction status; ?begin leaves a transaction active. */
public class JndiServlet extends HttpServlet
{
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        try
        {
            InitialContext context = new InitialContext();
            // The cast needs limit to be bound as an Integer; any other type fails with
            // ClassCastException, which the catch wraps.
            Integer limit = (Integer)context.lookup("java:comp/env/limit");
            UserTransaction transaction = (UserTransaction)context.lookup("java:comp/UserTransaction");
            response.getWriter().print(context.lookup("java:comp/env/greeting") + " " + limit + " " + transaction.getStatus());
            if (request.getParameter("begin") != null)
            {
                transaction.begin();
            }
        }
        catch (Exception e)
        {
            // Any failure, naming or transaction, reaches the container as a ServletException with
            // the original exception as cause.
            throw new ServletException(e);
        }
    }
}
