package com.hp.mwlabs.j2ee.containers.servlet.dd;

import java.util.Enumeration;

/**
 * The ListenerDescriptors class is an object store for listeners defined
 * by a web application deployment descriptor.
 */
public class ListenerDescriptors
	extends KeyedStore
{
	public static final String CLASS = ListenerDescriptors.class.getName();
	/**
	 * This public constructor creates a listener descriptors instance that
	 * will be associated with the supplied deployment descriptor.
	 * @param deploymentDescriptor the parent deployment descriptor or null
	 */
	public ListenerDescriptors(DeploymentDescriptor deploymentDescriptor) {
		// Only ListenerDescriptor instances, including subclasses, are accepted by put.
		super(ListenerDescriptor.class, deploymentDescriptor);
	}
	/**
	 * This public method creates a new listener descriptor bound to the
	 * deployment descriptor on which this store exists.
	 * @return a new listener descriptor bound to this object store's
	 * deployment descriptor
	 */
	public ListenerDescriptor createListenerDescriptor() {
		// The new descriptor is not added to this store; putListenerDescriptor must be called for
		// that.
		return new ListenerDescriptor(getDeploymentDescriptor());
	}
	/**
	 * This public method adds an listener descriptor to the store.
	 * @param listenerDescriptor the listener descriptor to be added
	 */
	public void putListenerDescriptor(ListenerDescriptor listenerDescriptor) {
		// A descriptor for a class that is already present replaces the earlier one and moves to
		// the end of the order.
		put(listenerDescriptor);
	}
	/**
	 * This public method locates the listener descriptor stored for the
	 * given listener class name.
	 * @param className the class name of the listener
	 * @return the listener descriptor stored for the given listener class
	 * name or null
	 */
	public ListenerDescriptor getListenerDescriptor(String className) {
		return (ListenerDescriptor)get(className);
	}
	/**
	 * This public method tests for the existence of a listener descriptor
	 * for the given class name.
	 * @param className the class name of the listener
	 * @return <code>true</code> if a descriptor is stored for the given
	 * class name, <code>false</code> otherwise
	 */
	public boolean hasListenerDescriptor(String className) {
		// This looks the class name up as a key in the table.
		return has(className);
	}
	/**
	 * This public method tests for the existence of a listener descriptor
	 * in this store.
	 * @param listenerDescriptor the listener descriptor to be tested
	 * @return <code>true</code> if the supplied listener descriptor exists
	 * in this store, <code>false</code> otherswise
	 */
	public boolean hasListenerDescriptor(ListenerDescriptor listenerDescriptor) {
		// This tests the sequence by equals, rather than looking up the descriptor's key.
		return has(listenerDescriptor);
	}
	/**
	 * This public method returns an enumeration of the listener descriptor
	 * class names stored in this store.
	 * @return an enumeration of listener descriptor class names
	 */
	public Enumeration getListenerDescriptorClassNames() {
		// The class names come back in the order in which the descriptors were stored.
		return keys();
	}
	/**
	 * This public method returns an enumeration of the listener descriptors
	 * stored in this store.
	 * @return an enumeration of listener descriptors
	 */
	public Enumeration getListenerDescriptors() {
		return elements();
	}
}
