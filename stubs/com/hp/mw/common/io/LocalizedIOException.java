// Stand-in for HP's common library: IOException with a (class, key, args) message.
package com.hp.mw.common.io;

import com.hp.mw.common.util.ResourceManager;

import java.io.IOException;

public class LocalizedIOException extends IOException
{
    public LocalizedIOException(String cls, String key, Object... args)
    {
        super(ResourceManager.format(cls, key, args));
        ResourceManager.initCause(this, args);
    }
}
