/*
 * Localized exception taking an int message key, unlike its String-keyed siblings, with both
 * constructors passing pk, key and optional detail to LocalizedException.
 */
package com.hp.mwlabs.j2ee.containers.servlet.security;

import com.hp.mw.common.lang.LocalizedException;

public class LoginContextException extends LocalizedException {
  public static final String CLASS = LoginContextException.class.getName();

  public LoginContextException(String pk, int msgKey) {
    super(pk, msgKey);
  }

  public LoginContextException(String pk, int msgKey, Object detail) {
    super(pk, msgKey, detail);
  }
}
