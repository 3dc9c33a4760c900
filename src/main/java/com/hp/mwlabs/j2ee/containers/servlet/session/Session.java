package com.hp.mwlabs.j2ee.containers.servlet.session;

import com.hp.mw.as.session.SessionIdentifier;

import java.io.Serializable;

/**
 * Common interface to all user session type (sticky etc..).
 */
public interface Session extends Serializable {

    /**
     * Gets the identifier for this session.
     */
    public SessionIdentifier getSessionIdentifier();

    /**
     * Invalidates this session.
     */
    public void invalidate();

    /**
     * Tests if this session is valid.
     */
    public boolean isValid();

    /**
     * Tests if this session is distributable.
     */
    public boolean isDistributable();

    /**
     * Sets the dirty flag for this session.
     */
    public void setDirty(boolean dirty);

    /**
     * Gets the dirty flag value for this session.
     */
    public boolean isDirty();

    /**
     * Gets the expiration time as a long value. This time is defined as an
     * implementation dependant attribute of this session.
     */
    public abstract long getExpirationTime();

    /**
     * Tests if this session has expired.
     */
    public abstract boolean hasExpired();

}
