/*
 * Checks how the service configuration and a per-application hp-web.xml shape the web container,
 * using two copies of the "context" application started by startContextApps. It covers the
 * built-in servlets for static files, JSP and the invoker, and overrides of them from hp-web.xml.
 * It also covers the charset chosen for a response locale and the encoding used to decode posted
 * forms. Each test starts its own host and stops it in finally.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

/** The service configuration's web-container (built-in servlets, input encoding), hp-web.xml overrides, locale charsets. */
public class ContainerConfigurationTest
{
    private static final String FORM = "application/x-www-form-urlencoded";

    /**
     * Starts the host with src/test/resources/container-service.xml (input-character-encoding UTF-8) and the web
     * application "context" twice: as it is at /ctx, and at /custom with an hp-web.xml that maps the JSP servlet to
     * *.page, binds the resource servlet's name to DefaultServlet, and sets its own temp directory and Shift_JIS.
     * Returns the two application directories and that temp directory.
     */
    static File[] startContextApps(HostTestSupport host) throws Exception
    {
        // Set before startWith so that the host starts with this configuration file.
        host.m_config = "src/test/resources/container-service.xml";
        File ctx = host.prepare("context");
        // Each prepare call yields its own directory, so only this second copy gets the
        // hp-web.xml.
        File custom = host.prepare("context");
        File temp = Files.createTempDirectory("custom-temp").toFile();
        Files.writeString(custom.toPath().resolve("WEB-INF/hp-web.xml"), "<hp-web><web-container>"
            + "<servlet><servlet-name>com.hp.mwlabs.servlet.resource</servlet-name>"
            + "<servlet-class>com.hp.mwlabs.j2ee.containers.servlet.DefaultServlet</servlet-class></servlet>"
            + "<servlet-mapping><servlet-name>com.hp.mwlabs.servlet.jsp</servlet-name><url-pattern>*.page</url-pattern>"
            + "</servlet-mapping><temp-directory>" + temp + "</temp-directory>"
            + "<input-character-encoding>Shift_JIS</input-character-encoding></web-container></hp-web>");
        host.startWith("/ctx=" + ctx, "/custom=" + custom);
        return new File[] {ctx, custom, temp};
    }

    @Test
    public void builtInServletsServeEveryApplicationAndHpWebXmlOverridesThem() throws Exception
    {
        HostTestSupport host = new HostTestSupport();
        try
        {
            File temp = startContextApps(host)[2];
            assertEquals("<html><body>context index</body></html>", host.request("GET", "/ctx/index.html", null, null).body.trim());
            assertEquals("Hello JSP 42", host.request("GET", "/ctx/hello.jsp", null, null).body.trim());
            // In /ctx, *.page has no JSP mapping, so the page comes back as raw source. In /custom
            // the hp-web.xml mapping evaluates it to 42, and *.jsp still works there, so the new
            // mapping is added alongside the built-in one.
            assertEquals("Hello JSP <%= 6 * 7 %>", host.request("GET", "/ctx/hello.page", null, null).body.trim());
            assertEquals("invoked", host.request("GET", "/ctx/servlet/context.EchoServlet?text=invoked", null, null).body);

            assertEquals("Hello JSP 42", host.request("GET", "/custom/hello.page", null, null).body.trim());
            assertEquals("Hello JSP 42", host.request("GET", "/custom/hello.jsp", null, null).body.trim());
            // Binding the resource servlet's name to DefaultServlet changes how /custom serves
            // index.html: the test expects a page titled Whoops! instead of the file.
            assertTrue(host.request("GET", "/custom/index.html", null, null).body.contains("<TITLE>Whoops!</TITLE>"));
            // The temp directory the application reports is the configured temp-directory with the
            // context name "custom" appended.
            assertTrue(host.request("GET", "/custom/context", null, null).body
                       .contains("tempdir=" + new File(temp, "custom") + "\n"));
        }
        finally
        {
            host.stop();
        }
    }

    @Test
    public void setLocaleSetsContentLanguageAndTheMappedCharset() throws Exception
    {
        HostTestSupport host = new HostTestSupport();
        try
        {
            startContextApps(host);
            // ja_JP must set Content-Language to ja and switch the charset to Shift_JIS. The body
            // bytes must then decode under Shift_JIS to the two expected characters.
            HostTestSupport.Response response = host.request("GET", "/ctx/locale?language=ja&country=JP", null, null);
            assertEquals("ja", response.header("Content-Language"));
            assertEquals("text/plain; charset=Shift_JIS", response.header("Content-Type"));
            assertEquals("\u65e5\u672c", new String(response.bytes, "Shift_JIS"));

            // an unmapped locale leaves the charset as it is
            response = host.request("GET", "/ctx/locale?language=fr&country=FR", null, null);
            assertEquals(200, response.status);
            assertEquals("fr", response.header("Content-Language"));
            assertEquals("text/plain", response.header("Content-Type"));
        }
        finally
        {
            host.stop();
        }
    }

    @Test
    public void postedFormIsDecodedWithTheConfiguredOrRequestedEncoding() throws Exception
    {
        HostTestSupport host = new HostTestSupport();
        try
        {
            startContextApps(host);
            String text = "\u65e5\u672c";
            String utf8 = "text=" + URLEncoder.encode(text, "UTF-8");
            // /ctx decodes with the configuration's UTF-8 and /custom with its own Shift_JIS. An
            // X-Charset header of UTF-8 makes /custom decode a UTF-8 body.
            assertEquals(text, host.request("POST", "/ctx/echo", Map.of("Content-Type", FORM), utf8).body);
            assertEquals(text, host.request("POST", "/custom/echo", Map.of("Content-Type", FORM),
                                            "text=" + URLEncoder.encode(text, "Shift_JIS")).body);
            assertEquals(text, host.request("POST", "/custom/echo", Map.of("Content-Type", FORM, "X-Charset", "UTF-8"), utf8).body);
        }
        finally
        {
            host.stop();
        }
    }
}
