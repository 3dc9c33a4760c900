// Stand-in for HP's service kernel (CSF) API: a change applied to a configuration.
package com.hp.mw.csf;

public interface ConfigurationModifier
{
    boolean modifyConfiguration(Configuration oldConfiguration) throws ConfigurationException;
}
