// Stand-in for HP's common library: parses command-line arguments against their definitions.
package com.hp.mw.common.util;

import com.hp.mw.common.lang.ApplicationException;

import java.util.HashMap;
import java.util.Map;

public class ArgumentProcessor
{
    public static final String CLASS = ArgumentProcessor.class.getName();

    private final Map<String, String> m_values = new HashMap<>();

    /** Parses "-name", "-name value" and "-name=value"; an unknown name or a missing required value is an error. */
    public ArgumentProcessor(Argument[] arguments, String[] args) throws ApplicationException
    {
        for (int i = 0; i < args.length; i++)
        {
            if (!args[i].startsWith("-"))
            {
                throw new ApplicationException(CLASS, "unexpectedArgument", args[i]);
            }
            String name = args[i].substring(1);
            String value = null;
            int equals = name.indexOf('=');
            if (equals >= 0)
            {
                value = name.substring(equals + 1);
                name = name.substring(0, equals);
            }
            Argument argument = null;
            for (Argument candidate : arguments)
            {
                if (candidate.getName().equals(name))
                {
                    argument = candidate;
                }
            }
            if (argument == null)
            {
                throw new ApplicationException(CLASS, "unknownArgument", name);
            }
            if (argument.hasValue() && value == null && i + 1 < args.length && !args[i + 1].startsWith("-"))
            {
                value = args[++i];
            }
            if (argument.isValueRequired() && value == null)
            {
                throw new ApplicationException(CLASS, "missingValue", name);
            }
            m_values.put(name, value);
        }
    }

    public boolean hasArgument(String name)
    {
        return m_values.containsKey(name);
    }

    public boolean hasArgumentValue(String name)
    {
        return m_values.get(name) != null;
    }

    public String getArgumentValue(String name)
    {
        return m_values.get(name);
    }
}
