package com.hp.mwlabs.j2ee.containers.servlet.jsp;

import com.hp.mw.common.lang.LocalizedClassNotFoundException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This is a JSP ClassLoader implementation
 */
public class JspClassLoader extends ClassLoader {
	public static final String CLASS = JspClassLoader.class.getName();

	/**
	 * Constructs a JspClassLoader
	 */
    public JspClassLoader(ClassLoader parent) {
        super(parent);
    }

    /**
     * Defines a JSP page class from the given bytes
     * @param name
     * @param jspPageBytes
     * @return
     */
	public synchronized Class loadJspPageClass(String name, byte jspPageBytes[]) {
		// Shares this loader's lock with loadClass. Defining a name that this loader already
		// defined throws LinkageError.
		return defineClass(name, jspPageBytes, 0, jspPageBytes.length);
	}

	/**
	 * Loads a class from the working directory first, then from the parent class loader
	 * @param name of the class
	 * @param resolve
	 * @return
	 * @throws ClassNotFoundException
	 */
	protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Child-first: a class file in the working directory shadows a class of the same name
        // visible to the parent.
        Class clazz = findLoadedClass(name);
        if (clazz == null) {
			try {
        		clazz = findClass(name);
		    } catch (ClassNotFoundException cnfEx1) {
		    	try {
				    clazz = getParent().loadClass(name);
				} catch (ClassNotFoundException cnfEx2) {
					// The parent's failure is reported with the same message key as a missing
					// class file.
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
	 * Defines a class from its class file in the working directory
	 * @param name
	 * @return
	 * @throws ClassNotFoundException
	 */
    protected Class findClass(String name) throws ClassNotFoundException {
    	try {
            byte[] classBytes = loadClassData(name);
            return defineClass(name, classBytes, 0, classBytes.length);
    	} catch (IOException ioEx) {
            throw new LocalizedClassNotFoundException(LocalizedClassNotFoundException.CLASS, 5, name);
       	}
    }

	/**
	 * Loads the matching class data if it exists in the working directory
	 * @throws ClassNotFoundException, IOException
	 */
    protected byte[] loadClassData(String name) throws ClassNotFoundException, IOException {
   		InputStream inputStream = null;
   		int classFileLength = -1;
   		
   		// For example, name "a.b.C" becomes "a/b/C.class", resolved under m_workDir.
   		String className = new StringBuffer(name.replace('.', '/')).append(".class").toString();
   		File classFile = new File(m_workDir, className);
   		if (classFile.isFile()) {
	        inputStream = new FileInputStream(classFile);        
		    // Passing the known length lets the reader allocate the exact array.
		    classFileLength = (int) classFile.length();
   		}
       	
   		if (inputStream != null) {
            return loadClassData(inputStream, classFileLength);
        }
        throw new LocalizedClassNotFoundException(LocalizedClassNotFoundException.CLASS, 2, name);
	}
    
    /**
     * Reads the class bytes from the stream; a length of -1 means the length is unknown
     */
    protected byte[] loadClassData(InputStream inputStream, int classFileLength) throws IOException {
        byte[] classBytes;
        
        // Unknown length: the buffer grows by 32768 bytes each time it fills and is trimmed at the
        // end. For example, 40000 bytes fill 32768, grow the buffer to 65536, and are trimmed to
        // 40000.
        if (classFileLength == -1) {
        	int nRead, nSize = 0;
            classBytes = new byte[32768];
        	InputStream buffer = new BufferedInputStream(inputStream, classBytes.length);
            int currentIndex = 0;
	        do {
	        	nRead = buffer.read(classBytes, currentIndex, classBytes.length - currentIndex);
	        	if (nRead > 0) {
	        	    currentIndex += nRead;
	        	    nSize += nRead;
	        	    // Growing as soon as the buffer is full keeps the next read length above zero,
	        	    // so the loop ends only at end of stream.
	        	    if (currentIndex == classBytes.length) {
		            	byte[] bytes = new byte[classBytes.length + 32768];
			            System.arraycopy(classBytes, 0, bytes, 0, classBytes.length);
		            	classBytes = bytes;
	        	    }
	        	}
	        } while (nRead > 0);
	        if (classBytes.length != nSize) {
	            byte[] bytes = classBytes;
	            classBytes = new byte[nSize];
		        System.arraycopy(bytes, 0, classBytes, 0, classBytes.length);
	        }
	        buffer.close();
        } else {
        	int nRead;
            classBytes = new byte[classFileLength];
        	InputStream buffer = new BufferedInputStream(inputStream, classBytes.length);
            int currentIndex = 0;
	        do {
	        	// Ends when the array is full, because a zero-length read returns 0, or at end of
	        	// stream.
	        	nRead = buffer.read(classBytes, currentIndex, classBytes.length - currentIndex);
	        	if (nRead > 0) {
	        	    currentIndex += nRead;
	        	}
	        } while (nRead > 0);
	        buffer.close();
           
        }
        return classBytes;
    }

    /**
     * Sets the working directory holding the compiled class files
     * @param workDir
     */
    public void setWorkDir(File workDir) {
        m_workDir = workDir;
    }
    
    public String toString() {
    	return getClass().getName();
    }

    /**
     * Null until setWorkDir is called. A null parent File resolves class files against the current
     * directory.
     */
    File m_workDir;
}
