package com.hp.mwlabs.j2ee.containers.servlet;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * An immutable <CODE>Set</CODE> with the <i>resource paths</i> within a Web
 * application bean, each in the form of a path starting with '/'.  This is
 * really a wrapper of the <code>ArrayList</code> object containing the
 * resource paths.
 */
public final class ResourcePathsSet implements Set {

    /**
     * The Java class name of this class.
     */
    public static final String CLASS = ResourcePathsSet.class.getName();

    /**
     * The internal list of resource paths.
     */
    private ArrayList m_resourcePaths;

    /**
     * Constructs the resource path set from the Web application bean's JAR.
     *
     * @param jar Java Archive file from where resource paths will be scanned
     * and added to the set.
     */
    public ResourcePathsSet(JarFile jar) {
        this(jar, null);
    }

    /**
     * Constructs the resource path set from a Web application bean's
     * class files directory.
     *
     * @param classFilesDirectory (or context directory) Class files directory
     * from where resource paths will be scanned and added to the set.
     */
    public ResourcePathsSet(File classFilesDirectory) {
        this(null, classFilesDirectory);
    }

    /**
     * Constructs the resource path set from the Web application bean's JAR or
     * from the root of the class files directory (or context directory),
     * depending on its argument.
     *
     * @param jar Java Archive file from where resource paths will be scanned
     * and added to the set.
     * @param classFilesDirectory (or context directory) Class files directory
     * from where resource paths will be scanned and added to the set.
     */
    protected ResourcePathsSet(JarFile jar, File classFilesDirectory) {
        // The list is filled only here. Every mutator throws UnsupportedOperationException and the
        // iterator is wrapped, so the contents never change after construction. A non-null JAR
        // takes precedence, and the directory argument is then ignored.
        m_resourcePaths = new ArrayList();

        // If the first argument is not null, load the resources paths from
        // the JAR file
        if (jar != null) {
            // Iterate over the entries of the JAR and add them to the list
            // of resource paths
            initialize(jar);
        }
        else {
            // Iterate over the directory and recursively add its files to
            // the list of resource paths
            initialize(classFilesDirectory);
        }
    }

    /**
     * Loads the entries of a JAR file into the table of resource paths.
     *
     * Note: Directory entries and entries under <code>WEB-INF/</code> or
     * <code>META-INF/</code> are not added.  This method must be called only
     * once.
     *
     * @param jar Java Archive file from which resource paths will be
     * scanned and added to the <code>Set</code>.
     */
    protected final void initialize(JarFile jar) {
        Enumeration resources = jar.entries();

        // Iterate over each entry in the jar and store the resource paths
        // specified by the entries.  Those paths will be returned as the
        // elements of this <code>Set</code>
        while (resources.hasMoreElements()) {
            JarEntry resource = (JarEntry)resources.nextElement();
            // Only files are resources
            if (resource.isDirectory()) {
                // Because directory entries are skipped, only files become resource paths, and a
                // directory holding no files contributes nothing.
                continue;
            }

            String resourcePath = resource.getName();

            // Make files under the following directories invisible:
            //    WEB-INF/. This is the directory (where web.xml resides) for
            //       protection.
            //    META-INF/. There is no need to expose this directory.
            if (resourcePath.startsWith("WEB-INF/") ||
                    resourcePath.startsWith("/WEB-INF/") ||
                    resourcePath.startsWith("META-INF/") ||
                    resourcePath.startsWith("/META-INF/")) {
                // Both spellings are checked because entry names may or may not carry a leading
                // '/'. The match is case-sensitive, and a nested directory such as "docs/WEB-INF/"
                // is not excluded.
                continue;
            }

            // Make the resource relative path absolute
            if (resourcePath.startsWith("/")) {
                m_resourcePaths.add(resourcePath);
            }
            else {
                // For example the entry "images/logo.gif" becomes "/images/logo.gif", the same
                // form the directory scan produces.
                m_resourcePaths.add("/" + resourcePath);
            }
        }
    }

    /**
     * Loads the directory file structure into the <code>Set</code> of resource
     * paths.
     *
     * Note: The current rule is to discard directories starting with the "."
     * character and the folder named "WEB-INF" at root level.  This method
     * must be called only once.
     *
     * @param classFilesDirectory Directory where resource paths will be
     * recursively scanned and added to the <code>Set</code>.
     */
    protected final void initialize(File classFilesDirectory) {
        // Iterate over each file in the directory and recursively store their
        // file paths.
        String directoryPath = "";
        // The empty prefix makes root-level files come out as "/name"; for example "docs/a.html"
        // under the root becomes "/docs/a.html".
        addFiles(classFilesDirectory, directoryPath, true);
    }

