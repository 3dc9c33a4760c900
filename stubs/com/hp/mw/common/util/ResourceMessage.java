// Stand-in for HP's common library: a message given by (class, id).
package com.hp.mw.common.util;

public class ResourceMessage
{
    private final String m_class;

    private final int m_id;

    public ResourceMessage(String cls, int id)
    {
        m_class = cls;
        m_id = id;
    }

    public String toString()
    {
        return ResourceManager.format(m_class, m_id, null);
    }
}
