package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mw.common.lang.LocalizedException;

import javax.servlet.http.HttpServletResponse;

/**
 * A failure while serving a request of a web application, with the HTTP
 * status code to answer it with (500 unless set).
 */
public class WebApplicationException extends LocalizedException
{
    public static final String CLASS = WebApplicationException.class.getName();

    private int m_statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;

    public WebApplicationException(String source, String key)
    {
        super(source, key);
    }

    public WebApplicationException(String source, String key, Object parameter)
    {
        super(source, key, parameter);
    }

    public void setStatusCode(int statusCode)
    {
        m_statusCode = statusCode;
    }

    public int getStatusCode()
    {
        return m_statusCode;
    }
}
