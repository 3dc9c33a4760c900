// Stand-in for HP's common library: hands out one log channel per name.
package com.hp.mw.common.util.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LogChannelFactory
{
    private static final Map<String, LogChannel> s_channels = new ConcurrentHashMap<>();

    private LogChannelFactory()
    {
    }

    /** The root channel. */
    public static LogChannel getChannel()
    {
        return getChannel("");
    }

    public static LogChannel getChannel(String name)
    {
        return s_channels.computeIfAbsent(name, LogChannel::new);
    }
}
