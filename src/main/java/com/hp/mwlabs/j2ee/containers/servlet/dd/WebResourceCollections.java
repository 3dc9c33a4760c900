package com.hp.mwlabs.j2ee.containers.servlet.dd;

import java.util.Enumeration;

/**
 * A keyed store that contains web resource collections.
 */
public class WebResourceCollections
  extends KeyedStore
{
  public static final String CLASS = WebResourceCollections.class.getName();
  
  /**
   * Constructs a web resource collections with the given deployment descriptor.
   */
  public WebResourceCollections( DeploymentDescriptor deploymentDescriptor)
  {
    super( WebResourceCollection.class, deploymentDescriptor);
  }
  
  /**
   * Requests that a web resource collections is created.  
   * 
   * <p>The web resource collection that is created is not added to the store.</p>
   * 
   * @return a web resource collection.
   */
  public WebResourceCollection createWebResourceCollection()
  {
    // The collection is not stored. Its name is its key, so set it before
    // putWebResourceCollection.
    return new WebResourceCollection( getDeploymentDescriptor());
  }
  
  /**
   * Adds a web resource collection to the store.
   */
  public void putWebResourceCollection( WebResourceCollection webResourceCollection)
  {
    put( webResourceCollection);
  }
  
  /**
   * Get a web resource collection with the given name.
   */
  public WebResourceCollection getWebResourceCollection( String name)
  {
    return (WebResourceCollection) get( name);
  }
  
  /**
   * Determine if there is a web resource collection with the given name.
   */
  public boolean hasWebResourceCollection( String name)
  {
    return has( name);
  }
  
  /**
   * Determine if there is a web resource collection equal to the web resource collection.
   */
  public boolean hasWebResourceCollection( WebResourceCollection webResourceCollection)
  {
    return has( webResourceCollection);
  }
  
  /**
   * Get an enumeration for the names of the web resource collections.
   */
  public Enumeration getWebResourceCollectionNames()
  {
    return keys();
  }
  
  /**
   * Get an enumeration for the web resource collections.
   */
  public Enumeration getWebResourceCollections()
  {
    return elements();
  }
  
  /**
   * Returns FOUND when any collection has an exact match, otherwise 0. Scanning stops at the first
   * hit.
   */
  public int getExactMatchForPathAndMethod( String path, String method)
  {
    int match = 0;
    
    for (Enumeration e = getWebResourceCollections();
         e.hasMoreElements() && match != SecurityConstraints.FOUND;)
    {
      int collectionMatch = ((WebResourceCollection)e.nextElement()).getExactMatchForPathAndMethod( path, method);
      
      if (collectionMatch == SecurityConstraints.FOUND)
      {
        match = collectionMatch;
      }
    }
    
    return match;
  }
  
  /**
   * Takes the maximum prefix match over all collections. For example, values 3 and 5 give 5.
   */
  public int getPathPrefixMatchForPathAndMethod( String path, String method)
  {
    int match = 0;
    
    for (Enumeration e = getWebResourceCollections(); e.hasMoreElements();)
    {
      int collectionMatch = ((WebResourceCollection)e.nextElement()).getPathPrefixMatchForPathAndMethod( path, method);
      
      if (collectionMatch > match)
      {
        match = collectionMatch;
      }
    }
    
    return match;
  }
  
  /**
   * Returns FOUND or 0 and stops at the first collection with an extension match.
   */
  public int getExtensionMatchForPathAndMethod( String path, String method)
  {
    int match = 0;
    
    for (Enumeration e = getWebResourceCollections(); 
         e.hasMoreElements() && match != SecurityConstraints.FOUND; )
    {
      int collectionMatch = ((WebResourceCollection)e.nextElement()).getExtensionMatchForPathAndMethod( path, method);
      
      if (collectionMatch == SecurityConstraints.FOUND)
      {
        match = collectionMatch;
      }
    }
    
    return match;
  }
}
