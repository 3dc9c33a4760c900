/*
 * Holds one resource-ref entry of a web deployment descriptor: its description, name, type and
 * res-auth value, all null until set. The plain setters write the fields, but the name, type and
 * authorization are read back only through the ResourceRef getters, so the deployment layer sees
 * the same values under its own method names. The key is the resource ref name, read fresh on each
 * getKey call.
 */
package com.hp.mwlabs.j2ee.containers.servlet.dd;

import com.hp.mwlabs.j2ee.containers.deployment.ResourceRef;

public class ResourceReference extends AbstractDeploymentEntity implements KeyedObject, ResourceRef {

    public final static String CLASS = ResourceReference.class.getName();

	private String m_description = null;

	private String m_name = null;

	private String m_type = null;

	private String m_authorization = null;

	/**
	 * Constructor
	 */
	public ResourceReference(DeploymentDescriptor deploymentDescriptor) {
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
	 * The value stored here is what getResourceRefName returns and therefore also what getKey
	 * returns.
	 */
	public void setName(String name) {
		m_name = name;
	}

	/**
	 * Return the resource ref name used as key
	 */
	public String getKey() {
		// Goes through getResourceRefName because this class has no getName; a null name gives a
		// null key.
		return getResourceRefName();
	}

	public void setType(String type) {
		m_type = type;
	}

	/**
	 * ("res-auth")
	 */
	public void setAuthorization(String authorization) {
		m_authorization = authorization;
	}

	/**
	 * @return String representation of this ResourceReference
	 */
	public String toString() {
		return getClass().getName() + "[deploymentDescriptor=" + getDeploymentDescriptor() + ", description=" + getDescription() + ", name=" +
			getResourceRefName() + ", type=" + getResourceType() + ", authorization=" + getResourceAuthorization() + "]";
	}

	//ResourceRef implementation

	public String getResourceRefName() {
		return m_name;
	}

	public String getResourceType() {
		return m_type;
	}

	public String getResourceAuthorization() {
		return m_authorization;
	} 

}
