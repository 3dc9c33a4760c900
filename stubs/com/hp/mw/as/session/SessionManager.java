// Stand-in for HP's application server API: the HTTP session store service.
package com.hp.mw.as.session;

public interface SessionManager
{
    SessionManagerConnection getConnection(SessionOwner owner) throws SessionManagerException;
}
