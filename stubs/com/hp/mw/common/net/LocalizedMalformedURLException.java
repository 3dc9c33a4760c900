// Stand-in for HP's common library: MalformedURLException with a (class, key, args) message.
package com.hp.mw.common.net;

import com.hp.mw.common.util.ResourceManager;

import java.net.MalformedURLException;

public class LocalizedMalformedURLException extends MalformedURLException
{
    public static final String CLASS = LocalizedMalformedURLException.class.getName();

    public LocalizedMalformedURLException(String cls, int key, Object... args)
    {
        super(ResourceManager.format(cls, key, args));
        ResourceManager.initCause(this, args);
    }
}
