/*
 * Keeps a web application's security-constraint entries in the order added and works out which one
 * applies to a request; it also serves as a RoleCallback. getSecurityConstraintForPathAndMethod
 * makes up to three passes: exact path match, then best prefix score, then extension. getRoles
 * splits a path carrying an optional HTTP method suffix, finds the constraint and returns its role
 * names, widening "*" to every role declared in the descriptor. isForbidden flags a constraint
 * whose auth constraint lists no roles.
 */
package com.hp.mwlabs.j2ee.containers.servlet.dd;

import com.hp.mw.security.RoleCallback;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Abstraction of the <security-constraint> elements in the deployment
 * descriptor of the web applications.
 */
public class SecurityConstraints extends AbstractDeploymentEntity implements RoleCallback {

	public final static String CLASS = SecurityConstraints.class.getName();

	/**
	 * Marker inside strings passed to getRoles: the text after it is the HTTP method and the text
	 * before it is the path.
	 */
	public final static String HTTP_METHOD = ":HTTP_METHOD=";

	/**
	 * Score meaning a decisive match; the selection method also sets it after any positive prefix
	 * score, which stops the later passes.
	 */
	public static int FOUND = Integer.MAX_VALUE;

	/**
	 * A plain list, not keyed, so duplicates are allowed and constraints are scanned in the order
	 * they were added.
	 */
	private Vector m_securityConstraints = new Vector();

	/**
	 * Constructor
	 */
	public SecurityConstraints(DeploymentDescriptor deploymentDescriptor) {
		super(deploymentDescriptor);
	}

	/**
	 * Factory method defined to ensure that SecurityConstraints can create SecurityConstraint instances for their own (causal)
	 * subordinates
	 */
	public SecurityConstraint createSecurityConstraint() {
		return new SecurityConstraint(getDeploymentDescriptor());
	}

	/**
	 * ("security-constraint")
	 */
	public void putSecurityConstraint(SecurityConstraint securityConstraint) {
		m_securityConstraints.add(securityConstraint);
	}

	/**
	 * ("security-constraint")
	 */
	public boolean hasSecurityConstraint(SecurityConstraint securityConstraint) {
		return m_securityConstraints.contains(securityConstraint);
	}

	/**
	 * ("security-constraint")
	 */
	public Enumeration getSecurityConstraints() {
		return m_securityConstraints.elements();
	}

	public void removeSecurityConstraints() {
		m_securityConstraints.clear();
	}

	public int getSecurityConstraintsCount() {
		return m_securityConstraints.size();
	}

	public SecurityConstraint getSecurityConstraintForPathAndMethod(String sPath, String sMethod) {
		SecurityConstraint securityConstraint = null;
		int nMatch = 0;
		// First pass: the first constraint reporting an exact match wins, and the loop condition
		// stops scanning right after it.
		for(Enumeration enumeration = getSecurityConstraints(); enumeration.hasMoreElements() && nMatch != FOUND;) {
			SecurityConstraint security = (SecurityConstraint) enumeration.nextElement();
			int nSecurityMatch = security.getExactMatchForPathAndMethod(sPath, sMethod);
			if(nSecurityMatch == FOUND) {
				nMatch = nSecurityMatch;
				securityConstraint = security;
			}
		}
		// The second pass runs only without an exact match and keeps the highest prefix score.
		// Because the test is strictly greater, a tie goes to the earlier constraint; for example,
		// scores 3, 7, 7 select the second constraint.
		if(nMatch != FOUND) {
			for(Enumeration enumeration = getSecurityConstraints(); enumeration.hasMoreElements();) {
				SecurityConstraint security = (SecurityConstraint) enumeration.nextElement();
				int nSecurityMatch = security.getPathPrefixMatchForPathAndMethod(sPath, sMethod);
				if(nSecurityMatch > nMatch) {
					nMatch = nSecurityMatch;
					securityConstraint = security;
				}
			}
			// Any positive prefix score counts as found, so the extension pass is skipped.
			if(nMatch > 0) {
				nMatch = FOUND;
			}
			if(nMatch != FOUND) {
				// Third pass: the first constraint with an extension match wins; if none matches,
				// the method returns null.
				for(Enumeration enumeration = getSecurityConstraints(); enumeration.hasMoreElements() && nMatch != FOUND;) {
					SecurityConstraint security = (SecurityConstraint) enumeration.nextElement();
					int nSecurityMatch = security.getExtensionMatchForPathAndMethod(sPath, sMethod);
					if(nSecurityMatch == FOUND) {
						nMatch = nSecurityMatch;
						securityConstraint = security;
					}
				}
			}
		}
		return securityConstraint;
	}

	protected Vector getSecurityConstraintsStore() {
		return m_securityConstraints;
	}

	/**
	 * @return String representation of this SecurityConstraints
	 */
	public String toString() {
		return getClass().getName() + "[deploymentDescriptor=" + getDeploymentDescriptor() + ", securityConstraints=" + getSecurityConstraintsStore() + "]";
	}

	//RoleCallback implementation

	public String[] getRoles(Object o) {
		Vector vRoles = null;
		if(o instanceof String) {
			String sPath = (String) o;
			String sMethod = null;
			// For example "/admin/x:HTTP_METHOD=POST" splits into path "/admin/x" and method
			// "POST"; without the marker the method stays null.
			int nIndex = sPath.indexOf(HTTP_METHOD);
			if(nIndex > -1) {
				sMethod = sPath.substring(nIndex + HTTP_METHOD.length());
				sPath = sPath.substring(0, nIndex);
			}
			SecurityConstraint security = getSecurityConstraintForPathAndMethod(sPath, sMethod);
			if(security != null) {
				AuthorizationConstraint auth = security.getAuthorizationConstraint();
				if(auth != null) {
					Enumeration enumeration = null;
					// A "*" role stands for every security role declared in the descriptor, not
					// only the names listed in this constraint.
					if(auth.hasRoleName("*"))
						enumeration = getDeploymentDescriptor().getSecurityRoles().getSecurityRoleNames();
					else
						enumeration = auth.getRoleNames();
					// An empty role list yields null rather than an empty array, the same result
					// as no matching constraint, no auth constraint or a non-String argument.
					if(enumeration.hasMoreElements()) {
						vRoles = new Vector();
						for(; enumeration.hasMoreElements(); vRoles.addElement(enumeration.nextElement()))
							;
					}
				}
			}
		}

		return vRoles != null ? (String[]) vRoles.toArray(new String[0]) : null;
	}

	public boolean isForbidden(String sPath, String sMethod) {
		boolean bForbidden = false;
		SecurityConstraint security = getSecurityConstraintForPathAndMethod(sPath, sMethod);
		if(security != null) {
			AuthorizationConstraint auth = security.getAuthorizationConstraint();
			// An auth constraint listing zero roles forbids access, while a missing auth
			// constraint does not.
			if(auth != null && auth.getRoleNameCount() == 0)
				bForbidden = true;
		}
		return bForbidden;
	}
}
