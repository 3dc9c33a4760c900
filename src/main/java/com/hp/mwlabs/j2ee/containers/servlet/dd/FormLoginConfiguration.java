package com.hp.mwlabs.j2ee.containers.servlet.dd;

import com.hp.mw.common.lang.LocalizedIllegalArgumentException;

/**
 * The FormLoginConfiguration class represents the information contained in a
 * J2EE web deployment descriptor's &lt;form-login-config&gt; tag. It describes
 * the information the Web container uses to identify, or authenticate, a
 * caller.
 */
public class FormLoginConfiguration
	extends AbstractDeploymentEntity
{
	/**
	 * The form-login-config element's rules: a login or error page must be non-empty and contain
	 * no '*'. Null means unset.
	 */
	public static final String CLASS = FormLoginConfiguration.class.getName();
	private static final String MESSAGE_INVALID_LOGIN_PAGE = "invalidLoginPage";
	private static final String MESSAGE_INVALID_ERROR_PAGE = "invalidErrorPage";
	private String m_loginPage = null;
	private String m_errorPage = null;
	/**
	 * This static method validates page identifiers that are used as
	 * login or error page arguments of setLoginPage and setErrorPage
	 * calls, respectively.
	 * @param page a candidate page identifier to be validated
	 * @return <code>true</code> if the identifier is valid,
	 * <code>false</code> otherwise
	 */
	public static boolean isValidPage(String page) {
		boolean valid = false;
		if (page != null && page.length() > 0 && page.indexOf('*') == -1) {
			valid = true;
		}
		return valid;
	}
	/**
	 * This public contructor creates a FormLoginConfiguration instance
	 * and associates it with a particular deployment descriptor.
	 * @param deploymentDescriptor the parent of this form login 
	 * configuration or null
	 */
	public FormLoginConfiguration(DeploymentDescriptor deploymentDescriptor) {
		super(deploymentDescriptor);
	}
	/**
	 * This public method sets the URI of the login resource to which the
	 * container redirects an unauthenticated user.
	 * @param loginPage the URI of the login resource to which the container
	 * redirects the unauthenticated user; the URI is relative to the root
	 * of the Web application
	 * @throws LocalizedIllegalArgumentException is thrown if the login page
	 * identifier is not valid
	 */
	public void setLoginPage(String loginPage) {
		// Null skips validation and clears the page, even though isValidPage itself rejects null.
		if (loginPage != null) {
			if (!isValidPage(loginPage)) {
				throw new LocalizedIllegalArgumentException(CLASS,
					MESSAGE_INVALID_LOGIN_PAGE, loginPage);
			}
		}
		m_loginPage = loginPage;
	}
	/**
	 * This public method returns the URI to the login resource to which the
	 * container redirects an unauthenticated user.
	 * @return the URI to the login resource to which the container
	 * redirects an unauthenticated user; this resource is relative to the
	 * root of the Web application
	 */
	public String getLoginPage() {
		return m_loginPage;
	}
	/**
	 * This public method sets the URI of the error page to which the
	 * container redirects the browser client when a login is unsuccessful.
	 * @param errorPage the URI of the error page to which the container
	 * redirects the browser client upon login failure; the URI is relative
	 * to the root of the Web application
	 * @throws LocalizedIllegalArgumentException is thrown if the error page
	 * identifier is not valid
	 */
	public void setErrorPage(String errorPage) {
		// As with the login page, null clears the error page without validation, and any non-null
		// value must pass isValidPage.
		if (errorPage != null) {
			if (!isValidPage(errorPage)) {
				throw new LocalizedIllegalArgumentException(CLASS,
					MESSAGE_INVALID_ERROR_PAGE, errorPage);
			}
		}
		m_errorPage = errorPage;
	}
	/**
	 * This public method gets the URI to which the container redirects the
	 * browser client when a login is unsuccessful.
	 * @return the URI to the error page to which the container redirects
	 * the browser client upon login failure; this resource is relative to
	 * the root of the Web application
	 */
	public String getErrorPage() {
		return m_errorPage;
	}
	/**
	 * This public method returns a string representation of this object.
	 * @return a string representation of this object
	 */
	public String toString() {
		// The deployment descriptor's own toString output is nested inside this one.
		StringBuffer buffer = new StringBuffer(getClass().getName());
		buffer.append("[deploymentDescriptor=");
		buffer.append(getDeploymentDescriptor());
		buffer.append(", loginPage=");
		buffer.append(getLoginPage());
		buffer.append(", errorPage=");
		buffer.append(getErrorPage());
		buffer.append("]");
		return buffer.toString();
	}
}
