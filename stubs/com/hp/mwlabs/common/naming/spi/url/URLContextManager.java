// Stand-in for HP's common library: hands out the current provider's context for one URL scheme.
package com.hp.mwlabs.common.naming.spi.url;

import com.hp.mw.common.lang.ThreadContextManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class URLContextManager
{
    private final String m_scheme;

    private final Map<URLContextProvider, URLContextAdapter> m_adapters = new ConcurrentHashMap<>();

    public URLContextManager(String scheme)
    {
        m_scheme = scheme;
    }

    public String getScheme()
    {
        return m_scheme;
    }

    /** The context of the thread's provider (ThreadContextManager property URLContextProvider.PROPERTY_NAME), or null. */
    public URLContextAdapter getURLContext()
    {
        URLContextProvider provider = (URLContextProvider)ThreadContextManager.getContextProperty(URLContextProvider.PROPERTY_NAME, null);
        if (provider == null)
        {
            return null;
        }
        URLContextAdapter adapter = m_adapters.get(provider);
        if (adapter == null)
        {
            adapter = provider.getAdapter(this);
            if (adapter != null)
            {
                m_adapters.put(provider, adapter);
            }
        }
        return adapter;
    }

    /** Forgets the context of provider. */
    public void removeURLContext(URLContextProvider provider)
    {
        m_adapters.remove(provider);
    }
}
