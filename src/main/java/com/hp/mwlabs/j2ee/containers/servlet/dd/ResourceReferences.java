/*
 * Keyed collection of resource-ref entries on top of KeyedStore, with ResourceReference as the
 * element class. Its methods rename inherited put, get, has, keys and elements calls with typed
 * signatures; each entry's getKey returns its resource ref name.
 */
package com.hp.mwlabs.j2ee.containers.servlet.dd;

import java.util.Enumeration;

public class ResourceReferences extends KeyedStore {

	public final static String CLASS = ResourceReferences.class.getName();

	/**
	 * Constructor
	 */
	public ResourceReferences(DeploymentDescriptor deploymentDescriptor) {
		super(ResourceReference.class, deploymentDescriptor);
	}

	/**
	 * Factory method defined to ensure that ResourceReferences can create ResourceReference instances for their own (causal)
	 * subordinates
	 */
	public ResourceReference createResourceReference() {
		// Creates an unattached entry bound to the same deployment descriptor; it joins the store
		// only when passed to putResourceReference.
		return new ResourceReference(getDeploymentDescriptor());
	}

	/**
	 * ("resource-ref")
	 */
	public void putResourceReference(ResourceReference resourceReference) {
		put(resourceReference);
	}

	/**
	 * ("resource-ref")
	 */
	public ResourceReference getResourceReference(String sName) {
		return (ResourceReference) get(sName);
	}

	/**
	 * ("resource-ref")
	 */
	public boolean hasResourceReference(String sName) {
		return has(sName);
	}

	/**
	 * ("resource-ref")
	 */
	public boolean hasResourceReference(ResourceReference resourceReference) {
		return has(resourceReference);
	}

	/**
	 * ("resource-ref")
	 */
	public Enumeration getResourceReferenceNames() {
		return keys();
	}

	/**
	 * ("resource-ref")
	 */
	public Enumeration getResourceReferences() {
		return elements();
	}
}
