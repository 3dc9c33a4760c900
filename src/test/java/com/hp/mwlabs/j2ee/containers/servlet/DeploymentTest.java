/*
 * Checks deploying, undeploying and redeploying the "deploy" web application through XML fragments
 * given to ServletContainerService, both as unpacked directories and as WAR files built on the fly
 * by zip. It also checks that an edited web.xml or a rebuilt WAR is redeployed on its own. An
 * undeployed application must be destroyed later by a reaper, and only once no request is running
 * in it. Finally it checks that DeploymentDescriptor refuses two kinds of invalid web.xml.
 * Life-cycle events are observed through the list from recordEvents and through a listener added
 * by reflection to the service's container.
 */
package com.hp.mwlabs.j2ee.containers.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.hp.mwlabs.as.services.servlet.ServletContainerServiceTest.body;
import static com.hp.mwlabs.as.services.servlet.ServletContainerServiceTest.recordEvents;

import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.as.services.servlet.ServletContainerService;
import com.hp.mwlabs.j2ee.containers.servlet.dd.DeploymentDescriptor;
import com.hp.mwlabs.j2ee.containers.servlet.event.WebApplicationLifeCycleEvent;
import com.hp.mwlabs.j2ee.containers.servlet.event.WebApplicationLifeCycleListener;

import host.HostTestSupport;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/** Deployment through the service's fragments: directories and WARs, redeploy on change, the reaper (web application "deploy"). */
public class DeploymentTest
{
    /**
     * Builds a web-app element for deployArchives. With a null context path the attribute is left
     * out, and a WAR named shop.war is then served at /shop.
     */
    static String fragment(Path location, String contextPath)
    {
        return "<web-app url='" + location.toUri() + "'" + (contextPath == null ? "" : " context-path='" + contextPath + "'") + "/>";
    }

    /** Zips the files under the directory into the archive. */
    static void zip(Path directory, Path archive) throws IOException
    {
        // try-with-resources closes both the ZIP stream and the Files.walk stream; an unclosed
        // walk stream would keep its directory handles open.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(archive)); Stream<Path> paths = Files.walk(directory))
        {
            // Casting the stream's iterator method to Iterable lets a for-each loop run over the
            // stream. Only regular files are added, so the archive has no directory entries.
            for (Path path : (Iterable<Path>)paths.filter(Files::isRegularFile)::iterator)
            {
                out.putNextEntry(new ZipEntry(directory.relativize(path).toString()));
                Files.copy(path, out);
            }
        }
    }

    /** The "deploy" application with its deplib classes moved from WEB-INF/classes into WEB-INF/lib/deplib.jar. */
    static Path prepareWithLibrary(HostTestSupport host) throws Exception
    {
        Path app = host.prepare("deploy").toPath();
        // The deplib package directory is moved into a fresh temporary directory and zipped from
        // there, so the jar entries start with deplib/ and keep their package path. Responses that
        // still end in "lib" then show the classes loading from WEB-INF/lib.
        Path lib = Files.createTempDirectory("deplib");
        Files.move(app.resolve("WEB-INF/classes/deplib"), lib.resolve("deplib"));
        Files.createDirectories(app.resolve("WEB-INF/lib"));
        zip(lib, app.resolve("WEB-INF/lib/deplib.jar"));
        return app;
    }

