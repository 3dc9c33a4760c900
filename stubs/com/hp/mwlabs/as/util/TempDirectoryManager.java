// Stand-in for HP's application server: the server instance's temporary directory and JMX port.
package com.hp.mwlabs.as.util;

import java.io.File;

public class TempDirectoryManager
{
    /** The directory "hpas" under java.io.tmpdir, created when missing. */
    public static String getTempDirPath()
    {
        File dir = new File(System.getProperty("java.io.tmpdir"), "hpas");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** This JVM's remote JMX port (com.sun.management.jmxremote.port), 0 when there is none. */
    public static int getJmxPort()
    {
        return Integer.getInteger("com.sun.management.jmxremote.port", 0).intValue();
    }
}
