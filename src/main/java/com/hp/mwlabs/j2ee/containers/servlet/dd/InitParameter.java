package com.hp.mwlabs.j2ee.containers.servlet.dd;

import com.hp.mw.common.lang.LocalizedIllegalArgumentException;
import com.hp.mw.common.xml.DomUtils;

import org.w3c.dom.Element;

/**
 * The InitParameter class represents the information contained in a J2EE web
 * application deployment descriptor's &lt;context-param&gt; tag. It describes
 * the information needed to initialize the servlet instances contained in the
 * web.xml file. These values may be targeted to a single servlet or apply
 * globally to all servlets contained in the file.
 */
public class InitParameter
	extends AbstractDeploymentEntity
	implements KeyedObject
{
	/**
	 * An init parameter is keyed by its name when held in a KeyedStore. The name may be null, but
	 * never the empty string.
	 */
	public static final String CLASS = InitParameter.class.getName();
	private static final String MESSAGE_INVALID_PARAM_NAME = "invalidParamName";
	private static final String MESSAGE_INVALID_PARAM_VALUE = "invalidParamValue";
	private static final String PARAM_NAME = "param-name";
	private static final String PARAM_VALUE = "param-value";
	private String m_name;
	private String m_value;
	private String m_description;
	/**
	 * This static method validates names that are used as the name
	 * argument of setName calls.
	 * @param name a candidate name to be validated
	 * @return <code>true</code> if the name is valid, <code>false</code>
	 * otherwise
	 */
	public static boolean isValidName(String name) {
		boolean valid = false;
		// An empty name is rejected here, so "" can never become a store key through setName.
		if (name != null && name.length() > 0) {
			valid = true;
		}
		return valid;
	}
	/**
	 * This static method validates strings that are used as the value
	 * argument of setValue calls.
	 * @param value a candidate string to be validated
	 * @return <code>true</code> if the string is valid, <code>false</code>
	 * otherwise
	 */
	public static boolean isValidValue(String value) {
		boolean valid = false;
		// Any non-null value passes, including the empty string.
		if (value != null) {
			valid = true;
		}
		return valid;
	}
	/**
	 * This public constructor creates an initial parameter instance that
	 * will be associated with the supplied deployment descriptor.
	 * @param deploymentDescriptor the parent deployment descriptor for the
	 * initial parameter or null
	 */
	public InitParameter(DeploymentDescriptor deploymentDescriptor) {
		super(deploymentDescriptor);
		// The fields are reset after the superclass constructor has run, so each instance starts
		// with a null name, value and description.
		initMembers();
	}
	/**
	 * This public constructor creates an initial parameter instance
	 * along with its parent deployment descriptor and a DOM element taken
	 * from a servlet deployment descriptor.
	 * @param deploymentDescriptor the parent deployment descriptor for the
	 * initial parameter or null
	 * @param element the DOM element declaring the initial parameter
	 */
	public InitParameter(DeploymentDescriptor deploymentDescriptor, Element element) {
		super(deploymentDescriptor);
		// The fields are reset before parsing, so anything initialize leaves unset stays null.
		initMembers();
		initialize(element);
	}
	/**
	 * This protected method resets the name, value and description of
	 * this initial parameter to null.
	 */
	protected void initMembers() {
		m_name = null;
		m_value = null;
		m_description = null;
	}
	/**
	 * This protected method sets the name and value of this initial
	 * parameter from the param-name and param-value tags of the supplied
	 * DOM element.
	 * @param element the DOM element declaring the initial parameter
	 * @throws LocalizedIllegalArgumentException is thrown if the name or
	 * value is not valid
	 */
	protected void initialize(Element element) {
		// The name is set before the value. If param-name is invalid, the exception leaves the
		// value null.
		setName(
			DomUtils.getTextFromTagName(element, PARAM_NAME)
		);
		setValue(
			DomUtils.getTextFromTagName(element, PARAM_VALUE)
		);
	}
	/**
	 * This public method sets the name of this initial parameter.
	 * @param name a unique name for this initial parameter
	 * @throws LocalizedIllegalArgumentException is thrown if the supplied
	 * name is not valid
	 */
	public void setName(String name) {
		// Null is accepted and clears the name. Any non-null name must be non-empty.
		if (name != null && !isValidName(name)) {
			throw new LocalizedIllegalArgumentException(CLASS,
				MESSAGE_INVALID_PARAM_NAME, name);
		}
		m_name = name;
	}
	/**
	 * This public method returns the name of this initial parameter.
	 * @return the name of this initial parameter
	 */
	public String getName() {
		return m_name;
	}
	/**
	 * This public method returns the name of this initial parameter.
	 * @return the name of this initial parameter
	 */
	public String getKey() {
		// The store key is the name as it is now. Renaming a parameter already in a store does not
		// move its table entry.
		return getName();
	}
	/**
	 * This public method sets the value of this initial parameter.
	 * @param value the value of this initial parameter
	 * @throws LocalizedIllegalArgumentException is thrown if the supplied
	 * value is not valid
	 */
	public void setValue(String value) {
		// Null clears the value. Any non-null value passes isValidValue.
		if (value != null) {
			if (!isValidValue(value)) {
				throw new LocalizedIllegalArgumentException(CLASS,
					MESSAGE_INVALID_PARAM_VALUE, value);
			}
		}
		m_value = value;
	}
	/**
	 * This public method returns the value of this initial parameter.
	 * @return the value of this initial parameter
	 */
	public String getValue() {
		return m_value;
	}
	/**
	 * This public method sets the description of this initial parameter.
	 * @param description the description of this initial parameter
	 */
	public void setDescription(String description) {
		// The description is not validated, and null is accepted.
		m_description = description;
	}
	/**
	 * This public method returns the description of this initial parameter.
	 * @return the description of this initial parameter
	 */
	public String getDescription() {
		return m_description;
	}
	/**
	 * This public method returns a string representation of this object.
	 * @return a string representation of this object
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer(getClass().getName());
		buffer.append("[deploymentDescriptor=");
		buffer.append(getDeploymentDescriptor());
		buffer.append(", name=");
		buffer.append(getName());
		buffer.append(", value=");
		buffer.append(getValue());
		buffer.append(", description=");
		buffer.append(getDescription());
		buffer.append("]");
		return buffer.toString();
	}
}
