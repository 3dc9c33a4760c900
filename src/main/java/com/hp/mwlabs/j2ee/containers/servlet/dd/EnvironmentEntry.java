/*
 * Holds one environment entry of a deployment descriptor (description, name, string value and Java
 * type name) and turns the stored string into a boxed object of the declared type. The setters
 * reject an empty name, or a type outside the nine allowed class names, while null passes through
 * and clears the field. The static helpers form a chain: isValueValidForType checks the type with
 * isValidType, then tries getValueAsType and treats a null result as an unparsable value. The
 * instance getValueAsType passes the stored value and type to that same static conversion.
 */
package com.hp.mwlabs.j2ee.containers.servlet.dd;

import com.hp.mw.common.lang.LocalizedIllegalArgumentException;
import com.hp.mwlabs.j2ee.containers.deployment.EnvEntry;

public class EnvironmentEntry extends AbstractDeploymentEntity implements KeyedObject, EnvEntry {

   public static final String CLASS = EnvironmentEntry.class.getName();

   private static final String MESSAGE_INVALID_NAME = "invalidName";
   private static final String MESSAGE_INVALID_TYPE = "invalidType";

   /**
    * Allowed type names, matched exactly; the TYPE_ constants below index into this array, so
    * their order must stay in step with it.
    */
   private static String[] s_types = {
         "java.lang.Boolean",
         "java.lang.Byte",
         "java.lang.Character",
         "java.lang.String",
         "java.lang.Short",
         "java.lang.Integer",
         "java.lang.Long",
         "java.lang.Float",
         "java.lang.Double"
   };

   /**
    * Each constant is the position of its class name in s_types, e.g. TYPE_STRING 3 selects
    * java.lang.String.
    */
   private static int TYPE_BOOLEAN = 0;
   private static int TYPE_BYTE = 1;
   private static int TYPE_CHARACTER = 2;
   private static int TYPE_STRING = 3;
   private static int TYPE_SHORT = 4;
   private static int TYPE_INTEGER = 5;
   private static int TYPE_LONG = 6;
   private static int TYPE_FLOAT = 7;
   private static int TYPE_DOUBLE = 8;

   private String m_description = null;
   private String m_name = null;
   private String m_value = null;
   private String m_type = null;

   /**
    * Only null and the empty string are rejected; a name of only spaces still passes.
    */
   public static boolean isValidName(final String name) {
      boolean valid = false;
      if (name != null && name.length() > 0) {
         valid = true;
      }
      return (valid);
   }

   public static boolean isValidType(final String type) {
      boolean valid = false;
      if (type != null && type.length() > 0) {
         // The loop stops at the first exact, case-sensitive match, so "int" or
         // "java.lang.integer" are rejected.
         for (int i = 0; i < s_types.length && valid == false; i++) {
            valid = s_types[i].equals(type);
         }
      }
      return (valid);
   }

   public static boolean isValueValidForType(final String value, final String type) {
      boolean valid = false;
      // A null value is invalid for every type, even java.lang.String.
      if (value != null && isValidType(type)) {
         valid = (getValueAsType(value, type) != null);
      }
      return (valid);
   }

   /**
    * Returns null when the type is not one of the nine names or the text cannot be parsed; e.g.
    * "128" as java.lang.Byte is out of range, the NumberFormatException is swallowed and null
    * comes back.
    */
   public static Object getValueAsType(final String value, final String type) {
      Object result = null;
      if (s_types[TYPE_BOOLEAN].equals(type)) {
         // Boolean parsing never fails: "TRUE" gives true and any other text, such as "yes", gives
         // false.
         result = new Boolean(value);
      } else if (s_types[TYPE_BYTE].equals(type)) {
         try {
            result = new Byte(value);
         } catch (NumberFormatException e) {
         }
      } else if (s_types[TYPE_CHARACTER].equals(type)) {
         // Only the first character is kept, so "abc" yields 'a'; an empty string yields null and
         // so counts as invalid.
         if (value.length() > 0) {
            result = new Character(value.charAt(0));
         }
      } else if (s_types[TYPE_STRING].equals(type)) {
         result = value;
      } else if (s_types[TYPE_SHORT].equals(type)) {
         try {
            result = new Short(value);
         } catch (NumberFormatException e) {
         }
      } else if (s_types[TYPE_INTEGER].equals(type)) {
         try {
            result = new Integer(value);
         } catch (NumberFormatException e) {
         }
      } else if (s_types[TYPE_LONG].equals(type)) {
         try {
            result = new Long(value);
         } catch (NumberFormatException e) {
         }
      } else if (s_types[TYPE_FLOAT].equals(type)) {
         try {
            result = new Float(value);
         } catch (NumberFormatException e) {
         }
      } else if (s_types[TYPE_DOUBLE].equals(type)) {
         try {
            result = new Double(value);
         } catch (NumberFormatException e) {
         }
      }
      return (result);
   }

   public EnvironmentEntry(DeploymentDescriptor descriptor) {
      super(descriptor);
   }

   /**
    * The description for this environment entry.
    */
   public void setDescription(String m_description) {
      this.m_description = m_description;
   }

   public String getDescription() {
      return (m_description);
   }

   /**
    * The name of the environment entry, also used as its key.
    */
   public void setName(String m_name) {
      // Null clears the name, but an empty string throws, since isValidName rejects it.
      if (m_name == null || isValidName(m_name)) {
         this.m_name = m_name;
      } else {
         throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_NAME, m_name);
      }
   }

   /**
    * The key is the entry name, so entries with the same name share a key.
    */
   public String getKey() {
      return (getEnvEntryName());
   }

   /**
    * The value of the environment entry, in the lexical format of its type.
    */
   public void setValue(String m_value) {
      this.m_value = m_value;
   }

   /**
    * The Java type of the environment entry.
    */
   public void setType(String m_type) {
      if (m_type == null || isValidType(m_type)) {
         this.m_type = m_type;
      } else {
         throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_TYPE, m_type);
      }
   }

   /**
    * Retrieves the environment entry value as the correct runtime type.
    * 
    * @return the environment entry value as an object of correct runtime type.
    */
   public Object getValueAsType() {
      // Returns null when the value or type is unset or the value does not parse for the type.
      return (getValueAsType(m_value, m_type));
   }

   public String toString() {
      return (new StringBuffer().append(this.getClass().getName()).append("[deploymentDescriptor=").append(
            getDeploymentDescriptor()).append(", description=").append(getDescription()).append(",name=").append(getEnvEntryName()).append(
            ", value=").append(getEnvEntryValue()).append(", type=").append(getEnvEntryType()).append("]").toString());
   }

   public String getEnvEntryName() {
      return (m_name);
   }

   public String getEnvEntryType() {
      return (m_type);
   }

   public String getEnvEntryValue() {
      return (m_value);
   }

}
