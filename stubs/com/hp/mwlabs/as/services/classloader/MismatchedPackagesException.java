// Stand-in for HP's application server: an application asks for optional packages that differ from its loader's.
package com.hp.mwlabs.as.services.classloader;

import com.hp.mw.common.lang.LocalizedException;

public class MismatchedPackagesException extends LocalizedException
{
    public MismatchedPackagesException(String cls, String key, Object... args)
    {
        super(cls, key, args);
    }
}