    /**
     * Adds the given file paths to the <code>Set</code> of resource paths.
     * The <code>topLevel</code> parameter indicates whether the folder is the
     * root directory or a subdirectory.  In the first case, the exclusion rule
     * of "WEB-INF" will be used to discard such files.
     *
     * @param folder Directory from where file paths will be recursively scanned
     * and added to the <code>Set</code>.
     * @param directoryPath Relative directory path.
     * @param topLevel Boolean which indicates whether the folder is the root
     * directory or a subdirectory.
     */
    protected final void addFiles(File folder, String directoryPath,
            boolean topLevel) {
        // Iterate over each file in the directory and recursively store their
        // file paths.
        File[] files = folder.listFiles();
        // listFiles returns null when the folder is not a directory or cannot be read, and the
        // null check turns that into an empty scan. The order of the returned files is not
        // specified, so the list order, and with it equals and hashCode, can differ between scans
        // of the same tree.
        for (int i = 0; files != null && i < files.length; i++) {
            // Get the file or sub-directory name
            String name = files[i].getName();

            // If it is a directory, check the value of its name against the
            // given exclusion rules
            if (files[i].isDirectory()) {
                // Discard directories beginning with "." and, at root level,
                // the "WEB-INF" directory because it is protected.
                if (name.startsWith(".") ||
                        (topLevel && name.equals("WEB-INF"))) {
                    // The dot rule applies at every depth but only to directories, so dot files
                    // are still listed. WEB-INF is excluded only at the root, and META-INF is not
                    // excluded in this mode, unlike in the JAR scan.
                    continue;
                }

                // Recurse into the sub-directory
                addFiles(files[i], directoryPath + "/" + name, false);
            }
            // Else the file is readily added to the table of resource paths
            else {
                m_resourcePaths.add(directoryPath + "/" + name);
            }
        }
    }

//<editor-fold defaultstate="collapsed" desc="OUR.NON-SPEC." >

    /**
     * Removes all elements that do <i>not</i> belong to the specified
     * <code>Collection</code>.  As this <code>Set</code> is immutable, an
     * <code>UnsupportedOperationException</code> is thrown when invoked.
     *
     * @param c The <code>Collection</code> to be used to retain elements in
     * this <code>Set</code>.
     * @return Never returns normally.
     * @exception UnsupportedOperationException Always, as this
     * <code>Set</code> is immutable.
     */
    public final boolean retainAll(Collection c) {
        throw new UnsupportedOperationException();
    }

//</editor-fold>

    /**
     * Checks for the presence of the given element in this
     * <code>Set</code>.
     *
     * @param o Object whose presence in this <code>Set</code> is to be
     * tested.
     * @return <code>true</code> in case the element is present in the
     * <code>Set</code>, or <code>false</code> otherwise.
     */
    public final boolean contains(Object o) {
        // A linear scan of the list, so the cost grows with the number of resources.
        return m_resourcePaths.contains(o);
    }

//<editor-fold defaultstate="collapsed" desc="OUR.NON-SPEC." >

    /**
     * Retrieves all this <code>Set</code>'s elements into the given
     * array, which if not large enough, the method creates a new one of the
     * required size on <code>ArrayList.toArray</code>'s call.
     *
     * @param a Array with the same run-time type as the elements of this
     *  <code>Set</code>.
     * @return Array with the elements in the list.
     */
    public final Object[] toArray(Object a[]) {
        // Follows ArrayList.toArray: when the given array is larger than needed, the slot right
        // after the last element is set to null.
        return m_resourcePaths.toArray(a);
    }

    /**
     * Removes from this <code>Set</code> the elements that are contained in
     * the specified <code>Collection</code>.  As this <code>Set</code> is
     * immutable, an <code>UnsupportedOperationException</code> is thrown when
     * invoked.
     *
     * @param c The <code>Collection</code> to be used to remove elements in
     * this <code>Set</code>.
     * @return Never returns normally.
     * @exception UnsupportedOperationException Always, as this
     * <code>Set</code> is immutable.
     */
    public final boolean removeAll(Collection c) {
        throw new UnsupportedOperationException();
    }

    /**
     * Retrieves all this <code>Set</code>'s elements as an array.
     *
     * @return Array with the elements in the list.
     */
    public final Object[] toArray() {
        return m_resourcePaths.toArray();
    }

//</editor-fold>

    /**
     * Returns a read-only iterator through the elements of this
     * <code>Set</code>, wrapping the <code>Iterator</code> of the internal
     * list.
     *
     * @return An <code>ImmutableIterator</code> through the elements of this
     * <code>Set</code>.
     */
    public final Iterator iterator() {
        // The wrapper keeps callers from removing elements through the list's own iterator.
        return new ImmutableIterator(m_resourcePaths.iterator());
    }

//<editor-fold defaultstate="collapsed" desc="OUR.NON-SPEC." >

    /**
     * Removes the given element from this <code>Set</code>.  As this
     * <code>Set</code> is immutable, an <code>UnsupportedOperationException</code>
     * is thrown when invoked.
     *
     * @param o Object to be removed from this <code>Set</code>.
     * @return Never returns normally.
     * @exception UnsupportedOperationException Always, as this
     * <code>Set</code> is immutable.
     */
    public final boolean remove(Object o) {
        throw new UnsupportedOperationException();
    }

