// Stand-in for HP's application server API: the identity of a session and its owner.
package com.hp.mw.as.session;

import java.io.Serializable;

public interface SessionIdentifier extends Serializable
{
    boolean isOwnedBy(SessionOwner owner);
}
