/*
 * Keeps named attributes in a Hashtable that is created only on the first setAttribute call, so
 * every read method first checks for a missing table. In that case it answers null, an empty
 * enumeration or an empty array. Name listings come from the table's keys, or from a single shared
 * EmptyEnumeration while no table exists. removeAllAttributes empties the table but keeps it, so
 * later writes reuse it.
 */
package com.hp.mwlabs.j2ee.containers.servlet;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

public class BasicAttributes implements Serializable {

    public final static String CLASS = BasicAttributes.class.getName();

    /**
     * Standard thread-safe empty enumeration
     */
    private static Enumeration s_emptyEnumeration = null;

    // ------------------------------------------------------------------------
    // Attributes
    // ------------------------------------------------------------------------
    private Hashtable m_attributes = null;

    /**
     * Constructor for BasicAttributes.
     */
    public BasicAttributes() {
        super();
    }

    // ------------------------------------------------------------------------
    // Statics
    // ------------------------------------------------------------------------

    /**
     * Get an empty enumeration.
     * 
     * @return Enumeration
     */
    public static Enumeration getEmptyEnumeration() {
        // Locks on the CLASS string so that concurrent first calls create only one instance.
        synchronized(CLASS) {
            if (s_emptyEnumeration == null) {
                s_emptyEnumeration = new EmptyEnumeration();
            }
        }

        return s_emptyEnumeration;
    }

    public Object getAttribute(String name) {
        return (m_attributes != null ? m_attributes.get(name) : null);
    }

    public Enumeration getAttributeNames() {
        return (m_attributes != null ? m_attributes.keys() : getEmptyEnumeration());
    }

    /**
     * Copies the keys into a Vector and then into an array, casting each to String; with no table
     * or no keys it returns a zero-length array rather than null. For example, attributes a and b
     * give a two-element array in the table's key order.
     */
    public String[] getAttributeNamesAsArray() {
        String[] names = null;

        if (m_attributes != null) {
            Enumeration e = getAttributeNames();

            if (e.hasMoreElements()) {
                Vector namesVector = new Vector();
                while (e.hasMoreElements()) {
                    namesVector.add(e.nextElement());
                }

                names = new String[namesVector.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = (String) namesVector.get(i);
                }
            } else {
                names = new String[0];
            }
        } else {
            names = new String[0];
        }

        return names;
    }

    public Object removeAttribute(String name) {
        return (m_attributes != null ? m_attributes.remove(name) : null);
    }

    public void removeAllAttributes() {
        if (m_attributes != null) {
            m_attributes.clear();
        }
    }

    public Object setAttribute(String name, Object value) {
        // The lock covers only the lazy creation, so two first callers cannot each install a
        // separate table and lose a value.
        synchronized(this) {
            if (m_attributes == null) {
                m_attributes = new Hashtable();
            }
        }

        // Returns the previous value for the name, or null if there was none; Hashtable.put
        // rejects a null name or value with NullPointerException.
        return m_attributes.put(name, value);
    }

    // ------------------------------------------------------------------------
    // Protected Implementation
    // ------------------------------------------------------------------------

    protected Hashtable getAttributeStore() {
        return m_attributes;
    }

    // ------------------------------------------------------------------------
    // Object Overrides
    // ------------------------------------------------------------------------

    public String toString() {
        return getClass().getName() + "[attributes=" + getAttributeStore() + "]";
    }

    public static class EmptyEnumeration implements Enumeration {

        /**
         * Constructor of EmptyEnumeration.
         */
        public EmptyEnumeration() {
            super();
        }

        /**
         * Answer with false.
         * 
         * @return boolean
         */
        public boolean hasMoreElements() {
            return false;
        }

        /**
         * Throw a java.util.NoSuchElementException
         * 
         * @return Object
         */
        public Object nextElement() {
            throw new NoSuchElementException();
        }

    }

}
