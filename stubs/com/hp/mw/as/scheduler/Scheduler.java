// Stand-in for HP's application server API: the scheduler service.
package com.hp.mw.as.scheduler;

import java.util.TimerTask;

public interface Scheduler
{
    TimerTask schedule(Runnable task, long delay, long period);
}
