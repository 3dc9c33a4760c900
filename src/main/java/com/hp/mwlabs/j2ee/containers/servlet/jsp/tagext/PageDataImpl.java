package com.hp.mwlabs.j2ee.containers.servlet.jsp.tagext;

import com.hp.mw.common.xml.DomUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayInputStream;
import java.io.StringWriter;

import javax.servlet.jsp.tagext.PageData;

import org.w3c.dom.Document;

/**
 *  Page data backed by a DOM document, as handed to a tag library validator.
 */
public final class PageDataImpl extends PageData {

    public static final String CLASS = PageDataImpl.class.getName();

    private Document m_document;
    
    /**
     * Constructor with the page.
     *
     * @param document The page to be validated.
     */

    public PageDataImpl(Document document) {

        // The document is kept as given, so later changes to it show in getInputStream.
        m_document = document;
    }

    
    /**
     * Returns the document of the page.
     */
    public final Document getDocument() {
        return m_document;
    }

    /**
     * Get the input stream of the page.
     *
     * @return the serialized document, or <code>null</code> if it could not be written
     */
    public final InputStream getInputStream() {
        InputStream stream = null;

        // The page is written as text first, and the stream then carries its UTF-8 bytes.
        StringWriter out = new StringWriter(1024);
        try {
            DomUtils.writeDocument(getDocument(),out);
            stream=new ByteArrayInputStream(out.getBuffer().toString().getBytes("UTF-8"));
        } catch(IOException e){
            // the stream stays null
        }

        // Null when writing the document throws IOException, so callers must check for it.
        return stream;
    }
    
    public String toString() {
        return this.getClass().getName()+"[document="+getDocument()+"]";
    }

} // class PageDataImpl
