// Stand-in for HP's service kernel (CSF) API: the service states.
package com.hp.mw.csf;

public interface States
{
    String STATE_RUNNING = "running";
}
