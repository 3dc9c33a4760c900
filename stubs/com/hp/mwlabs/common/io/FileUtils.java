// Stand-in for HP's common library: finds the files of a type in an archive or a directory.
package com.hp.mwlabs.common.io;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class FileUtils
{
    private FileUtils()
    {
    }

    /** jar: URLs of the entries of archive named "*.extension". */
    public static List getFilesOfType(ZipFile archive, String extension)
    {
        List<URL> urls = new ArrayList<>();
        String base = "jar:" + new File(archive.getName()).toURI() + "!/";
        for (Enumeration<? extends ZipEntry> e = archive.entries(); e.hasMoreElements(); )
        {
            ZipEntry entry = e.nextElement();
            if (!entry.isDirectory() && entry.getName().endsWith("." + extension))
            {
                urls.add(toURL(base + entry.getName()));
            }
        }
        return urls;
    }

    /** file: URLs of the files named "*.extension" in directory and below. */
    public static List getFilesOfType(File directory, String extension)
    {
        List<URL> urls = new ArrayList<>();
        File[] files = directory.listFiles();
        if (files != null)
        {
            for (File file : files)
            {
                if (file.isDirectory())
                {
                    urls.addAll(getFilesOfType(file, extension));
                }
                else if (file.getName().endsWith("." + extension))
                {
                    urls.add(toURL(file.toURI().toString()));
                }
            }
        }
        return urls;
    }

    private static URL toURL(String url)
    {
        try
        {
            return new URL(url);
        }
        catch (MalformedURLException e)
        {
            throw new IllegalArgumentException(url, e);
        }
    }
}
