// Stand-in for HP's common library: an object for an object pool and how many may use it at once.
package com.hp.mwlabs.common.util.objectpool;

public class DefaultObjectDescription implements ObjectDescription
{
    private final Object m_object;

    private final int m_useCount;

    /** useCount: how many may use the object at once, -1 for any number; name, key and timeout are not needed here. */
    public DefaultObjectDescription(Object object, String name, Object key, int useCount, long timeout)
    {
        m_object = object;
        m_useCount = useCount;
    }

    public Object getObject()
    {
        return m_object;
    }

    public int getUseCount()
    {
        return m_useCount;
    }
}
