// Stand-in for HP's application server API: the owner of sessions (a web application).
package com.hp.mw.as.session;

public interface SessionOwner
{
    String getOwnerName();

    String getOwnerInstanceId();

    ClassLoader getOwnerClassLoader();
}
