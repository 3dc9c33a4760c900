// Stand-in for HP's application server: the service that hands out one class loader per enterprise application.
package com.hp.mwlabs.as.services.classloader;

import com.hp.mwlabs.as.services.library.OptionalPackage;

public interface ApplicationClassLoaderManager
{
    ClassLoader getApplicationClassLoader(String appName, String appId, OptionalPackage[] packages)
        throws MismatchedPackagesException;
}
