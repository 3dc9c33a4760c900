/*
 * Drives the session application's counting servlet to check session tracking by cookie and by
 * rewritten URL, reset, invalidation and timeout. It also checks validity under a single sign-on
 * configuration and the HPLBB affinity header. Each body is split on blanks, with the session id
 * at index 1. Later requests send the id back either as a JSESSIONID cookie or as a ;jsessionid
 * path parameter.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Map;

import org.junit.Test;

import com.hp.mwlabs.j2ee.containers.servlet.session.DefaultSessionIdentifier;

/** HTTP sessions (J25) and load-balancer affinity (J30), with the "session" application. */
public class SessionTest
{
    /**
     * Builds a Cookie header that carries only the session id.
     */
    private static Map<String, String> cookie(String id)
    {
        return Map.of("Cookie", "JSESSIONID=" + id);
    }

    @Test
    public void keepsTheSessionByCookieOrUrlUntilInvalidatedOrExpired() throws Exception
    {
        HostTestSupport host = new HostTestSupport();
        try
        {
            host.start("session", "/session");
            // the body is "count id maxInactiveInterval encodeURL(next)"
            HostTestSupport.Response first = host.request("GET", "/session/count", null, null);
            // The id is taken from the body, and the Set-Cookie header is then checked against it.
            String id = first.body.split(" ")[1];
            assertEquals("JSESSIONID=" + id + "; Path=/; Version=0", first.header("Set-Cookie"));
            assertEquals("1 " + id + " 60 next;jsessionid=" + id, first.body); // session-timeout 1; no cookies: rewritten
            // Once the cookie comes back, encodeURL leaves next unchanged and the count rises to 2
            // in the same session.
            assertEquals("2 " + id + " 60 next", host.request("GET", "/session/count", cookie(id), null).body);
            assertEquals("true", host.request("GET", "/session/count?op=valid", cookie(id), null).body);
            // reset restarts the count at 1 while keeping the same id.
            assertEquals("1 " + id + " 60 next", host.request("GET", "/session/count?op=reset", cookie(id), null).body);
            assertEquals("2 " + id + " 60 next", host.request("GET", "/session/count", cookie(id), null).body);
            // The id in the path alone keeps the session. Because no cookie arrived, encodeURL
            // rewrites the URL again.
            assertEquals("3 " + id + " 60 next;jsessionid=" + id,
                         host.request("GET", "/session/count;jsessionid=" + id, null, null).body);
            // a URL of a query string or location alone, or whose host has no path after it
            assertEquals("4 " + id + " 60 ;jsessionid=" + id + "?page=2",
                         host.request("GET", "/session/count;jsessionid=" + id + "?next=%3Fpage%3D2", null, null).body);
            assertEquals("5 " + id + " 60 http://h;jsessionid=" + id + "?q=1#top",
                         host.request("GET", "/session/count;jsessionid=" + id + "?next=http://h%3Fq%3D1%23top", null, null).body);

            assertEquals("invalidated", host.request("GET", "/session/count?op=invalidate", cookie(id), null).body);
            // Two identifiers built from the same application name and id have equal hash codes.
            assertEquals(new DefaultSessionIdentifier("session", id).hashCode(), new DefaultSessionIdentifier("session", id).hashCode());
            // After invalidation the old cookie starts a new session, with count 1 and a different
            // id.
            String[] again = host.request("GET", "/session/count", cookie(id), null).body.split(" ");
            assertEquals("1", again[0]);
            assertNotEquals(id, again[1]);

            // expiry: the servlet shortens the session's timeout to 1 s
            id = again[1];
            assertEquals("2 " + id + " 1 next", host.request("GET", "/session/count?ttl=1", cookie(id), null).body);
            // Waiting 2.5 s outlasts the 1 s timeout with a margin, so the next request finds the
            // session expired and gets a new id.
            Thread.sleep(2500);
            assertNotEquals(id, host.request("GET", "/session/count", cookie(id), null).body.split(" ")[1]);
        }
        finally
        {
            host.stop();
        }
    }

    @Test
    public void tellsWhetherTheRequestedSingleSignOnIdIsValid() throws Exception
    {
        HostTestSupport host = new HostTestSupport();
        try
        {
            host.m_config = "src/test/resources/sso-service.xml";
            host.start("session", "/session");
            // The first request carries no cookie and creates the session. Its id is then reported
            // valid under the sso configuration.
            String id = host.request("GET", "/session/count", null, null).body.split(" ")[1];
            assertEquals("true", host.request("GET", "/session/count?op=valid", cookie(id), null).body);
        }
        finally
        {
            host.stop();
        }
    }

    @Test
    public void theLoadBalancerHeaderGivesTheAffinityCookieAndUrlParameter() throws Exception
    {
        HostTestSupport host = new HostTestSupport();
        try
        {
            host.start("session", "/session");
            // The HPLBB header together with the context path header leads to an affinity cookie
            // whose Path is /session.
            HostTestSupport.Response response = host.request("GET", "/session/count",
                                                             Map.of("HPLBB", "host=n1", "HPLBB_CONTEXT_PATH", "/session"), null);
            String id = response.body.split(" ")[1];
            // headers is keyed by lower-case names, hence set-cookie. Only its first value, the
            // affinity cookie, is checked here.
            assertEquals("HPLBB=aG9zdD1uMQ==; Path=/session; Version=0", response.headers.get("set-cookie").get(0));
            // Without cookies, both the affinity value and the session id go into the URL, with
            // hplbb first.
            assertEquals("1 " + id + " 60 next;hplbb=aG9zdD1uMQ==;jsessionid=" + id, response.body);

            // The two path parameters alone are enough to keep the session, and the URL is
            // rewritten the same way again.
            response = host.request("GET", "/session/count;hplbb=aG9zdD1uMQ==;jsessionid=" + id, null, null);
            assertEquals("2 " + id + " 60 next;hplbb=aG9zdD1uMQ==;jsessionid=" + id, response.body);
            // cookies in use: the URL is left alone
            response = host.request("GET", "/session/count", Map.of("HPLBB", "host=n1", "Cookie", "JSESSIONID=" + id), null);
            assertEquals("3 " + id + " 60 next", response.body);
        }
        finally
        {
            host.stop();
        }
    }
}
