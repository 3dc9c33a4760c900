// Stand-in for HP's common library: resource bundle look-ups and the (class, key, args) message formatter.
package com.hp.mw.common.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class ResourceManager
{
    private ResourceManager()
    {
    }

    /** The string for key in the bundle, or null when the bundle or the key is missing. */
    public static String getString(String bundleName, String key)
    {
        try
        {
            return ResourceBundle.getBundle(bundleName).getString(key);
        }
        catch (MissingResourceException e)
        {
            return null;
        }
    }

    /** The message for (cls, key, args): from the bundle named cls, else "key: arg1, arg2". */
    public static String format(String cls, Object key, Object[] args)
    {
        if (args == null)
        {
            args = new Object[0];
        }
        String pattern = getString(cls, String.valueOf(key));
        if (pattern != null)
        {
            return MessageFormat.format(pattern, args);
        }
        StringBuilder text = new StringBuilder(String.valueOf(key));
        for (int i = 0; i < args.length; i++)
        {
            text.append(i == 0 ? ": " : ", ").append(args[i]);
        }
        return text.toString();
    }

    /** The first Throwable among args, or null. */
    public static Throwable getThrowable(Object[] args)
    {
        if (args != null)
        {
            for (Object arg : args)
            {
                if (arg instanceof Throwable)
                {
                    return (Throwable)arg;
                }
            }
        }
        return null;
    }

    /** Makes the first Throwable among args the cause of e, unless e has one; returns e. */
    public static <T extends Throwable> T initCause(T e, Object[] args)
    {
        Throwable cause = getThrowable(args);
        if (cause != null && cause != e && e.getCause() == null)
        {
            e.initCause(cause);
        }
        return e;
    }
}
