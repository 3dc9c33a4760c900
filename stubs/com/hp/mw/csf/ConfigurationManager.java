// Stand-in for HP's service kernel (CSF) API: the watcher of configuration locations.
package com.hp.mw.csf;

import java.net.URL;

public interface ConfigurationManager
{
    void addConfigurationListener(ConfigurationListener listener, URL url, Object key, int frequency);

    void removeConfigurationListener(ConfigurationListener listener, URL url, Object key);
}
