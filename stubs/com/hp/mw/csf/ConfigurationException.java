// Stand-in for HP's service kernel (CSF) API: the failure to read or change a configuration.
package com.hp.mw.csf;

import com.hp.mw.common.lang.LocalizedException;

public class ConfigurationException extends LocalizedException
{
    public ConfigurationException(String cls, String key, Object... args)
    {
        super(cls, key, args);
    }
}
