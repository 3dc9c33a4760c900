/*
 * Holds one resource-env-ref entry of a web deployment descriptor: its description, name and type,
 * each a plain settable field that starts as null. The name also serves as the entry's key, so a
 * keyed store such as ResourceEnvReferences looks the entry up by that name.
 */
package com.hp.mwlabs.j2ee.containers.servlet.dd;

public class ResourceEnvReference extends AbstractDeploymentEntity implements KeyedObject {

	public final static String CLASS = ResourceEnvReference.class.getName();

	private String m_description = null;

	private String m_name = null;

	private String m_type = null;

	/**
	 * Constructor
	 */
	public ResourceEnvReference(DeploymentDescriptor deploymentDescriptor) {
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
	 * ("resource-env-ref-name")
	 */
	public void setName(String name) {
		m_name = name;
	}

	/**
	 * ("resource-env-ref-name")
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * Return the resource env ref name used as key
	 */
	public String getKey() {
		// Delegates to getName on every call, so the key always follows the current name and is
		// null until setName has run.
		return getName();
	}

	/**
	 * ("resource-env-ref-type")
	 */
	public void setType(String type) {
		m_type = type;
	}

	/**
	 * ("resource-env-ref-type")
	 */
	public String getType() {
		return m_type;
	}

	/**
	 * @return String representation of this ResourceEnvReference
	 */
	public String toString() {
		return getClass().getName() + "[deploymentDescriptor=" + getDeploymentDescriptor() + ", description=" + getDescription() + ", name=" + getName() +
			", type=" + getType() + "]";
	}

}
