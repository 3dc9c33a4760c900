// Stand-in for HP's common library: log levels, mapped to java.util.logging levels.
package com.hp.mw.common.util.logging;

import java.util.logging.Level;

public final class LogLevel
{
    private final Level m_level;

    LogLevel(Level level)
    {
        m_level = level;
    }

    Level getLevel()
    {
        return m_level;
    }
}
