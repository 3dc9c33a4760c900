// Stand-in for HP's service kernel (CSF) API: the receiver of changes to a watched configuration.
package com.hp.mw.csf;

public interface ConfigurationListener
{
    void configurationModified(Configuration config, Object key);
}
