/*
 * Exercises the secure application's access control end to end. It covers BASIC challenges and
 * role checks, FORM login with a stored request replayed after success, CLIENT-CERT over TLS with
 * keys generated by keytool for each run, and a login in one context reused by another under a
 * single sign-on configuration. Each test builds its own HostTestSupport and stops it in finally.
 * Tests that need another auth-method make an edited copy of the application with secure() and
 * deploy it with startWith. Helpers build an Authorization header, cut a Set-Cookie down to its
 * name=value pair and make one TLS request.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

/**
 * Declarative security (J26), transport guarantee and TLS attributes (J27) and single sign-on (J28), with the
 * "secure" application; its login-config says BASIC, which a test may replace. Its servlet prints
 * "remoteUser principal isUserInRole(boss) authType subjectPrincipals cipherSuite keySize hasCertificates".
 */
public class SecurityTest
{
    /**
     * Encodes user:password in Base64 using the platform default charset, the form a Basic
     * Authorization header carries.
     */
    private static Map<String, String> basic(String user, String password)
    {
        return Map.of("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes()));
    }

    private static String cookie(HostTestSupport.Response response)
    {
        String cookie = response.header("Set-Cookie");
        // Keeps only the text before the first semicolon, which is the name=value pair a client
        // sends back in Cookie. A response with no Set-Cookie, or one without a semicolon, throws
        // here.
        return cookie.substring(0, cookie.indexOf(';'));
    }

    /** The application with another auth-method. */
    private static File secure(HostTestSupport host, String authMethod) throws Exception
    {
        // prepare returns a fresh compiled copy, so editing its web.xml leaves the application
        // under test resources unchanged.
        File app = host.prepare("secure");
        Path web = app.toPath().resolve("WEB-INF/web.xml");
        // Matching >BASIC< with its angle brackets replaces only element text that is exactly
        // BASIC.
        Files.writeString(web, Files.readString(web).replace(">BASIC<", ">" + authMethod + "<"));
        return app;
    }

    @Test
    public void basicAuthenticationAdmitsTheUsersInTheRole() throws Exception
    {
        HostTestSupport host = new HostTestSupport();
        try
        {
            host.start("secure", "/secure");
            HostTestSupport.Response response = host.request("GET", "/secure/secure/who", null, null);
            // Without credentials the protected path is refused with 401 and a challenge that
            // names the realm.
            assertEquals(401, response.status);
            assertEquals("BASIC realm=\"demo\"", response.header("WWW-Authenticate"));
            // boss is linked to manager by the servlet's security-role-ref
            assertEquals("admin admin true BASIC admin,manager null null false",
                         host.request("GET", "/secure/secure/who", basic("admin", "admin"), null).body);
            assertEquals(401, host.request("GET", "/secure/secure/who", basic("user", "user"), null).status);
            assertEquals(401, host.request("GET", "/secure/secure/who", basic("admin", "bad"), null).status);
            // run-as auditor; no security-role-ref there
            assertEquals("admin admin false BASIC admin,auditor null null false",
                         host.request("GET", "/secure/secure/runas", basic("admin", "admin"), null).body);
        }
        finally
        {
            host.stop();
        }
    }

    @Test
    public void formLoginReturnsToTheRequestedPageOrShowsTheErrorPage() throws Exception
    {
        HostTestSupport host = new HostTestSupport();
        try
        {
            // The edited copy is deployed directly with startWith, because start would prepare the
            // unedited application again.
            host.startWith("/secure=" + secure(host, "FORM"));
            // the login form first, no page asked for: to the application's root
            HostTestSupport.Response response = host.request("POST", "/secure/j_security_check", Map.of("Content-Type", "application/x-www-form-urlencoded"),
                                                             "j_username=admin&j_password=admin");
            assertEquals(302, response.status);
            // With no stored request, a successful login redirects to the context root as an
            // absolute URL built from the loopback address and the actual port.
            assertTrue(response.header("Location"), response.header("Location").startsWith("http://127.0.0.1:" + host.getHost().getPort() + "/secure/"));
            // The item query and the X-Tag header belong to the request the login step saves. The
            // body is the login form, and the Set-Cookie sent with it is the session that holds
            // the saved request.
            response = host.request("GET", "/secure/secure/page?item=7", Map.of("X-Tag", "first"), null);
            assertTrue(response.body.contains("j_security_check"));
            // This one session cookie is sent with every later step, which is how the stored
            // request and the login outcome are found again.
            Map<String, String> headers = Map.of("Cookie", cookie(response), "Content-Type", "application/x-www-form-urlencoded");
            response = host.request("POST", "/secure/j_security_check", headers, "j_username=admin&j_password=bad");
            assertEquals(401, response.status);
            assertTrue(response.body.contains("login failed"));
            // no password: the login page again, and the stored request stays the page's
            assertTrue(host.request("POST", "/secure/j_security_check", headers, "j_username=admin").body.contains("j_security_check"));
            // After a wrong password and a missing password, the right credentials still redirect
            // to the page first asked for, query string included.
            response = host.request("POST", "/secure/j_security_check", headers, "j_username=admin&j_password=admin");
            assertEquals(302, response.status);
            assertEquals("http://127.0.0.1:" + host.getHost().getPort() + "/secure/secure/page?item=7", response.header("Location"));
            // the stored request (with its header), replayed
            assertEquals("7 HTTP/1.1 FORM first", host.request("GET", "/secure/secure/page?item=7", headers, null).body);
            // Another resource in the protected area now needs no login, because the session is
            // already authenticated.
            assertTrue(host.request("GET", "/secure/secure/page.html", headers, null).body.contains("the page"));
        }
        finally
        {
            host.stop();
        }
    }

    @Test
    public void confidentialResourcesAndClientCertificatesNeedTls() throws Exception
    {
        // Keys are generated fresh in a temporary directory on each run. Every store uses the
        // changeit password that keytool() passes and HostTestSupport hands to the host.
        File keys = Files.createTempDirectory("keys").toFile();
        keytool(keys, "-genkeypair", "-keyalg", "RSA", "-alias", "server", "-dname", "CN=localhost", "-keystore", "server.p12");
        keytool(keys, "-genkeypair", "-keyalg", "RSA", "-alias", "admin", "-dname", "CN=admin", "-keystore", "client.p12");
        keytool(keys, "-exportcert", "-alias", "admin", "-keystore", "client.p12", "-file", "admin.cer");
        // Importing the client certificate into server.p12 puts CN=admin in the server's store.
        // https() also uses server.p12 as the client's trust store.
        keytool(keys, "-importcert", "-noprompt", "-alias", "admin", "-file", "admin.cer", "-keystore", "server.p12");
        HostTestSupport host = new HostTestSupport();
        try
        {
            host.m_keystore = new File(keys, "server.p12").toString();
            host.startWith("/secure=" + secure(host, "CLIENT-CERT"));
            // A plain HTTP request to a confidential resource is refused with 403.
            assertEquals(403, host.request("GET", "/secure/confidential/who", null, null).status);
            String body = https(host, keys, false, "/secure/confidential/who").body;
            // Over TLS without a client certificate the resource is served with no user. The two
            // blanks after the fourth null hold an empty principals field, and the pattern accepts
            // any TLS_ suite name with a 128- or 256-bit key.
            assertTrue(body, body.matches("null null false null  TLS_\\w+ (128|256) false"));

            assertEquals(401, host.request("GET", "/secure/secure/who", null, null).status);
            // TLS alone is not enough on the secure area: without a client certificate,
            // CLIENT-CERT answers 401.
            assertEquals(401, https(host, keys, false, "/secure/secure/who").status);
            body = https(host, keys, true, "/secure/secure/who").body;
            // With the certificate the user is admin, with the manager role and hasCertificates
            // true.
            assertTrue(body, body.matches("admin admin true CLIENT_CERT admin,manager TLS_\\w+ (128|256) true"));
        }
        finally
        {
            host.stop();
        }
    }

    @Test
    public void singleSignOnCarriesTheLoginToAnotherApplication() throws Exception
    {
        HostTestSupport host = new HostTestSupport();
        try
        {
            // One compiled copy is deployed at two context paths. m_config is set before startWith
            // because that is where the host is built.
            File app = host.prepare("secure");
            host.m_config = "src/test/resources/sso-service.xml";
            host.startWith("/a=" + app, "/b=" + app);
            HostTestSupport.Response response = host.request("GET", "/a/secure/who", basic("admin", "admin"), null);
            assertEquals(200, response.status);
            // Only the cookie from /a is sent to /b, with no Authorization header, and /b still
            // reports the BASIC login of admin.
            assertEquals("admin admin true BASIC admin,manager null null false",
                         host.request("GET", "/b/secure/who", Map.of("Cookie", cookie(response)), null).body);
        }
        finally
        {
            host.stop();
        }
    }

    /**
     * Runs the keytool under java.home in dir, so relative store and certificate names resolve
     * there. Error output is merged into standard output, and any nonzero exit code fails the
     * test.
     */
    private static void keytool(File dir, String... args) throws Exception
    {
        List<String> command = new ArrayList<String>(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                                                             "-storepass", "changeit"));
        command.addAll(List.of(args));
        assertEquals(0, new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start().waitFor());
    }

    /** One GET over TLS, with the client certificate (CN=admin) or without; trusts the server's keystore. */
    private static HostTestSupport.Response https(HostTestSupport host, File keys, boolean certificate, String path) throws Exception
    {
        char[] password = "changeit".toCharArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(new File(keys, "client.p12"), password), password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(KeyStore.getInstance(new File(keys, "server.p12"), password));
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null key managers make the client offer no certificate, which is how the
        // certificate=false case is produced.
        tls.init(certificate ? kmf.getKeyManagers() : null, tmf.getTrustManagers(), null);
        // Connects to getSecurePort rather than getPort. Connection: close lets readAllBytes
        // return when the server closes the connection.
        try (Socket socket = tls.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), host.getHost().getSecurePort()))
        {
            socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n").getBytes());
            return new HostTestSupport.Response(socket.getInputStream().readAllBytes());
        }
    }
}
