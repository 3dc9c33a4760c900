// Stand-in for HP's application server API: the container entry point that the HTTP front end calls per request.
package com.hp.mw.as;

public interface Container
{
    boolean processRequest(RequestContext request, ResponseContext response)
        throws ContainerException;
}
