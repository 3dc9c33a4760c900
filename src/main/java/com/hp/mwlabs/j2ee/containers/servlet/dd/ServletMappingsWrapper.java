package com.hp.mwlabs.j2ee.containers.servlet.dd;

import com.hp.mw.common.net.PathUtils;

import java.util.Enumeration;
import java.util.Vector;

/**
 *  Wrapper class for adding more servlet mappings.
 * 
 *  <p>Additional mappings are stored in a separate servlet mappings store. This
 *  allows mappings to be specified more simply and supports cleaner mechanisms
 *  for manipulating mappings after initialisation. The wrapper delegates calls
 *  for extracting mappings to the base mappings first, and then to the additional
 *  mappings, so base mappings take priority over additional mappings.</p>
 * 
 * @see com.hp.mwlabs.j2ee.containers.servlet.dd.ServletMappings
 * @see com.hp.mwlabs.j2ee.containers.servlet.dd.ServletMapping
 * 
 */
public class ServletMappingsWrapper
  extends ServletMappings
{
  public static final String CLASS = ServletMappingsWrapper.class.getName();
  
  /**
   * Only the wrapped store; the wrapper's own inherited store holds just the additional mappings.
   */
  protected ServletMappings m_baseMappings = null;
  
  /**
   * Construct a wrapper for the given servlet mappings. 
   * @param baseMappings  the servlet mappings to wrap.
   */
  public ServletMappingsWrapper(ServletMappings baseMappings)
  {
    // Passing the base descriptor makes the additional store share the deployment descriptor of
    // the mappings it wraps.
    super(baseMappings.getDeploymentDescriptor());
    m_baseMappings = baseMappings;
  }
  
  /**
   * Create an additional servlet mapping.
   */
  public ServletMapping createServletMapping()
  {
    // The new mapping is not stored; call putServletMapping to add it to the additional mappings.
    return new ServletMapping(m_baseMappings.getDeploymentDescriptor());
  }
  
  /**
   * Add an additional servlet mapping.
   */
  public void putServletMapping(ServletMapping servletMapping)
  {
    // Goes into the inherited store only, so the base mappings are never changed through the
    // wrapper.
    put(servletMapping);
  }
  
  /**
   * Get a servlet mapping with the given URL pattern.
   */
  public ServletMapping getServletMapping(String urlPattern)
  {
    // Base is asked first, so when both stores hold the same URL pattern the base mapping wins.
    ServletMapping servletMapping = (ServletMapping) m_baseMappings.get(urlPattern);
    
    if (servletMapping == null)
    {
      servletMapping = (ServletMapping) get(urlPattern);
    }
    
    return servletMapping;
  }
  
  /**
   * Determine if there is a servlet mapping with the given URL pattern.
   */
  public boolean hasServletMapping(String urlPattern)
  {
    boolean hasServletMapping = m_baseMappings.has(urlPattern);
    
    if (!hasServletMapping)
    {
      hasServletMapping = has(urlPattern);
    }
    
    return hasServletMapping;
  }
  
  /**
   * Determine if there is a servlet mapping identical to this servlet mapping.
   */
  public boolean hasServletMapping(ServletMapping servletMapping)
  {
    boolean hasServletMapping = m_baseMappings.has(servletMapping);
    
    if (!hasServletMapping)
    {
      hasServletMapping = has(servletMapping);
    }
    
    return hasServletMapping;
  }
  
  /**
   * Get an enumeration for the URL patterns of the servlet mappings.
   */
  public Enumeration getServletMappingURLPatterns()
  {
    Vector servletMappingURLPatterns = new Vector();
    
    // Base patterns come first. A pattern held in both stores is listed twice, because nothing
    // removes duplicates.
    for (Enumeration e = m_baseMappings.getServletMappingURLPatterns(); e.hasMoreElements();)
    {
      servletMappingURLPatterns.add(e.nextElement());
    }
    
    for (Enumeration e = keys(); e.hasMoreElements();)
    {
      servletMappingURLPatterns.add(e.nextElement());
    }
    
    return servletMappingURLPatterns.elements();
  }
   
  /**
   * Get an enumeration for the servlet mappings.
   */
  public Enumeration getServletMappings()
  {
    Vector servletMappings = new Vector();
    
    for (Enumeration e = m_baseMappings.getServletMappings(); e.hasMoreElements();)
    {
      servletMappings.add(e.nextElement());
    }
    
    for (Enumeration e = elements(); e.hasMoreElements();)
    {
      servletMappings.add(e.nextElement());
    }
    
    return servletMappings.elements();
  }
  
  /**
   * Get the best matching servlet mapping for the given context relative path.
   */
  public ServletMapping getServletMappingForPath(String contextRelativePath)
  {
    // The path is split into elements for the base lookup. The fallback below uses the element
    // overload.
    ServletMapping bestMatch = m_baseMappings.getServletMappingForPath(PathUtils.getPathElements(contextRelativePath));
    
    if (bestMatch == null)
    {
      bestMatch = getServletMappingForPath(PathUtils.getPathElements(contextRelativePath));
    }
    
    return bestMatch;
  }
  
  /**
   * Get the best matching servlet mapping for the given context relative path.
   */
  public ServletMapping getServletMappingForPath(String[] contextRelativePathElements)
  {
    ServletMapping bestMatch = m_baseMappings.getServletMappingForPath(contextRelativePathElements);
    
    if (bestMatch == null)
    {
      // Zero means no match. Types run in order from exact to default, and the loop stops after
      // the first type that yields any match. Within one type the highest match value wins. On a
      // tie the first one enumerated is kept, because the test is strict.
      int bestMatchFound = 0;
      
      /* There's no obvious match with the base mappings so search the additional mappings,
         one mapping type at a time. */
      for (int i = AbstractMapping.MAPPING_TYPE_EXACT; 
           i <= AbstractMapping.MAPPING_TYPE_DEFAULT && bestMatchFound == 0; 
           i++)
      {
        for (Enumeration e = elements(); e.hasMoreElements();)
        {
          ServletMapping servletMapping = (ServletMapping)e.nextElement();
          
          if (servletMapping.getType() == i)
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
    }
    
    return bestMatch;
  }
  
  /**
   * Get the base servlet mappings.
   * 
   * <p>The base servlet mappings are those provided by the inherited servlet mapping
   * methods.</p>
   */
  public ServletMappings getBaseServletMappings()
  {
    return m_baseMappings;
  }
}
