// Stand-in for HP's common library: IllegalStateException with a (class, key, args) message.
package com.hp.mw.common.lang;

import com.hp.mw.common.util.ResourceManager;

public class LocalizedIllegalStateException extends IllegalStateException
{
    public LocalizedIllegalStateException(String cls, String key, Object... args)
    {
        super(ResourceManager.format(cls, key, args));
        ResourceManager.initCause(this, args);
    }
}
