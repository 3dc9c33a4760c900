// Stand-in for HP's application server API: an event about a stored session.
package com.hp.mw.as.session;

import java.util.EventObject;

public class SessionEvent extends EventObject
{
    public SessionEvent(SessionInfo source)
    {
        super(source);
    }
}
