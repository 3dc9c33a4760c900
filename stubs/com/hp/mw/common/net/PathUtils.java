// Stand-in for HP's common library: operations on '/'-separated paths.
package com.hp.mw.common.net;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PathUtils
{
    private PathUtils()
    {
    }

    /** The non-empty segments of path: "/a/b/" gives [a, b]; "/", "" and null give []. */
    public static String[] getPathElements(String path)
    {
        List<String> elements = new ArrayList<>();
        if (path != null)
        {
            for (String element : path.split("/"))
            {
                if (element.length() > 0)
                {
                    elements.add(element);
                }
            }
        }
        return elements.toArray(new String[0]);
    }

    /** "/" followed by the first count elements joined with "/". */
    public static String getPath(String[] elements, int count)
    {
        return "/" + String.join("/", Arrays.asList(elements).subList(0, count));
    }

    public static boolean areIdenticalPaths(String[] a, String[] b)
    {
        return Arrays.equals(a, b);
    }

    /** True if a has exactly count elements, equal to the first count elements of b. */
    public static boolean areIdenticalPaths(String[] a, String[] b, int count)
    {
        return a.length == count && b.length >= count && startsWith(a, b, count);
    }

    /** True if the first count elements of parent begin child (ancestor or self). */
    public static boolean isPathParentPath(String[] parent, int count, String[] child)
    {
        return child.length >= count && startsWith(child, parent, count);
    }

    /** True if the elements of parent begin those of child; the root is nobody's parent. */
    public static boolean isPathParentPath(String parent, String child)
    {
        String[] parentElements = getPathElements(parent);
        return parentElements.length > 0 && isPathParentPath(parentElements, parentElements.length, getPathElements(child));
    }

    /** child without the leading elements of parent ("/" if none are left); child itself if parent is no prefix. */
    public static String getChildPathFromParent(String parent, String child, boolean trailingSlash)
    {
        String[] parentElements = getPathElements(parent);
        String[] childElements = getPathElements(child);
        if (parentElements.length == 0 || !isPathParentPath(parentElements, parentElements.length, childElements))
        {
            return child;
        }
        String path = "/" + String.join("/", Arrays.asList(childElements).subList(parentElements.length, childElements.length));
        return trailingSlash && !path.equals("/") ? path + "/" : path;
    }

    /** base + "/" + rel with "." and ".." resolved; keeps the leading "/" of base and the query of rel. */
    public static String getPathFromPaths(String base, String rel, boolean trailingSlash)
    {
        int query = rel.indexOf('?');
        String suffix = query < 0 ? "" : rel.substring(query);
        String path = resolve(base + "/" + (query < 0 ? rel : rel.substring(0, query)), base.startsWith("/"));
        if (trailingSlash && !path.endsWith("/"))
        {
            path += "/";
        }
        return path + suffix;
    }

    /** path with "//", "." and ".." resolved, keeping its leading and trailing "/" and its query. */
    public static String canonicalizePath(String path)
    {
        if (path == null)
        {
            return null;
        }
        int query = path.indexOf('?');
        String suffix = query < 0 ? "" : path.substring(query);
        String part = query < 0 ? path : path.substring(0, query);
        String result = resolve(part, part.startsWith("/"));
        if (part.endsWith("/") && !result.endsWith("/") && result.length() > 0)
        {
            result += "/";
        }
        return result + suffix;
    }

    public static boolean isAbsolutePath(String path)
    {
        return path != null && path.startsWith("/");
    }

    public static boolean isRelativePath(String path)
    {
        return path != null && !path.startsWith("/");
    }

    /** Number of elements of contextPath plus one if they begin path, else 0. */
    public static int getMatchForPaths(String contextPath, String path)
    {
        String[] contextElements = getPathElements(contextPath);
        return isPathParentPath(contextElements, contextElements.length, getPathElements(path)) ? contextElements.length + 1 : 0;
    }

    private static boolean startsWith(String[] elements, String[] prefix, int count)
    {
        for (int i = 0; i < count; i++)
        {
            if (!elements[i].equals(prefix[i]))
            {
                return false;
            }
        }
        return true;
    }

    private static String resolve(String path, boolean leadingSlash)
    {
        List<String> elements = new ArrayList<>();
        for (String element : getPathElements(path))
        {
            if (element.equals(".."))
            {
                if (!elements.isEmpty())
                {
                    elements.remove(elements.size() - 1);
                }
            }
            else if (!element.equals("."))
            {
                elements.add(element);
            }
        }
        String result = String.join("/", elements);
        return leadingSlash ? "/" + result : result;
    }
}
