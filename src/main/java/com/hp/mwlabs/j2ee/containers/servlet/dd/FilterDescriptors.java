/*
 * Stores FilterDescriptor objects for one deployment descriptor in a KeyedStore and gives it typed
 * wrappers. The String arguments are filter names, the same value FilterDescriptor.getKey returns.
 */
package com.hp.mwlabs.j2ee.containers.servlet.dd;

import java.util.Enumeration;

public class FilterDescriptors extends KeyedStore {

   public static final String CLASS = FilterDescriptors.class.getName();

   public FilterDescriptors(DeploymentDescriptor dd) {
      super(FilterDescriptor.class, dd);
   }

   /**
    * Builds a descriptor bound to the same deployment descriptor without storing it;
    * putFilterDescriptor adds it.
    */
   public FilterDescriptor createFilterDescriptor() {
      return (new FilterDescriptor(getDeploymentDescriptor()));
   }

   public void putFilterDescriptor(FilterDescriptor filter) {
      put(filter);
   }

   public FilterDescriptor getFilterDescriptor(String filterName) {
      return ((FilterDescriptor) get(filterName));
   }

   public boolean hasFilterDescriptor(String filterName) {
      return (has(filterName));
   }

   public boolean hasFilterDescriptor(FilterDescriptor filter) {
      return (has(filter));
   }

   /**
    * The keys are filter names.
    */
   public Enumeration getFilterDescriptorNames() {
      return (keys());
   }

   public Enumeration getFilterDescriptors() {
      return (elements());
   }

}
