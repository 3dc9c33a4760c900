package com.hp.mwlabs.j2ee.containers.servlet.dd;

import com.hp.mw.common.lang.LocalizedIllegalArgumentException;
import com.hp.mw.common.util.ClassUtils;

/**
 * The ListenerDescriptor class represents the information contained in a
 * J2EE web deployment descriptor's &lt;listener&gt; tag. It is used to
 * identify classes that must be registered as listeners of a particular
 * type. Upon deployment, the web container is responsible for identifying
 * what type of listeners this class defines and instantiating, configuring,
 * and registering the listener instances to listen for the type of events
 * they have registered to listen.
 */
public class ListenerDescriptor
	extends AbstractDeploymentEntity
	implements KeyedObject
{
	/**
	 * A listener descriptor is keyed by its class name. Only one descriptor per listener class can
	 * be stored.
	 */
	public static final String CLASS = ListenerDescriptor.class.getName();
	private static final String MESSAGE_INVALID_CLASS = "invalidClass";
	private String m_className = null;
	/**
	 * This public static method validates class names that are used as
	 * className arguments of setClassName calls.
	 * @param className a candidate class name to be validated
	 * @return <code>true</code> if the class name is valid,
	 * <code>false</code> otherwise
	 */
	public static boolean isValidClassName(String className)	{
		// What counts as a valid class name is decided entirely by ClassUtils.
		return ClassUtils.isValidClassName(className);
	}
	/**
	 * This public constructor creates an listener descriptor that will be
	 * associated with the supplied parent deployment descriptor.
	 * @param deploymentDescriptor the parent deployment descriptor or null
	 */
	public ListenerDescriptor(DeploymentDescriptor deploymentDescriptor) {
		super(deploymentDescriptor);
	}
	/**
	 * This public method sets the listener class name.
	 * @param className the class name of the listener being registered
	 * @throws LocalizedIllegalArgumentException is thrown if the class name
	 * is not valid
	 */
	public void setClassName(String className) {
		// Null skips validation and clears the class name. Any non-null name must pass
		// isValidClassName.
		if (className != null) {
			if (!isValidClassName(className)) {
				throw new LocalizedIllegalArgumentException(CLASS,
					MESSAGE_INVALID_CLASS, className);
			}
		}
		m_className = className;
	}
	/**
	 * This public method returns the listener class name.
	 * @return the class name of the listener being registered
	 */
	public String getClassName() {
		return m_className;
	}
	/**
	 * This public method returns the key by which this object should be
	 * stored in a keyed object store.
	 * @return the key for this object
	 */
	public String getKey() {
		// The key follows the class name at call time. A null class name cannot be put into a
		// store, because Hashtable rejects null keys.
		return getClassName();
	}
	/**
	 * This public method returns a string representation of this object.
	 * @return a string representation of this object
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer(getClass().getName());
		buffer.append("[deploymentDescriptor=");
		buffer.append(getDeploymentDescriptor());
		buffer.append(", className=");
		buffer.append(getClassName());
		buffer.append("]");
		return buffer.toString();
	}
}
