// Stand-in for HP's common library: owner of the URL contexts (e.g. java:) of the current thread.
package com.hp.mwlabs.common.naming.spi.url;

public interface URLContextProvider
{
    /** Name of the thread context property that holds the current provider. */
    String PROPERTY_NAME = URLContextProvider.class.getName();

    /** The provider's context for manager's scheme, or null. */
    URLContextAdapter getAdapter(URLContextManager manager);
}
