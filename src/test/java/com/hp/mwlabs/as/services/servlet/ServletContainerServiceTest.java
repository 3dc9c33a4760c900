/*
 * Drives the servlet container service through HostTestSupport, with the "deploy" web application
 * deployed at one or more context paths, and checks it from outside over HTTP and JMX. The tests
 * cover stopping the service, reloading an edited configuration file, choosing the application for
 * a request path, and the MBean kept for each deployed application. The static helpers
 * recordEvents and body are shared with DeploymentTest. recordEvents hands the application a list
 * to write life-cycle events into, and body turns a response into one string that can be compared.
 * Each test stops its host in a finally block.
 */
package com.hp.mwlabs.as.services.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.HostTestSupport;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

/** The service under the kernel: life cycle, reconfiguration, routing, management (web application "deploy"). */
public class ServletContainerServiceTest
{
    /** The events that the "deploy" application's listener and servlet record. */
    public static List<String> recordEvents()
    {
        // Stores the list as the JVM-wide system property "deploy.events", where the application's
        // listener and servlet add to it. It is synchronized because they may add from request
        // threads while the test reads it. A later call replaces the list of an earlier test.
        List<String> events = Collections.synchronizedList(new ArrayList<String>());
        System.getProperties().put("deploy.events", events);
        return events;
    }

    public static String body(HostTestSupport host, String path) throws Exception
    {
        // Joins status and body with a space, e.g. "200 /a /x lib". For an application at the root
        // the second field is empty, which gives two spaces, as in "200  /ab/x lib".
        HostTestSupport.Response response = host.request("GET", path, null, null);
        return response.status + " " + response.body;
    }

    @Test
    public void servesOnlyWhileRunningAndStopUndeploysEveryApplication() throws Exception
    {
        List<String> events = recordEvents();
        HostTestSupport host = new HostTestSupport();
        try
        {
            File app = host.prepare("deploy");
            host.startWith("/a=" + app, "/b=" + app);
            assertEquals("200 /a /x lib", body(host, "/a/x"));
            assertEquals("200 /b /y lib", body(host, "/b/y"));

            // After stopService, requests to /a must get 404, and the listeners and servlets of
            // both applications must have been destroyed. containsAll ignores order and any extra
            // events.
            host.getHost().stopService();
            assertEquals(404, host.request("GET", "/a/x", null, null).status);
            assertTrue(events.toString(), events.containsAll(List.of("contextDestroyed a", "contextDestroyed b",
                                                                     "destroy a", "destroy b")));
        }
        finally
        {
            host.stop();
        }
    }

    @Test
    public void reconfigureFollowsTheChangedConfiguration() throws Exception
    {
        HostTestSupport host = new HostTestSupport();
        // Works on a temporary copy of the configuration so that the edits below leave the shared
        // file untouched. The copy is deleted in finally.
        Path config = Files.createTempFile("servlet-service", ".xml");
        Files.copy(Paths.get(host.m_config), config, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        host.m_config = config.toString();
        try
        {
            host.start("deploy", "/d");
            // No locale mapping exists yet for fr_FR, so the content type carries no charset.
            assertEquals("text/plain", host.request("GET", "/d/x?locale=fr_FR", null, null).header("Content-Type"));

            String text = new String(Files.readAllBytes(config), StandardCharsets.UTF_8);
            // Inserts a locale-encoding-mapping for fr_FR ahead of container-runtime.
            // reconfigureService must then pick it up without a restart and add charset=UTF-8.
            text = text.replace("<container-runtime>", "<locale-encoding-mapping locale=\"fr_FR\" encoding=\"UTF-8\"/>\n  <container-runtime>");
            Files.write(config, text.getBytes(StandardCharsets.UTF_8));
            host.getHost().getService().reconfigureService();
            assertEquals("text/plain; charset=UTF-8", host.request("GET", "/d/x?locale=fr_FR", null, null).header("Content-Type"));

            // Removes the opening tag of the HTTP/1.1 protocol-property-adapter, up to its first
            // '>'. After reconfiguring, the test expects 404 for a path that answered before.
            text = text.replaceAll("<protocol-property-adapter protocol=\"HTTP/1.1\"[^>]*>", "");
            Files.write(config, text.getBytes(StandardCharsets.UTF_8));
            host.getHost().getService().reconfigureService();
            assertEquals(404, host.request("GET", "/d/x", null, null).status);
        }
        finally
        {
            host.stop();
            Files.delete(config);
        }
    }

    @Test
    public void routesToTheLongestContextPathElseToTheRoot() throws Exception
    {
        HostTestSupport host = new HostTestSupport();
        try
        {
            File app = host.prepare("deploy");
            // With applications at "/" and "/a", "/a/x/y" goes to /a, while "/ab/x" and "/b" go to
            // the root. A context path therefore matches only at a segment boundary, not as a
            // plain string prefix.
            host.startWith("/=" + app, "/a=" + app);
            assertEquals("200 /a /x/y lib", body(host, "/a/x/y"));
            assertEquals("200  /ab/x lib", body(host, "/ab/x"));
            assertEquals("200  /b lib", body(host, "/b"));
            // The redirect issued by the root application must give an absolute Location on the
            // host's own port.
            String location = host.request("GET", "/b/c?redirect", null, null).header("Location");
            assertTrue(location, location.endsWith(":" + host.getHost().getPort() + "/b/other?from=/b/c"));
        }
        finally
        {
            host.stop();
        }
    }

    @Test
    public void registersEachApplicationAsAnMBeanUntilUndeployed() throws Exception
    {
        HostTestSupport host = new HostTestSupport();
        MBeanServer agent = ManagementFactory.getPlatformMBeanServer();
        // Matches MBeans of any domain whose key list includes type=web-application.
        ObjectName query = new ObjectName("*:type=web-application,*");
        try
        {
            File app = host.prepare("deploy");
            host.startWith("/a=" + app);
            Set<ObjectName> names = agent.queryNames(query, null);
            assertEquals(names.toString(), 1, names.size());
            ObjectName name = names.iterator().next();
            assertTrue(name.toString(), name.getKeyProperty("name").contains("application[/a]"));
            assertEquals("/a", agent.getAttribute(name, "ContextPath"));

            String fragment = "<web-app url='" + app.toURI() + "' context-path='/b'/>";
            // Deploying a second copy at /b adds a second MBean. Undeploying it must leave exactly
            // the original name.
            assertTrue(host.getHost().getService().deployArchives(fragment));
            assertEquals(2, agent.queryNames(query, null).size());
            host.getHost().getService().undeployArchives(fragment);
            assertEquals(Set.of(name), agent.queryNames(query, null));
        }
        finally
        {
            host.stop();
        }
        // Sits outside the try, so it runs only when the test body passed. host.stop must
        // unregister the remaining MBean.
        assertEquals(0, agent.queryNames(query, null).size());
    }
}
