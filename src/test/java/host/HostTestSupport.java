package host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

/**
 * Runs the host stand-in in-process with one test web application from src/test/resources/webapps/NAME,
 * copied to a temporary directory, its WEB-INF/classes sources compiled in place; speaks plain HTTP to it.
 */
public class HostTestSupport
{
    /**
     * Null until startWith, which is why stop checks it.
     */
    private Host m_host;
    private File m_webApp;
    /** The service configuration, users file and keystore the host starts with; a test may set them before start. */
    public String m_config = "conf/servlet-service.xml";
    public String m_users = "conf/users.properties";
    /**
     * Null means no keystore and a null password. Otherwise the password is "changeit", the store
     * password the keystores are made with.
     */
    public String m_keystore;

    /** Deploys the web application NAME at the context path and starts the host on a free port. */
    public void start(String name, String contextPath) throws Exception
    {
        m_webApp = prepare(name);
        startWith(contextPath + "=" + m_webApp);
    }

    /** Starts the host on a free port with the service configuration and users given, deploying each web application. */
    public void startWith(String... webApps) throws Exception
    {
        m_host = new Host(m_config, m_users, m_keystore, m_keystore == null ? null : "changeit");
        // The zeros ask for free ports, which getPort and getSecurePort read back.
        m_host.start(0, 0, webApps);
    }

    /** Copies the test web application NAME to a temporary directory and compiles its WEB-INF/classes sources. */
    public File prepare(String name) throws Exception
    {
        Path source = Paths.get("src/test/resources/webapps", name);
        Path target = Files.createTempDirectory("webapp-" + name);
        // Files.walk yields each directory before its contents, so the directory exists before any
        // file is copied into it.
        try (Stream<Path> paths = Files.walk(source))
        {
            for (Path path : paths.collect(Collectors.toList()))
            {
                // The relative path is resolved as a string, so the copy mirrors the source tree
                // under target.
                Path copy = target.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path))
                {
                    Files.createDirectories(copy);
                }
                else
                {
                    Files.copy(path, copy);
                }
            }
        }
        Path classes = target.resolve("WEB-INF/classes");
        List<String> sources = new ArrayList<String>();
        if (Files.isDirectory(classes))
        {
            try (Stream<Path> paths = Files.walk(classes))
            {
                paths.filter(p -> p.toString().endsWith(".java")).forEach(p -> sources.add(p.toString()));
            }
        }
        if (!sources.isEmpty())
        {
            // The options go in front of the source files. Class files land beside their sources
            // in WEB-INF/classes, built against the tests' own classpath.
            sources.addAll(0, List.of("-nowarn", "-cp", System.getProperty("java.class.path"), "-d", classes.toString()));
            // Null streams send compiler messages to the standard streams. A nonzero result means
            // at least one source failed.
            if (ToolProvider.getSystemJavaCompiler().run(null, null, null, sources.toArray(new String[0])) != 0)
            {
                throw new IllegalStateException("cannot compile the classes of " + name);
            }
        }
        return target.toFile();
    }

    public Host getHost()
    {
        return m_host;
    }

    /** The deployed copy of the web application. */
    public File getWebApp()
    {
        return m_webApp;
    }

    public void stop()
    {
        if (m_host != null)
        {
            m_host.stop();
        }
    }

    /** Sends one request (headers and body may be null) and reads the whole response. */
    public Response request(String method, String path, Map<String, String> headers, String body) throws Exception
    {
        // Each request opens its own connection. Connection: close makes the server end it, so
        // readAllBytes returns once the response is complete.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), m_host.getPort()))
        {
            // The body is sent as UTF-8, and Content-Length counts those bytes, not characters.
            byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            StringBuilder head = new StringBuilder(method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1:"
                                                   + m_host.getPort() + "\r\nConnection: close\r\n");
            if (headers != null)
            {
                headers.forEach((name, value) -> head.append(name).append(": ").append(value).append("\r\n"));
            }
            if (body != null)
            {
                head.append("Content-Length: ").append(content.length).append("\r\n");
            }
            OutputStream out = socket.getOutputStream();
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(content);
            out.flush();
            InputStream in = socket.getInputStream();
            return new Response(in.readAllBytes());
        }
    }

    /** A response: status, headers (names in lower case) and body. */
    public static class Response
    {
        public final int status;
        public final Map<String, List<String>> headers = new HashMap<String, List<String>>();
        public final byte[] bytes;
        public final String body;

        Response(byte[] message)
        {
            // ISO-8859-1 maps each byte to exactly one char, so an index in text is also a byte
            // offset in message, and end + 4 starts the body.
            String text = new String(message, StandardCharsets.ISO_8859_1);
            // A response with no blank line gives -1 here, and substring then throws.
            int end = text.indexOf("\r\n\r\n");
            String[] lines = text.substring(0, end).split("\r\n");
            // The status is the second token of the status line, as in "HTTP/1.1 200 OK".
            status = Integer.parseInt(lines[0].split(" ")[1]);
            for (int i = 1; i < lines.length; i++)
            {
                int colon = lines[i].indexOf(':');
                // Names are lower-cased, so header() lower-cases its argument too. A repeated
                // header keeps every value, in order.
                headers.computeIfAbsent(lines[i].substring(0, colon).trim().toLowerCase(), k -> new ArrayList<String>())
                       .add(lines[i].substring(colon + 1).trim());
            }
            bytes = java.util.Arrays.copyOfRange(message, end + 4, message.length);
            // The raw bytes stay available for replies in other charsets.
            body = new String(bytes, StandardCharsets.UTF_8);
        }

        /** The first value of the header, or null. */
        public String header(String name)
        {
            List<String> values = headers.get(name.toLowerCase());
            return values == null ? null : values.get(0);
        }
    }
}