    @Test
    public void deploysUndeploysAndRedeploysThroughFragments() throws Exception
    {
        List<String> events = recordEvents();
        HostTestSupport host = new HostTestSupport();
        try
        {
            host.startWith();
            ServletContainerService service = host.getHost().getService();
            Path app = host.prepare("deploy").toPath();
            String a = fragment(app, "/a");
            assertTrue(service.deployArchives(a));
            assertEquals("200 /a /x lib", body(host, "/a/x"));

            // Deploying at /a/b returns false, although the events show its listener being
            // initialized and then destroyed. The request /a/b/x then falls to /a, which answers
            // with /b/x.
            assertFalse(service.deployArchives(fragment(app, "/a/b")));
            assertEquals("200 /a /b/x lib", body(host, "/a/b/x"));
            assertEquals(List.of("contextInitialized a", "contextInitialized b", "contextDestroyed b"), events);

            // Deploying the same /a fragment again succeeds. The event list grows only by
            // "contextInitialized a", so no "contextDestroyed a" has been recorded at this point.
            assertTrue(service.deployArchives(a));
            assertEquals("200 /a /x lib", body(host, "/a/x"));
            assertEquals("contextInitialized a", events.get(3));
            assertEquals(4, events.size());

            List<Integer> codes = new ArrayList<Integer>();
            // The container field is private, so it is reached by reflection to register a
            // listener that records the numeric code of each deployed and undeployed event.
            Field container = ServletContainerService.class.getDeclaredField("m_container");
            container.setAccessible(true);
            ((ServletContainerBean)container.get(service)).addLifeCycleListener(new WebApplicationLifeCycleListener()
            {
                public void deployed(WebApplicationLifeCycleEvent event)
                {
                    codes.add(event.getEvent());
                }

                public void undeployed(WebApplicationLifeCycleEvent event)
                {
                    codes.add(event.getEvent());
                }
            });
            service.undeployArchives(a);
            assertEquals(404, host.request("GET", "/a/x", null, null).status);

            Path temp = Files.createTempDirectory("temp");
            // Adds a temp-dir attribute by replacing the fragment's closing "/>". The context path
            // /x/y must then become the nested directory x/y under it.
            assertTrue(service.deployArchives(fragment(app, "/x/y").replace("/>", " temp-dir='" + temp + "'/>")));
            assertTrue(Files.isDirectory(temp.resolve("x/y")));
            // a listener tells the undeploy from the deploy
            assertEquals(List.of(WebApplicationLifeCycleEvent.UNDEPLOYED, WebApplicationLifeCycleEvent.DEPLOYED), codes);
            // Guards against both constants sharing one value, which would let the list assertion
            // pass without the two events being told apart.
            assertNotEquals(codes.get(0), codes.get(1));
        }
        finally
        {
            host.stop();
        }
    }

    @Test
    public void deploysWarAndDirectoryLoadingClassesAndLibraries() throws Exception
    {
        HostTestSupport host = new HostTestSupport();
        try
        {
            Path app = prepareWithLibrary(host);
            // The WAR is built from the directory after the library move, so both forms carry
            // deplib.jar.
            Path war = Files.createTempDirectory("war").resolve("shop.war");
            zip(app, war);
            host.startWith("/d=" + app);
            ServletContainerService service = host.getHost().getService();
            assertTrue(service.deployArchives(fragment(war, null)));
            assertEquals("200 /shop /x lib", body(host, "/shop/x"));
            assertEquals("200 /d /x lib", body(host, "/d/x"));
            service.undeployArchives(fragment(war, null));
            assertEquals(404, host.request("GET", "/shop/x", null, null).status);
        }
        finally
        {
            host.stop();
        }
    }

    @Test
    public void redeploysWhenWebXmlOrWarChanges() throws Exception
    {
        HostTestSupport host = new HostTestSupport();
        try
        {
            Path app = host.prepare("deploy").toPath();
            Path war = Files.createTempDirectory("war").resolve("w.war");
            zip(app, war);
            host.startWith("/d=" + app, "/w=" + war);
            assertEquals("200 /d /new/x lib", body(host, "/d/new/x"));

            Path webXml = app.resolve("WEB-INF/web.xml");
            String text = new String(Files.readAllBytes(webXml), StandardCharsets.UTF_8);
            Files.write(webXml, text.replace("<url-pattern>/*<", "<url-pattern>/new/*<").getBytes(StandardCharsets.UTF_8));
            zip(app, war);
            // Redeploy happens in the background, so the loop polls every 500 ms for up to 40 s
            // until both answers change. The assertions after it then report whichever did not.
            long deadline = System.currentTimeMillis() + 40000;
            while ((!body(host, "/d/new/x").equals("200 /d /x lib") || !body(host, "/w/new/x").equals("200 /w /x lib"))
                   && System.currentTimeMillis() < deadline)
            {
                Thread.sleep(500);
            }
            assertEquals("200 /d /x lib", body(host, "/d/new/x"));
            assertEquals("200 /w /x lib", body(host, "/w/new/x"));
        }
        finally
        {
            host.stop();
        }
    }

