// Stand-in for HP's common library: a request to an object pool for an object of a key.
package com.hp.mwlabs.common.util.objectpool;

public class ObjectRequest
{
    private final Object m_key;

    public ObjectRequest(Object key)
    {
        m_key = key;
    }

    public Object getKey()
    {
        return m_key;
    }
}
