/*
 * Localized exception declared by SecurityProvider.prepareForCredentialRequest, passing the pk,
 * String message key and optional detail straight to LocalizedException.
 */
package com.hp.mwlabs.j2ee.containers.servlet.security;

import com.hp.mw.common.lang.LocalizedException;

public class PreparationException extends LocalizedException {
  public static final String CLASS = PreparationException.class.getName();
  
  public PreparationException(String pk, String msgKey) {
    super(pk, msgKey);
  }
  
  public PreparationException(String pk, String msgKey, Object detail) {
    super(pk, msgKey, detail);
  }
}
