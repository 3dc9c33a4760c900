package com.hp.mwlabs.j2ee.containers.servlet.dd;

import com.hp.mw.common.lang.LocalizedIllegalArgumentException;
import com.hp.mw.common.net.PathUtils;
import com.hp.mw.common.regexp.RegExpUtils;

/**
 * This class implements URL mapping.
 */
public abstract class AbstractMapping extends AbstractDeploymentEntity
{
    /**
       URL pattern (i.e. /foo, /foo/bar/test, /foo/bar/*, *.jsp).
    */
    private String m_urlPattern = null;
    
    /**
       URL pattern elements.
    */
    private String[] m_urlPatternElements = null;
    
    /**
       Mapped extension.
    */
    private String m_extension = null;
    
    /**
       URL pattern type.
    */
    private int m_type = MAPPING_TYPE_UNKNOWN;

    /**
       Mapping type invalid.
    */
    public static final int MAPPING_TYPE_INVALID = -1;

    /**
       Mapping type unknown.
    */
    public static final int MAPPING_TYPE_UNKNOWN = 0;    

    /**
       Mapping type exact.
    */
    public static final int MAPPING_TYPE_EXACT = 1;    

    /**
       Mapping type path.
    */
    public static final int MAPPING_TYPE_PATH = 2;    

    /**
       Mapping type extension.
    */
    public static final int MAPPING_TYPE_EXTENSION = 3;    

    /**
       Mapping type regular expression.
    */
    public static final int MAPPING_TYPE_REGEXP = 4;    

    /**
       Mapping type default.
    */
    public static final int MAPPING_TYPE_DEFAULT = 5;    

    /**
       This method checks whether string urlPattern is a valid URL pattern.
       @param urlPattern URL pattern to be parsed.
       @return true if input string is valid, false otherwise.
    */    
    public static boolean isValidURLPattern(String urlPattern)
    {
        return (getTypeFromURLPattern(urlPattern) != MAPPING_TYPE_INVALID);
    }
    
    /**
       This method compute the type of an URL pattern.
       @param urlPattern URL pattern to be analyzed.
       @return URL pattern type.
    */    
    public static int getTypeFromURLPattern(String urlPattern)
    {
        int type = MAPPING_TYPE_INVALID;

        if ((urlPattern != null) &&
            (urlPattern.length() > 0))
        {
            if (urlPattern.equals("/"))
            {
                type = MAPPING_TYPE_DEFAULT;
            } else if (RegExpUtils.isPattern(urlPattern, false)) {
                type = MAPPING_TYPE_REGEXP;
            } else if (urlPattern.startsWith("/")
                       && urlPattern.endsWith("/*"))
            {
                type = MAPPING_TYPE_PATH;
            } else if (urlPattern.startsWith("*.")
                       && (urlPattern.length() > 2))
            {
                type = MAPPING_TYPE_EXTENSION;
            } else {
                type = MAPPING_TYPE_EXACT;
            }
        }

        return type;
    }

    /**
       This method sets URL pattern type. It does not check whether
       the type matches m_urlPattern.
       @param type URL pattern type.
    */    
    protected void setType(int type)
    {
        m_type = type;
    }

    /**
       This method returns URL pattern type.
       @return URL pattern type.
    */    
    public int getType()
    {
        return m_type;
    }

    /**
       This method returns URL pattern elements, computing and caching
       them on first use.
       @return URL pattern elements.
    */    
    protected String[] getURLPatternElements()
    {
        synchronized(m_urlPattern)
        {
            if (m_urlPatternElements == null)
            {
                m_urlPatternElements = PathUtils.getPathElements(m_urlPattern);
            }
        }
        
        return m_urlPatternElements;
    }

    /**
       This method returns count of URL pattern elements.
       @return count of URL pattern elements.
    */    
    protected int getURLPatternElementCount()
    {
        return getURLPatternElements().length;
    }

