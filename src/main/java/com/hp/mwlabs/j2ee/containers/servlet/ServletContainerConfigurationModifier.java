/*
 * Keeps a DOM document given at construction and, when asked to modify a configuration, installs
 * that document into it wholesale and reports success.
 */
package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ConfigurationException;
import com.hp.mw.csf.ConfigurationModifier;

import org.w3c.dom.Document;

public final class ServletContainerConfigurationModifier implements ConfigurationModifier {

    // The replacement configuration document.
    Document m_newConfiguration = null;
    
    public ServletContainerConfigurationModifier(Document config) {
        m_newConfiguration = config;
    }

    
    /** 
     * Replaces the old ServletContainer Configuration Data with new one.
     */
    public boolean modifyConfiguration(Configuration oldConfiguration) 
        throws ConfigurationException {        
        // The whole existing document is replaced rather than merged, and the constructor does not
        // check the stored document for null.
        oldConfiguration.setDocument(m_newConfiguration);    
        // Success is reported unconditionally, because nothing here inspects the new document.
        return true;
    }

    
}
