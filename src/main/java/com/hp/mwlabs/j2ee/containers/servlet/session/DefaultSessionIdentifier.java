package com.hp.mwlabs.j2ee.containers.servlet.session;

import com.hp.mw.as.session.SessionIdentifier;
import com.hp.mw.as.session.SessionOwner;
import com.hp.mw.common.util.BASE64;

import java.security.SecureRandom;

/**
 * This class holds the identifier of a <code>DefaultSession</code>. It is simply
 * composed of a name which is the unique logical name of the owner of this
 * session (i.e. the logical name of the servlet or command bean instance) and of
 * an extra system unique string.
 * 
 */
public class DefaultSessionIdentifier implements SessionIdentifier {
    public static final String CLASS = DefaultSessionIdentifier.class.getName();

    /**
     * Source of the random part of generated ids.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Logical name of the owner of this session. If not null and not empty, this
     * must unique within the enterprise application.
     */
    private String m_ownerName;

    /**
     * A string representation of this identifier. It is system unique.
     */
    private String m_id;

    /**
     * Neither argument is checked; a null id makes equals and hashCode throw a
     * NullPointerException.
     */
    public DefaultSessionIdentifier(String ownerName, String id) {
        m_ownerName = ownerName;
        m_id        = id;
    }

    /**
     * Generates a system unique id based on the owner name, the system clock (in milliseconds
     * elapsed since January 1, 1970 UTC) and a random part.
     */
    protected String createId() {
        // A null owner name is concatenated as the text "null".
        return BASE64.encode (m_ownerName + "." + System.currentTimeMillis() + "." + randomPart());
    }

    /**
     * Returns 128 random bits as a hexadecimal string.
     */
    private static String randomPart() {
        // Long.toHexString drops leading zeros, so each half is 1 to 16 digits (255 gives "ff"),
        // and the result varies in length.
        return Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
    }

    /**
     * Tests if this identifier belongs to the specified owner.
     */
    public boolean isOwnedBy(SessionOwner sessionOwner) {
        boolean owner = false;

        // An identifier with a null owner name is never owned by anyone.
        if (sessionOwner != null && m_ownerName != null) {
            owner =  m_ownerName.equals(sessionOwner.getOwnerName());
        }

        return owner;
    }

    /**
     * Compares this Object to the specified Object. The result is true if the argument is this
     * object, or if it is not null and its string representation equals this identifier's id.
     */
    public boolean equals(Object anotherObject) {
        boolean comparison = (this == anotherObject);
        if ((comparison == false) && (anotherObject != null)) {
            // Only the id is compared, and against any object's toString, so identifiers with
            // different owner names but the same id are equal.
            comparison = (m_id.equals(anotherObject.toString()));
        }

        return comparison;
    }

    /**
     * Returns the hash code of this identifier's id, so that equal identifiers hash alike.
     */
    public int hashCode() {
        return m_id.hashCode();
    }

    /**
     * Returns a string representation of this DefaultSessionIdentifier. The contents of the representation are only an
     * implementation dependent transformation of the actual identifier.
     */
    public String toString() {
        return m_id;
    }
}
