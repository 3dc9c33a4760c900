// Stand-in for HP's application server API: the per-response property bag.
package com.hp.mw.as;

public interface ResponseContext
{
    Object getProperty(String key);

    void setProperty(String key, Object value);

    boolean hasProperty(String key);
}
