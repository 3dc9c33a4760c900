// Stand-in for HP's common library: a named log channel on java.util.logging.
package com.hp.mw.common.util.logging;

import com.hp.mw.common.util.ResourceManager;

import java.util.logging.Logger;

public class LogChannel
{
    private final Logger m_logger;

    public LogChannel(String name)
    {
        m_logger = Logger.getLogger(name);
    }

    public String getName()
    {
        return m_logger.getName();
    }

    public void log(LogLevel level, String text)
    {
        m_logger.log(level.getLevel(), text);
    }

    public void log(LogLevel level, Throwable t)
    {
        m_logger.log(level.getLevel(), String.valueOf(t), t);
    }

    public void log(LogLevel level, String key, Throwable t)
    {
        m_logger.log(level.getLevel(), key, t);
    }

    /** Logs the message (cls, key, args), with the first Throwable among args. */
    public void log(LogLevel level, String cls, String key, Object... args)
    {
        logMessage(level, cls, key, args);
    }

    public void log(LogLevel level, String cls, int key, Object... args)
    {
        logMessage(level, cls, key, args);
    }

    public void debug(String cls, String key, Object... args)
    {
        logMessage(LogConstants.LOG_LEVEL_DEBUG, cls, key, args);
    }

    public void error(String cls, String key, Object... args)
    {
        logMessage(LogConstants.LOG_LEVEL_ERROR, cls, key, args);
    }

    private void logMessage(LogLevel level, String cls, Object key, Object[] args)
    {
        if (m_logger.isLoggable(level.getLevel()))
        {
            m_logger.logp(level.getLevel(), cls, null, ResourceManager.format(cls, key, args), ResourceManager.getThrowable(args));
        }
    }
}
