/*
 * Adapts a container request and response context pair to the servlet ServletResponse API, keeping
 * its state as named properties on the ResponseContext rather than in fields. Those properties
 * hold the underlying ResponseOutputStream, the servlet stream or print writer (each created on
 * first request), and the locale, character encoding and content length. Buffer operations
 * dispatch to the writer if one exists, else the servlet stream, else the raw response stream.
 * Header setters act only when the request's "$FORWARD$" flag is true and the stream has not yet
 * written its headers. setLocaleEncodingMappings must be called before setLocale receives a
 * non-null locale.
 */
package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mw.as.RequestContext;
import com.hp.mw.as.ResponseContext;
import com.hp.mw.common.io.LocalizedIOException;
import com.hp.mw.common.lang.LocalizedIllegalStateException;
import com.hp.mwlabs.as.io.ResponseOutputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;

public class ServletResponseImpl implements ServletResponse
{
    /**
     * Passed with the message keys below to the localized exceptions, which look up their text by
     * class name and key.
     */
    public static final String CLASS = ServletResponseImpl.class.getName();
    private static final String MESSAGE_BODY_ALREADY_WRITTEN = "bodyAlreadyWritten";
    private static final String MESSAGE_NO_RESET = "noReset";
    private static final String MESSAGE_ALREADY_WRITER = "alreadyWriter";
    private static final String MESSAGE_ALREADY_STREAM = "alreadyStream";
    private static final String MESSAGE_BAD_ENCODING = "badEncoding";
    private RequestContext m_requestContext;
    private ResponseContext m_responseContext;
    /**
     * Keys are "language_COUNTRY" strings and values are LocaleEncodingMapping objects; it stays
     * null until setLocaleEncodingMappings is called.
     */
    private HashMap m_localeEncodingMappings;
    
    public ServletResponseImpl(RequestContext requestContext, ResponseContext responseContext)
    {
        this.m_requestContext = requestContext;
        this.m_responseContext = responseContext;
        // Publishes this response on the shared context under "$RESPONSE$" as soon as it is
        // constructed.
        this.m_responseContext.setProperty("$RESPONSE$", this);
    }
    
    protected final RequestContext getRequestContext()
    {
        return this.m_requestContext;
    }
    
    protected final ResponseContext getResponseContext()
    {
        return this.m_responseContext;
    }
    
    public void setBufferSize(int size)
    {
        ResponseOutputStream stream = (ResponseOutputStream)this.m_responseContext.getProperty("$RESPONSE_OUTPUT_STREAM$");
        try
        {
            stream.setBufferSize(size);
        }
        catch(IOException e)
        {
            // Any IOException from the stream while resizing is reported as the
            // body-already-written state error, and the original exception is not attached.
            throw new LocalizedIllegalStateException(ServletResponseImpl.CLASS, MESSAGE_BODY_ALREADY_WRITTEN);
        }
    }
    
    public int getBufferSize()
    {
        return ((ResponseOutputStream)this.m_responseContext.getProperty("$RESPONSE_OUTPUT_STREAM$")).getBufferSize();
    }
    
    public boolean isCommitted()
    {
        // The response counts as committed exactly when the raw stream reports that its headers
        // have been written.
        return ((ResponseOutputStream)this.m_responseContext.getProperty("$RESPONSE_OUTPUT_STREAM$")).areHeadersWritten();
    }
    
    public void reset()
    {
        try
        {
            // The outermost object created is reset. Because getWriter and getOutputStream each
            // refuse to run once the other has been used, at most one of the two wrappers exists.
            if(this.m_responseContext.hasProperty("$WRITER$"))
                ((ServletPrintWriter)this.m_responseContext.getProperty("$WRITER$")).reset();
            else
            if(this.m_responseContext.hasProperty("$SERVLET_OUTPUT_STREAM$"))
                ((ServletOutputStreamImpl)this.m_responseContext.getProperty("$SERVLET_OUTPUT_STREAM$")).reset();
            else
                ((ResponseOutputStream)this.m_responseContext.getProperty("$RESPONSE_OUTPUT_STREAM$")).reset();
        }
        catch(IOException e)
        {
            throw new LocalizedIllegalStateException(ServletResponseImpl.CLASS, MESSAGE_NO_RESET);
        }
    }
    
    public void resetBuffer()
    {
        try
        {
            // Uses the same writer, then servlet stream, then raw stream order as reset(), and
            // reports failure with the same noReset message.
            if(this.m_responseContext.hasProperty("$WRITER$"))
                ((ServletPrintWriter)this.m_responseContext.getProperty("$WRITER$")).resetBuffer();
            else
            if(this.m_responseContext.hasProperty("$SERVLET_OUTPUT_STREAM$"))
                ((ServletOutputStreamImpl)this.m_responseContext.getProperty("$SERVLET_OUTPUT_STREAM$")).resetBuffer();
            else
                ((ResponseOutputStream)this.m_responseContext.getProperty("$RESPONSE_OUTPUT_STREAM$")).resetBuffer();
        }
        catch(IOException e)
        {
            throw new LocalizedIllegalStateException(ServletResponseImpl.CLASS, MESSAGE_NO_RESET);
        }
    }
    
