/*
 * Carries a localized message for a JSP page that failed to translate or compile, and reports its
 * cause as the WrapperException root cause.
 */
package com.hp.mwlabs.j2ee.containers.servlet.jsp;

import com.hp.mw.common.lang.LocalizedException;
import com.hp.mw.common.lang.WrapperException;

/**
 * Thrown when a JSP page cannot be translated or compiled.
 */
public class TranslatorException extends LocalizedException implements WrapperException
{
    public TranslatorException(String source, String key, Object... args)
    {
        super(source, key, args);
    }

    public TranslatorException(String source, String key, Throwable cause, Object... args)
    {
        super(source, key, args);
        // If the superclass constructor already set a cause, initCause is skipped, because a
        // second call would throw IllegalStateException.
        if (getCause() == null)
        {
            initCause(cause);
        }
    }

    public Throwable getRootCause()
    {
        return getCause();
    }
}
