package com.hp.mwlabs.j2ee.containers.servlet.security;

import javax.security.auth.callback.Callback;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * This is a default security provider which indicates that no security is in place.
 *
 */

public class DefaultSecurityProvider extends SecurityProvider {

	public static final String CLASS =
		DefaultSecurityProvider.class.getName();

	private static final String MESSAGE_NOT_SUPPORTED = "notSupported";


	/**
	 * Creates a new DefaultSecurityProvider.
	 *
	 */
	public DefaultSecurityProvider(
		ServletRequest servletRequest,
		ServletResponse servletResponse)
		{
		// Passes null as the authentication method name.
		super(servletRequest, servletResponse, null);
		}



	/**
	 * Does nothing, since there are no security method from J2EE which are
	 * compatible with this.
	 *
	 */
	public void handle(Callback[] callbacks)
		{
		}



	/**
	 * Always throws a CredentialsNotFoundException, since there are no
	 * security method from J2EE which are compatible with this.
	 *
	 */
	public void initCredentials()
		throws CredentialsNotFoundException
		{
		throw new CredentialsNotFoundException(CLASS, MESSAGE_NOT_SUPPORTED);
		}



	/**
	 * Always throws an UnsupportedOperationException, since there are no
	 * security method from J2EE which
	 * prepare the response for credentials of this type.
	 *
	 */
	public void prepareForCredentialRequest()
		throws PreparationException, UnsupportedOperationException
		{
		throw new UnsupportedOperationException();
		}



	/**
	 * Handles authentication failure.  Always throws a HandleException,
	 * since there are no security method from J2EE which
	 * deal with authentication failures.
	 *
	 */
	public void handleAuthenticationFailure()
		throws HandleException
		{
		// These two methods pair the key with HandleException.CLASS, while initCredentials pairs
		// it with this class's CLASS.
		throw new HandleException(HandleException.CLASS, MESSAGE_NOT_SUPPORTED);
		}



	/**
	 * Handles authentication success.  Always throws a HandleException,
	 * since there are no security method from J2EE which
	 * deal with authentication success.
	 *
	 */
	public void handleAuthenticationSuccess()
		throws HandleException
		{
		throw new HandleException(HandleException.CLASS, MESSAGE_NOT_SUPPORTED);
		}



	/**
	 * Lets every request through, although no credentials are ever found.
	 */
	public boolean allowRequest()
		{
		return true;
		}



	public void restoreRequest()
		{
		return;
		}



	public void restoreResponse()
		{
		return;
		}



	public String getModuleName()
		{
		return "";
		}

}
