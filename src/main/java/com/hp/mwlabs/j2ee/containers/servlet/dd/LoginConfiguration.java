package com.hp.mwlabs.j2ee.containers.servlet.dd;

import com.hp.mw.common.lang.LocalizedIllegalArgumentException;

/**
 * The LoginConfiguration class represents the information contained in the
 * J2EE web deployment descriptor's &lt;login-config&gt; tag. It describes
 * the information the Web container uses to identify, or authenticate, a
 * caller.
 */
public class LoginConfiguration
	extends AbstractDeploymentEntity
{
	public static final String CLASS = LoginConfiguration.class.getName();
	private static final String MESSAGE_INVALID_AUTH_METHOD = "invalidAuthMethod";
	private static final String MESSAGE_INVALID_REALM_NAME = "invalidRealmName";
	/**
	 * The accepted authorization methods. Matching is exact and case-sensitive, so "basic" or
	 * "Basic" is rejected.
	 */
	private static final String s_authorizationMethods[] = {
		"BASIC", "DIGEST", "FORM", "CLIENT-CERT"
	};
	private String m_authorizationMethod = null;
	private String m_realmName = null;
	private FormLoginConfiguration m_formLoginConfiguration = null;
	/**
	 * This static method validates authorization method strings that may
	 * be supplied as the authorizationMethod argument of setAuthorizationMethod
	 * calls.
	 * @param authorizationMethod the candidate authorization method to be
	 * validated
	 * @return <code>true</code> if the supplied authorization method is
	 * one of "BASIC", "DIGEST", "FORM", "CLIENT-CERT", <code>false</code>
	 * otherwise
	 */
	public static boolean isValidAuthorizationMethod(String authorizationMethod) {
		boolean valid = false;
		if (authorizationMethod != null && authorizationMethod.length() > 0) {
			// The loop stops at the first match. A null or empty string never reaches it and stays
			// invalid.
			for (int i = 0; i < s_authorizationMethods.length && !valid; i++) {
				valid = s_authorizationMethods[i].equals(authorizationMethod);
			}
		}
		return valid;
	}
	/**
	 * This static method validates a string that may be supplied as the
	 * realm name argument of the setRealmName calls.
	 * @param realmName the candidate realm name to be validated
	 * @return <code>true</code> if the supplied realm name is non-null and
	 * of finite length greater than zero, <code>false</code> otherwise
	 */
	public static boolean isValidRealmName(String realmName) {
		boolean valid = false;
		// Any non-empty string passes; whitespace alone, such as " ", is accepted.
		if (realmName != null && realmName.length() > 0) {
			valid = true;
		}
		return valid;
	}
	/**
	 * This public contructor creates a LoginConfiguration instance
	 * and associates it with a particular deployment descriptor.
	 * @param deploymentDescriptor the parent of this login configuration
	 * or null
	 */
	public LoginConfiguration(DeploymentDescriptor deploymentDescriptor) {
		super(deploymentDescriptor);
	}
	/**
	 * This public method sets the authorization method to "BASIC", "DIGEST",
	 * "FORM", or "CLIENT-CERT".
	 * @param authorizationMethod the authorization method used to
	 * authenticate the caller
	 * @throws LocalizedIllegalArgumentException is thrown if the supplied
	 * authorization method is not valid
	 */
	public void setAuthorizationMethod(String authorizationMethod) {
		// Null skips validation and clears the method. Any non-null method must be one of the four
		// listed.
		if (authorizationMethod != null) {
			if (!isValidAuthorizationMethod(authorizationMethod)) {
				throw new LocalizedIllegalArgumentException(CLASS,
					MESSAGE_INVALID_AUTH_METHOD, authorizationMethod);
			}
		}
		m_authorizationMethod = authorizationMethod;
	}
	/**
	 * This public method returns the authorization method.
	 * @return the authorization method; one of "BASIC", "DIGEST",
	 * "FORM", "CLIENT-CERT"
	 */
	public String getAuthorizationMethod() {
		return m_authorizationMethod;
	}
	/**
	 * This public method sets the realm name for BASIC roles.
	 * @param realmName the realm name to use in HTTP Basic authorization
	 * @throws LocalizedIllegalArgumentException is thrown if the supplied
	 * realm name is not valid
	 */
	public void setRealmName(String realmName) {
		// Null clears the realm name. Any non-null realm name must be non-empty.
		if (realmName != null) {
			if (!isValidRealmName(realmName)) {
				throw new LocalizedIllegalArgumentException(CLASS,
					MESSAGE_INVALID_REALM_NAME, realmName);
			}
		}
		m_realmName = realmName;
	}
	/**
	 * This public method returns the realm name used in HTTP Basic
	 * authorization.
	 * @return the realm name used in HTTP Basic authorization
	 */
	public String getRealmName() {
		return m_realmName;
	}
	/**
	 * This public method sets the form login configuration consisting of
	 * the login and error pages used in Form Based Authentication.
	 * @param formLoginConfiguration the login and error pages used in Form
	 * Based Authentication
	 */
	public void setFormLoginConfiguration(FormLoginConfiguration formLoginConfiguration) {
		// The supplied configuration is moved onto this object's deployment descriptor, replacing
		// its earlier parent. Null only clears the field.
		m_formLoginConfiguration = formLoginConfiguration;
		if (m_formLoginConfiguration != null)
			m_formLoginConfiguration.setDeploymentDescriptor(getDeploymentDescriptor());
	}
	/**
	 * This public method returns the login and error pages used for Form Based
	 * authentication.
	 * @return the login and error pages used for Form Based authentication
	 */
	public FormLoginConfiguration getFormLoginConfiguration() {
		return m_formLoginConfiguration;
	}
	/**
	 * This public method returns a string representation of this object.
	 * @return a string representation of this object
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer(getClass().getName());
		buffer.append("[deploymentDescriptor=");
		buffer.append(getDeploymentDescriptor());
		buffer.append(", authorizationMethod=");
		buffer.append(getAuthorizationMethod());
		buffer.append(", realmName=");
		buffer.append(getRealmName());
		buffer.append(", formLoginConfiguration=");
		// The form login configuration's own toString output, including its deployment descriptor,
		// is nested inside this one.
		buffer.append(getFormLoginConfiguration());
		buffer.append("]");
		return buffer.toString();
	}
}
