/*
 * Implements HTTP Basic authentication on top of SecurityProvider. initCredentials reads the
 * Authorization header, splits the decoded value into user name and password, and marks the
 * provider as holding credentials. After that, handle copies them into JAAS name and password
 * callbacks. When credentials are missing or rejected, prepareForCredentialRequest and
 * handleAuthenticationFailure both answer with a WWW-Authenticate challenge naming the realm and a
 * 401 status. The name, password and realm fields are the state shared between these calls, so
 * initCredentials must succeed before handle can supply anything.
 */
package com.hp.mwlabs.j2ee.containers.servlet.security;

import com.hp.mw.common.util.BASE64;
import com.hp.mw.common.util.ResourceMessage;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A security provider which uses HTTP basic authentication.
 *
 */

public class BasicSecurityProvider extends SecurityProvider {

	/** The name. */
	protected String m_name;
	/** The password. */
	protected String m_password;
	/** The realm. */
	protected String m_realm;

	/** HTTP "Authorization" header */
	protected static final String s_AUTHORIZATION = "Authorization";

	/** HTTP "WWW-Authenticate" header */
	protected static final String s_WWW_AUTHENTICATE = "WWW-Authenticate";

	/** HTTP "basic" prefix */
	protected static final String s_BASIC = "BASIC";

	/** HTTP "realm" attribute */
	protected static final String s_REALM = "realm";


	/**
	 * Passed as the first argument of every exception this class raises, next to one of the
	 * message keys below.
	 */
	public static final String CLASS =
		BasicSecurityProvider.class.getName();

	private static final String MESSAGE_MALFORMED_HEADER = "malformedHeader";
	private static final String MESSAGE_NO_HEADER = "noHeader";
	private static final String MESSAGE_NOT_HTTP = "notHTTP";
	private static final String MESSAGE_ERROR_INIT = "errorInit";
	private static final String MESSAGE_ERROR_SENDING_ERROR = "errorSendingError";
	private static final String MESSAGE_ERROR_PREPARING = "errorPreparing";
	private static final String MESSAGE_ERROR_HANDLING = "errorHandling";


	/**
	 * Creates a new security provider from the servlet request and response
	 * objects and the realm.
	 *
	 */
	public BasicSecurityProvider(ServletRequest req, ServletResponse resp, String realm)
		{
		super(req,resp,"BASIC");
		// Name and password stay null until initCredentials parses a header; only the realm is
		// known at construction.
		setName(null);
		setPassword(null);
		setRealm(realm);
		}



	/**
	 * Sets the user name.
	 *
	 */
	protected void setName(String name)
		{
		m_name = name;
		}



	/**
	 * Gets the user name.
	 *
	 */
	protected String getName()
		{
		return m_name;
		}



	/**
	 * Sets the password.
	 *
	 */
	protected void setPassword(String password)
		{
		m_password = password;
		}



	/**
	 * Gets the password.
	 *
	 */
	protected String getPassword()
		{
		return m_password;
		}



	/**
	 * Gets the realm name.
	 *
	 */
	protected String getRealm()
		{
		return m_realm;
		}



	/**
	 * Sets the realm name.
	 *
	 */
	protected void setRealm(String realm)
		{
		m_realm = realm;
		}



	/**
	 * The base class handles the array first. Callbacks are filled only while hasCredentials is
	 * true: any NameCallback gets the parsed name and any PasswordCallback a new char array of the
	 * password. Callbacks of other types are left alone.
	 */
	public void handle(Callback[] callbacks)
		{
		super.handle(callbacks);
		if (hasCredentials())
			{
			for (int i = 0; i < callbacks.length; i++)
				{
				if (callbacks[i] instanceof NameCallback)
					((NameCallback)callbacks[i]).setName(m_name);

				if (callbacks[i] instanceof PasswordCallback)
					((PasswordCallback)callbacks[i]).setPassword(
						m_password.toCharArray());
				}
			}
		}



