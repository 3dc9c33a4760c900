// Stand-in for HP's J2EE server: swaps EJB stubs for serializable handles in session streams and back.
package com.hp.mwlabs.j2ee.containers.io;

/**
 * The stand-in server has no EJB container and no ORB, so a session never
 * holds an EJB stub: every object is written and read as it is.
 */
public class EJBStubReplacement
{
    public static Object getReplacement(Object obj, Object orb) throws ClassNotFoundException
    {
        return obj;
    }

    public static Object resolveReplacement(Object obj, ClassLoader loader, Object orb) throws ClassNotFoundException
    {
        return obj;
    }
}
