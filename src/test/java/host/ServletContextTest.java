/*
 * Checks what a servlet learns from its ServletContext: its name, parameters, attribute events,
 * resource URLs and contents, real paths, MIME types, another context found by path, the temporary
 * directory, server info, resource paths and logging. A Handler on the root logger records every
 * log record during the test so the servlet's log call can be checked. The handler is removed in
 * finally, together with stopping the host.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

/** The ServletContext a web application's servlets get. */
public class ServletContextTest
{
    @Test
    public void servletContextAnswersFromTheApplicationAndTheContainer() throws Exception
    {
        HostTestSupport host = new HostTestSupport();
        // A CopyOnWriteArrayList is used because records may be published from the host's threads
        // while the test reads the list.
        List<String> logged = new CopyOnWriteArrayList<String>();
        Handler handler = new Handler()
        {
            public void publish(LogRecord record)
            {
                logged.add(record.getLoggerName() + " " + record.getMessage());
            }

            public void flush()
            {
            }

            public void close()
            {
            }
        };
        Logger.getLogger("").addHandler(handler);
        try
        {
            // apps[0] and apps[1] are the deployed directories that the expected resource URL and
            // real paths below are built from.
            File[] apps = ContainerConfigurationTest.startContextApps(host);
            // The other parameter names a context path to look up. /custom resolves to the second
            // application's index.html, and /nope gives other=null.
            String ctx = host.request("GET", "/ctx/context?other=/custom", null, null).body;
            assertEquals("name=context\n"
                         + "greeting=hello [greeting]\n"
                         + "events=added replaced removed null\n"
                         + "resource=" + new File(apps[0], "WEB-INF/data.txt").toURI().toURL() + "\n"
                         + "data=data of the context\n"
                         + "real=" + new File(apps[0], "index.html") + "\n"
                         + "mime=application/x-foo image/gif\n"
                         + "other=" + new File(apps[1], "index.html") + "\n"
                         + "tempdir=" + new File(System.getProperty("java.io.tmpdir"), "ctx") + "\n",
                         ctx.substring(0, ctx.indexOf("server=")));
            // Server info is matched loosely: any text, a slash, a three-part version, and a build
            // number in brackets.
            assertTrue(ctx.matches("(?s).*\nserver=[^\n]+/\\d+\\.\\d+\\.\\d+\\[Build number [^\n]+\\]\n.*"));
            assertTrue(ctx.endsWith("paths=[/docs/, /hello.jsp, /hello.page, /index.html] [/docs/a.txt, /docs/sub/] null\n"));
            // The expected log line has a logger name ending in .ctx and a message that names the
            // context path.
            assertTrue(logged.stream().anyMatch(line -> line.matches("\\S+\\.ctx logged by /ctx")));
            assertTrue(host.request("GET", "/custom/context?other=/nope", null, null).body.contains("\nother=null\n"));
        }
        finally
        {
            Logger.getLogger("").removeHandler(handler);
            host.stop();
        }
    }
}
