// Stand-in for HP's service kernel (CSF) API: the holder of a service's state.
package com.hp.mw.csf;

public interface StateProvider
{
    Object getState();
}
