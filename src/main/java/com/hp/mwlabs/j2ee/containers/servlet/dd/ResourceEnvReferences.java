/*
 * Keyed collection of resource-env-ref entries, built on KeyedStore with ResourceEnvReference
 * given as its element class. Each method wraps one inherited store call (put, get, has, keys or
 * elements), adding only a typed signature or a cast. Key matching and the handling of repeated
 * names are therefore whatever KeyedStore does.
 */
package com.hp.mwlabs.j2ee.containers.servlet.dd;

import java.util.Enumeration;

public class ResourceEnvReferences extends KeyedStore {

	public final static String CLASS = ResourceEnvReferences.class.getName();

	/**
	 * Constructor
	 */
	public ResourceEnvReferences(DeploymentDescriptor deploymentDescriptor) {
		super(ResourceEnvReference.class, deploymentDescriptor);
	}

	/**
	 * Factory method defined to ensure that ResourceEnvReferences can create ResourceEnvReference instances for their own (causal)
	 * subordinates
	 */
	public ResourceEnvReference createResourceEnvReference() {
		// The new entry shares this store's deployment descriptor but is not added to the store;
		// call putResourceEnvReference to add it, typically after its name is set.
		return new ResourceEnvReference(getDeploymentDescriptor());
	}

	/**
	 * ("resource-env-ref")
	 */
	public void putResourceEnvReference(ResourceEnvReference resourceEnvReference) {
		put(resourceEnvReference);
	}

	/**
	 * ("resource-env-ref")
	 */
	public ResourceEnvReference getResourceEnvReference(String sName) {
		// The cast relies on the store holding ResourceEnvReference objects, the element class
		// passed to the superclass constructor.
		return (ResourceEnvReference) get(sName);
	}

	/**
	 * ("resource-env-ref")
	 */
	public boolean hasResourceEnvReference(String sName) {
		return has(sName);
	}

	/**
	 * ("resource-env-ref")
	 */
	public boolean hasResourceEnvReference(ResourceEnvReference resourceEnvReference) {
		return has(resourceEnvReference);
	}

	/**
	 * ("resource-env-ref")
	 */
	public Enumeration getResourceEnvReferenceNames() {
		return keys();
	}

	/**
	 * ("resource-env-ref")
	 */
	public Enumeration getResourceEnvReferences() {
		return elements();
	}
}
