package com.hp.mwlabs.j2ee.containers.servlet.dd;

import java.util.Enumeration;

/**
 * The InitParameters class is an object store for initial parameters of a
 * web application deployment descriptor.
 */
public class InitParameters
	extends KeyedStore
{
	public static final String CLASS = InitParameters.class.getName();
	/**
	 * This public contructor creates an initial parameters instance that
	 * will be associated with the supplied deployment descriptor.
	 * @param deploymentDescriptor the parent deployment descriptor or null
	 */
	public InitParameters(DeploymentDescriptor deploymentDescriptor) {
		// Only InitParameter instances, including subclasses, are accepted by put.
		super(InitParameter.class, deploymentDescriptor);
	}
	/**
	 * This public method creates a new initial parameter bound to the
	 * deployment descriptor on which this store exists.
	 * @return a new initial parameter bound to this object store's
	 * deployment descriptor
	 */
	public InitParameter createInitParameter() {
		// The new parameter is not added to this store; putInitParameter must be called for that.
		return new InitParameter(getDeploymentDescriptor());
	}
	/**
	 * This public method adds an initial parameter to the store.
	 * @param initParameter the initial parameter to be added
	 */
	public void putInitParameter(InitParameter initParameter) {
		// A parameter with the same name replaces the earlier one and moves to the end of the
		// stored order.
		put(initParameter);
	}
	/**
	 * This public method locates the initial parameter stored for the
	 * given name.
	 * @param name the name of the initial parameter
	 * @return the initial parameter stored for the given name or null
	 */
	public InitParameter getInitParameter(String name) {
		return (InitParameter)get(name);
	}
	/**
	 * This public method tests for the existence of a initial parameter
	 * for the given name.  If a parameter does exist, then the store
	 * contains a parameter under that name.
	 * @param name the name of the initial parameter
	 * @return <code>true</code> if a parameter is stored under the given
	 * name, <code>false</code> otherwise
	 */
	public boolean hasInitParameter(String name) {
		return has(name);
	}
	/**
	 * This public method returns an enumeration of the names of initial
	 * parameters in this store.
	 * @return an enumeration of initial parameter names
	 */
	public Enumeration getInitParameterNames() {
		// The names come back in the order in which the parameters were stored.
		return keys();
	}
	/**
	 * This public method returns a string representation of this object.
	 * @return a string representation of this object
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer(getClass().getName());
		buffer.append("[deploymentDescriptor=");
		buffer.append(getDeploymentDescriptor());
		buffer.append("]");
		return buffer.toString();
	}
}
