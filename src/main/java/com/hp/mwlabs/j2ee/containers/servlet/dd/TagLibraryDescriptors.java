package com.hp.mwlabs.j2ee.containers.servlet.dd;

import java.util.Enumeration;

/**
 * A keyed store containing tag library descriptors. 
 */
public class TagLibraryDescriptors
  extends KeyedStore
{
  public static final String CLASS = TagLibraryDescriptors.class.getName();
  
  /**
   * Constructs a tag library descriptors store with the given deployment descriptor.
   */
  public TagLibraryDescriptors( DeploymentDescriptor deploymentDescriptor)
  {
    // The store accepts only TagLibraryDescriptor entries, keyed by getKey, which is the URI.
    super( TagLibraryDescriptor.class, deploymentDescriptor);
  }
  
  /**
   * Requests that a tag library descriptor is created.  
   * 
   * <p>The tag library descriptor that is created is not added to the store.</p>
   * 
   * @return a tag library descriptor.
   */
  public TagLibraryDescriptor createTagLibraryDescriptor()
  {
    // The descriptor is not stored. Set its URI before putTagLibraryDescriptor, since the URI is
    // its key.
    return new TagLibraryDescriptor( getDeploymentDescriptor());
  }
  
  /**
   * Adds a tag library descriptor to the store.
   */
  public void putTagLibraryDescriptor( TagLibraryDescriptor tagLibraryDescriptor)
  {
    put( tagLibraryDescriptor);
  }
  
  /**
   * Get a tag library descriptor with the given URI.
   */
  public TagLibraryDescriptor getTagLibraryDescriptor( String uri)
  {
    return (TagLibraryDescriptor) get( uri);
  }
  
  /**
   * Determine if there is a tag library descriptor with the given URI.
   */
  public boolean hasTagLibraryDescriptor( String uri)
  {
    // Looks up by URI key.
    return has( uri);
  }
  
  /**
   * Determine if there is a tag library descriptor equal to the tag library 
   * descriptor.
   */
  public boolean hasTagLibraryDescriptor( TagLibraryDescriptor tagLibraryDescriptor)
  {
    return has( tagLibraryDescriptor);
  }
  
  /**
   * Get an enumeration for the URI's of the tag library descriptors.
   */
  public Enumeration getTagLibraryDescriptorURIs()
  {
    // The keys are the tag library URIs.
    return keys();
  }
  
  /**
   * Get an enumeration for the tag library descriptors.
   */
  public Enumeration getTagLibraryDescriptors()
  {
    return elements();
  }
}
