// Stand-in for HP's service kernel (CSF) API: the installer of the server's security back end.
package com.hp.mw.csf;

import com.hp.mw.security.AccessProvider;

public interface AccessManager
{
    void register(AccessProvider provider);

    void unregister();
}
