/*
 * Tests the JSP engine both through the host and through the offline JspProcessor. Most tests
 * deploy a copy of the jsp application from prepare(), which adds a tag-library jar, then start
 * the shared m_host and compare output normalised by get(). Each test that starts the host stops
 * it in finally. Recompilation is triggered by rewriting a page and setting its modification time
 * a second ahead. The two precompile tests run JspProcessor on a context URL and check the
 * generated files in a temporary output directory, without starting the host.
 */
package jsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.mwlabs.j2ee.containers.servlet.jsp.AbstractJspPage;
import com.hp.mwlabs.j2ee.containers.servlet.jsp.JspProcessor;

import host.HostTestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.Deflater;

import org.junit.Test;

/** The JSP engine through the host: pages, standard actions, XML documents, tag libraries, and the offline precompiler. */
public class JspTest
{
    /**
     * JUnit creates a new test instance for each test method, so each test gets its own host.
     */
    private final HostTestSupport m_host = new HostTestSupport();

    /** The jsp application, with WEB-INF/lib/tags.jar holding META-INF/jar.tld, built here. */
    private File prepare() throws Exception
    {
        File app = m_host.prepare("jsp");
        // mkdirs creates WEB-INF/lib if the copy lacks it. The jar holds only the descriptor
        // copied from test resources, stored at META-INF/jar.tld.
        new File(app, "WEB-INF/lib").mkdirs();
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(app, "WEB-INF/lib/tags.jar"))))
        {
            jar.putNextEntry(new JarEntry("META-INF/jar.tld"));
            jar.write(Files.readAllBytes(new File("src/test/resources/taglib-jar/META-INF/jar.tld").toPath()));
        }
        return app;
    }

    /** The body of GET path with white space runs as single blanks, or the status if not 200. */
    private String get(String path, Map<String, String> headers) throws Exception
    {
        HostTestSupport.Response response = m_host.request("GET", path, headers, null);
        // Collapsing white space makes the comparison independent of page layout. A non-200 answer
        // becomes "status N" so that assertEquals shows it.
        return response.status == 200 ? response.body.replaceAll("\\s+", " ").trim() : "status " + response.status;
    }

    @Test
    public void translatesCompilesRunsAndRecompilesAPage() throws Exception
    {
        try
        {
            File app = prepare();
            m_host.startWith("/jsp=" + app);
            // jsp_precompile=true gives an empty 200 body, and an invalid value such as x gives
            // 500.
            assertEquals("", get("/jsp/hello.jsp?jsp_precompile=true", null));
            assertEquals("status 500", get("/jsp/hello.jsp?jsp_precompile=x", null));
            assertEquals("Hello Ann #1 footer", get("/jsp/hello.jsp?name=Ann", null));
            // With name=boom the error page's output is returned instead of the greeting.
            assertEquals("Error: boom", get("/jsp/hello.jsp?name=boom", null));
            File page = new File(app, "hello.jsp");
            Files.writeString(page.toPath(), "Bye <%= request.getParameter(\"name\") %>");
            page.setLastModified(System.currentTimeMillis() + 1000);
            // The next request serves the rewritten source without a restart.
            assertEquals("Bye Ann", get("/jsp/hello.jsp?name=Ann", null));
        }
        finally
        {
            m_host.stop();
        }
    }

    @Test
    public void servesAJspFileServletAtItsMapping() throws Exception
    {
        try
        {
            m_host.startWith("/jsp=" + prepare());
            // The mapped path /hj gives the same output shape as hello.jsp.
            assertEquals("Hello J #1 footer", get("/jsp/hj?name=J", null));
        }
        finally
        {
            m_host.stop();
        }
    }

    @Test
    public void runsTheStandardActions() throws Exception
    {
        try
        {
            File app = prepare();
            // 0xff is never valid in UTF-8, so raw.jsp has to pass these bytes through untouched.
            Files.write(new File(app, "raw.bin").toPath(), new byte[] { (byte)0xc3, (byte)0xa9, (byte)0xff });
            m_host.startWith("/jsp=" + app);
            HostTestSupport.Response first = m_host.request("GET", "/jsp/beans.jsp?count=5&label=x", null, null);
            assertEquals("[x=5 page=1 a=1]", first.body.trim());
            // Sending the session cookie from the first response gives a=2 on the second call,
            // while page stays 1.
            String session = first.header("Set-Cookie").split(";")[0];
            assertEquals("[x=5 page=1 a=2]", get("/jsp/beans.jsp", Map.of("Cookie", session)));
            assertEquals("r=servlet", get("/jsp/bean", null));
            assertEquals("[x=[i, q] ]", get("/jsp/actions.jsp?x=q", null));
            assertEquals("x=[t, q]", get("/jsp/actions.jsp?to=t&x=q", null));
            assertEquals("<!-- Java applet --> <APPLET code=\"Demo.class\" codebase=\"/applets\" height=\"50\" width=\"100\">"
                         + " <PARAM name=\"color\" value=\"red\"> no plugin </APPLET>", get("/jsp/plugin.jsp", null));
            // The comparison uses raw bytes because body decodes as UTF-8, which would change
            // 0xff.
            assertArrayEquals(new byte[] { '[', (byte)0xc3, (byte)0xa9, (byte)0xff, ']' }, m_host.request("GET", "/jsp/raw.jsp", null, null).bytes);
        }
        finally
        {
            m_host.stop();
        }
    }

    @Test
    public void runsAJspDocument() throws Exception
    {
        try
        {
            m_host.startWith("/jsp=" + prepare());
            assertEquals("Hi2", get("/jsp/doc.jsp", null));
        }
        finally
        {
            m_host.stop();
        }
    }

    @Test
    public void runsCustomTagsFromWebXmlJarAndPath() throws Exception
    {
        try
        {
            m_host.startWith("/jsp=" + prepare());
            assertEquals("Hello A, Hello B, X1X2X3, E, F", get("/jsp/tags.jsp", null));
            HostTestSupport.Response forbidden = m_host.request("GET", "/jsp/forbidden.jsp", null, null);
            assertEquals(500, forbidden.status);
            // A page that fails the library's validation gets 500, with the validation message as
            // the body.
            assertEquals("Error: validationFailed: urn:jsptld:/demo?page=/forbidden.jsp, forbidden word", forbidden.body.trim());
        }
        finally
        {
            m_host.stop();
        }
    }

    @Test
    public void translatesQuotedTextOldTagLibrariesAndRetranslatedIncludes() throws Exception
    {
        try
        {
            File app = prepare();
            m_host.startWith("/jsp=" + app);
            assertEquals("Hello 50%, Hello C, <!-- Java applet --> <APPLET code=\"Demo.class\" codebase=\"/applets\"> no \"plugin\" here </APPLET>",
                         get("/jsp/text.jsp", null));
            File page = new File(app, "retag.jsp");
            // The first version uses the /demo URI. The second swaps the order of include and
            // taglib and points at /WEB-INF/tags.tld, so retranslation must pick up both changes.
            Files.writeString(page.toPath(), "<%@ taglib uri=\"/demo\" prefix=\"d\" %><%@ include file=\"footer.inc\" %> <d:hello name=\"A\"/>");
            assertEquals("footer Hello A", get("/jsp/retag.jsp", null));
            Files.writeString(page.toPath(), "<%@ include file=\"footer.inc\" %><%@ taglib uri=\"/WEB-INF/tags.tld\" prefix=\"d\" %> <d:hello name=\"B\"/>");
            page.setLastModified(System.currentTimeMillis() + 1000);
            assertEquals("footer Hello B", get("/jsp/retag.jsp", null));
        }
        finally
        {
            m_host.stop();
        }
    }

    @Test
    public void precompilesAPageOffline() throws Exception
    {
        File app = prepare();
        File out = Files.createTempDirectory("jsp-out").toFile();
        // -keepJava leaves the generated source next to the class file, and both are checked
        // below.
        new JspProcessor(new String[] { "-contextURL", app.toURI().toString(), "-page", "/tags.jsp",
                                        "-outputDirectory", out.toString(), "-keepJava" }).execute();
        assertTrue(new File(out, "JspPage_tags_jsp_Impl.java").isFile());
        assertTrue(new File(out, "JspPage_tags_jsp_Impl.class").isFile());
    }

    @Test
    public void usesPropertyEditorsArrayPropertiesAndNullDispatchers() throws Exception
    {
        try
        {
            m_host.startWith("/jsp=" + prepare());
            assertEquals("[1.25 125 [1, 2]]", get("/jsp/price.jsp?amount=1.25&counts=1&counts=2&other=x", null));
            // Reads the private static cache by reflection. Each value is an array whose third
            // element is a map of write methods, or null.
            Field cache = AbstractJspPage.class.getDeclaredField("s_jspPropertySupportMap");
            cache.setAccessible(true);
            for (Object support : ((Map<?, ?>)cache.get(null)).values())
            {
                Map<?, ?> writeMethods = (Map<?, ?>)((Object[])support)[2];
                // The parameter other has no matching property, so it must not appear as a write
                // method in any cached entry.
                assertTrue(writeMethods == null || !writeMethods.containsKey("other"));
            }
            assertEquals("true true", get("/jsp/dispatch.jsp", null));
        }
        finally
        {
            m_host.stop();
        }
    }

    @Test
    public void recompilesAPageWithAnInnerClass() throws Exception
    {
        try
        {
            File app = prepare();
            m_host.startWith("/jsp=" + app);
            assertEquals("box", get("/jsp/inner.jsp", null));
            File page = new File(app, "inner.jsp");
            // Only the string literal changes, so the second request shows whether recompilation
            // picks up the new page, inner class included.
            Files.writeString(page.toPath(), Files.readString(page.toPath()).replace("\"box\"", "\"box2\""));
            page.setLastModified(System.currentTimeMillis() + 1000);
            assertEquals("box2", get("/jsp/inner.jsp", null));
        }
        finally
        {
            m_host.stop();
        }
    }

    @Test
    public void precompilesFromAWarAndFromADirectoryWithASpace() throws Exception
    {
        File app = prepare();
        // The renamed directory ends in a space plus x, and the file: URL below carries that space
        // unencoded.
        File spaced = new File(app.getParentFile(), app.getName() + " x");
        assertTrue(app.renameTo(spaced));
        File war = File.createTempFile("jsp", ".war");
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(war)); Stream<Path> paths = Files.walk(spaced.toPath()))
        {
            jar.setLevel(Deflater.BEST_SPEED);
            // Only regular files become entries, named relative to the renamed directory.
            for (Path path : (Iterable<Path>)paths.filter(Files::isRegularFile)::iterator)
            {
                jar.putNextEntry(new JarEntry(spaced.toPath().relativize(path).toString()));
                jar.write(Files.readAllBytes(path));
            }
        }
        // The first context is a file: URL built by concatenation, keeping the raw space. The
        // second is the WAR's URI.
        for (String context : new String[] { "file:" + spaced + "/", war.toURI().toString() })
        {
            File out = Files.createTempDirectory("jsp-out").toFile();
            new JspProcessor(new String[] { "-contextURL", context, "-page", "/tags.jsp", "-outputDirectory", out.toString() }).execute();
            assertTrue(context, new File(out, "JspPage_tags_jsp_Impl.class").isFile());
        }
    }
}