    @Test
    public void reaperDestroysAnUndeployedApplicationOnceNoRequestIsInFlight() throws Exception
    {
        List<String> events = recordEvents();
        CountDownLatch latch = new CountDownLatch(1);
        // Publishes the latch as the system property "deploy.latch" for the application. The
        // request to /busy/wait is expected to stay in flight until the test counts the latch
        // down.
        System.getProperties().put("deploy.latch", latch);
        HostTestSupport host = new HostTestSupport();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try
        {
            Path app = host.prepare("deploy").toPath();
            host.startWith("/idle=" + app, "/busy=" + app);
            assertEquals("200 /idle /x lib", body(host, "/idle/x"));
            Future<String> busy = executor.submit(() -> body(host, "/busy/wait"));
            // Waits until the busy request has reached the application, or has already finished,
            // so the loop cannot spin forever.
            while (!events.contains("wait busy") && !busy.isDone())
            {
                Thread.sleep(50);
            }
            ServletContainerService service = host.getHost().getService();
            // After undeploy, /idle answers 404 at once, but its contextDestroyed is not recorded
            // yet: destroying it is left to the reaper.
            service.undeployArchives(fragment(app, "/idle"));
            service.undeployArchives(fragment(app, "/busy"));
            assertEquals(404, host.request("GET", "/idle/x", null, null).status);
            assertFalse(events.toString(), events.contains("contextDestroyed idle"));

            // Polls for up to 75 s for the reaper to destroy /idle. /busy must not be destroyed
            // while its request is still open.
            long deadline = System.currentTimeMillis() + 75000;
            while (!events.contains("contextDestroyed idle") && System.currentTimeMillis() < deadline)
            {
                Thread.sleep(500);
            }
            assertTrue(events.toString(), events.containsAll(List.of("contextDestroyed idle", "destroy idle")));
            assertFalse(events.toString(), events.contains("contextDestroyed busy"));
            // Releasing the latch lets the held request finish, and it must still get its full
            // answer from the undeployed application.
            latch.countDown();
            assertEquals("200 /busy /wait lib", busy.get());
        }
        finally
        {
            // Counting down again has no effect on a latch already at zero. It releases the held
            // request if an assertion failed before the release in the try block.
            latch.countDown();
            executor.shutdown();
            host.stop();
        }
    }

    /** A web.xml is refused when its auth-constraint names an undeclared role, or an env-entry value is not of its type. */
    @Test
    public void refusesAnUndeclaredRoleOrAnEnvironmentValueNotOfItsType() throws Exception
    {
        String constraint = "<security-constraint><web-resource-collection><web-resource-name>r</web-resource-name>"
                            + "<url-pattern>/*</url-pattern></web-resource-collection><auth-constraint>%s</auth-constraint>"
                            + "</security-constraint><security-role><role-name>a</role-name></security-role>"
                            + "<security-role><role-name>b</role-name></security-role>";
        // Roles a and b are both declared, so naming them in the auth-constraint in either order
        // is accepted.
        new DeploymentDescriptor(DomUtils.parseString("<web-app>" + String.format(constraint, "<role-name>b</role-name><role-name>a</role-name>") + "</web-app>"));
        try
        {
            // Role c is not declared in any security-role, so the constructor must throw with the
            // message "missingRole: c".
            new DeploymentDescriptor(DomUtils.parseString("<web-app>" + String.format(constraint, "<role-name>a</role-name><role-name>c</role-name>") + "</web-app>"));
            fail();
        }
        catch (DeploymentDescriptorException e)
        {
            assertEquals("missingRole: c", e.getMessage());
        }
        try
        {
            // "x" is not a valid java.lang.Byte value, so the descriptor must throw
            // IllegalArgumentException naming both the value and the type.
            new DeploymentDescriptor(DomUtils.parseString("<web-app><env-entry><env-entry-name>n</env-entry-name>"
                                                          + "<env-entry-value>x</env-entry-value><env-entry-type>java.lang.Byte</env-entry-type></env-entry></web-app>"));
            fail();
        }
        catch (IllegalArgumentException e)
        {
            assertEquals("invalidValueForType: x, java.lang.Byte", e.getMessage());
        }
    }
}
