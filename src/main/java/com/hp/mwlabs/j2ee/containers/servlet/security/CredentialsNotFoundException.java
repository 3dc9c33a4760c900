package com.hp.mwlabs.j2ee.containers.servlet.security;

import com.hp.mw.common.lang.LocalizedException;

/**
 * This exception is thrown by a security provider if it is unable to
 * find credentials in the protocol.
 *
 */

public class CredentialsNotFoundException extends LocalizedException {

	/**
	 * Callers pass the throwing class's CLASS and a short key such as "noHeader", not display
	 * text. The optional arguments are the values that accompany that key.
	 */
	public static final String CLASS =
		CredentialsNotFoundException.class.getName();



	/**
	 * Creates a new CredentialsNotFoundException.
	 *
	 */
	public CredentialsNotFoundException(String className, String message)
		{
		super(className, message);
		}



	/**
	 * Creates a new CredentialsNotFoundException with one argument
	 *
	 */
	public CredentialsNotFoundException(
		String className,
		String message,
		Object argOne)
		{
		super(className, message, argOne);
		}



	/**
	 * Creates a new CredentialsNotFoundException with two arguments
	 *
	 */
	public CredentialsNotFoundException(
		String className,
		String message,
		Object argOne,
		Object argTwo)
		{
		super(className, message, argOne, argTwo);
		}
}
