// Stand-in for HP's common library: the log levels.
package com.hp.mw.common.util.logging;

import java.util.logging.Level;

public interface LogConstants
{
    LogLevel LOG_LEVEL_DEBUG = new LogLevel(Level.FINE);

    LogLevel LOG_LEVEL_INFO = new LogLevel(Level.INFO);

    LogLevel LOG_LEVEL_WARNING = new LogLevel(Level.WARNING);

    LogLevel LOG_LEVEL_ERROR = new LogLevel(Level.SEVERE);
}