    public void flushBuffer()
        throws IOException
    {
        if(this.m_responseContext.hasProperty("$WRITER$"))
        {
            ((ServletPrintWriter)this.m_responseContext.getProperty("$WRITER$")).flush();
        } else
        {
            if(this.m_responseContext.hasProperty("$SERVLET_OUTPUT_STREAM$"))
            {
                ServletOutputStreamImpl stream = (ServletOutputStreamImpl)this.m_responseContext.getProperty("$SERVLET_OUTPUT_STREAM$");
                // A closed servlet stream is skipped silently, while the writer and raw-stream
                // branches flush without any such check.
                if(!stream.isClosed())
                    stream.flush();
            } else
            {
                ((ResponseOutputStream)this.m_responseContext.getProperty("$RESPONSE_OUTPUT_STREAM$")).flush();
            }
        }
    }
    
    protected String getCharacterEncoding(Locale locale)
    {
        String encoding = "";
        if(locale != null)
        {
            // The lookup key is language, underscore, country; Locale("ja","JP") gives "ja_JP",
            // and a locale with no country gives "en_", which matches only a mapping stored under
            // that exact key.
            LocaleEncodingMapping mapping = (LocaleEncodingMapping)this.m_localeEncodingMappings.get((new StringBuffer()).append(locale.getLanguage()).append("_").append(locale.getCountry()).toString());
            if(mapping != null)
                encoding = mapping.getEncoding();
        }
        // Returns "" when the locale is null or has no mapping, and setLocale treats the empty
        // result as leaving the encoding unchanged.
        return encoding;
    }
    
    public String getCharacterEncoding()
    {
        String encoding = (String)this.m_responseContext.getProperty("$CHARACTER_ENCODING$");
        // The ISO-8859-1 fallback is returned but not stored, so a later charset from setLocale or
        // setContentType still takes effect.
        if(encoding == null)
            encoding = "ISO-8859-1";
        return encoding;
    }
    
    public void setLocale(Locale locale)
    {
        if(((Boolean)this.getRequestContext().getProperty("$FORWARD$")).booleanValue())
        {
            // The locale is stored even when headers are already written; only the header and
            // encoding updates depend on the headers still being open.
            this.m_responseContext.setProperty("$LOCALE$", locale);
            ResponseOutputStream stream = (ResponseOutputStream)this.m_responseContext.getProperty("$RESPONSE_OUTPUT_STREAM$");
            if(!stream.areHeadersWritten())
            {
                // Content-Language receives only the language part, so Locale("fr","CA") sends
                // "fr".
                stream.setHeader("Content-Language", locale.getLanguage());
                String encoding = this.getCharacterEncoding(locale);
                if(encoding.length() > 0)
                {
                    this.m_responseContext.setProperty("$CHARACTER_ENCODING$", encoding);
                    // The mapped encoding is also folded into any existing Content-Type header, so
                    // the charset sent matches the stored encoding.
                    this.updContentType(encoding);
                }
            }
        }
    }
    
    public Locale getLocale()
    {
        Locale locale = (Locale)this.m_responseContext.getProperty("$LOCALE$");
        if(locale == null)
        {
            // The JVM default is stored on first read, so later calls return the same Locale even
            // if the default changes.
            locale = Locale.getDefault();
            this.m_responseContext.setProperty("$LOCALE$", locale);
        }
        return locale;
    }
    
    public ServletOutputStream getOutputStream()
        throws IOException
    {
        // Creates the wrapper once and caches it, so repeated calls return the same instance; it
        // fails once getWriter has created a writer.
        if(!this.m_responseContext.hasProperty("$WRITER$"))
        {
            ServletOutputStreamImpl outputStream = (ServletOutputStreamImpl)this.m_responseContext.getProperty("$SERVLET_OUTPUT_STREAM$");
            if(outputStream == null)
            {
                ResponseOutputStream responseStream = (ResponseOutputStream)this.m_responseContext.getProperty("$RESPONSE_OUTPUT_STREAM$");
                outputStream = new ServletOutputStreamImpl(responseStream);
                this.m_responseContext.setProperty("$SERVLET_OUTPUT_STREAM$", outputStream);
            }
            return outputStream;
        } else
        {
            throw new LocalizedIllegalStateException(ServletResponseImpl.CLASS, MESSAGE_ALREADY_WRITER);
        }
    }
    
