// Stand-in for HP's service kernel (CSF) API: a product descriptor (fixed values: no product resources ship).
package com.hp.mw.csf;

public class ProductDescriptorSupport implements ProductDescriptor
{
    /**
     * No product resources ship with the stand-in, so the descriptor holds
     * fixed values for any class and key.
     */
    public ProductDescriptorSupport(String className, String key)
    {
    }

    public String getProductName()
    {
        return "HP Servlet Container";
    }

    public int getMajorVersion()
    {
        return 1;
    }

    public int getMinorVersion()
    {
        return 0;
    }

    public int getPatchVersion()
    {
        return 0;
    }

    public String getBuildNumber()
    {
        return "0";
    }

    public long getBuildDate()
    {
        return 0L;
    }
}
