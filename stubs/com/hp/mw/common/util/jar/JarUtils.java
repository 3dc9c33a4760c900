// Stand-in for HP's common library: copies archives to temporary files.
package com.hp.mw.common.util.jar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarFile;

public final class JarUtils
{
    private JarUtils()
    {
    }

    public static JarFile deployArchive(URL url, String tempDirPath) throws IOException
    {
        return deployArchive(url.openStream(), tempDirPath);
    }

    /** Copies in (then closes it) to a new temporary file under tempDirPath and opens that; the file goes when the JVM exits. */
    public static JarFile deployArchive(InputStream in, String tempDirPath) throws IOException
    {
        File directory = new File(tempDirPath);
        directory.mkdirs();
        File file = File.createTempFile("archive", ".jar", directory);
        file.deleteOnExit();
        try (InputStream input = in)
        {
            Files.copy(input, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return new JarFile(file);
    }
}