	/**
	 * Gets credentials for this security method.
	 *
	 */
	public void initCredentials()
		throws CredentialsNotFoundException
		{
		try
			{
			// Returns early without reading the request when no credentials are needed, leaving
			// name and password as they were.
			if (!needsCredentials())
				return;

			ServletRequest request = getServletRequest();
			if (!(request instanceof HttpServletRequest))
				throw new CredentialsNotFoundException(CLASS, MESSAGE_NOT_HTTP);

			String auth = ((HttpServletRequest)request).getHeader(s_AUTHORIZATION);
			if (auth == null)
				throw new CredentialsNotFoundException(CLASS, MESSAGE_NO_HEADER);

			int offset;
			// The scheme word ends at the first space. With no space, indexOf gives -1, so offset
			// is 0 and the header is rejected. For "Basic xyz" the offset is 6 and only "xyz" is
			// decoded; the scheme word itself is not compared with anything.
			offset = auth.indexOf(" ") + 1;
			if (offset <= 0)
				throw new CredentialsNotFoundException(
					CLASS,
					MESSAGE_MALFORMED_HEADER,
					auth,
					" ");
			auth = auth.substring(offset);

			// The decoded bytes become text using the platform default charset.
			byte[] bytes = BASE64.decode(auth);
			String credentials = new String(bytes);

			// Splits at the first colon only, so a password may contain colons: "user:pa:ss" gives
			// name "user" and password "pa:ss", while ":x" gives an empty name.
			offset = credentials.indexOf(":") + 1;
			if (offset <= 0)
				throw new CredentialsNotFoundException(
					CLASS,
					MESSAGE_MALFORMED_HEADER,
					credentials,
					":");

			String name = credentials.substring(0,offset - 1);
			String password = credentials.substring(offset);
			setName(name);
			setPassword(password);
			// Set last, so hasCredentials turns true only after both parts are stored.
			setHasCredentials(true);
			}
		catch (Throwable t)
			{
			// Every failure in the block, including the specific exceptions thrown above, is
			// rewrapped here under the errorInit key, keeping only the original message text.
			throw new CredentialsNotFoundException(
				CLASS,
				MESSAGE_ERROR_INIT,
				t.getMessage());
			}
		}



	/**
	 * Prepares the response for a credential request from the client.
	 *
	 */
	public void prepareForCredentialRequest()
		throws PreparationException, UnsupportedOperationException
		{
		try
			{
			ServletResponse response = getServletResponse();
			// Non-HTTP responses are rejected with notHTTP, which the outer catch rewraps as
			// errorPreparing. Otherwise a challenge such as BASIC realm="Admin" for realm "Admin"
			// is added; a null realm is written as null.
			if (!(response instanceof HttpServletResponse))
				throw new PreparationException(CLASS, MESSAGE_NOT_HTTP);

			((HttpServletResponse)response).addHeader(
					s_WWW_AUTHENTICATE,
					new StringBuffer()
						.append(s_BASIC) //$NON-NLS-1$
						.append(" ") //$NON-NLS-1$
						.append(s_REALM)
						.append("=\"") //$NON-NLS-1$
						.append(getRealm())
						.append("\"") //$NON-NLS-1$
						.toString());

			// Sent after the header because the response counts as committed once sendError runs.
			// An IOException becomes errorSendingError and is then rewrapped again as
			// errorPreparing.
			try
				{
				((HttpServletResponse)response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
				}
			catch (IOException ioe)
				{
				throw new PreparationException(
					CLASS,
					MESSAGE_ERROR_SENDING_ERROR,
					ioe.getMessage());
				}
			}
		catch (Throwable t)
			{
			throw new PreparationException(
				CLASS,
				MESSAGE_ERROR_PREPARING,
				t.getMessage());
			}
		}



	/**
	 * Handles authentication success.
	 *
	 */
	public void handleAuthenticationSuccess()
		throws HandleException
		{
		// No per-response work is done after a successful Basic login.
		return;
		}



	/**
	 * Handles authentication failure; in particular sends a 401 error to the client.
	 *
	 */
	public void handleAuthenticationFailure()
		throws HandleException
		{
		try
			{
			ServletResponse response = getServletResponse();
			// Adds the same challenge as prepareForCredentialRequest so the client can retry. The
			// 401 here also carries text from ResourceMessage, and any failure ends up as
			// errorHandling.
			if (!(response instanceof HttpServletResponse))
				throw new HandleException(CLASS, MESSAGE_NOT_HTTP);

			((HttpServletResponse)response).addHeader(
					s_WWW_AUTHENTICATE,
					new StringBuffer()
						.append(s_BASIC) //$NON-NLS-1$
						.append(" ") //$NON-NLS-1$
						.append(s_REALM)
						.append("=\"") //$NON-NLS-1$
						.append(getRealm())
						.append("\"") //$NON-NLS-1$
						.toString());

			try
				{
				((HttpServletResponse)response).sendError(
					HttpServletResponse.SC_UNAUTHORIZED,
					new ResourceMessage(CLASS,100).toString());
				}
			catch (IOException ioe)
				{
				throw new HandleException(
					CLASS,
					MESSAGE_ERROR_SENDING_ERROR,
					ioe.getMessage());
				}
			}
		catch (Throwable t)
			{
			throw new HandleException(
				CLASS,
				MESSAGE_ERROR_HANDLING,
				t.getMessage());
			}
		}



	/**
	 * Never blocks a request, and there is no request or response state to restore, so the two
	 * methods below do nothing.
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



	/**
	 * Fixed label for this provider, distinct from the one returned by the certificate provider.
	 */
	public String getModuleName()
		{
		return "username_password";
		}
}
