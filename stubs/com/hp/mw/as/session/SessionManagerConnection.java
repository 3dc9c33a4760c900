// Stand-in for HP's application server API: a session owner's connection to the session store.
package com.hp.mw.as.session;

public interface SessionManagerConnection
{
    String createSessionId();

    SessionInfo createSessionInfo(String id, Object sessionObject);

    SessionInfo createSessionInfo(Object sessionObject);

    SessionInfo getSession(String id) throws SessionManagerException;

    void addSession(SessionInfo info) throws SessionManagerException;

    void updateSession(SessionInfo info, Object sessionObject) throws SessionManagerException;

    void invalidateSession(SessionInfo info) throws SessionManagerException;
}
