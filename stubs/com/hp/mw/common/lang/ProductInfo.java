// Stand-in for HP's common library: name, version and build of a product.
package com.hp.mw.common.lang;

public interface ProductInfo
{
    String getProductName();

    int getMajorVersion();

    int getMinorVersion();

    int getPatchVersion();

    String getBuildNumber();

    long getBuildDate();
}
