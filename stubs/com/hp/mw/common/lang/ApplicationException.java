// Stand-in for HP's common library: failure of a command-line application.
package com.hp.mw.common.lang;

public class ApplicationException extends LocalizedException implements WrapperException
{
    public ApplicationException(String cls, String key, Object... args)
    {
        super(cls, key, args);
    }

    public ApplicationException(String cls, String key, Throwable rootCause, Object... args)
    {
        super(cls, key, args);
        if (getCause() == null)
        {
            initCause(rootCause);
        }
    }

    public Throwable getRootCause()
    {
        return getCause();
    }
}
