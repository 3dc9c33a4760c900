package com.hp.mwlabs.j2ee.containers.servlet.dd;

import com.hp.mw.common.lang.LocalizedIllegalArgumentException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The KeyedStore class stores keyed objects of a given class by their
 * keys and keeps the order in which they were stored.
 */
public class KeyedStore
	extends AbstractDeploymentEntity
{
	/**
	 * The table gives lookup by key, and the vector keeps insertion order. Every mutation changes
	 * both under the lock on the table, so they hold the same objects.
	 */
	public static final String CLASS = KeyedStore.class.getName();
	private Class m_objectClass;
	private Hashtable m_storeTable;
	private Vector m_storeSequence;
	/**
	 * This public constructor creates a keyed object store.
	 * @param objectClass the class of objects stored within this store.
	 * @param deploymentDescriptor the parent deployment descriptor or null
	 */
	public KeyedStore(Class objectClass, DeploymentDescriptor deploymentDescriptor) {
		super(deploymentDescriptor);
		m_objectClass = objectClass;
		m_storeTable = new Hashtable();
		m_storeSequence = new Vector();
	}
	/**
	 * This public constructor creates a keyed object store without a
	 * parent deployment descriptor.
	 * @param objectClass the class of objects stored within this store.
	 */
	public KeyedStore(Class objectClass) {
		this(objectClass, null);
	}
	/**
	 * This protected method returns the class of objects that can be
	 * stored in this keyed store object.
	 * @return the class of objects that should be stored in this store.
	 */
	protected Class getObjectClass() {
		return m_objectClass;
	}
	/**
	 * This protected method returns the maintained table of keyed objects.
	 * @return the maintained table of keyed objects.
	 */
	protected Hashtable getStoreTable() {
		return m_storeTable;
	}
	/**
	 * This protected method returns the vector representing the sequence
	 * in which keyed objects were stored in the table.
	 * @return the vector representing the sequence in which keyed objects
	 * were stored in the table.
	 */
	protected Vector getStoreSequence() {
		return m_storeSequence;
	}
	/**
	 * This public method stores a given entry in this store.
	 * @param object the keyed object to be stored
	 * @throws LocalizedIllegalArgumentException is thrown if the supplied
	 * object is not an instance of the class supported by this keyed store
	 */
	public void put(KeyedObject object) {
		// A null object throws NullPointerException here, before the class check.
		if (getObjectClass().isAssignableFrom(object.getClass())) {
			String key = object.getKey();
			synchronized (m_storeTable) {
				// Removing any entry under the same key first keeps the table and the sequence in
				// step. The replacing object is then appended, so a replacement moves to the end
				// of the order.
				remove(key);
				// Hashtable rejects null keys, so an object whose key is null cannot be stored.
				m_storeTable.put(key, object);
				m_storeSequence.add(object);
			}
		} else {
			// A wrong object class always throws, and the store is left unchanged.
			throw new LocalizedIllegalArgumentException(
				LocalizedIllegalArgumentException.CLASS,
				2,
				"keyedObject");
		}
	}
	/**
	 * This public method returns the keyed object stored under the given
	 * key.
	 * @param key the key under which the keyed object is stored
	 */
	public KeyedObject get(String key) {
		return (KeyedObject)m_storeTable.get(key);
	}
	/**
	 * This public method removes an object from the store.
	 * @param keyedObject the keyed object to be removed from this store.
	 */
	public void remove(KeyedObject keyedObject) {
		synchronized (m_storeTable) {
			// Membership is tested against the sequence with equals, and the table entry is
			// removed by the object's current key.
			if (m_storeSequence.contains(keyedObject)) {
				m_storeTable.remove(keyedObject.getKey());
				m_storeSequence.remove(keyedObject);
			}
		}
	}
	/**
	 * This public method removes the object associated with a given key from
	 * the store.
	 * @param key the key for which the object should be removed
	 */
	public void remove(String key) {
		synchronized (m_storeTable) {
			// A null key throws NullPointerException from the Hashtable lookup. An absent key
			// leaves the store unchanged.
			KeyedObject object = get(key);
			if (object != null) {
				m_storeTable.remove(key);
				m_storeSequence.remove(object);
			}
		}
	}
	/**
	 * This public method removes all objects from the store.
	 */
	public void clear() {
		synchronized (m_storeTable) {
			m_storeTable.clear();
			m_storeSequence.clear();
		}
	}
	/**
	 * This public method checks to see if some object is stored under a
	 * particular key.
	 * @param key the key to be searched
	 * @return <code>true</code> if an object is stored under the supplied
	 * key, <code>false</code> otherwise
	 */
	public boolean has(String key) {
		// Like get, this throws for a null key because the backing table is a Hashtable.
		return m_storeTable.containsKey(key);
	}
	/**
	 * This public method checks to see if a given object is contained within
	 * the store.
	 * @param object the object to be searched
	 * @return <code>true</code> if the object is contained in the store,
	 * <code>false</code> otherwise
	 */
	public boolean has(KeyedObject object) {
		return m_storeSequence.contains(object);
	}
	/**
	 * This public method returns an enumeration of keys, in the order they
	 * have been stored.
	 * @return an enumeration of keys, in the order they have been stored
	 */
	public Enumeration keys() {
		// The keys are read from the stored objects at call time, not from the table. The result
		// is a snapshot that later puts and removes do not change.
		Vector keys = new Vector();
		for (Enumeration e = elements(); e.hasMoreElements(); ) {
			keys.add(((KeyedObject)e.nextElement()).getKey());
		}
		return keys.elements();
	}
	/**
	 * This public method returns an enumeration of objects, in the order they
	 * have been stored.
	 * @return an enumeration of objects, in the order they have been stored
	 */
	public Enumeration elements() {
		// This is the live sequence's enumeration, so its order matches the put order after any
		// replacements.
		return m_storeSequence.elements();
	}
	/**
	 * This public method returns a count of the number of objects in the 
	 * store.
	 * @return the number of objects in the store
	 */
	public int size() {
		// The table and the sequence hold the same entries, so either gives this count.
		return m_storeTable.size();
	}
	/**
	 * This public method returns a string representation of this object.
	 * @return a string representation of this object
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer(getClass().getName());
		buffer.append("[deploymentDescriptor=");
		buffer.append(getDeploymentDescriptor());
		buffer.append(", objectClass=");
		buffer.append(getObjectClass());
		buffer.append(", storeTable=");
		buffer.append(getStoreTable());
		buffer.append(", storeSequence=");
		buffer.append(getStoreSequence());
		buffer.append("]");
		return buffer.toString();
	}
}
