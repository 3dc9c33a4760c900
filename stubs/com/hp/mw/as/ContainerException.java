// Stand-in for HP's application server API: the failure of a container call.
package com.hp.mw.as;

import com.hp.mw.common.lang.LocalizedException;

public class ContainerException extends LocalizedException
{
    public ContainerException(String cls, String key, Object... args)
    {
        super(cls, key, args);
    }
}
