// Stand-in for HP's common library: marks the context a provider hands out for a URL scheme (e.g. java:).
package com.hp.mwlabs.common.naming.spi.url;

public interface URLContextAdapter
{
}
