// Stand-in for HP's service kernel (CSF) API: a service that rereads its configuration.
package com.hp.mw.csf;

public interface Reconfigurable
{
    void reconfigureService();
}
