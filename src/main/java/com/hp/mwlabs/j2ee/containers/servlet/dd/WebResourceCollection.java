package com.hp.mwlabs.j2ee.containers.servlet.dd;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A web resource collection.
 */
public class WebResourceCollection
  extends AbstractDeploymentEntity
  implements KeyedObject
{
  public static final String CLASS = WebResourceCollection.class.getName();
  
  /** Name of the web resource collection. */
  private String m_name = null;
  /** Description of the web resource collection. */
  private String m_description = null; 
  /** Set of web resource mappings for the web resource collection. */
  private KeyedStore m_mappings = null;
  /** Vector of HTTP methods for the web resource collection (String). */
  private Vector m_httpMethods = null;

  /**
   * Constructs an web resource collection.
   * 
   * @param deploymentDescriptor      the deployment descriptor for the web resource collection.
   */
  public WebResourceCollection( DeploymentDescriptor deploymentDescriptor)
  {
    super( deploymentDescriptor);
   
    // Mappings are keyed, so hasMapping(String) looks them up by URL pattern.
    m_mappings = new KeyedStore( WebResourceMapping.class, deploymentDescriptor);
    
    // An empty method list means the collection applies to every HTTP method (see the method
    // filter below).
    m_httpMethods = new Vector();
  }
  
  /**
   * Sets the name of the web resource collection.
   * 
   * @param name          the name of the web resource collection.
   */
  public void setName( String name)
  {
    m_name = name;
  }
  
  /**
   * Returns the name of the web resource collection.
   * 
   * @return              the name of the web resource collection.
   */
  public String getName()
  {
    return m_name;
  }
  
  /////////////////////////////////////////////////////////////////////////////
  // KeyedObject API
  
  public String getKey()
  {
    // The name is the key, so it should be set before this collection is put into a keyed store.
    return getName();
  }
  
  /**
   * Sets the description of the web resource collection.
   * 
   * @param description   the description.
   */
  public void setDescription( String description)
  {
    m_description = description;
  }

  /**
   * Returns the description of the web resource collection.
   * 
   * @return              the description.
   */
  public String getDescription()
  {
    return m_description;
  }
  
  /**
   * Adds an web resource mapping to the web resource collection.
   */
  public void putMapping( final WebResourceMapping mapping)
  {
    m_mappings.put( mapping);
  }

  /**
   * Determines if there is an web resource mapping with the given URL pattern.
   */
  public boolean hasMapping( final String urlPattern)
  {
    return m_mappings.has( urlPattern);
  }
  
  /**
   * Determines if there is an web resource mapping equal to the mapping.
   */
  public boolean hasMapping( final WebResourceMapping mapping)
  {
    return m_mappings.has( mapping);
  }
  
  /**
   * Returns an enumeration of the web resource mappings.
   */
  public Enumeration getMappings()
  {
    return m_mappings.elements();
  }
  
  /**
   * Removes all the mappings from the resource collection.
   */
  public void removeMappings()
  {
    m_mappings.clear();
  }
  
  /**
   * Returns the number of mappings.
   */
  public int getMappingCount()
  {
    return m_mappings.size();
  }
  
  /**
   * Returns the store of mappings.
   */
  protected KeyedStore getMappingStore()
  {
    // Returns the live store, so changes made through it affect this collection.
    return m_mappings;
  }
  
  /**
   * Adds an HTTP method to the vector of HTTP methods.
   */
  public void putHttpMethod( final String method)
  {
    // Duplicates are allowed. Lookups use String.equals and are case-sensitive.
    m_httpMethods.add( method);
  }

  /**
   * Determines if there is an HTTP method with the given name.
   */
  public boolean hasHttpMethod( final String method)
  {
    return m_httpMethods.contains( method);
  }
  
  /**
   * Removes all the HTTP methods from the resource collection.
   */
  public void removeHttpMethods()
  {
    m_httpMethods.clear();
  }
  
  /**
   * Returns the number of HTTP methods.
   */
  public int getHttpMethodCount()
  {
    return m_httpMethods.size();
  }
  
  /**
   * Returns an enumeration of HTTP methods.
   */
  public Enumeration getHttpMethods()
  {
    return m_httpMethods.elements();
  }
  
  /**
   * Returns the store of HTTP methods.
   */
  protected Vector getHttpMethodStore()
  {
    // Returns the live vector, not a copy.
    return m_httpMethods;
  }
  
  /**
   * Returns only FOUND or 0. Mappings are checked when the method is null, when no methods are
   * listed, or when the method is listed.
   */
  public int getExactMatchForPathAndMethod( String path, String method)
  {
    int match = 0;
    
    if (method == null || m_httpMethods.isEmpty() || hasHttpMethod( method))
    {
      // The loop stops at the first exact mapping that matches.
      for (Enumeration e = getMappings(); e.hasMoreElements() && match != SecurityConstraints.FOUND;)
      {
        AbstractMapping mapping = (WebResourceMapping) e.nextElement();
        
        // type 1: exact path mapping
        if (mapping.getType() == AbstractMapping.MAPPING_TYPE_EXACT)
        {
          if (mapping.getMatchForPath( path) > match)
          {
            match = SecurityConstraints.FOUND;
          }
        }
      }
    }
    
    return match;
  }
  
  /**
   * Returns the highest raw match value rather than FOUND, so callers can compare how strong
   * prefix matches are. Every mapping is scanned.
   */
  public int getPathPrefixMatchForPathAndMethod( String path, String method)
  {
    int match = 0;
    
    if (method == null || m_httpMethods.isEmpty() || hasHttpMethod( method))
    {
      for (Enumeration e = getMappings(); e.hasMoreElements();)
      {
        AbstractMapping mapping = (WebResourceMapping) e.nextElement();
        
        // type 2: path prefix mapping
        if (mapping.getType() == AbstractMapping.MAPPING_TYPE_PATH)
        {
          int mappingMatch = mapping.getMatchForPath( path);
          
          if (mappingMatch > match)
          {
            match = mappingMatch;
          }
        }
      }
    }

    return match;
  }
  
  /**
   * Like the exact match, this returns only FOUND or 0 and stops at the first hit.
   */
  public int getExtensionMatchForPathAndMethod( String path, String method)
  {
    int match = 0;
    
    if (method == null || m_httpMethods.isEmpty() || hasHttpMethod( method))
    {
      for (Enumeration e = getMappings(); e.hasMoreElements() && match != SecurityConstraints.FOUND;)
      {
        AbstractMapping mapping = (WebResourceMapping) e.nextElement();
        
        // type 3: extension mapping
        if (mapping.getType() == AbstractMapping.MAPPING_TYPE_EXTENSION)
        {
          if (mapping.getMatchForPath( path) > match)
          {
            match = SecurityConstraints.FOUND;
          }
        }
      }
    }
    
    return match;
  }
  
  /////////////////////////////////////////////////////////////////////////////
  // Object API
  
  public String toString()
  {
    return (new StringBuffer( getClass().getName())).
       append( "[deploymentDescriptor=").append( getDeploymentDescriptor()).
       append( ", name=").append( getName()).
       append( ", description=").append( getDescription()).
       append( ", mappings=").append( getMappingStore()).
       append( ", httpMethods=").append( getHttpMethodStore()).
       append( "]").toString();
  }
}
