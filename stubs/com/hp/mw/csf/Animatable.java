// Stand-in for HP's service kernel (CSF) API: a service that can be started and stopped.
package com.hp.mw.csf;

public interface Animatable
{
    void startService() throws ServiceException;

    void stopService() throws ServiceException;
}
