// Stand-in for HP's service kernel (CSF) API: the failure of a service call.
package com.hp.mw.csf;

import com.hp.mw.common.lang.LocalizedException;

public class ServiceException extends LocalizedException
{
    public ServiceException(String cls, String key, Object... args)
    {
        super(cls, key, args);
    }
}
