package com.hp.mwlabs.as.services.servlet;

import com.hp.mw.common.lang.LocalizedException;

public class ServletContainerConfigurationException extends LocalizedException
{

    public static final String          CLASS = ServletContainerConfigurationException.class.getName();

    /**
     * Initializes parameterless exception
     * @param message The localized message to be used as explanation for the exception.
     */
    public ServletContainerConfigurationException (String packageName, String message)
    {
        super(packageName, message);
    }
    
    /**
     * Initializes exception based on a parameterized localized message.
     * @param message The localized message which can receive parameters.
     * @param param One parameter <code>Object</code> to be injected into the localized message.
     */
    public ServletContainerConfigurationException (String packageName, String message, Object param)
    {
        super(packageName, message, param);
    }
    
    /**
     * Initializes exception based on a parameterized localized message.
     * @param message The localized message which can receive parameters.
     * @param param1 First parameter <code>Object</code> to be injected into the localized message.
     * @param param2 Second parameter <code>Object</code> to be injected into the localized message.
     */
    public ServletContainerConfigurationException (String packageName, String message, Object param1, Object param2)
    {
        super(packageName, message, param1, param2);
    }
    
    /**
     * Initializes exception based on a parameterized localized message.
     * @param message The localized message which can receive parameters.
     * @param param1 First parameter <code>Object</code> to be injected into the localized message.
     * @param param2 Second parameter <code>Object</code> to be injected into the localized message.
     * @param param3 Third parameter <code>Object</code> to be injected into the localized message.
     */
    public ServletContainerConfigurationException
	    (String packageName, String message, Object param1, Object param2, Object param3)
    {
        super(packageName, message, param1, param2, param3);
    }
}
