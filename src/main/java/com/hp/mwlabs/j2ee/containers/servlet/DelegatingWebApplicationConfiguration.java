/*
 * Builds one web application's configuration by layering its HP deployment descriptor over a
 * parent configuration, with the application's values winning. The constructor runs init once,
 * which fills the encoding, the temporary directory, the servlet descriptor list and the servlet
 * mapping list in turn; the getters then only return these stored values. Empty application
 * settings fall back to the parent's. Servlet descriptors from both sides are merged by servlet
 * name and mappings by URL pattern. Messages go to the log channel and name the parent's and the
 * application's descriptor locations.
 */
package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mwlabs.j2ee.containers.servlet.dd.AbstractMapping;
import com.hp.mwlabs.j2ee.containers.servlet.dd.ServletDescriptor;
import com.hp.mwlabs.j2ee.containers.servlet.dd.ServletMapping;
import com.hp.mwlabs.j2ee.containers.servlet.hpdd.HPDeploymentDescriptor;

import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class DelegatingWebApplicationConfiguration
implements WebApplicationConfiguration
{
    private final static String CLASS = DelegatingWebApplicationConfiguration.class.getName();
    private final static String MESSAGE_DEFAULTING_ENCODING = "defaultingEncoding";
    private final static String MESSAGE_OVERRIDING_ENCODING = "overridingEncoding";
    private final static String MESSAGE_DEFAULTING_TEMP = "defaultingTemp";
    private final static String MESSAGE_INVALID_TEMP = "invalidTemp";
    private final static String MESSAGE_OVERRIDING_TEMP = "overridingTemp";
    private final static String MESSAGE_ADD_COMMON_SERVLET = "addCommonServlet";
    private final static String MESSAGE_OVERRIDING_COMMON_SERVLET = "overridingCommonServlet";
    private final static String MESSAGE_LOADING = "loading";
    private final static String MESSAGE_FINISHED_LOADING = "finishedLoading";
    private final static String MESSAGE_OVERRIDE_COMMON_MAPPING = "overrideCommonMapping";
    protected WebApplicationConfiguration m_parent;
    protected HPDeploymentDescriptor m_hpdd;
    protected LogChannel m_channel;
    protected String m_encoding;
    protected File m_tempDir;
    protected Vector m_descriptors;
    protected Vector m_mappings;

    /**
     * The channel is set before init runs because init and every init helper log through it, and
     * parent and hpdd are dereferenced during init, so the channel, parent and hpdd must all be
     * non-null.
     */
    public DelegatingWebApplicationConfiguration(WebApplicationConfiguration parent, HPDeploymentDescriptor hpdd, LogChannel channel) {
        m_parent = parent;
        m_hpdd = hpdd;
        setLogChannel(channel);
        init();
    }

    protected void init() {
        m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, MESSAGE_LOADING, m_hpdd.getLocation());
        initInputCharacterEncoding();
        initTemporaryDirectory();
        initServletDescriptors();
        initServletMappings();

        if(m_channel != null) {
            m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, MESSAGE_FINISHED_LOADING, m_hpdd.getLocation());
        }
    }

    public void setLogChannel(LogChannel channel) {
        m_channel = channel;
    }

    protected void initInputCharacterEncoding() {
        String applicationEncoding = m_hpdd.getWebContainer().getInputCharacterEncoding().getEncoding();
        String defaultEncoding = m_parent.getInputCharacterEncoding();

        // Null and the empty string both count as unset, so either gives the parent's encoding
        // plus a debug message naming it and this descriptor's location; any other value is kept
        // as given, without checking it.
        if(applicationEncoding == null || applicationEncoding.equals("")) {
            m_encoding = defaultEncoding;
            m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, MESSAGE_DEFAULTING_ENCODING, defaultEncoding, getConfigurationLocation());
        } else {
            m_encoding = applicationEncoding;
        }
    }

    protected void initTemporaryDirectory() {
        String applicationTempDir = m_hpdd.getWebContainer().getTemporaryDirectory().getTempDirectory();
        File defaultTempDir = m_parent.getTemporaryDirectory();

        if(applicationTempDir == null || applicationTempDir.equals("")) {
            m_tempDir = defaultTempDir;
            m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, MESSAGE_DEFAULTING_TEMP, defaultTempDir.getAbsolutePath(), getConfigurationLocation());
        } else {
            m_tempDir = new File(applicationTempDir);

            // A configured path is used only if it names an existing directory; for example, a
            // path to an ordinary file passes exists() but fails isDirectory(), so the parent's
            // directory is used and the rejected path is logged.
            if(!m_tempDir.exists() || !m_tempDir.isDirectory()) {
                m_tempDir = defaultTempDir;
                m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, MESSAGE_INVALID_TEMP, defaultTempDir.getAbsolutePath(), applicationTempDir);
            }
        }
    }

    protected void initServletDescriptors() {
        Vector newDescriptors = new Vector();
        Map mappedByName = new HashMap();

        Enumeration applicationDescriptors = m_hpdd.getWebContainer().getServletDescriptors().getServletDescriptors();     
        // Both descriptor lists are copied into Vectors because each name check below scans them
        // once per descriptor, and an Enumeration can be walked only once.
        Vector asv = new Vector();
        while (applicationDescriptors.hasMoreElements()) {
        	asv.add(applicationDescriptors.nextElement());       	
        }
        
        Enumeration defaultDescriptors = m_parent.getServletDescriptors();
        Vector dsv = new Vector();
        while (defaultDescriptors.hasMoreElements()) {
        	dsv.add(defaultDescriptors.nextElement());       	
        }

        m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, MESSAGE_ADD_COMMON_SERVLET, m_parent.getConfigurationLocation());
        // A parent descriptor enters the map only when a linear scan of asv finds no application
        // descriptor with the same name; if two parent descriptors share a name, the later one
        // replaces the earlier.
        for(Enumeration e = m_parent.getServletDescriptors();e.hasMoreElements();)
        {
            ServletDescriptor defaultDescriptor = (ServletDescriptor)e.nextElement();
            boolean addToMap = true;
	    for(int i=0;addToMap && i<asv.size();i++) {
		    if(((ServletDescriptor)(asv.elementAt(i))).getName().equals(defaultDescriptor.getName())) addToMap = false;
	    }
	    if(addToMap) mappedByName.put(defaultDescriptor.getName(), defaultDescriptor);
        }

        // Every application descriptor is put into the map, and the scan of dsv only decides
        // whether to log an override. Example: parent {default, jsp} and application {jsp, shop}
        // yield the parent's default plus the application's jsp and shop, with one override
        // message for jsp.
        for(Enumeration e = m_hpdd.getWebContainer().getServletDescriptors().getServletDescriptors();e.hasMoreElements();)
        {
            ServletDescriptor applicationDescriptor = (ServletDescriptor)e.nextElement();

            boolean addToMap = true;
	    for(int i=0;addToMap && i<dsv.size();i++) {
		    if(((ServletDescriptor)(dsv.elementAt(i))).getName().equals(applicationDescriptor.getName())) addToMap = false;
	    }
            if(addToMap)
            {
                mappedByName.put(applicationDescriptor.getName(), applicationDescriptor);
            } else {
                mappedByName.put(applicationDescriptor.getName(), applicationDescriptor);
                m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, MESSAGE_OVERRIDING_COMMON_SERVLET, applicationDescriptor.getName(), m_parent.getConfigurationLocation(), getConfigurationLocation());
            }
        }

        ServletDescriptor descriptor;
        // The update clause adds each descriptor after the body reads it, so every map value lands
        // in the Vector once, in HashMap order rather than declaration order.
        for(Iterator iterator = mappedByName.values().iterator(); iterator.hasNext(); newDescriptors.add(descriptor))
            descriptor = (ServletDescriptor)iterator.next();

        m_descriptors = newDescriptors;
    }

    protected void initServletMappings()
    {
        Vector newMappings = new Vector();
        Map mappedByName = new HashMap();

        Enumeration applicationMappings = m_hpdd.getWebContainer().getServletMappings().getServletMappings();
        Enumeration defaultMappings = m_parent.getServletMappings();

        // Mappings are keyed by URL pattern and the parent's go in first, so an application entry
        // for the same pattern replaces it; every element must be a ServletMapping or the cast
        // fails.
        for(; defaultMappings.hasMoreElements(); ) {
            AbstractMapping defaultMapping = ((ServletMapping)(defaultMappings.nextElement()));
            mappedByName.put(defaultMapping.getURLPattern(), defaultMapping);
        }

        for(; applicationMappings.hasMoreElements(); ) {
            AbstractMapping servletMapping = ((ServletMapping)(applicationMappings.nextElement()));
            // put returns the mapping it displaced, which is how an override is detected; for
            // example, parent *.jsp -> jsp and application *.jsp -> appJsp keep appJsp and log the
            // pattern *.jsp with the name jsp.
            ServletMapping replaced = (ServletMapping)mappedByName.put(servletMapping.getURLPattern(), servletMapping);
            if(replaced != null && m_channel != null)
            {
                 m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, MESSAGE_OVERRIDE_COMMON_MAPPING, replaced.getURLPattern(), replaced.getName(), m_parent.getConfigurationLocation(), getConfigurationLocation());
            }
        }

        ServletMapping mapping;
        // The mappings are collected the same way as the descriptors: one entry per URL pattern,
        // in HashMap order.
        for(Iterator iterator = mappedByName.values().iterator(); iterator.hasNext(); newMappings.add(mapping)) {
            mapping = (ServletMapping)iterator.next();
        }
        this.m_mappings = newMappings;
    }


    public String getInputCharacterEncoding() {
        return m_encoding;
    }

    public File getTemporaryDirectory() {
        return m_tempDir;
    }

    /**
     * Each call returns a new Enumeration over the stored Vector, so callers can walk the list
     * more than once.
     */
    public Enumeration getServletDescriptors() {
        return m_descriptors.elements();
    }

    public Enumeration getServletMappings() {
        return m_mappings.elements();
    }

    /**
     * The application's descriptor location, which log messages pair with the parent's location.
     */
    public URL getConfigurationLocation()
    {
        return m_hpdd.getLocation();
    }
}
