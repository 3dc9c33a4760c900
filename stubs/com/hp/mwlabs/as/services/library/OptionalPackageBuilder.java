// Stand-in for HP's application server: reads the optional packages that a manifest's Extension-List names.
package com.hp.mwlabs.as.services.library;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class OptionalPackageBuilder
{
    /**
     * @return the packages, an empty array when there are none
     * @throws IOException if the manifest cannot be read
     */
    public static OptionalPackage[] buildOptionalPackages(URL manifestUrl) throws IOException
    {
        Manifest manifest;
        InputStream in = manifestUrl.openStream();
        try
        {
            manifest = new Manifest(in);
        }
        finally
        {
            in.close();
        }
        Attributes attributes = manifest.getMainAttributes();
        String list = attributes.getValue("Extension-List");
        StringTokenizer names = new StringTokenizer(list == null ? "" : list);
        OptionalPackage[] packages = new OptionalPackage[names.countTokens()];
        for (int i = 0; i < packages.length; i++)
        {
            String prefix = names.nextToken() + "-";
            String url = attributes.getValue(prefix + "Implementation-URL");
            packages[i] = new OptionalPackage(url == null ? null : new URL(manifestUrl, url));
        }
        return packages;
    }
}
