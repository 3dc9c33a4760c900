/*
 * Holds six trimmed string settings for a web application, filled either from the attributes of a
 * DOM node or from a WebApplicationBean. Both constructors reset every field to null and then pass
 * each value through the public setters. Those setters turn null into an empty string and trim, so
 * once constructed the getters never return null. The application name instead falls back to
 * "HPAS_DEFAULT", and a bean's temp directory is stored as the parent of its canonical path.
 */
package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mw.common.xml.DomUtils;

import java.io.File;

import org.w3c.dom.Node;

public final class WebAppDescriptor
{
    private String m_contextPath;
    private String m_url;
    private String m_tempDirectory;
    private String m_enterpriseAppName;
    private String m_enterpriseAppId;
    private String m_altDD;
    
    /**
     * Reads the context-path, url, temp-dir, application, id and alt-dd attributes. Whatever
     * DomUtils returns for each, null included, is normalized by the matching setter.
     */
    public WebAppDescriptor(Node node)
    {
        this.m_contextPath = null;
        this.m_url = null;
        this.m_tempDirectory = null;
        this.m_enterpriseAppName = null;
        this.m_enterpriseAppId = null;
        this.m_altDD = null;
        this.setContextPath(node);
        this.setUrl(node);
        this.setTempDirectory(node);
        this.setEnterpriseAppName(node);
        this.setEnterpriseAppId(node);
        this.setAltDD(node);
    }
    
    /**
     * Copies the bean's values through the same setters, except the temp directory, which is
     * reduced to its parent directory below.
     */
    public WebAppDescriptor(WebApplicationBean bean)
    {
        this.m_contextPath = null;
        this.m_url = null;
        this.m_tempDirectory = null;
        this.m_enterpriseAppName = null;
        this.m_enterpriseAppId = null;
        this.m_altDD = null;
        this.setContextPath(bean.getContextPath());
        this.setUrl(bean.getUrl());
        this.setTempDirectory(bean);
        this.setEnterpriseAppName(bean.getAppName());
        this.setEnterpriseAppId(bean.getAppId());
        this.setAltDD(bean.getAltDD());
    }
    
    private void setContextPath(Node node)
    {
        this.setContextPath(DomUtils.getAttributeValue(node, "context-path"));
    }
    
    private void setUrl(Node node)
    {
        this.setUrl(DomUtils.getAttributeValue(node, "url"));
    }
    
    /**
     * Stores the parent of the bean's temp directory, so a directory /work/app1/tmp is stored as
     * /work/app1. Any exception here, such as an IOException while canonicalizing, leaves the
     * value as "".
     */
    private void setTempDirectory(WebApplicationBean bean)
    {
        String s = "";
        try
        {
            File f = bean.getTempDirectory();
            // Canonicalizing first gives a bare relative name like "tmp" a real parent. Without
            // it, getParent would return null for such a name.
            f = new File(f.getCanonicalPath());
            s = f.getParent();
            // A root directory has no parent, so it is stored as "".
            if(s == null)
                s = "";
        }
        catch(Exception ex)
        {
            s = "";
        }
        this.setTempDirectory(s);
    }
    
    private void setTempDirectory(Node node)
    {
        this.setTempDirectory(DomUtils.getAttributeValue(node, "temp-dir"));
    }
    
    private void setEnterpriseAppName(Node node)
    {
        this.setEnterpriseAppName(DomUtils.getAttributeValue(node, "application"));
    }
    
    private void setEnterpriseAppId(Node node)
    {
        this.setEnterpriseAppId(DomUtils.getAttributeValue(node, "id"));
    }
    
    private void setAltDD(Node node)
    {
        this.setAltDD(DomUtils.getAttributeValue(node, "alt-dd"));
    }
    
    public final String getContextPath()
    {
        return this.m_contextPath;
    }
    
    public final String getUrl()
    {
        return this.m_url;
    }
    
    public final String getTempDirectory()
    {
        return this.m_tempDirectory;
    }
    
    public String getEnterpriseAppName()
    {
        return this.m_enterpriseAppName;
    }
    
    public String getEnterpriseAppId()
    {
        return this.m_enterpriseAppId;
    }
    
    public String getAltDD()
    {
        return this.m_altDD;
    }
    
    /**
     * Example: " /shop " is stored as "/shop", and null is stored as "".
     */
    public void setContextPath(String value)
    {
        if(value == null)
            value = "";
        this.m_contextPath = value.trim();
    }
    
    public void setUrl(String value)
    {
        if(value == null)
            value = "";
        this.m_url = value.trim();
    }
    
    public void setTempDirectory(String value)
    {
        if(value == null)
            value = "";
        this.m_tempDirectory = value.trim();
    }
    
    /**
     * Unlike the other setters, a null or blank value becomes "HPAS_DEFAULT". For example, "  "
     * trims to "" and is replaced, while " shop " is stored as "shop".
     */
    public void setEnterpriseAppName(String value)
    {
        String s;
        if(value == null)
        {
            s = "HPAS_DEFAULT";
        }
        else
        {
            s = value.trim();
            if(s.length() == 0)
                s = "HPAS_DEFAULT";
        }
        this.m_enterpriseAppName = s;
    }
    
    public void setEnterpriseAppId(String value)
    {
        if(value == null)
            value = "";
        this.m_enterpriseAppId = value.trim();
    }
    
    public void setAltDD(String value)
    {
        if(value == null)
            value = "";
        this.m_altDD = value.trim();
    }
}
