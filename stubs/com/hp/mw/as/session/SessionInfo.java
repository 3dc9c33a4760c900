// Stand-in for HP's application server API: a stored session (times in ms).
package com.hp.mw.as.session;

public interface SessionInfo
{
    String getId();

    Object getSessionObject();

    void setSessionObject(Object sessionObject);

    long getLastAccessTime();

    long getMaxIdleTime();

    void setMaxIdleTime(long maxIdleTime);

    long getIdleTimeout();

    long getLifeTimeout();
}
