package com.hp.mwlabs.j2ee.containers.servlet.dd;

import com.hp.mw.common.net.PathUtils;

import java.util.Enumeration;

/**
 * The servlet mappings, keyed by URL pattern; finds the mapping that serves a path.
 */
public class ServletMappings extends KeyedStore
{
    public static final String CLASS = ServletMappings.class.getName();

    public ServletMappings(DeploymentDescriptor dd)
    {
        super(ServletMapping.class, dd);
    }

    public ServletMapping createServletMapping()
    {
        return (new ServletMapping(getDeploymentDescriptor()));
    }

    public void putServletMapping(ServletMapping servletMapping)
    {
        put(servletMapping);
    }

    public boolean hasServletMapping(String urlPattern)
    {
        return (has(urlPattern));
    }

    public Enumeration getServletMappingURLPatterns()
    {
        return (keys());
    }

    public Enumeration getServletMappings()
    {
        return (elements());
    }

    /**
     * Returns the mapping that serves the context relative path, or null.
     */
    public ServletMapping getServletMappingForPath(String contextRelativePath)
    {
        return (getServletMappingForPath(PathUtils.getPathElements(contextRelativePath)));
    }

    /**
     * Tries the mapping types in order (exact, path prefix, extension,
     * regular expression, default) and returns the deepest match of the
     * first type that matches, or null.
     */
    public ServletMapping getServletMappingForPath(String[] contextRelativePathElements)
    {
        ServletMapping bestMatch = null;
        int bestMatchFound = 0;

        for (int type = AbstractMapping.MAPPING_TYPE_EXACT; type <= AbstractMapping.MAPPING_TYPE_DEFAULT && bestMatchFound == 0; type++)
        {
            for (Enumeration e = elements(); e.hasMoreElements();)
            {
                ServletMapping servletMapping = (ServletMapping) e.nextElement();
                if (servletMapping.getType() == type)
                {
                    int match = servletMapping.getMatchForPath(contextRelativePathElements);
                    if (match > bestMatchFound)
                    {
                        bestMatchFound = match;
                        bestMatch = servletMapping;
                    }
                }
            }
        }
        return (bestMatch);
    }
}
