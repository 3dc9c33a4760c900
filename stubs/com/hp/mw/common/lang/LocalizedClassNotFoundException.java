// Stand-in for HP's common library: ClassNotFoundException with a (class, key, args) message.
package com.hp.mw.common.lang;

import com.hp.mw.common.util.ResourceManager;

public class LocalizedClassNotFoundException extends ClassNotFoundException
{
    public static final String CLASS = LocalizedClassNotFoundException.class.getName();

    public LocalizedClassNotFoundException(String cls, int key, Object... args)
    {
        super(ResourceManager.format(cls, key, args), ResourceManager.getThrowable(args));
    }
}
