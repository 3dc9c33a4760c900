/*
 * Describes one filter mapping, which ties a filter name either to a URL pattern or to a servlet
 * name, and answers whether a request path or servlet name is covered by it. Setting a servlet
 * name switches the mapping type to MAPPING_TYPE_NAME, and path matching through getMatchForPath
 * applies only to the other types. A key made from the filter name plus the pattern or servlet
 * name is built lazily and cached in m_key. The setters here clear that cache, so the key is
 * rebuilt on the next read.
 */
package com.hp.mwlabs.j2ee.containers.servlet.dd;

import com.hp.mw.common.lang.LocalizedIllegalArgumentException;
import com.hp.mw.common.net.PathUtils;

public class FilterMapping extends AbstractMapping implements KeyedObject {

   public static final String CLASS = FilterMapping.class.getName();

   private static final String MESSAGE_INVALID_FILTER_NAME = "invalidFilterName";
   private static final String MESSAGE_INVALID_SERVLET_NAME = "invalidServletName";

   public static final int MAPPING_TYPE_NAME = 6;

   private String m_name = null;
   private String m_servletName = null;
   private String m_key = null;

   public static boolean isValidName(final String filterName) {
      return (FilterDescriptor.isValidName(filterName));
   }

   public static boolean isValidServletName(final String servletName) {
      return (ServletDescriptor.isValidName(servletName));
   }

   public FilterMapping(DeploymentDescriptor dd) {
      super(dd);
   }

   /**
    * The logical name of the filter.
    */
   public void setName(String name) {
      if (name == null || isValidName(name)) {
         m_name = name;
         // The cached key embeds the name, so it is dropped here to be rebuilt by getKey.
         m_key = null;
      } else {
         throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_FILTER_NAME, name);
      }
   }

   public String getName() {
      return (m_name);
   }

   // The key is the filter name joined by '#' with the URL pattern, or with the servlet name if there is no pattern.
   public String getKey() {
      // Building and caching happen under the object's lock, so concurrent callers do not build
      // the key at the same moment.
      synchronized (this) {
         if (m_key == null) {
            if (getURLPattern() != null) {
               m_key = new StringBuffer().append(getName()).append("#").append(getURLPattern()).toString();
            } else {
               // E.g. name "auth" with servlet "Login" gives "auth#Login"; if both are null,
               // StringBuffer appends "null", giving "auth#null".
               m_key = new StringBuffer().append(getName()).append("#").append(getServletName()).toString();
            }
         }
      }
      return (m_key);
   }

   /**
    * The name of the servlet the filter is mapped to.
    */
   public void setServletName(String servletName) {
      if (servletName == null || isValidServletName(servletName)) {
         if (servletName != null) {
            m_servletName = servletName;
            // A servlet name makes this a name-based mapping, which turns off path matching.
            setType(MAPPING_TYPE_NAME);
            m_key = null;
         } else {
            m_servletName = null;
            m_key = null;
            // The type only goes back to unknown if it was name-based, so a mapping of another
            // type keeps that type.
            if (getType() == MAPPING_TYPE_NAME) {
               setType(MAPPING_TYPE_UNKNOWN);
            }
         }
      } else {
         throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_SERVLET_NAME, servletName);
      }
   }

   public String getServletName() {
      return (m_servletName);
   }

   public boolean isMatchForPath(String path) {
      return (isMatchForPath(PathUtils.getPathElements(path)));
   }

   public boolean isMatchForPath(String[] path) {
      boolean matches = false;
      if (getType() != MAPPING_TYPE_NAME) {
         // Any positive result from getMatchForPath counts as a match; name-based mappings never
         // match a path.
         matches = (getMatchForPath(path) > 0);
      }
      return (matches);
   }

   public boolean isMatchForName(String name) {
      boolean matches = false;
      if (getType() == MAPPING_TYPE_NAME) {
         // Exact, case-sensitive comparison with the mapped servlet name.
         matches = m_servletName.equals(name);
      }
      return (matches);
   }

   public String toString() {
      return (new StringBuffer().append(this.getClass().getName())

      .append("[deploymentDescriptor=").append(getDeploymentDescriptor())

      .append(", name=").append(getName())

      .append(", urlPattern=").append(getURLPattern())

      .append(", servletName=").append(getServletName())

      .append("]").toString());
   }

}
