// Stand-in for HP's service kernel (CSF) API: what the kernel offers to a service.
package com.hp.mw.csf;

import com.hp.mw.common.util.logging.LogChannel;

public interface ServiceContext
{
    LogChannel getLogChannel();

    Configuration cloneConfiguration();

    Object acquireService(Class type, long timeout, Object selector) throws ServiceException;

    Object acquireService(String name) throws ServiceException;

    void releaseService(Object service);

    AccessManager getAccessManager();

    String getFullName();

    Object getAgent();

    Kernel getKernel();

    ConfigurationManager getConfigurationManager();
}
