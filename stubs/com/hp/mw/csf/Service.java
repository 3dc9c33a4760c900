// Stand-in for HP's service kernel (CSF) API: the life cycle of a kernel service.
package com.hp.mw.csf;

public interface Service
{
    void setServiceContext(ServiceContext context);

    void initializeService() throws ServiceException;

    void destroyService() throws ServiceException;
}
