/*
 * Stores ErrorPageDescriptor objects for one deployment descriptor in a KeyedStore and gives it
 * typed wrappers. The int overloads turn the code into its decimal string, the same form
 * ErrorPageDescriptor.getKey returns for a positive status. The String overloads take the
 * exception class name.
 */
package com.hp.mwlabs.j2ee.containers.servlet.dd;

import java.util.Enumeration;

public class ErrorPageDescriptors extends KeyedStore {

   public static final String CLASS = ErrorPageDescriptors.class.getName();

   public ErrorPageDescriptors(DeploymentDescriptor dd) {
      super(ErrorPageDescriptor.class, dd);
   }

   /**
    * Only builds a descriptor bound to this store's deployment descriptor; this method does not
    * add it, so putErrorPageDescriptor is needed.
    */
   public ErrorPageDescriptor createErrorPageDescriptor() {
      return (new ErrorPageDescriptor(getDeploymentDescriptor()));
   }

   public void putErrorPageDescriptor(ErrorPageDescriptor epd) {
      put(epd);
   }

   public ErrorPageDescriptor getErrorPageDescriptor(int statusCode) {
      // For example, 404 is looked up under "404". The result of get is cast, since it is returned
      // as Object.
      return ((ErrorPageDescriptor) get(Integer.toString(statusCode)));
   }

   public ErrorPageDescriptor getErrorPageDescriptor(String exception) {
      return ((ErrorPageDescriptor) get(exception));
   }

   public boolean hasErrorPageDescriptor(int statusCode) {
      return (has(Integer.toString(statusCode)));
   }

   public boolean hasErrorPageDescriptor(String exception) {
      return (has(exception));
   }

   public boolean hasErrorPageDescriptor(ErrorPageDescriptor epd) {
      return (has(epd));
   }

   public Enumeration getErrorPageDescriptorKeys() {
      return (keys());
   }

   public Enumeration getErrorPageDescriptors() {
      return (elements());
   }

}
