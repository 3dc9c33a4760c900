package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mwlabs.j2ee.containers.servlet.jsp.JspIdentifier;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedList;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>This servlet provides the ability to serve resources (e.g. images)
 * from within the web application at run-time.</p>
 */

public class ResourceServlet extends HttpServlet {

  public static final String CLASS = ResourceServlet.class.getName();

  // Resource bundle keys.
  protected static final String MESSAGE_INIT = "init: ";
  protected static final String MESSAGE_PROCESSING_REQUEST = "processingRequest";
  protected static final String MESSAGE_NOT_FOUND = "notFound";
  protected static final String MESSAGE_ERROR_READING_CONFIG = "errorReadingConfig";
  protected static final String MESSAGE_USING_DEFAULT = "usingDefault";
  protected static final String MESSAGE_SETTING_LOG_LEVEL = "settingLogLevel";
  protected static final String MESSAGE_RESOURCE_SERVLET = "ResourceServlet: ";
  protected static final String MESSAGE_REQUEST_FOR = "requestFor";
  protected static final String MESSAGE_RESOURCE_REFUSED = "resourceRefused";

  // Init parameters.
  protected static final String LOG_LEVEL = "log-level";

  protected static final String WEB_INF = "WEB-INF";
  protected static final String META_INF = "META-INF";
  public static final String ATTR_SERVLET_PATH = "javax.servlet.include.servlet_path";
  public static final String ATTR_PATH_INFO = "javax.servlet.include.path_info";

  protected int m_logLevel;
  protected ResourceBundle m_bundle;

  /**
   * <p>Initializes the servlet and reads the configured log level.</p>
   */

  public void init(ServletConfig config) throws ServletException {

    super.init(config);

    ResourceBundle bundle = ResourceBundle.getBundle(CLASS, Locale.getDefault());

    // Determine the logging level.
    String logLevel = config.getInitParameter(LOG_LEVEL);

    try {
      // A missing parameter reaches here as null, and parseInt throws NumberFormatException for it
      // too, so it also falls back to level 1.
      m_logLevel = Integer.parseInt(logLevel);
    } catch (NumberFormatException ex) {
      m_logLevel = 1;
      log(MESSAGE_INIT + bundle.getString(MESSAGE_ERROR_READING_CONFIG) + " " + logLevel);
      log(MESSAGE_INIT + bundle.getString(MESSAGE_USING_DEFAULT));
    }
    log(MESSAGE_INIT + bundle.getString(MESSAGE_SETTING_LOG_LEVEL) + " " + m_logLevel);


    // The bundle is stored only after the log level is settled.
    m_bundle = bundle;
  }

  /**
   * <p>Handles a <code>GET</code> request.</p>
   *
   */

  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

    // Determine the request path.
    String path = (String)request.getAttribute(ATTR_SERVLET_PATH);

    // The include attributes are checked first because, inside an include, getServletPath and
    // getPathInfo describe the including request, not the resource asked for.
    if (path == null) {
      path = (String)request.getAttribute(ATTR_PATH_INFO);

      if (path == null) {
        path = request.getServletPath();

        if (path == null) {
          path = request.getPathInfo();
        }
      }
    }

    // Retrieve the servlet context.
    ServletContext servletContext = getServletContext();

    // Any level above 0 logs every request. A level of 0 or below disables request logging.
    if (m_logLevel > 0) {
      servletContext.log(MESSAGE_RESOURCE_SERVLET + m_bundle.getString(MESSAGE_PROCESSING_REQUEST) + " " + path);
    }

    // Refuse request for files in WEB-INF and META-INF.
    if (isUnderWebInf(path) || isUnderMetaInf(path)) {
      if (m_logLevel > 0) {
        servletContext.log(MESSAGE_RESOURCE_SERVLET + " " + m_bundle.getString(MESSAGE_REQUEST_FOR) + " " + path + " " + m_bundle.getString(MESSAGE_RESOURCE_REFUSED));
      }

      response.sendError(HttpServletResponse.SC_FORBIDDEN);

      return;
    }

    // Attempt to open the requested resource as a stream.
    InputStream stream = servletContext.getResourceAsStream(path);

