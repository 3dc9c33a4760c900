/*
 * Tests the webtier application end to end, through a host that the helper get builds anew on each
 * call. Each test deploys the application, sends its GETs in the given order to that one running
 * host, then checks status, headers and bodies by index in the returned array. Requests within one
 * test share the host, so a later request can observe state that an earlier one left behind. The
 * host is stopped in a finally block whatever the outcome.
 */
package webtier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.HostTestSupport;
import host.HostTestSupport.Response;

import java.io.File;

import org.junit.Test;

/** Filters, listeners, static files, welcome files, request dispatching and error pages of the application "webtier". */
public class WebTierTest
{
    /** Deploys webtier at /w (and at /v for cross-context dispatches), GETs each path in turn and stops the host. */
    private static Response[] get(String... paths) throws Exception
    {
        // A new host is created on every call; it is stopped below even when prepare, startWith or
        // a request throws.
        HostTestSupport host = new HostTestSupport();
        try
        {
            File app = host.prepare("webtier");
            // The same directory is mounted at two context paths: /w for the requests below, and
            // /v as the other context that a cross-context dispatch reaches.
            host.startWith("/w=" + app, "/v=" + app);
            Response[] responses = new Response[paths.length];
            for (int i = 0; i < paths.length; i++)
            {
                // Paths are relative to /w, so "/" becomes "/w/"; responses keep the order of the
                // paths argument.
                responses[i] = host.request("GET", "/w" + paths[i], null, null);
            }
            return responses;
        }
        finally
        {
            host.stop();
        }
    }

    @Test
    public void filtersRunInMappingOrderAroundTheServletAndAreReleased() throws Exception
    {
        // Index 0 follows the chain of /chain/x, and index 1 expects the outer filter to be
        // released before the inner one.
        Response[] r = get("/chain/x", "/tier/released");
        assertEquals("marks=AB/B/A", r[0].body);
        assertEquals("outer released inner released ", r[1].body);
    }

    @Test
    public void listenersHearContextAndSessionEvents() throws Exception
    {
        // One request expects the context and session events in this order, each followed by a
        // space, including the last.
        assertEquals("contextInitialized tldInitialized tldSecond contextAdded:t.c contextReplaced:t.c=1 contextRemoved:t.c"
                     + " sessionCreated sessionAdded:t.s sessionReplaced:t.s=1 sessionRemoved:t.s sessionDestroyed ",
                     get("/tier/session")[0].body);
    }

    @Test
    public void resourceServletServesFilesButNothingUnderWebInfOrMetaInf() throws Exception
    {
        // The paths line up with r[0] to r[5]: a text file, a missing file, three paths under
        // WEB-INF or META-INF, and a *.do path outside them.
        Response[] r = get("/docs/notes.txt", "/nope.txt", "/WEB-INF/web.xml", "/META-INF/secret.txt", "/WEB-INF/x.do", "/a.do");
        assertEquals(200, r[0].status);
        assertEquals("text/plain", r[0].header("Content-Type"));
        assertEquals("plain notes\n", r[0].body);
        assertEquals(404, r[1].status);
        assertEquals(403, r[2].status);
        assertEquals(403, r[3].status);
        // x.do under WEB-INF gets 403 even though /a.do reaches a servlet, so the WEB-INF refusal
        // takes precedence over the extension mapping.
        assertEquals(403, r[4].status);
        assertEquals("ran /a.do", r[5].body);
    }

    @Test
    public void directoryRequestIsSentToItsWelcomeFile() throws Exception
    {
        // Directory requests get a 302 to the welcome file rather than being served in place; the
        // Location header is checked only by its ending.
        Response[] r = get("/docs", "/", "/bare");
        assertEquals(302, r[0].status);
        assertTrue(r[0].header("Location").endsWith("/w/docs/index.html"));
        assertTrue(r[1].header("Location").endsWith("/w/index.html"));
        assertEquals(404, r[2].status);
    }

    @Test
    public void dispatcherForwardsAndIncludesByPathAndName() throws Exception
    {
        Response[] r = get("/tier/forward?x=1", "/tier/include?x=1", "/tier/named?x=1", "/tier/late", "/tier/file", "/tier/cross",
                           "/tier/names?x=1", "/tier/rescue?x=1", "/target/to?%78=a+b");
        // The forward places the target's query x=2 ahead of the original x=1, so x reads [2, 1]
        // and the query string joins both.
        assertEquals("uri=/w/target/to path=/target/to query=x=1&x=2 x=[2, 1]", r[0].body);
        // An include keeps the original request's URI and paths and exposes the target's in the
        // include attributes.
        assertEquals("before uri=/w/tier/include path=/tier/include query=x=1 x=[2, 1] .include.request_uri=/w/target/to"
                     + " .include.context_path=/w .include.servlet_path=/target .include.path_info=/to .include.query_string=x=2 after",
                     r[1].body);
        assertEquals("uri=/w/tier/named path=/tier/named query=x=1 x=[1]", r[2].body);
        // A dispatch attempted after the response was committed is expected to be refused.
        assertEquals("committed refused", r[3].body);
        assertEquals("before plain notes\nafter", r[4].body);
        // A cross-context dispatch through /v is expected to carry no query, so both query and x
        // read null.
        assertEquals("uri=/w/target/to path=/target/to query=null x=null", r[5].body);
        assertEquals("[x, y] [x, y]", r[6].body);
        assertEquals("uri=/w/tier/rescue query=x=1 x=[1] include=null", r[7].body);
        // The raw query keeps its escapes, while parameter decoding turns %78 into the name x and
        // + into a space.
        assertEquals("uri=/w/target/to path=/target/to query=%78=a+b x=[a b]", r[8].body);
    }

    @Test
    public void errorPagesByStatusAndExceptionElseTheBuiltInPage() throws Exception
    {
        // 404 and the thrown IllegalStateException map to /target/error, 503 and /tier/fail fall
        // through to the built-in page, and 410 maps to the notes file.
        Response[] r = get("/tier/send?code=404", "/tier/throw", "/tier/send?code=503", "/tier/fail", "/tier/send?code=410");
        assertEquals(404, r[0].status);
        // The error page sees the original URI in the error attributes, while its own path is the
        // error target.
        assertEquals("uri=/w/target/error path=/target/error query=code=404 x=null .error.status_code=404 .error.message=told"
                     + " .error.request_uri=/w/tier/send", r[0].body);
        assertEquals(500, r[1].status);
        assertEquals("uri=/w/target/error path=/target/error query=null x=null .error.status_code=500"
                     + " .error.exception_type=class java.lang.IllegalStateException .error.message=boom"
                     + " .error.exception=java.lang.IllegalStateException: boom .error.request_uri=/w/tier/throw", r[1].body);
        assertEquals(503, r[2].status);
        assertTrue(r[2].body.contains("<H2>Error - 503</H2>"));
        assertEquals(500, r[3].status);
        assertTrue(r[3].body.contains("<H2>Error - 500</H2>"));
        assertEquals(410, r[4].status);
        assertEquals("plain notes\n", r[4].body);
    }
}
