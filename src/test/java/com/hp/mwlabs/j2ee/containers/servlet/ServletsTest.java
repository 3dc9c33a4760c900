/*
 * Exercises the "servlets" web application over HTTP through HostTestSupport; the @Before method
 * deploys it at /s for each test and @After stops it. The tests check URL pattern mapping,
 * load-on-startup, SingleThreadModel instances, the request and response API, the invoker path
 * /servlet/, reloading after a class file changes, and concurrent use of HttpDate. Response bodies
 * are compared as whole strings built by the application's servlets.
 */
package com.hp.mwlabs.j2ee.containers.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.hp.mwlabs.j2ee.containers.servlet.http.HttpDate;

import host.HostTestSupport;

/** Servlets of web.xml, load-on-startup, SingleThreadModel, the request/response API, the invoker and class reload. */
public class ServletsTest
{
    /**
     * JUnit makes a new instance for each test, so each test gets its own host.
     */
    private final HostTestSupport m_host = new HostTestSupport();

    @Before
    public void start() throws Exception
    {
        m_host.start("servlets", "/s");
    }

    @After
    public void stop()
    {
        m_host.stop();
    }

    /**
     * Returns only the body; tests that need the status call request directly.
     */
    private String get(String path) throws Exception
    {
        return m_host.request("GET", path, null, null).body;
    }

    @Test
    public void mapsExactPathPrefixExtensionAndDefaultPatterns() throws Exception
    {
        assertEquals("where /where null hi", get("/s/where"));
        assertEquals("prefix /app /x/y null", get("/s/app/x/y"));
        assertEquals("prefix /app /b.do null", get("/s/app/b.do"));
        assertEquals("ext /a/b.do null null", get("/s/a/b.do"));
        assertEquals("default /other/thing null null", get("/s/other/thing"));
        assertEquals("plain /plain null", get("/s/plain"));
    }

    @Test
    public void initialisesALoadOnStartupServletAtDeployment() throws Exception
    {
        // "yes" is expected on a request that only reads the servlet, so its initialisation must
        // already have run when the application was deployed.
        assertEquals("where /where null hi yes", get("/s/where?loaded"));
    }

    @Test
    public void servesTwoConcurrentRequestsToASingleThreadModelServletWithTwoInstances() throws Exception
    {
        ExecutorService threads = Executors.newFixedThreadPool(2);
        try
        {
            // Two requests at the same time must get different answers, which the test takes as
            // being served by two separate instances.
            Future<String> first = threads.submit(() -> get("/s/stm"));
            Future<String> second = threads.submit(() -> get("/s/stm"));
            assertNotEquals(first.get(), second.get());
        }
        finally
        {
            threads.shutdown();
        }
    }

    @Test
    public void offersTheRequestAndResponseApi() throws Exception
    {
        // The date header is the instant 784111777000 ms after the epoch, and that number must
        // appear in the body. Accept-Language must come back as [en, fr] because en has the
        // default q of 1 and fr only 0.5.
        Map<String, String> headers = Map.of("Cookie", "c=3", "X-In", "in", "If-Modified-Since", "Sun, 06 Nov 1994 08:49:37 GMT",
                                             "Accept-Language", "fr;q=0.5,en", "Content-Type", "application/x-www-form-urlencoded");
        String server = "127.0.0.1 " + m_host.getHost().getPort(); // the Host header
        HostTestSupport.Response response = m_host.request("POST", "/s/api?q=1", headers, "a=2&b=3");
        assertEquals(200, response.status);
        assertEquals("3 1 2 in 784111777000 c=3 [en, fr] 127.0.0.1 " + server, response.body);
        // Set-Cookie must carry the new cookie out=4 and clear c with Max-Age=0, both written as
        // version 0 cookies.
        assertEquals("[out=4; Version=0, c=; Max-Age=0; Version=0]", response.headers.get("set-cookie").toString());
        Map<String, String> charset = new HashMap<String, String>(headers);
        // Adding an explicit charset=UTF-8 to the form's content type must leave the decoded
        // parameters unchanged.
        charset.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        assertEquals("3 1 2 in 784111777000 c=3 [en, fr] 127.0.0.1 " + server, m_host.request("POST", "/s/api?q=1", charset, "a=2&b=3").body);

        response = m_host.request("GET", "/s/api?do=reset", headers, null);
        // do=reset must answer 202 with no X-Gone header. The form fields read as null because
        // this GET has no body.
        assertEquals(202, response.status);
        assertNull(response.header("X-Gone"));
        assertEquals("1 null null in 784111777000 c=3 [en, fr] 127.0.0.1 " + server, response.body);

        response = m_host.request("GET", "/s/api?do=redirect", null, null);
        assertEquals(302, response.status);
        assertEquals("http://" + server.replace(' ', ':') + "/s/other", response.header("Location"));
        // the body is markup: the script name of the web server goes into it escaped
        response = m_host.request("GET", "/s/api?do=redirect", Map.of("SCRIPT_NAME", "/R&D"), null);
        assertEquals("http://" + server.replace(' ', ':') + "/R&D/s/other", response.header("Location"));
        assertTrue(response.body, response.body.contains("URL=http://" + server.replace(' ', ':') + "/R&amp;D/s/other\""));
        assertEquals(409, m_host.request("GET", "/s/api?do=error", null, null).status);
    }

