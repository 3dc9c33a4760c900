// Stand-in for HP's common library: accepts the files with a given extension.
package com.hp.mwlabs.common.io;

import java.io.File;
import java.io.FileFilter;

public class ExtensionFilter implements FileFilter
{
    private final String m_suffix;

    /** extension is given without the dot, e.g. "jar". */
    public ExtensionFilter(String extension)
    {
        m_suffix = "." + extension.toLowerCase();
    }

    public boolean accept(File file)
    {
        return file.isFile() && file.getName().toLowerCase().endsWith(m_suffix);
    }
}
