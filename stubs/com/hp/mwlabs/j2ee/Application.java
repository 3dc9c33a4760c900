// Stand-in for HP's J2EE server: the enterprise application a module belongs to.
package com.hp.mwlabs.j2ee;

public class Application
{
    private String m_name;
    private String m_id;

    public Application(String name, String id)
    {
        m_name = name;
        m_id = id;
    }

    public String getName()
    {
        return m_name;
    }

    public String getId()
    {
        return m_id;
    }
}
