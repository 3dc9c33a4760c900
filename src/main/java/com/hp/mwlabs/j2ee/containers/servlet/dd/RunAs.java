package com.hp.mwlabs.j2ee.containers.servlet.dd;

import com.hp.mw.common.xml.DomUtils;

import org.w3c.dom.Element;

/**
 * Representation of the run-as element in the deployment descriptor of
 * servlets. 
 */
public class RunAs extends AbstractDeploymentEntity {

	public final static String CLASS = RunAs.class.getName();

	private static final String DESCRIPTION = "description";
	private static final String ROLE_NAME = "role-name";

	private String m_description;
	private String m_roleName;

	/**
	 * Constructor
	 */
	public RunAs(DeploymentDescriptor deploymentDescriptor) {
		super(deploymentDescriptor);
		// Both fields start as null; the element-based constructor fills them afterwards.
		initMembers();
	}

	public RunAs(DeploymentDescriptor deploymentDescriptor, Element element) {
		super(deploymentDescriptor);
		initMembers();
		// Must run after initMembers, otherwise the values read from the element would be reset to
		// null.
		initialize(element);
	}
	
	/**
	 * Initializes all members to null
	 */
	protected void initMembers() {
		m_description = null;
		m_roleName = null;
	}
	/**
	 * Initializes all members with values from DOM Element
	 */
	protected void initialize(Element element) {
		// The text of the description and role-name child elements becomes the field values.
		setDescription(DomUtils.getTextFromTagName(element, DESCRIPTION));
		setRoleName(DomUtils.getTextFromTagName(element, ROLE_NAME));
	}

	public void setDescription(String description) {
		m_description = description;
	}

	public String getDescription() {
		return m_description;
	}

	public void setRoleName(String roleName) {
		m_roleName = roleName;
	}

	public String getRoleName() {
		return m_roleName;
	}
	
	/**
	 * @return String representation of this RunAs
	 */
	public String toString() {
		return getClass().getName() + "[deploymentDescriptor=" + getDeploymentDescriptor() + ", description=" +
			getDescription() + ", role-name=" + getRoleName() + "]";
	}

}
