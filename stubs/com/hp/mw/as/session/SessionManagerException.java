// Stand-in for HP's application server API: the failure of a session store call.
package com.hp.mw.as.session;

import com.hp.mw.common.lang.LocalizedException;

public class SessionManagerException extends LocalizedException
{
    public SessionManagerException(String cls, String key, Object... args)
    {
        super(cls, key, args);
    }
}
