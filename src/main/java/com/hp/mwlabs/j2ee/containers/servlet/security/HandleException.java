/*
 * Localized exception that SecurityProvider's authentication success and failure handlers declare,
 * passing the pk, message key and optional detail straight to LocalizedException.
 */
package com.hp.mwlabs.j2ee.containers.servlet.security;

import com.hp.mw.common.lang.LocalizedException;

public class HandleException extends LocalizedException {
  public static final String CLASS = HandleException.class.getName();
  
  public HandleException(String pk, String msgKey) {
    super(pk, msgKey);
  }
  
  public HandleException(String pk, String msgKey, Object detail) {
    super(pk, msgKey, detail);
  }
}
