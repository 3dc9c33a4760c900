/*
 * Holds one filter declaration of a deployment descriptor: a filter name and a filter class name,
 * plus the icons, display name, description and init parameters read through the
 * AbstractDescriptor getters. Setters check input with the static isValid methods and throw
 * LocalizedIllegalArgumentException on a bad value. Null is always accepted and clears the field.
 * The name also serves as the key that FilterDescriptors looks filters up by.
 */
package com.hp.mwlabs.j2ee.containers.servlet.dd;

import com.hp.mw.common.lang.LocalizedIllegalArgumentException;
import com.hp.mw.common.util.ClassUtils;

public class FilterDescriptor extends AbstractDescriptor implements KeyedObject {

   public static final String CLASS = FilterDescriptor.class.getName();

   private static final String MESSAGE_INVALID_FILTER_NAME = "invalidFilterName";
   private static final String MESSAGE_INVALID_FILTER_CLASS = "invalidFilterClass";

   private String m_name = null;
   private String m_className = null;

   public static boolean isValidName(final String filterName) {
      boolean valid = false;
      // Only null and the empty string fail; a whitespace-only name such as " " passes.
      if (filterName != null && filterName.length() > 0) {
         valid = true;
      }
      return (valid);
   }

   public static boolean isValidClassName(final String filterClass) {
      return (ClassUtils.isValidClassName(filterClass));
   }

   public FilterDescriptor(DeploymentDescriptor dd) {
      super(dd);
   }

   /**
    * The logical name of the filter. This name is used to map the filter.
    */
   public void setName(String name) {
      // An empty string throws and leaves the old name in place, while null skips the check and
      // clears it.
      if (name == null || isValidName(name)) {
         m_name = name;
      } else {
         throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_FILTER_NAME, name);
      }
   }

   public String getName() {
      return (m_name);
   }

   public String getKey() {
      // Reads the current name on each call, so the key is null before setName and changes
      // whenever the name is renamed.
      return (getName());
   }

   /**
    * The fully qualified classname of the filter.
    */
   public void setClassName(String className) {
      // Null clears the class name; any other value must pass ClassUtils.isValidClassName or the
      // method throws.
      if (className == null || isValidClassName(className)) {
         m_className = className;
      } else {
         throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_FILTER_CLASS, className);
      }
   }

   public String getClassName() {
      return (m_className);
   }

   public String toString() {
      // Also reports the inherited fields, reading each one through its getter.
      return (new StringBuffer().append(this.getClass().getName())

      .append("[deploymentDescriptor=").append(getDeploymentDescriptor())

      .append(", smallIcon=").append(getSmallIcon())

      .append(", largeIcon=").append(getLargeIcon())

      .append(", name=").append(getName())

      .append(", displayName=").append(getDisplayName())

      .append(", description=").append(getDescription())

      .append(", className=").append(getClassName())

      .append(", parameters=").append(getInitParameters())

      .append("]").toString());
   }

}