    @Test
    public void parsesHttpDatesInTwoThreadsAtOnce() throws Exception
    {
        try
        {
            // An unparseable date must raise ParseException rather than return a value.
            HttpDate.parseDate("soon");
            fail();
        }
        catch (ParseException expected)
        {
        }
        // Each thread round-trips its own date 20000 times. If parsing or formatting shared state
        // without guarding it, one result would come out wrong and the test would fail.
        ExecutorService threads = Executors.newFixedThreadPool(2);
        try
        {
            Callable<Boolean> first = () -> parses("Sun, 06 Nov 1994 08:49:37 GMT", 784111777000L);
            Callable<Boolean> second = () -> parses("Thu, 01 Jan 1970 00:00:00 GMT", 0L);
            Future<Boolean> one = threads.submit(first);
            Future<Boolean> two = threads.submit(second);
            assertTrue(one.get() && two.get());
        }
        finally
        {
            threads.shutdown();
        }
    }

    private static boolean parses(String date, long time) throws Exception
    {
        for (int i = 0; i < 20000; i++)
        {
            // Checks both directions: parsing must give the expected milliseconds, and formatting
            // those milliseconds must give back the same text.
            if (HttpDate.parseDate(date).getTime() != time || !HttpDate.formatDate(new Date(time)).equals(date))
            {
                return false;
            }
        }
        return true;
    }

    @Test
    public void invokesAServletClassThatNoEntryNames() throws Exception
    {
        // servlets.Plain has no servlet entry, yet /servlet/<class> runs it. A missing class and
        // the container's own DefaultServlet must both get 404.
        assertEquals("plain /servlet /servlets.Plain", get("/s/servlet/servlets.Plain"));
        assertEquals(404, m_host.request("GET", "/s/servlet/servlets.Nope", null, null).status);
        assertEquals(404, m_host.request("GET", "/s/servlet/com.hp.mwlabs.j2ee.containers.servlet.DefaultServlet", null, null).status);
    }

    @Test
    public void reloadsAServletWhoseClassFileChanges() throws Exception
    {
        assertEquals("where /where null hi", get("/s/where"));
        // Before the reload, the counters read one cast and no destroy.
        assertEquals("where /where null hi casts=1 destroys=0", get("/s/where?shared"));
        File classes = new File(m_host.getWebApp(), "WEB-INF/classes");
        // The source is edited in a temporary copy, so only the compiled class in WEB-INF/classes
        // changes. The edit replaces the servlet-name prefix of the answer with "new ".
        File source = new File(Files.createTempDirectory("reload").toFile(), "WhereServlet.java");
        Files.writeString(source.toPath(), Files.readString(new File(classes, "servlets/WhereServlet.java").toPath())
                                               .replace("getServletName() + \" \"", "\"new \""));
        File classFile = new File(classes, "servlets/WhereServlet.class");
        long compiled = classFile.lastModified();
        // The system Java compiler's run returns 0 on success. The class path includes the test
        // class path and WEB-INF/classes, and -d writes over the deployed class file.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-cp", System.getProperty("java.class.path") + File.pathSeparator + classes,
                                                                 "-d", classes.getPath(), source.getPath()));
        // Pushes the modification time 10 s past the old one, so the change is seen even when the
        // file system's clock is too coarse to tell the two compilations apart.
        classFile.setLastModified(compiled + 10000);
        // The next request must use the new class: it shows the "new" prefix, a second cast and
        // one destroy of the old instance. A further request raises casts without another destroy,
        // so the reload happens only once.
        assertEquals("new /where null hi casts=2 destroys=1", get("/s/where?shared"));
        assertEquals("new /where null hi casts=3 destroys=1", get("/s/where?shared"));
    }
}
