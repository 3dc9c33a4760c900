package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mw.common.lang.LocalizedClassNotFoundException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSource;
import java.security.SecureClassLoader;
import java.util.Hashtable;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * <p>This class represents a specialized class loader used to load
 * servlets and JSP pages.</p>
 *
 */

public class ServletClassLoader extends SecureClassLoader {

  /**
   * <p>A convenient, simple, class descriptor class.</p>
   */

  private final class ClassDescriptor {

    private String m_name;
    private File m_file;
    private long m_lastModified;

    /**
     * <p>Creates a new instance.</p>
     *
     * @param name Class name.
     * @param file Java class file.
     */

    public ClassDescriptor(String name, File file) {
      m_name = name;
      m_file = file;
      m_lastModified = m_file.lastModified();
    }

    /**
     * <p>Returns the name.</p>
     */

    public final String getName() {
      return m_name;
    }

    /**
     * <p>Returns the Java class file.</p>
     */

    public final File getFile() {
      return m_file;
    }

    /**
     * <p>Returns whether or not the class file has been modified.</p>
     */

    public final boolean isModified() {
      return m_lastModified < m_file.lastModified();
    }
  }

  public static final String CLASS = ServletClassLoader.class.getName();

  private File m_directory;
  private CodeSource m_codeSource;
  private JarFile[] m_libraries;
  private Hashtable m_descriptors;
  private String m_name;

  /**
   * <p>Creates a new instance.</p>
   *
   * @param parent The servlet's parent class loader.
   * @param name The servlet's class name.
   */

  public ServletClassLoader(WebApplicationClassLoader parent, String name) {
    super(parent);
    m_name = name;
    m_directory = parent.getDirectory();
    m_codeSource = parent.getCodeSource();
    m_libraries = parent.getLibraries();
    m_descriptors = new Hashtable();
  }

  /**
   * <p>Sets the JAR libraries used by this class loader.</p>
   */

  public void setLibraries(JarFile[] libraries) {
    m_libraries = libraries;
  }

  /**
   * <p>Returns the JAR libraries loaded by this class loader.</p>
   */

  public JarFile[] getLibraries() {
    return m_libraries;
  }

  /**
   * <p>Returns whether or not the specified class has been loaded
   * by this class loader.</p>
   *
   * @param name Class name.
   */

  public boolean hasLoaded(String name) {
    return m_descriptors.containsKey(name);
  }

  /**
   * <p>Returns whether or not the specified class file has been modified.</p>
   *
   * @param name Class name.
   */

  public boolean isModified(String name) {
    boolean modified = false;
    ClassDescriptor descriptor = (ClassDescriptor)m_descriptors.get(name);

    if (descriptor != null) {
      modified = descriptor.isModified();
    }

    return modified;
  }

  /**
   * <p>Loads a class.</p>
   *
   * @param name Class name.
   * @param resolve <code>true</code> to link the class, <code>false</code> otherwise.
   * @exception ClassNotFoundException Thrown if the class cannot be loaded.
   */

  protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
    Class clazz = findLoadedClass(name);

    if (clazz == null) {
      try {
        // Only the servlet's own class (and its nested classes) is defined here; the rest is the parent's.
        clazz = name.equals(m_name) || name.startsWith(m_name + "$") ? findClass(name) : getParent().loadClass(name);
      } catch (ClassNotFoundException ex1) {
        // Try to load the class using the parent loader.
        try {
          ClassLoader loader = getParent();
          clazz = loader.loadClass(name);
        } catch (ClassNotFoundException ex2) {
          throw new LocalizedClassNotFoundException(LocalizedClassNotFoundException.CLASS, 2, name);
        }
      }
    }

    if (resolve) {
      resolveClass(clazz);
    }

    return clazz;
  }

  /**
   * <p>Finds a class.</p>
   *
   * @param name Class name.
   * @exception ClassNotFoundException Cannot load the class.
   */

  protected Class findClass(String name) throws ClassNotFoundException {
    Class clazz = null;

    try {
      byte[] data = loadClassData(name);
      clazz = defineClass(name, data, 0, data.length, m_codeSource);
    } catch (IOException ex) {
      throw new LocalizedClassNotFoundException(LocalizedClassNotFoundException.CLASS, 5, name);
    }

    return clazz;
  }

  /**
   * <p>Loads a class.</p>
   *
   * @param name Class name.
   * @exception ClassNotFoundException Unable to find the specified class.
   * @exception IOException Unable to read the Java class file.
   */

  protected byte[] loadClassData(String name) throws ClassNotFoundException, IOException {
    InputStream stream = null;
    int size = -1;
    String filename = "WEB-INF/classes/" + name.replace('.', '/') + ".class";

    File file = new File(m_directory, filename);

    if (file.isFile()) {
      stream = new FileInputStream(file);
      size = (int) file.length();
    } else {
      // Try to find the file in the libraries.
      if (m_libraries != null) {
        String entryName = name.replace('.', '/') + ".class";

        for (int i = 0; i < m_libraries.length && stream == null; i++) {
          JarFile library = m_libraries[i];
          ZipEntry entry = library.getJarEntry(entryName);

          if (entry != null) {
            stream = library.getInputStream(entry);
            size = (int) entry.getSize();
          }
        }
      }
    }

    if (stream != null) {
      byte[] data = loadClassData(stream, size);

      // Record the class name and file.
      m_descriptors.put(name, new ClassDescriptor(name, file));

      return data;
    } else {
      throw new LocalizedClassNotFoundException(LocalizedClassNotFoundException.CLASS, 2, name);
    }
  }

  /**
   * <p>Loads the class bytes.</p>
   *
   * @param stream Input stream representing the class bytes.
   * @param size The class size (-1 if it is not known).
   * @exception IOException Unable to read the class bytes.
   */

  protected byte[] loadClassData(InputStream stream, int size) throws IOException {
    byte data[] = null;

    if (size == -1) {
      size = 32768;

      int readSoFar = 0;
      data = new byte[size];

      // Read the entire input stream.
      InputStream bstream = new BufferedInputStream(stream, data.length);
      int offset = 0;
      int numBytes = 0;

      do {
        numBytes = bstream.read(data, offset, data.length - offset);

        if (numBytes > 0) {
          offset += numBytes;
          readSoFar += numBytes;

          if (offset == data.length) {
            byte[] tmpData = new byte[data.length + 32768];
            System.arraycopy(data, 0, tmpData, 0, data.length);
            data = tmpData;
          }
        }

      } while (numBytes > 0);

      if (data.length != readSoFar) {
        byte[] originalData = data;
        data = new byte[readSoFar];
        System.arraycopy(originalData, 0, data, 0, data.length);
      }

      bstream.close();
    } else {
      data = new byte[size];

      // Read the entire input stream.
      InputStream bstream = new BufferedInputStream(stream, data.length);
      int offset = 0;
      int numBytes = 0;

      do {
        numBytes = bstream.read(data, offset, data.length - offset);

        if (numBytes > 0) {
          offset += numBytes;
        }

      } while (numBytes > 0);

      bstream.close();
    }

    return data;
  }

  /**
   * <p>Returns the name of the class.</p>
   */

  public String toString() {
    return getClass().getName();
  }
}