    public PrintWriter getWriter()
        throws IOException
    {
        if(!this.m_responseContext.hasProperty("$SERVLET_OUTPUT_STREAM$"))
        {
            ServletPrintWriter printWriter = (ServletPrintWriter)this.m_responseContext.getProperty("$WRITER$");
            if(printWriter == null)
            {
                ResponseOutputStream responseStream = (ResponseOutputStream)this.m_responseContext.getProperty("$RESPONSE_OUTPUT_STREAM$");
                // The encoding is read once, when the writer is first created; charsets set after
                // this point do not reach the existing writer.
                String encoding = this.getCharacterEncoding();
                ServletOutputStreamWriter writer;
                try
                {
                    writer = new ServletOutputStreamWriter(responseStream, encoding);
                }
                catch(UnsupportedEncodingException e)
                {
                    // The unsupported encoding name is passed as the message argument of the
                    // IOException thrown to the caller.
                    throw new LocalizedIOException(ServletResponseImpl.CLASS, MESSAGE_BAD_ENCODING, encoding);
                }
                printWriter = new ServletPrintWriter(writer);
                this.m_responseContext.setProperty("$WRITER$", printWriter);
            }
            return printWriter;
        } else
        {
            throw new LocalizedIllegalStateException(ServletResponseImpl.CLASS, MESSAGE_ALREADY_STREAM);
        }
    }
    
    public void setContentLength(int length)
    {
        if(((Boolean)this.getRequestContext().getProperty("$FORWARD$")).booleanValue())
        {
            // The length is stored on the context even when headers are already written; only the
            // header itself depends on the headers still being open.
            this.m_responseContext.setProperty("$CONTENT_LENGTH$", new Integer(length));
            ResponseOutputStream stream = (ResponseOutputStream)this.m_responseContext.getProperty("$RESPONSE_OUTPUT_STREAM$");
            if(!stream.areHeadersWritten())
                stream.setHeader("Content-Length", Integer.toString(length));
        }
    }
    
    public void setContentType(String contentType)
    {
        // A null content type is ignored entirely, as is every call made while the request's
        // "$FORWARD$" flag is false.
        if(((Boolean)this.getRequestContext().getProperty("$FORWARD$")).booleanValue() && contentType != null)
        {
            ResponseOutputStream stream = (ResponseOutputStream)this.m_responseContext.getProperty("$RESPONSE_OUTPUT_STREAM$");
            if(stream != null && !stream.areHeadersWritten())
            {
                stream.setHeader("Content-Type", contentType);
                BasicHeader header = new BasicHeader(contentType);
                // For "text/html; charset=UTF-8", "$CHARACTER_ENCODING$" becomes "UTF-8"; a type
                // without a charset parameter leaves the stored encoding as it was.
                if(header.hasParameter("charset"))
                {
                    String charset = header.getParameter("charset");
                    this.m_responseContext.setProperty("$CHARACTER_ENCODING$", charset);
                }
            }
        }
    }
    
    /**
     * Does nothing unless a Content-Type header was already set; otherwise it rebuilds that header
     * with the new charset.
     */
    private void updContentType(String encoding)
    {
        ResponseOutputStream stream = (ResponseOutputStream)this.m_responseContext.getProperty("$RESPONSE_OUTPUT_STREAM$");
        if(stream != null)
        {
            String contentType = stream.getHeader("Content-Type");
            if(contentType != null)
            {
                BasicHeader header = new BasicHeader(contentType);
                header.addParameter("charset", encoding);
                // The rebuilt value goes back through setContentType, which sets the header again
                // and re-stores the charset. If getValue() yields "text/html" and the encoding is
                // "UTF-8", the header becomes "text/html; charset=UTF-8".
                this.setContentType((new StringBuffer()).append(header.getValue()).append("; ").append("charset").append("=").append(encoding).toString());
            }
        }
    }
    
    public void setStatus(int status)
    {
    }
    
    public boolean equals(Object other)
    {
        // Two responses are equal if they are the same object or wrap equal ResponseContext
        // objects, which keeps equals consistent with hashCode below.
        boolean equal = super.equals(other);
        if(!equal && (other instanceof ServletResponseImpl))
        {
            ServletResponseImpl response = (ServletResponseImpl)other;
            equal = this.getResponseContext().equals(response.getResponseContext());
        }
        return equal;
    }
    
    public int hashCode()
    {
        return this.getResponseContext().hashCode();
    }
    
    public String toString()
    {
        // Returns only the class name, with no per-instance detail.
        return this.getClass().getName();
    }
    
    public void setLocaleEncodingMappings(HashMap localeEncodingMappings)
    {
        // The given map is stored as is, with no copy, and getCharacterEncoding(Locale) reads it
        // on each setLocale call.
        this.m_localeEncodingMappings = localeEncodingMappings;
    }
    
    public HashMap getLocaleEncodingMappings()
    {
        return this.m_localeEncodingMappings;
    }
}
