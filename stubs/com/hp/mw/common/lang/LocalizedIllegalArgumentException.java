// Stand-in for HP's common library: IllegalArgumentException with a (class, key, args) message.
package com.hp.mw.common.lang;

import com.hp.mw.common.util.ResourceManager;

public class LocalizedIllegalArgumentException extends IllegalArgumentException
{
    public static final String CLASS = LocalizedIllegalArgumentException.class.getName();

    public LocalizedIllegalArgumentException(String cls, String key, Object... args)
    {
        super(ResourceManager.format(cls, key, args));
        ResourceManager.initCause(this, args);
    }

    public LocalizedIllegalArgumentException(String cls, int key, Object... args)
    {
        super(ResourceManager.format(cls, key, args));
        ResourceManager.initCause(this, args);
    }
}