    /**
     * Removes all the elements from this <code>Set</code>.  As this
     * <code>Set</code> is immutable, an <code>UnsupportedOperationException</code>
     * is thrown when invoked.
     *
     * @exception UnsupportedOperationException Always, as this
     * <code>Set</code> is immutable.
     */
    public final void clear() {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the hash code of this <code>Set</code>.
     *
     * @return The hash code of this <code>Set</code>.
     */
    public final int hashCode() {
        // The list hash depends on element order, which is consistent with equals below, since it
        // also compares order.
        return m_resourcePaths.hashCode();
    }

    /**
     * Adds all elements from the given <code>Collection</code> to this
     * <code>Set</code>.  As this <code>Set</code> is immutable, an
     * <code>UnsupportedOperationException</code> is thrown when invoked.
     *
     * @param c <code>Collection</code> whose elements will be added to this
     * <code>Set</code>.
     * @return Never returns normally.
     * @exception UnsupportedOperationException Always, as this
     * <code>Set</code> is immutable.
     */
    public final boolean addAll(Collection c) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the number of elements of this <code>Set</code>.
     *
     * @return The number of elements of this <code>Set</code>.
     */
    public final int size() {
        return m_resourcePaths.size();
    }

    /**
     * Checks the presence in this <code>Set</code> of each element of the
     * <code>Collection</code>.
     *
     * @param c Elements whose presence in the <code>Set</code> is checked.
     * @return <code>true</code> if this <code>Set</code> contains all the
     * elements of the <code>Collection</code>, or <code>false</code> if
     * otherwise.
     */
    public final boolean containsAll(Collection c) {
        return m_resourcePaths.containsAll(c);
    }

    /**
     * Adds the given element to this <code>Set</code>.  As this <code>Set</code>
     * is immutable, an <code>UnsupportedOperationException</code> is thrown when
     * invoked.
     *
     * @param o Object to be added to this <code>Set</code>.
     * @return Never returns normally.
     * @exception UnsupportedOperationException Always, as this
     * <code>Set</code> is immutable.
     */
    public final boolean add(Object o) {
        throw new UnsupportedOperationException();
    }

//</editor-fold>

    /**
     * Checks whether this <code>Set</code> is empty.
     *
     * @return <code>true</code> in case the <code>Set</code> is empty, or
     * <code>false</code> otherwise.
     */
    public final boolean isEmpty() {
        return m_resourcePaths.isEmpty();
    }

//<editor-fold defaultstate="collapsed" desc="OUR.NON-SPEC." >

    /**
     * Tests whether the <code>Set</code> is equal to the given object.
     * Only another <code>ResourcePathsSet</code> with equal paths in the same
     * order is considered equal.
     *
     * @param o Object to be tested for equality to this <code>Set</code>.
     * @return <code>true</code> if the specified object is an instance of
     * this <code>Set</code>'s class and has the same elements, or
     * <code>false</code> otherwise.
     */
    public final boolean equals(Object o) {
        // A null argument fails the instanceof test and yields false.
        boolean b = this == o;
        if (!b && o instanceof ResourcePathsSet) {
            ResourcePathsSet rps = (ResourcePathsSet)o;

            // Two sets holding the same paths in a different order are not equal. A Set of any
            // other class never equals this one either.
            b = m_resourcePaths.equals(rps.m_resourcePaths);
        }
        return b;
    }

    /**
     * Returns information about the <code>ResourcePathsSet</code> object.
     * Use this method just to debug.
     *
     * @return Information about the <code>ResourcePathsSet</code> as a
     * <code>String</code>.
     */
    public String toString() {
        return getClass().getName() + "[paths=" + m_resourcePaths + "]";
    }

//</editor-fold>
// Inner classes

    /**
     * This class wraps an <code>Iterator</code> of the internal list and
     * makes it read-only, delegating the reading methods to the given
     * <code>Iterator</code> and rejecting removal.
     */
    private final class ImmutableIterator implements Iterator {

        /**
         * The wrapped <code>Iterator</code>.
         */
        private Iterator m_iterator;

        /**
         * Constructs a new read-only <code>Iterator</code> from the given
         * <code>Iterator</code>.
         *
         * @param iterator <code>Iterator</code> to be wrapped.
         */
        public ImmutableIterator(Iterator iterator) {
            m_iterator = iterator;
        }

        /**
         * Checks whether this <code>Iterator</code> has reached the end of the
         * collection.
         *
         * @return <code>true</code> if there is at least one element to iterate
         * or <code>false</code> otherwise (iteration is done).
         */
        public final boolean hasNext() {
            return m_iterator.hasNext();
        }

        /**
         * Returns the next element in the collection or throws a
         * <code>NoSuchElementException</code> if iteration is done.
         *
         * @return Next element of the iteration.
         * @exception NoSuchElementException If no element is found.
         */
        public final Object next() {
            return m_iterator.next();
        }

        /**
         * Not supported, as this <code>Iterator</code> is read-only.
         *
         * @exception UnsupportedOperationException Always thrown because this
         * <code>Iterator</code> is immutable.
         */
        public final void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
