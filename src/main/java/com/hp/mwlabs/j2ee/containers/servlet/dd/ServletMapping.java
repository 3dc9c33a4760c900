package com.hp.mwlabs.j2ee.containers.servlet.dd;

import com.hp.mw.common.lang.LocalizedIllegalArgumentException;
import com.hp.mw.common.net.PathUtils;
import com.hp.mw.common.xml.DomUtils;

import org.w3c.dom.Element;

/**
 * A servlet mapping (the web.xml "servlet-mapping" element), keyed by its
 * URL pattern.
 */
public class ServletMapping extends AbstractMapping implements KeyedObject
{
    public static final String CLASS = ServletMapping.class.getName();

    private static final String MESSAGE_INVALID_SERVLET_NAME = "invalidServletName";

    private String m_name = null;

    public ServletMapping(DeploymentDescriptor dd)
    {
        super(dd);
    }

    /**
     * Reads a "servlet-mapping" element of hp-web.xml or of the service configuration.
     */
    public ServletMapping(DeploymentDescriptor dd, Element element)
    {
        super(dd);
        setName(DomUtils.getTextFromTagName(element, "servlet-name"));
        String urlPattern = DomUtils.getTextFromTagName(element, "url-pattern");
        if (urlPattern != null)
        {
            setURLPattern(PathUtils.canonicalizePath(urlPattern));
        }
    }

    /**
     * The name of the mapped servlet.
     */
    public void setName(String name)
    {
        if (name == null || ServletDescriptor.isValidName(name))
        {
            m_name = name;
        }
        else
        {
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_SERVLET_NAME, name);
        }
    }

    public String getName()
    {
        return (m_name);
    }

    public String getKey()
    {
        return (getURLPattern());
    }

    public boolean isDefault()
    {
        return (getType() == MAPPING_TYPE_DEFAULT);
    }

    /**
     * Returns the name of the servlet that serves the path.
     */
    public String getServletName(String path)
    {
        return (getName());
    }

    /**
     * Returns the part of the path that selected this mapping.
     */
    public String getServletPath(String path)
    {
        String servletPath = path;
        if (getType() == MAPPING_TYPE_PATH)
        {
            servletPath = getURLPattern().substring(0, getURLPattern().length() - 2);
        }
        else if (getType() == MAPPING_TYPE_REGEXP)
        {
            String[] elements = PathUtils.getPathElements(path);
            servletPath = PathUtils.getPath(elements, getMatchForPath(elements));
        }
        return (servletPath);
    }

    /**
     * Returns the rest of the path after the servlet path, or null if there is none.
     */
    public String getPathInfo(String path, String servletPath)
    {
        String pathInfo = null;
        if (servletPath != null && path.startsWith(servletPath) && path.length() > servletPath.length())
        {
            pathInfo = path.substring(servletPath.length());
        }
        return (pathInfo);
    }

    public String toString()
    {
        return (new StringBuffer().append(this.getClass().getName())
            .append("[deploymentDescriptor=").append(getDeploymentDescriptor())
            .append(", name=").append(getName())
            .append(", urlPattern=").append(getURLPattern())
            .append("]").toString());
    }
}
