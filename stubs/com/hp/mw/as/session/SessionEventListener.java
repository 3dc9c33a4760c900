// Stand-in for HP's application server API: the receiver of a session owner's session events.
package com.hp.mw.as.session;

import java.util.EventListener;

public interface SessionEventListener extends EventListener
{
    void sessionIdleExpired(SessionEvent event);

    void sessionInvalidated(SessionEvent event);

    void sessionPassivated(SessionEvent event);

    void sessionActivated(SessionEvent event);
}
