package secure;

import java.io.IOException;
import java.security.AccessController;
import java.security.Principal;
import java.util.Set;
import java.util.TreeSet;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Prints the caller: remote user, principal, isUserInRole(boss), auth type, the principals of the subject
 * the servlet runs as, and the TLS attributes (cipher suite, key size, whether certificates are given).
 */
public class WhoServlet extends HttpServlet
{
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // This is null unless the servlet runs inside Subject.doAs or a similar call.
        Subject subject = Subject.getSubject(AccessController.getContext());
        // The TreeSet sorts the names and collapses duplicates, so the printed list has a fixed
        // order.
        Set<String> principals = new TreeSet<String>();
        // With no subject the loop runs over an empty set, and the list prints empty.
        for (Principal principal : subject == null ? new TreeSet<Principal>() : subject.getPrincipals())
        {
            principals.add(principal.getName());
        }
        // Only whether a certificate chain is present is printed, not the certificates.
        response.getWriter().print(request.getRemoteUser() + " " + request.getUserPrincipal() + " "
                                   + request.isUserInRole("boss") + " " + request.getAuthType() + " "
                                   + String.join(",", principals) + " "
                                   + request.getAttribute("javax.servlet.request.cipher_suite") + " "
                                   + request.getAttribute("javax.servlet.request.key_size") + " "
                                   + (request.getAttribute("javax.servlet.request.X509Certificate") != null));
    }
}
