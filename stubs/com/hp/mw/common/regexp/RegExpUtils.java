// Stand-in for HP's common library: regular-expression url-patterns on java.util.regex.
package com.hp.mw.common.regexp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class RegExpUtils
{
    private static final Map<String, Pattern> s_patterns = new ConcurrentHashMap<>();

    private RegExpUtils()
    {
    }

    /** True if s holds a regular-expression meta character; '*' and '.' count only when wildcards is true. */
    public static boolean isPattern(String s, boolean wildcards)
    {
        String meta = wildcards ? "[](){}^$|+?\\*." : "[](){}^$|+?\\";
        for (int i = 0; i < s.length(); i++)
        {
            if (meta.indexOf(s.charAt(i)) >= 0)
            {
                return true;
            }
        }
        return false;
    }

    /** True if regex matches the whole of path; false for an invalid regex. */
    public static boolean isMatch(String regex, String path)
    {
        try
        {
            return s_patterns.computeIfAbsent(regex, Pattern::compile).matcher(path).matches();
        }
        catch (PatternSyntaxException e)
        {
            return false;
        }
    }
}
