// Stand-in for HP's application server: the per-request property bag (null values allowed).
package com.hp.mwlabs.as;

import com.hp.mw.as.RequestContext;

import java.util.HashMap;

public class RequestContextImpl implements RequestContext
{
    private final HashMap m_properties = new HashMap();

    public Object getProperty(String key)
    {
        return m_properties.get(key);
    }

    public void setProperty(String key, Object value)
    {
        m_properties.put(key, value);
    }

    public boolean hasProperty(String key)
    {
        return m_properties.containsKey(key);
    }

    public void removeProperty(String key)
    {
        m_properties.remove(key);
    }
}