    /**
       Get mapped extension.
       @return mapped extension.
    */    
    protected String getExtension()
    {
        synchronized(m_urlPattern)
        {
            if ((m_extension == null) &&
                (m_type == MAPPING_TYPE_EXTENSION))
            {
                m_extension = m_urlPattern.substring(2);
            }
        }
        
        return m_extension;
    }

    /**
       This methods sets URL mapping.
       @param urlPattern URL mapping string.
    */    
    public void setURLPattern(String urlPattern)
    {
        if ((urlPattern != null) &&
            (!isValidURLPattern(urlPattern)))
        {
            throw new LocalizedIllegalArgumentException(
                CLASS,
                1,
                urlPattern);
        }

        m_urlPattern = urlPattern;
        m_type = getTypeFromURLPattern(m_urlPattern);

        // Reset cached values.
        m_urlPatternElements = null;
        m_extension = null;
    }

    /**
       This methods returns URL mapping.
       @return URL mapping string.
    */    
    public String getURLPattern()
    {
        return m_urlPattern;
    }

    /**
       This method returns depth of match with the specified path.
       @param path Full path to be matched.
       @return Match depth.
    */    
    public int getMatchForPath(String path)
    {
        return getMatchForPath(PathUtils.getPathElements(path));
    }

    /**
       This method returns depth of match with the specified
       pathElements.

       A return zero means no match at all.
       A return <0 means error.

       @param pathElements Full path to be matched.
       @return Match depth.
    */    
    public int getMatchForPath(String pathElements[])
    {
        // Invariant: > 0 for mapping that match, 0 for "no matches", <0 for error.
        int match = 0;

        int type = getType();
        switch(type)
        {
          case MAPPING_TYPE_INVALID:
          {
              match = -1;
              break;
          }
          case MAPPING_TYPE_DEFAULT:
          {
              // Default servlet.
              if (m_urlPattern.equals("/"))
              {
                  // Match everything with lowest priority.
                  match = 1;
              }
              break;
          }
          case MAPPING_TYPE_EXACT:
          {
              if (PathUtils.areIdenticalPaths(pathElements, getURLPatternElements()))
              {
                  match = pathElements.length;
              }
              break;
          }
          case MAPPING_TYPE_PATH:
          {
              // Try exact match first.
              String pattern[] = getURLPatternElements();
              if (PathUtils.isPathParentPath(pattern, pattern.length - 1, pathElements))
              {
                  match = pattern.length;
              } else if (PathUtils.areIdenticalPaths(pathElements, pattern, pattern.length - 1)) {
                  // Trying to access the servlet without the /*.
                  match = pattern.length - 1;
              }
              break;
          }
          case MAPPING_TYPE_EXTENSION:
          {
              String extension = getExtension();
              if (pathElements.length > 0)
              {
                  String lastElement = pathElements[pathElements.length - 1];
                  int lastDot = lastElement.lastIndexOf('.');
                  if (lastDot > 0)
                  {
                      // Match unless specifically asked for otherwise.
                      if (extension.equals("*"))
                      {
                          match = 1;
                      } else if (extension.equals(lastElement.substring(lastDot + 1))) {
                          match = 2;
                      }
                  }
              }
              break;
          }
          case MAPPING_TYPE_REGEXP:
          {
              // Traverse backward to find longest match.
              for(int loop = pathElements.length; (loop > 0) && (match == 0); --loop)
              {
                  String path = PathUtils.getPath(pathElements, loop);
                  if (RegExpUtils.isMatch(m_urlPattern, path))
                  {
                      match = loop;
                  }
              }
              break;
          }
          default:
          {
              match = -1;
          }
        }

        return match;
    }

    /**
       This method returns string representation of this object.
       @return string representation of this object.
    */    
    public String toString()
    {
        return getClass().getName();
    }

    /**
       This constructor creates AbstractMapping.
       @param deploymentDescriptor deployment descriptor parent.
    */    
    public AbstractMapping(DeploymentDescriptor deploymentDescriptor)
    {
        super(deploymentDescriptor);
    }

    /**
       Name of this class.
    */    
    public static final String CLASS = AbstractMapping.class.getName();
}
