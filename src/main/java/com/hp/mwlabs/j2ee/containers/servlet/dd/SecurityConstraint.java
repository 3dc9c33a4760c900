/*
 * Models one security-constraint of a web application: a display name, a set of web resource
 * collections, and optional auth and user-data constraints. The resource collections are created
 * empty in the constructor and never replaced. The two constraints start as null and are filled by
 * create/set pairs, where create builds an instance on the same deployment descriptor and set
 * attaches it. The three match methods pass a request path and HTTP method to the resource
 * collections, and SecurityConstraints compares the scores they return across all constraints.
 */
package com.hp.mwlabs.j2ee.containers.servlet.dd;

public class SecurityConstraint extends AbstractDeploymentEntity {

    public final static String CLASS = SecurityConstraint.class.getName();

	private String m_displayName = null;

	private WebResourceCollections m_webResourceCollections;

	private AuthorizationConstraint m_authorizationConstraint;

	private UserDataConstraint m_userDataConstraint;
	
	/**
	 * Constructor
	 */
	public SecurityConstraint(DeploymentDescriptor deploymentDescriptor) {
		super(deploymentDescriptor);

		// Built in the constructor so that getWebResourceCollections and the match methods never
		// see null.
		m_webResourceCollections = new WebResourceCollections(deploymentDescriptor);

		// Null means the element is absent; SecurityConstraints then returns no roles for this
		// constraint and does not treat it as forbidden.
		m_authorizationConstraint = null;
		m_userDataConstraint = null;
	}

	/**
	 * Sets display name element.
	 */
	public void setDisplayName(String displayName) {
		m_displayName = displayName;
	}

	/**
	 * Returns display name element.
	 */
	public String getDisplayName() {
		return m_displayName;
	}

	/**
	 * ("web-resource-collection")
	 */
	public WebResourceCollections getWebResourceCollections() {
		return m_webResourceCollections;
	}

	/**
	 * <code>create</code> method defined to ensure that SecurityConstraint can create AuthorizationConstraint instances for their own
	 * (causal) subordinates
	 */
	public AuthorizationConstraint createAuthorizationConstraint() {
		return new AuthorizationConstraint(getDeploymentDescriptor());
	}

	/**
	 * ("auth-constraint")
	 */
	public void setAuthorizationConstraint(AuthorizationConstraint authorizationConstraint) {
		m_authorizationConstraint = authorizationConstraint;
	}

	/**
	 * ("auth-constraint")
	 */
	public AuthorizationConstraint getAuthorizationConstraint() {
		return m_authorizationConstraint;
	}

	/**
	 * <code>create</code> method defined to ensure that SecurityConstraint can create UserDataConstraint instances for their
	 * own (causal) subordinates.
	 */
	public UserDataConstraint createUserDataConstraint() {
		return new UserDataConstraint(getDeploymentDescriptor());
	}

	/**
	 * ("user-data-constraint")
	 */
	public void setUserDataConstraint(UserDataConstraint userDataConstraint) {
		m_userDataConstraint = userDataConstraint;
	}

	/**
	 * ("user-data-constraint")
	 */
	public UserDataConstraint getUserDataConstraint() {
		return m_userDataConstraint;
	}

	/**
	 * SecurityConstraints counts only a result equal to SecurityConstraints.FOUND as an exact hit;
	 * the score itself comes from WebResourceCollections.
	 */
	public int getExactMatchForPathAndMethod(String sURI, String sMethod) {
		return getWebResourceCollections().getExactMatchForPathAndMethod(sURI, sMethod);
	}

	/**
	 * SecurityConstraints prefers the higher result and treats any positive value as a prefix
	 * match.
	 */
	public int getPathPrefixMatchForPathAndMethod(String sURI, String sMethod) {
		return getWebResourceCollections().getPathPrefixMatchForPathAndMethod(sURI, sMethod);
	}

	public int getExtensionMatchForPathAndMethod(String sURI, String sMethod) {
		return getWebResourceCollections().getExtensionMatchForPathAndMethod(sURI, sMethod);
	}

	/**
	 * @return String representation of this SecurityConstraint.
	 */
	public String toString() {
		return getClass().getName() + "[deploymentDescriptor=" + getDeploymentDescriptor() + ", webResourceCollections=" + getWebResourceCollections() +
			", authorizationConstraint=" + getAuthorizationConstraint() + ", userDataConstraint=" + getUserDataConstraint() + "]";
	}

}
