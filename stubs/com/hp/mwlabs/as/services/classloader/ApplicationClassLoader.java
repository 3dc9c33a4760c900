// Stand-in for HP's application server: the class loader shared by the modules of one enterprise application.
package com.hp.mwlabs.as.services.classloader;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

public class ApplicationClassLoader extends URLClassLoader
{
    public ApplicationClassLoader(URL[] urls, ClassLoader parent)
    {
        super(urls, parent);
    }

    /** The loader's URLs as local paths, separated by File.pathSeparator. */
    public String getClasspath()
    {
        StringBuffer buffer = new StringBuffer();
        URL[] urls = getURLs();
        for (int i = 0; i < urls.length; i++)
        {
            if (i > 0)
            {
                buffer.append(File.pathSeparator);
            }
            try
            {
                buffer.append(new File(urls[i].toURI()).getPath());
            }
            catch (Exception e)
            {
                buffer.append(urls[i].getPath());
            }
        }
        return buffer.toString();
    }
}
