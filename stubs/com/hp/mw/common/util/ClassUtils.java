// Stand-in for HP's common library: class loader and class name helpers.
package com.hp.mw.common.util;

public final class ClassUtils
{
    private ClassUtils()
    {
    }

    /** The loader of o's class (or of o, if it is a Class), else the context or system class loader. */
    public static ClassLoader getClassLoader(Object o)
    {
        ClassLoader loader = (o instanceof Class ? (Class<?>)o : o.getClass()).getClassLoader();
        if (loader == null)
        {
            loader = Thread.currentThread().getContextClassLoader();
        }
        return loader != null ? loader : ClassLoader.getSystemClassLoader();
    }

    /** True if s is a dot-separated sequence of Java identifiers. */
    public static boolean isValidClassName(String s)
    {
        if (s == null || s.isEmpty())
        {
            return false;
        }
        for (String part : s.split("\\.", -1))
        {
            if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0)))
            {
                return false;
            }
            for (int i = 1; i < part.length(); i++)
            {
                if (!Character.isJavaIdentifierPart(part.charAt(i)))
                {
                    return false;
                }
            }
        }
        return true;
    }
}
