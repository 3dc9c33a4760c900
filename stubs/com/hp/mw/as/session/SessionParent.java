// Stand-in for HP's application server API: the single sign-on session that links each application's session.
package com.hp.mw.as.session;

public interface SessionParent
{
    String getIdentifier();

    void setIdentifier(String identifier);

    String getChildSession(SessionOwner owner);

    void addChildSession(SessionOwner owner, String childSessionId);

    Object get(Object key);

    Object put(Object key, Object value);
}
