// Stand-in for HP's J2EE server: the enterprise application a module belongs to.
package com.hp.mwlabs.j2ee;

public class Application
{
    public Application(String name, String id)
    {
    }
}
