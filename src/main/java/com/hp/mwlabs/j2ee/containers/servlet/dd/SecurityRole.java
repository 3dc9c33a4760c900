package com.hp.mwlabs.j2ee.containers.servlet.dd;

/**
 * One security-role entry, keyed by its role name.
 */
public class SecurityRole extends AbstractDeploymentEntity implements KeyedObject {

	public final static String CLASS = SecurityRole.class.getName();

	private String m_description = null;

	private String m_name = null;

	/**
	 * Constructor
	 */
	public SecurityRole(DeploymentDescriptor deploymentDescriptor) {
		super(deploymentDescriptor);
	}

	/**
	 * ("description")
	 */
	public void setDescription(String description) {
		m_description = description;
	}

	/**
	 * ("description")
	 */
	public String getDescription() {
		return m_description;
	}

	/**
	 * ("role-name")
	 */
	public void setName(String name) {
		m_name = name;
	}

	/**
	 * ("role-name")
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * Returns string getName() which is the role name of this SecurityRole
	 */
	public String getKey() {
		// The key is the role name and is null until setName is called.
		return getName();
	}

	/**
	 * @return String representation of this SecurityRole
	 */
	public String toString() {
		return getClass().getName() + "[deploymentDescriptor=" + getDeploymentDescriptor() + ", description=" + getDescription() + ", name=" + getName() + "]";
	}

}
