/*
 * Authenticates with the client certificate that the servlet container stored on the request.
 * initCredentials reads the certificate array attribute, keeps its first entry and marks
 * credentials present. After that, handle passes that certificate to any X509CertificateCallback.
 * The client cannot be asked for a certificate mid-request, so prepareForCredentialRequest always
 * throws, and failure handling only sends a 401. The certificate field is the state shared between
 * initCredentials and handle.
 */
package com.hp.mwlabs.j2ee.containers.servlet.security;

import com.hp.mw.common.util.ResourceMessage;
import com.hp.mw.security.X509CertificateCallback;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.security.auth.callback.Callback;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * A security provider which uses the information provided by the servlet
 * container about the client certificate.
 *
 */

public class ClientCertSecurityProvider extends SecurityProvider {

	/** The certificate */
	protected X509Certificate m_certificate;

	public static final String CLASS =
		ClientCertSecurityProvider.class.getName();

	private static final String MESSAGE_EMPTY_ARRAY = "emptyArray";
	private static final String MESSAGE_BAD_TYPE = "badType";
	private static final String MESSAGE_NO_ARRAY = "noArray";
	private static final String MESSAGE_ERROR_INIT = "errorInit";
	private static final String MESSAGE_NOT_HTTP = "notHTTP";
	private static final String MESSAGE_ERROR_HANDLING = "errorHandling";
	private static final String MESSAGE_ERROR_SENDING_ERROR = "errorSendingError";


	/**
	 * Servlet request attribute under which the container exposes the client certificate chain as
	 * an X509Certificate array.
	 */
	private static final String CERTIFICATES_ATTRIBUTE =
		"javax.servlet.request.X509Certificate"; //$NON-NLS-1$



	/**
	 * Creates a new security provider to handle authentication via a client
	 * certificate.
	 *
	 */
	public ClientCertSecurityProvider(ServletRequest request, ServletResponse response)
		{
		super(request, response, "CLIENT_CERT");
		// No certificate is held until initCredentials finds one.
		setCertificate(null);
		}



	/**
	 * Sets the certificate
	 *
	 */
	protected void setCertificate(X509Certificate certificate)
		{
		m_certificate = certificate;
		}



	/**
	 * Returns the certificate
	 *
	 */
	protected X509Certificate getCertificate()
		{
		return m_certificate;
		}



	/**
	 * The base class handles the array first. The stored certificate goes only into
	 * X509CertificateCallback entries, and only after initCredentials has succeeded.
	 */
	public void handle(Callback[] callbacks)
		{
		super.handle(callbacks);
		if (hasCredentials())
			{
			for (int i = 0; i < callbacks.length; i++)
				{
				if (callbacks[i] instanceof X509CertificateCallback)
					((X509CertificateCallback)callbacks[i]).setX509Certificate(
						m_certificate);
				}
			}
		}



	/**
	 * Initializes credentials from the certificate passed by the servlet
	 * container.
	 *
	 */
	public void initCredentials()
		throws CredentialsNotFoundException
		{
		try
			{
			if (!needsCredentials())
				return;

			ServletRequest servletRequest = getServletRequest();

			// An absent attribute, an empty array and a value of any other type each get their own
			// key, but the outer catch rewraps all three as errorInit with the original message.
			Object obj = servletRequest.getAttribute(CERTIFICATES_ATTRIBUTE);
			if (obj == null)
				throw new CredentialsNotFoundException(CLASS, MESSAGE_NO_ARRAY);

			if (obj instanceof X509Certificate[])
				{
				if (((X509Certificate[])obj).length > 0)
					{
					// Element 0 is the client's own certificate in the servlet chain order; the
					// rest of the chain is not kept.
					setCertificate(((X509Certificate[])obj)[0]);
					setHasCredentials(true);
					}
				else
					throw new CredentialsNotFoundException(
						CLASS,
						MESSAGE_EMPTY_ARRAY,
						obj.getClass().getName());
				}
			else
				throw new CredentialsNotFoundException(
					CLASS,
					MESSAGE_BAD_TYPE,
					obj.getClass().getName());

			}
		catch (Throwable t)
			{
			throw new CredentialsNotFoundException(
				CLASS,
				MESSAGE_ERROR_INIT,
				t.getMessage());
			}
		}



	/**
	 * This will always throw an UnsupportedOperationException, since you
	 * can't request additional credential of the client for certificate
	 * authentication.
	 *
	 */
	public void prepareForCredentialRequest()
		throws PreparationException, UnsupportedOperationException
		{
		// Thrown outside any try block, so callers get the raw UnsupportedOperationException
		// rather than a PreparationException.
		throw new UnsupportedOperationException("Can't request client certificates");
		}



	/**
	 * Handles authentication success.
	 *
	 */
	public void handleAuthenticationSuccess()
		throws HandleException
		{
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
			if (!(response instanceof HttpServletResponse))
				throw new HandleException(CLASS, MESSAGE_NOT_HTTP);

			// Unlike the Basic provider, no WWW-Authenticate header is added. An IOException
			// becomes errorSendingError, then errorHandling in the outer catch.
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
	 * Requests always pass, and the two restore methods below do nothing.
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
		return "certificate";
		}


}
