/*
 * Holds one error-page entry of a servlet deployment descriptor: an HTTP status code or an
 * exception class name, and the page location to show for it. Each setter checks its value with
 * the matching static isValid method and throws LocalizedIllegalArgumentException, named by a
 * message key, on bad input. Null, or 0 for the status, is accepted and clears the value. getKey
 * picks the status when it is positive and otherwise the exception name, so one descriptor can be
 * found by either.
 */
package com.hp.mwlabs.j2ee.containers.servlet.dd;

import com.hp.mw.common.lang.LocalizedIllegalArgumentException;
import com.hp.mw.common.util.ClassUtils;

public class ErrorPageDescriptor extends AbstractDeploymentEntity implements KeyedObject {

   public static final String CLASS = ErrorPageDescriptor.class.getName();

   private static final String MESSAGE_INVALID_STATUS = "invalidStatus";
   private static final String MESSAGE_INVALID_EXCEPTION = "invalidException";
   private static final String MESSAGE_INVALID_LOCATION = "invalidLocation";

   /**
    * 0 means no status code is set; getKey then falls back to the exception name.
    */
   private int m_statusCode = 0;
   private String m_exception = null;
   private String m_location = null;

   public static boolean isValidStatusCode(final int status) {
      boolean valid = false;
      // Any three-digit number passes: 404 is valid, while 99 and 1000 are not. It does not check
      // that the code is a defined HTTP status.
      if (100 <= status && status <= 999) {
         valid = true;
      }
      return (valid);
   }

   public static boolean isValidException(final String exception) {
      return (ClassUtils.isValidClassName(exception));
   }

   public static boolean isValidLocation(final String location) {
      boolean valid = false;
      if (location != null && location.length() > 0) {
         if (location.indexOf('*') == -1) {
            valid = true;
         }
      }
      return (valid);
   }

   public ErrorPageDescriptor(DeploymentDescriptor dd) {
      super(dd);
   }

   /**
    * The HTTP error code, for example, 404.
    */
   public void setStatusCode(int status) {
      // 0 is let through so the code can be cleared; any other value outside 100..999 throws and
      // the old value stays.
      if (status != 0 && !isValidStatusCode(status)) {
         throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_STATUS, new Integer(status));
      }
      m_statusCode = status;
   }

   public int getStatusCode() {
      return (m_statusCode);
   }

   /**
    * The exception type, given as a fully qualified Java class name.
    */
   public void setException(String exception) {
      // A null argument skips the class-name check and clears the exception.
      if (exception == null || isValidException(exception)) {
         m_exception = exception;
      } else {
         throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_EXCEPTION, exception);
      }
   }

   public String getException() {
      return (m_exception);
   }

   public String getKey() {
      String key;
      // The status wins when both are set: with status 500 and exception java.io.IOException the
      // key is "500". With neither set, the key is null.
      if (m_statusCode > 0) {
         key = Integer.toString(m_statusCode);
      } else {
         key = m_exception;
      }
      return (key);
   }

   /**
    * The location of the error page, for example /404.html.
    */
   public void setLocation(String location) {
      if (location == null || isValidLocation(location)) {
         m_location = location;
      } else {
         throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_LOCATION, location);
      }
   }

   public String getLocation() {
      return (m_location);
   }

   public String toString() {
      return (new StringBuffer().append(getClass().getName()).append("[deploymentDescriptor=").append(getDeploymentDescriptor()).append(
            ", statusCode=").append(getStatusCode()).append(", exception=").append(getException()).append(", location=").append(
            getLocation()).append("]").toString());
   }

}
