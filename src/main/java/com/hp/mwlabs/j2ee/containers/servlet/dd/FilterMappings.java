/*
 * Keeps FilterMapping entries for one deployment descriptor in a KeyedStore and gives it typed
 * wrappers. The paired helpers join the filter name and a URL pattern or servlet name with '#'.
 * They pass that text to the single-key getFilterMapping and hasFilterMapping, so callers need not
 * build the key themselves.
 */
package com.hp.mwlabs.j2ee.containers.servlet.dd;

import java.util.Enumeration;

public class FilterMappings extends KeyedStore {

   public static final String CLASS = FilterMappings.class.getName();

   public FilterMappings(DeploymentDescriptor dd) {
      super(FilterMapping.class, dd);
   }

   /**
    * Only builds a mapping bound to this deployment descriptor; putFilterMapping stores it.
    */
   public FilterMapping createFilterMapping() {
      return (new FilterMapping(getDeploymentDescriptor()));
   }

   public void putFilterMapping(FilterMapping filterMapping) {
      put(filterMapping);
   }

   public FilterMapping getFilterMappingForURLPattern(String filterName, String urlPattern) {
      return (getFilterMapping(new StringBuffer().append(filterName).append("#").append(urlPattern).toString()));
   }

   public FilterMapping getFilterMappingForServletName(String filterName, String servletName) {
      // Builds the same name#value form as the URL-pattern lookup, for example
      // "auth#LoginServlet".
      return (getFilterMapping(new StringBuffer().append(filterName).append("#").append(servletName).toString()));
   }

   /**
    * Expects a key already in name#value form; the result of get is cast, since it is returned as
    * Object.
    */
   public FilterMapping getFilterMapping(String key) {
      return ((FilterMapping) get(key));
   }

   public boolean hasFilterMappingForURLPattern(String filterName, String urlPattern) {
      // Builds the same "filter#pattern" key as getFilterMappingForURLPattern, so both methods
      // agree on which entry they mean.
      return (hasFilterMapping(new StringBuffer().append(filterName).append("#").append(urlPattern).toString()));
   }

   public boolean hasFilterMappingForServletName(String filterName, String servletName) {
      return (hasFilterMapping(new StringBuffer().append(filterName).append("#").append(servletName).toString()));
   }

   public boolean hasFilterMapping(String key) {
      return (has(key));
   }

   public boolean hasFilterMapping(FilterMapping fm) {
      return (has(fm));
   }

   public Enumeration getFilterMappingKeys() {
      return (keys());
   }

   public Enumeration getFilterMappings() {
      return (elements());
   }

}
