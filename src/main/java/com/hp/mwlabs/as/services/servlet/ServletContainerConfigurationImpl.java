package com.hp.mwlabs.as.services.servlet;

import com.hp.mw.common.lang.LocalizedIllegalArgumentException;
import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.common.xml.DomUtils;
import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ConfigurationException;
import com.hp.mwlabs.as.services.servlet.descriptors.AccessProviderDescriptor;
import com.hp.mwlabs.as.services.servlet.descriptors.Descriptors;
import com.hp.mwlabs.as.services.servlet.descriptors.SingleSignon;
import com.hp.mwlabs.j2ee.containers.servlet.LocaleEncodingMapping;
import com.hp.mwlabs.j2ee.containers.servlet.ProtocolPropertyAdapterDescriptor;
import com.hp.mwlabs.j2ee.containers.servlet.ServletContainerConfiguration;
import com.hp.mwlabs.j2ee.containers.servlet.hpdd.WebContainer;

import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ServletContainerConfigurationImpl implements ServletContainerConfiguration
{
    private static final String	     CLASS = ServletContainerConfigurationImpl.class.getName();
    
    // Message Constants
    private static final String MESSAGE_NULL_CONFIGURATION =		"nullConfiguration";
    private static final String MESSAGE_EXCEPTION_LOAD =			"exceptionLoad";
    private static final String MESSAGE_BAD_URL =				"badURL";
    private static final String MESSAGE_EMPTY_URL =			        "emptyURL";
    private static final String MESSAGE_MISSING_ELEMENT = 			"missingElement";
    private static final String MESSAGE_INVALID_ROOT =		                "invalidRoot";
    private static final String MESSAGE_INVALID_TEMP =			        "invalidTemp";
    private static final String MESSAGE_MISSING_TEMP =			        "missingTemp";
    private static final String MESSAGE_DEFAULTING_ENCODING =	                "defaultingEncoding";
    private static final String MESSAGE_LOADING_DEFAULT_WEB_CONTAINER = 	"loadingDefaultWebContainer";
    private static final String MESSAGE_FINISHED_LOADING_DEFAULT_WEB_CONTAINER = "finishedLoadingDefaultWebContainer";
    private static final String MESSAGE_SET_TEMP = 			        "setTemp";
    private static final String MESSAGE_SET_ENCODING = 			        "setEncoding";
    
    // Element tag constants
    private static final String TAG_WEB_CONTAINER =			   	"web-container";
    private static final String TAG_SINGLE_SIGNON =			        "single-sign-on";
    
    protected String			        m_accessProviderName;
    protected Configuration 	                m_configuration;
    protected Vector 		                m_localeEncodingMappings;
    protected Vector 		                m_protocolPropertyAdapters;
    protected String 		                m_encoding;
    protected File   			        m_tempDir;
    protected SingleSignon	                m_singleSignon;
    protected WebContainer                      m_webContainer;
    protected LogChannel                        m_channel;

    private void initMembers ()
    {
	m_localeEncodingMappings        = new Vector();
        m_protocolPropertyAdapters      = new Vector();
        m_webContainer                  = new WebContainer();
        m_accessProviderName            = null;
    }
    
    /**
     * Initializes a <code>ServletContainerConfigurationImpl</code> from the XML Document of the
     * supplied <code>Configuration</code>.
     * @param configuration the <code>Configuration</code> holding the document.
     * @param channel the <code>LogChannel</code> used for logging.
     * @throws ServletContainerConfigurationException if the instance cannot be constructed.
     */
    public ServletContainerConfigurationImpl (Configuration configuration, LogChannel channel)
        throws ServletContainerConfigurationException
    {
	if(configuration == null)
	{
	    throw new LocalizedIllegalArgumentException (CLASS, MESSAGE_NULL_CONFIGURATION);
	}
	
	m_configuration = configuration;
	setLogChannel(channel);
	
	initMembers();

        try
        {
            init(configuration.getDocument());
        }
        catch(ConfigurationException ce)
        {
            // then it's a wrapped exception
            throw new ServletContainerConfigurationException(CLASS, MESSAGE_EXCEPTION_LOAD, ce);
        }
	
	loadWebContainerMembers();
    }
    
    protected void loadWebContainerMembers()
    {
        // load the webcontainer members
	m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, MESSAGE_LOADING_DEFAULT_WEB_CONTAINER);
	
        initTemporaryDirectory();
	initInputCharacterEncoding();
		
	m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, MESSAGE_FINISHED_LOADING_DEFAULT_WEB_CONTAINER);
    }

    protected void init (Document doc) throws ServletContainerConfigurationException
    {
	try
	{
            init(new Descriptors(doc));
            loadContainerRuntime(doc);
	}
	catch(Throwable e)
	{
	    throw new ServletContainerConfigurationException(CLASS, MESSAGE_EXCEPTION_LOAD, e);
	}
    }
    
    protected void init (Descriptors descriptor) throws ServletContainerConfigurationException
    {
        initProtocolPropertyAdapters(descriptor.protocolPropertyAdapterDescriptors());
        initLocaleEncodingMappings (descriptor.localeEncodingMappings());
        initAccessProviderName(descriptor.getAccessProviderDescriptor());
    }
    
    protected void loadContainerRuntime (Document doc) throws ServletContainerConfigurationException
    {
        try
        {
	    // get the document element and check it
	    Element root = doc.getDocumentElement(); 
	    if (!root.getTagName().equals("servlet-service"))
	    {
		throw new ServletContainerConfigurationException
					(CLASS, MESSAGE_INVALID_ROOT, "container-runtime", root.getTagName());
	    }
	    else
	    {
	    	// load container-runtime
            Element runtime = DomUtils.getFirstChildElementByTagName(root, "container-runtime");
	    	if (runtime == null)
	    	{
		    throw new ServletContainerConfigurationException
					(CLASS, MESSAGE_MISSING_ELEMENT, "servlet-service", "container-runtime");
	    	}
        
        // now go through the runtime element and translate all the containers
            // for now we only support 1 servlet container of type web-container
            Element container = DomUtils.getFirstChildElementByTagName(runtime, TAG_WEB_CONTAINER);
            if (container == null)
            {
                throw new ServletContainerConfigurationException
                                        (CLASS, MESSAGE_MISSING_ELEMENT, "container-runtime", TAG_WEB_CONTAINER);
            }
            else
            {
                setWebContainer(new WebContainer(container));
            }

            // get the "single signon"
            Element singleSignon = DomUtils.getFirstChildElementByTagName(runtime, TAG_SINGLE_SIGNON);
            if (singleSignon != null)
            {
                setSingleSignon(new SingleSignon (singleSignon));
            }
            else
            {
                setSingleSignon(new SingleSignon (false));
            }
	    }
        }
        catch (Throwable t)
        {
            if(t instanceof ServletContainerConfigurationException)
            {
                // just rethrow it
                throw (ServletContainerConfigurationException) t;
            }
            
            // otherwise wrap it and throw it
            throw new ServletContainerConfigurationException(CLASS, MESSAGE_EXCEPTION_LOAD, t);
        }
    }
    
    private void setLogChannel(LogChannel channel)
    {
	m_channel = channel;
    }
    
    private void setSingleSignon(SingleSignon ss)
    {
	m_singleSignon = ss;
    }
    
    protected void setWebContainer(WebContainer webContainer)
    {
	m_webContainer = webContainer;
    }
    
    protected File getDefaultTempDir()
    {
	return new File(System.getProperty("java.io.tmpdir"));
    }
    
    protected void initProtocolPropertyAdapters (Enumeration enumeration) throws ServletContainerConfigurationException
    {
        while (enumeration.hasMoreElements())
        {
            m_protocolPropertyAdapters.add(enumeration.nextElement());
        }
    }

    protected void initLocaleEncodingMappings (Enumeration enumeration)
    {
        LocaleEncodingMapping lem;

        while (enumeration.hasMoreElements())
        {
            lem = (LocaleEncodingMapping) enumeration.nextElement();
            m_localeEncodingMappings.add(lem);
        }
    }
    
    protected void initAccessProviderName(AccessProviderDescriptor accessProvider)
    {
        if(accessProvider != null)
        {
            m_accessProviderName = accessProvider.getName();
        }
    }
    
    /**
     * Access the name of a <code>AccessProvider</code> implementation to use in servicing this container.
     * @return the name as a <code>String</code>.
     */
    public String getAccessProviderName ()
    {
        return m_accessProviderName;
    }

    /**
     * Access the LocaleEncodingMappings
     * @return an <code>Enumeration</code>
     */
    public Enumeration getLocaleEncodingMappings ()
    {
        return m_localeEncodingMappings.elements();
    }
    
    /**
     * Access the Protocol specific property adapter descriptors.
     * @return an <code>Enumeration</code>
     */
    public Enumeration getProtocolPropertyAdapterDescriptors ()
    {
        return m_protocolPropertyAdapters.elements();
    }

    /**
     * Test to see whether a <code>ProtocolPropertyAdapterDescriptor</code> exists for the named protocol.
     * @param protocol the name of the protocol for lookup.
     * @return <true> if a defintion for that protocol exists; <false> otherwise.
     */
    public boolean hasProtocolPropertyAdapterDescriptor (String protocol)
    {
	boolean foundAdapter = false;
	ProtocolPropertyAdapterDescriptor ppad;
        for (Enumeration e = m_protocolPropertyAdapters.elements(); e.hasMoreElements() && !foundAdapter;)
        {
	    ppad = (ProtocolPropertyAdapterDescriptor) e.nextElement();
	    foundAdapter = ppad.getProtocol().equals(protocol);
        }
	return foundAdapter;
    }

    /**
     * Access the <code>ProtocolPropertyAdapterDescriptor</code> for the named protocol.
     * @param protocol the name of the protocol for lookup.
     * @return the <code>ProtocolPropertyAdapterDescriptor</code> if one exists for that protocol; <null> otherwise.
     */
    public ProtocolPropertyAdapterDescriptor getProtocolPropertyAdapterDescriptor (String protocol)
    {
	ProtocolPropertyAdapterDescriptor returnValue = null;
	ProtocolPropertyAdapterDescriptor ppad;
	
        for (Enumeration e = m_protocolPropertyAdapters.elements(); e.hasMoreElements() && returnValue == null;)
        {
	    ppad = (ProtocolPropertyAdapterDescriptor) e.nextElement();
	    if (ppad.getProtocol().equals(protocol))
	    {
	        returnValue = ppad;
	    }
        }
	return returnValue;
    }
    
    /**
     * Test to see whether a <code>LocaleEncodingMapping</code> is configured for the given locale.
     * @param language the language for which the mapping is being checked.
     * @param country the country for which the mapping is being checked.
     * @return <true> if the <code>LocaleEncodingMapping</code> is found; <false> otherwise.
     */
    public boolean hasLocaleEncodingMapping (String language, String country)
    {
        boolean foundMapping = false;
        LocaleEncodingMapping lem;
        for (Enumeration e = m_localeEncodingMappings.elements(); e.hasMoreElements() && !foundMapping;)
        {
	    lem = (LocaleEncodingMapping) e.nextElement();
	    
	    boolean languagesMatch, countriesMatch;
	    // test the language
	    if(language != null)
	    {
		languagesMatch = lem.getLanguage() != null ? 
				    lem.getLanguage().equals(language) : 
				    false;
	    }
	    else
	    {
		languagesMatch = lem.getLanguage() == null;
	    }
	    
	    // test the country
	    if(country != null)
	    {
		countriesMatch = lem.getCountry() != null ? 
				    lem.getCountry().equals(country) : 
				    false;
	    }
	    else
	    {
		countriesMatch = lem.getCountry() == null;
	    }
	    
            foundMapping = countriesMatch && languagesMatch;
        }
        return foundMapping;
    }
    
    /**
     * Access the <code>LocaleEncodingMapping</code> configured for the given locale.
     * @param language the language for which the mapping is being checked.
     * @param country the country for which the mapping is being checked.
     * @return <code>LocaleEncodingMapping</code> if the <code>LocaleEncodingMapping</code> is found; <null> otherwise.
     */
    public LocaleEncodingMapping getLocaleEncodingMapping (String language, String country)
    {
	LocaleEncodingMapping returnValue = null;
	LocaleEncodingMapping lem;
	for (Enumeration e = m_localeEncodingMappings.elements(); e.hasMoreElements() && returnValue == null;)
	{
	    lem = (LocaleEncodingMapping) e.nextElement();
	    
	    boolean languagesMatch, countriesMatch;
	    // test the language
	    if(language != null)
	    {
		languagesMatch = lem.getLanguage() != null ? 
				    lem.getLanguage().equals(language) : 
				    false;
	    }
	    else
	    {
		languagesMatch = lem.getLanguage() == null;
	    }
	    
	    // test the country
	    if(country != null)
	    {
		countriesMatch = lem.getCountry() != null ? 
				    lem.getCountry().equals(country) : 
				    false;
	    }
	    else
	    {
		countriesMatch = lem.getCountry() == null;
	    }
	    
	    if(countriesMatch && languagesMatch)
	    {
		returnValue = lem;
	    }
	}
	return returnValue;
    }
    
    /**
     * Determines whether single sign on is enabled.
     * @return  <code>true</code> if single sign on is enabled, 
     * <code>false</code> if it is not.
     */
    public boolean isSingleSignOn() 
    {
	return m_singleSignon.getEnabled();
    }
    
    /**
     * Access the servlet references and their respective <code>ServletDescriptor</code>s.
     * @return an <code>Enumeration</code> of the servlet names and <code>ServletDescriptor</code>s.
     */
    public Enumeration getServletDescriptors ()
    {
	return m_webContainer.getServletDescriptors().getServletDescriptors();
    }

    /**
     * Access the servlet references and their respective <code>ServletMappingDescriptor</code>s.
     * @return an <code>Enumeration</code> of the servlet names and <code>ServletMappingDescriptor</code>s.
     */
    public Enumeration getServletMappings ()
    {
	return m_webContainer.getServletMappings().getServletMappings();
    }

    /**
     * Access the input character encoding to be applied to the request when its character
     * encoding is not already detectable.
     * @return the encoding <code>String</code>.
     */
    public String getInputCharacterEncoding ()
    {
	return m_encoding;
    }
    
    public File getTemporaryDirectory()
    {
	return m_tempDir;
    }
    
    /**
     * Sets the temporary directory used by the container based on the web container configuration.
     */
    protected void initTemporaryDirectory()
    {
	File tmpDir = null;
	String tempStr = m_webContainer.getTemporaryDirectory().getTempDirectory();
	if(tempStr != null)
	{
	    tmpDir = new File(tempStr);
	    if(!tmpDir.exists() || !tmpDir.isDirectory())
	    {
		tmpDir = getDefaultTempDir();
		m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, MESSAGE_INVALID_TEMP, tmpDir.getAbsolutePath(), tempStr);
	    }
	    else
	    {
		m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, MESSAGE_SET_TEMP, tempStr);
	    }
	}
	else
	{
	    tmpDir = getDefaultTempDir();
	    m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, MESSAGE_MISSING_TEMP, tmpDir.getAbsolutePath(), getConfigurationLocation());
	}
	m_tempDir = tmpDir;
    }
    
    /**
     * Sets the input encoding used by the container.
     */
    protected void initInputCharacterEncoding()
    {
	String encoding = m_webContainer.getInputCharacterEncoding().getEncoding();
	if(encoding == null || encoding.equals(""))
	{
	    encoding = null;
	    m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, MESSAGE_DEFAULTING_ENCODING, encoding, getConfigurationLocation());
	}
	else
	{
	    m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, MESSAGE_SET_ENCODING, encoding);
	}
	m_encoding = encoding;
    }
    
    public URL getConfigurationLocation()
    {
	return m_configuration.getURL();
    }
}
