// Stand-in for HP's application server API: the single sign-on parent session, with its children and shared values.
package com.hp.mw.as.session;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Vector;

public class BasicSessionParent implements SessionParent, Serializable
{
    private String m_identifier;
    // owner name -> child session id (owners themselves do not survive serialization)
    private final HashMap m_children = new HashMap();
    private final HashMap m_values = new HashMap();

    public synchronized String getIdentifier()
    {
        return m_identifier;
    }

    public synchronized void setIdentifier(String identifier)
    {
        m_identifier = identifier;
    }

    public synchronized String getChildSession(SessionOwner owner)
    {
        return (String)m_children.get(owner.getOwnerName());
    }

    public synchronized void addChildSession(SessionOwner owner, String childSessionId)
    {
        m_children.put(owner.getOwnerName(), childSessionId);
    }

    public synchronized void removeChildSession(SessionOwner owner)
    {
        m_children.remove(owner.getOwnerName());
    }

    /** The child session ids. */
    public synchronized java.util.Enumeration getChildren()
    {
        return new Vector(m_children.values()).elements();
    }

    public synchronized Object get(Object key)
    {
        return m_values.get(key);
    }

    public synchronized Object put(Object key, Object value)
    {
        return m_values.put(key, value);
    }
}
