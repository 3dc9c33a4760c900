package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mw.common.lang.LocalizedClassNotFoundException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSource;
import java.security.SecureClassLoader;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * <p>The class loader of a web application, deployed as a directory or as
 * a WAR archive. Classes come from WEB-INF/classes and the WEB-INF/lib
 * libraries; resources from the document root. Its parent is the
 * application's class loader, which is asked first.</p>
 */
public class WebApplicationClassLoader extends SecureClassLoader
{
    public static final String CLASS = WebApplicationClassLoader.class.getName();

    private static final String CLASSES = "WEB-INF/classes/";
    private static final String LIB = "WEB-INF/lib/";

    private JarFile m_archive;
    private File m_directory;
    private JarFile[] m_libraries;
    private CodeSource m_codeSource;
    private Hashtable m_times = new Hashtable();

    /**
     * <p>Creates a loader for a web application deployed as an archive.</p>
     *
     * @param parent The application's class loader.
     * @param archive The WAR archive.
     */
    public WebApplicationClassLoader(ClassLoader parent, JarFile archive)
    {
        super(parent);
        m_archive = archive;
        m_codeSource = new CodeSource(toURL(new File(archive.getName())), (Certificate[]) null);
    }

    /**
     * <p>Creates a loader for a web application deployed as a directory.</p>
     *
     * @param parent The application's class loader.
     * @param directory The document root.
     */
    public WebApplicationClassLoader(ClassLoader parent, File directory)
    {
        super(parent);
        m_directory = directory;
        m_codeSource = new CodeSource(toURL(directory), (Certificate[]) null);
    }

    /**
     * <p>Sets the WEB-INF/lib libraries (for an archive, their extracted copies).</p>
     */
    public void setLibraries(JarFile[] libraries)
    {
        m_libraries = libraries;
    }

    public JarFile[] getLibraries()
    {
        return m_libraries;
    }

    /**
     * <p>Returns the WAR archive, or null for a directory.</p>
     */
    public JarFile getArchive()
    {
        return m_archive;
    }

    /**
     * <p>Returns the document root, or null for an archive.</p>
     */
    public File getDirectory()
    {
        return m_directory;
    }

    public CodeSource getCodeSource()
    {
        return m_codeSource;
    }

    /**
     * <p>Returns the URL of a resource.</p>
     *
     * @param name Resource name, relative to the document root when not delegating.
     * @param delegate <code>false</code> to look in the document root only.
     */
    public URL getResource(String name, boolean delegate)
    {
        return delegate ? getResource(name) : findRootResource(name);
    }

    /**
     * <p>Finds a resource in the document root, then in WEB-INF/classes and the libraries.</p>
     */
    public URL findResource(String name)
    {
        URL url = findRootResource(name);

        if (url == null)
        {
            url = findRootResource(CLASSES + name);
        }
        for (int i = 0; url == null && m_libraries != null && i < m_libraries.length; i++)
        {
            if (m_libraries[i].getEntry(name) != null)
            {
                url = toURL("jar:" + toURL(new File(m_libraries[i].getName())) + "!/" + name);
            }
        }

        return url;
    }

    /**
     * <p>Returns whether or not the class file that a class was defined from,
     * in WEB-INF/classes of a directory, has been modified since.</p>
     *
     * @param name Class name.
     */
    public boolean isModified(String name)
    {
        Long time = (Long) m_times.get(name);
        return time != null && time.longValue() < new File(m_directory, CLASSES + name.replace('.', '/') + ".class").lastModified();
    }

    /**
     * <p>Finds a class in WEB-INF/classes, then in the libraries.</p>
     *
     * @param name Class name.
     * @exception ClassNotFoundException Thrown if the class cannot be found or read.
     */
    protected Class findClass(String name) throws ClassNotFoundException
    {
        String entryName = name.replace('.', '/') + ".class";
        byte[] data = null;

        try
        {
            InputStream stream = null;
            if (m_directory != null)
            {
                File file = new File(m_directory, CLASSES + entryName);
                if (file.isFile())
                {
                    m_times.put(name, Long.valueOf(file.lastModified()));
                    stream = new FileInputStream(file);
                }
            }
            else
            {
                ZipEntry entry = m_archive.getEntry(CLASSES + entryName);
                if (entry != null)
                {
                    stream = m_archive.getInputStream(entry);
                }
            }
            for (int i = 0; stream == null && m_libraries != null && i < m_libraries.length; i++)
            {
                ZipEntry entry = m_libraries[i].getEntry(entryName);
                if (entry != null)
                {
                    stream = m_libraries[i].getInputStream(entry);
                }
            }
            if (stream != null)
            {
                try (InputStream in = stream)
                {
                    data = in.readAllBytes();
                }
            }
        }
        catch (IOException ex)
        {
            throw new LocalizedClassNotFoundException(LocalizedClassNotFoundException.CLASS, 5, name);
        }

        if (data == null)
        {
            throw new LocalizedClassNotFoundException(LocalizedClassNotFoundException.CLASS, 2, name);
        }

        return defineClass(name, data, 0, data.length, m_codeSource);
    }

    /**
     * <p>Returns the URL of a file of the document root, or null: a directory is no resource.</p>
     */
    private URL findRootResource(String name)
    {
        URL url = null;

        if (m_directory != null)
        {
            File file = new File(m_directory, name);
            if (file.isFile())
            {
                url = toURL(file);
            }
        }
        else if (name.startsWith(LIB) && name.endsWith(".jar"))
        {
            url = findLibraryCopy(name);
        }
        else if (m_archive.getEntry(name) != null && !m_archive.getEntry(name).isDirectory())
        {
            url = toURL("jar:" + toURL(new File(m_archive.getName())) + "!/" + name);
        }

        return url;
    }

    /**
     * <p>Returns the file URL of the extracted copy of a library of the archive.
     * The libraries were extracted in the order of their archive entries.</p>
     */
    private URL findLibraryCopy(String name)
    {
        int index = 0;

        for (Enumeration e = m_archive.entries(); e.hasMoreElements();)
        {
            ZipEntry entry = (ZipEntry) e.nextElement();
            String entryName = entry.getName();
            if (!entry.isDirectory() && entryName.lastIndexOf('/') == LIB.length() - 1
                && entryName.startsWith(LIB) && entryName.endsWith(".jar"))
            {
                if (entryName.equals(name))
                {
                    return (m_libraries != null && index < m_libraries.length) ? toURL(new File(m_libraries[index].getName())) : null;
                }
                index++;
            }
        }

        return null;
    }

    private static URL toURL(File file)
    {
        try
        {
            return file.getAbsoluteFile().toURI().toURL();
        }
        catch (MalformedURLException ex)
        {
            throw new IllegalArgumentException(ex.getMessage());
        }
    }

    private static URL toURL(String spec)
    {
        try
        {
            return new URL(spec);
        }
        catch (MalformedURLException ex)
        {
            throw new IllegalArgumentException(ex.getMessage());
        }
    }
}
