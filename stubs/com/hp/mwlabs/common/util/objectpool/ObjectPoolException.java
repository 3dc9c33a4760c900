// Stand-in for HP's common library: failure of an object pool, wrapping its root cause.
package com.hp.mwlabs.common.util.objectpool;

import com.hp.mw.common.lang.LocalizedException;
import com.hp.mw.common.lang.WrapperException;

public class ObjectPoolException extends LocalizedException implements WrapperException
{
    public ObjectPoolException(String cls, String key, Object... args)
    {
        super(cls, key, args);
    }

    public ObjectPoolException(String cls, String key, Throwable rootCause, Object... args)
    {
        super(cls, key, args);
        if (getCause() == null)
        {
            initCause(rootCause);
        }
    }

    public Throwable getRootCause()
    {
        return getCause();
    }
}
