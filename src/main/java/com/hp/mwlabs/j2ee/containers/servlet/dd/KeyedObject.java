package com.hp.mwlabs.j2ee.containers.servlet.dd;

/**
 * This interface specifies the methods that an object capable of being
 * stored in an instance of the KeyedStore class must define.
 */
public interface KeyedObject {
	/**
	 * This public interface returns the key under which this object should
	 * be stored in a KeyedStore instance.  This key must be unique within
	 * a store.
	 * @return the key for this object
	 */
	public String getKey();
}
