// Stand-in for HP's security service API: the application's roles for a resource.
package com.hp.mw.security;

public interface RoleCallback
{
    String[] getRoles(Object resource);
}
