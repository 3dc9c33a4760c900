package com.hp.mwlabs.j2ee.containers.servlet.session;

import com.hp.mw.as.session.SessionIdentifier;
import com.hp.mw.common.lang.LocalizedIllegalArgumentException;
import com.hp.mw.common.lang.LocalizedIllegalStateException;

/**
 * Abstract class common to all user session implementations.
 */
public abstract class AbstractSession implements Session {
/*
 * Static Declarations ==========================================================
 */
    public static final String CLASS = AbstractSession.class.getName();
    private static final String MESSAGE_ID_IS_NULL = "idIsNull";
    private static final String MESSAGE_NO_RESET = "noReset";
    private static final String MESSAGE_SESSION_INVALID = "sessionInvalid";

    /**
     * To indicate whether a particular instance of this class is valid or not.
     */
    private boolean m_valid = true;

    /**
     * The identifier of this session, null until assigned.
     */
    private SessionIdentifier m_sessionIdentifier = null;

    /**
     * Flags whether this session is distributable.
     */
    private boolean m_distributable = false;

    /**
     * Flags state changes.
     */
    private boolean m_dirty = false;

    /**
     * Sets the identifier for this session. The identifier can be set only once.
     */
    public void setSessionIdentifier(SessionIdentifier sessionIdentifier) {
        if (sessionIdentifier != null) {
            if (m_sessionIdentifier == null) {
                m_sessionIdentifier = sessionIdentifier;
                m_valid = true;
            }
            else {
                throw new LocalizedIllegalStateException(CLASS, MESSAGE_NO_RESET);
            }
        }
        else {
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_ID_IS_NULL);
        }
    }

    /**
     * Gets the identifier for this session.
     */
    public SessionIdentifier getSessionIdentifier() {
        return m_sessionIdentifier;
    }

    /**
     * Invalidates this session.
     */
    public void invalidate() {
        if (m_valid) {
            m_valid = false;
        }
        else {
            throw new LocalizedIllegalStateException(CLASS, MESSAGE_SESSION_INVALID);
        }
    }

    /**
     * Tests if this session is valid.
     */
    public boolean isValid() {
        return m_valid;
    }

    /**
     * Sets whether this session is distributable or not.
     */
    public void setDistributable(boolean distributable) {
        m_distributable = distributable;
    }

    /**
     * Tests if this session is distributable.
     */
    public boolean isDistributable() {
        return m_distributable;
    }

    /**
     * Sets the dirty flag for this session.
     */
    public void setDirty(boolean dirty) {
        m_dirty = dirty;
    }

    /**
     * Gets the dirty flag value for this session.
     */
    public boolean isDirty() {
        return m_dirty;
    }

    /**
     * Gets the expiration time as a long value. This time is defined as an
     * implementation dependant attribute of this session.
     */
    public abstract long getExpirationTime();

    /**
     * Tests if this session has expired.
     */
    public abstract boolean hasExpired();

    public String toString() {
        return getClass().getName();
    }
}
