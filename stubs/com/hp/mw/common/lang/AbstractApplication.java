// Stand-in for HP's common library: base of command-line applications, parses their arguments.
package com.hp.mw.common.lang;

import com.hp.mw.common.util.Argument;
import com.hp.mw.common.util.ArgumentProcessor;

public abstract class AbstractApplication implements Application
{
    public static final String CLASS = AbstractApplication.class.getName();

    private ArgumentProcessor m_argumentProcessor;

    /** Parses args; "-help" or a missing required argument ends in an ApplicationException that shows the usage. */
    protected AbstractApplication(String[] args) throws ApplicationException
    {
        Argument[] arguments = getArguments();
        m_argumentProcessor = new ArgumentProcessor(arguments, args);
        StringBuilder usage = new StringBuilder(getClass().getName());
        for (Argument argument : arguments)
        {
            usage.append(argument.isRequired() ? " -" : " [-").append(argument.getName());
            usage.append(argument.hasValue() ? " <value>" : "").append(argument.isRequired() ? "" : "]");
        }
        if (m_argumentProcessor.hasArgument("help"))
        {
            throw new ApplicationException(CLASS, "usage", usage);
        }
        for (Argument argument : arguments)
        {
            if (argument.isRequired() && !m_argumentProcessor.hasArgument(argument.getName()))
            {
                throw new ApplicationException(CLASS, "missingArgument", argument.getName(), usage);
            }
        }
    }

    protected abstract Argument[] getArguments();

    protected ArgumentProcessor getArgumentProcessor()
    {
        return m_argumentProcessor;
    }
}
