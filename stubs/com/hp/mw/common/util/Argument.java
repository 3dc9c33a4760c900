// Stand-in for HP's common library: definition of a command-line argument.
package com.hp.mw.common.util;

public class Argument
{
    private final String m_name;

    private final boolean m_required;

    private final boolean m_hasValue;

    private final boolean m_valueRequired;

    /** A flag: "-name". */
    public Argument(String name, boolean required)
    {
        this(name, required, false, false);
    }

    /** "-name value" (or "-name=value"); the value may be left out unless valueRequired. */
    public Argument(String name, boolean required, boolean hasValue, boolean valueRequired)
    {
        m_name = name;
        m_required = required;
        m_hasValue = hasValue;
        m_valueRequired = valueRequired;
    }

    public String getName()
    {
        return m_name;
    }

    public boolean isRequired()
    {
        return m_required;
    }

    public boolean hasValue()
    {
        return m_hasValue;
    }

    public boolean isValueRequired()
    {
        return m_valueRequired;
    }
}
