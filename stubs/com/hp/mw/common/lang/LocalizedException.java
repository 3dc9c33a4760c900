// Stand-in for HP's common library: checked exception with a (class, key, args) message.
package com.hp.mw.common.lang;

import com.hp.mw.common.util.ResourceManager;

public class LocalizedException extends Exception
{
    public LocalizedException(String cls, String key, Object... args)
    {
        super(ResourceManager.format(cls, key, args));
        ResourceManager.initCause(this, args);
    }

    public LocalizedException(String cls, int key, Object... args)
    {
        super(ResourceManager.format(cls, key, args));
        ResourceManager.initCause(this, args);
    }
}