    if (stream != null) {

      // Set the content type.
      String mimeType = servletContext.getMimeType(path);

      if (mimeType != null) {
        response.setContentType(mimeType);
      }

      // The writer and the output stream of one response cannot both be obtained. Each helper
      // turns that refusal into a ServletException so the other channel is tried. The finally
      // block closes the stream even on the early return.
      if (JspIdentifier.isJsp()) {
        // Try to use a writer or use an output stream as a last resort.
        try {
          useWriter(response, stream);
          return;
        } catch (ServletException ex) {
          useOutputStream(response, stream);
        } finally {
          if (stream != null) {
            stream.close();
          }
        }
      } else {
        // Try to use an output stream or use a writer as a last resort.
        try {
          useOutputStream(response, stream);
          return;
        } catch (ServletException ex) {
          useWriter(response, stream);
        } finally {
          if (stream != null) {
            stream.close();
          }
        }
      }
    } else {
      // Send a message back to the user saying the file was not found.
      response.sendError(HttpServletResponse.SC_NOT_FOUND,  m_bundle.getString(MESSAGE_NOT_FOUND) + " " + path);
    }
  }

  /**
   * <p>Handles a <code>POST</code> forwarded to a resource (e.g. the form login or error page) as a <code>GET</code>.</p>
   */

  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // POST carries no extra handling; the resource is served exactly as for GET.
    doGet(request, response);
  }

  /**
   * <p>Uses the servet response's writer to serve the output.</p>
   */

  protected void useWriter(ServletResponse response, InputStream stream) throws IOException, ServletException {
    Writer writer = null;

    try {
      // This throws IllegalStateException if the output stream was already taken. Wrapping it lets
      // doGet fall back to the output stream.
      writer = response.getWriter();
    } catch (IOException | IllegalStateException ex) {
      throw new ServletException(ex);
    }

    // Decode in the response's character encoding, which the writer
    // encodes back, so the bytes of the resource come out as they are
    Reader reader = new InputStreamReader(stream, response.getCharacterEncoding());
    int numChars = 32768;
    char[] chars = new char[numChars];

    // The loop stops when read returns -1 at end of input. Only the chars actually read are
    // written.
    do {
      numChars = reader.read(chars);

      if (numChars > 0) {
        writer.write(chars, 0, numChars);
      }
    } while (numChars > 0);

  }

  /**
   * <p>Uses the servet response's output stream to serve the output.</p>
   */

  protected void useOutputStream(ServletResponse response, InputStream stream) throws IOException, ServletException {
    OutputStream ostream = null;

    try {
      // This throws IllegalStateException if the writer was already taken. Wrapping it lets doGet
      // fall back to the writer.
      ostream = response.getOutputStream();
    } catch (IOException | IllegalStateException ex) {
      throw new ServletException(ex);
    }

    int numBytes = 32768;
    byte[] bytes = new byte[numBytes];

    // The loop stops when read returns -1 at end of input. Only the bytes actually read are
    // written.
    do {
      numBytes = stream.read(bytes);

      if (numBytes > 0) {
        ostream.write(bytes, 0, numBytes);
      }
    } while (numBytes > 0);

  }

  /**
   * <p>Returns whether or not the specified path is directly under
   * the <code>WEB-INF</code> directory.</p>
   */

  protected final boolean isUnderWebInf(String path) {
    return isUnderDirectory(path, WEB_INF);
  }

  /**
   * <p>Returns whether or not the specified path is directly under
   * the <code>META-INF</code> directory.</p>
   */

  protected final boolean isUnderMetaInf(String path) {
    return isUnderDirectory(path, META_INF);
  }

  /**
   * <p>Returns whether or not the specified path is directly under
   * the specified directory.</p>
   */

  protected final boolean isUnderDirectory(String str, String dirname) {
    boolean result = false;

    // Resolve "." and ".." segments before looking at the top-level directory.
    LinkedList segments = new LinkedList();
    // Both '/' and '\' count as separators, so "\WEB-INF\web.xml" splits the same way as
    // "/WEB-INF/web.xml".
    StringTokenizer tokens = new StringTokenizer(str, "/\\");

    while (tokens.hasMoreTokens()) {
      String segment = tokens.nextToken();

      if (segment.equals(".")) {
        continue;
      }

      if (segment.equals("..")) {
        // A ".." at the top is dropped rather than kept, so "/../WEB-INF/x" still resolves to
        // [WEB-INF, x].
        if (!segments.isEmpty()) {
          segments.removeLast();
        }
        continue;
      }

      segments.add(segment);
    }

    // Only the first segment left after resolution is compared, ignoring case. For example,
    // "/img/../web-inf/web.xml" becomes [web-inf, web.xml] and is refused, while "/img/WEB-INF/x"
    // is not. A path with no segments, such as "/", is never under the directory.
    if (!segments.isEmpty() && ((String)segments.getFirst()).equalsIgnoreCase(dirname)) {
      result = true;
    }

    return result;
  }
}
