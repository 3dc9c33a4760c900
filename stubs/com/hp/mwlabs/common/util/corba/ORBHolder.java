// Stand-in for HP's common library: holder of the server's CORBA ORB (there is none on this JDK).
package com.hp.mwlabs.common.util.corba;

public final class ORBHolder
{
    private ORBHolder()
    {
    }

    /** Always null: the JDK has no CORBA, and the stand-in server no ORB. */
    public static Object getORB()
    {
        return null;
    }
}
