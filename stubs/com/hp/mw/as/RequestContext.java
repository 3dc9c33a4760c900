// Stand-in for HP's application server API: the per-request property bag.
package com.hp.mw.as;

public interface RequestContext
{
    Object getProperty(String key);

    void setProperty(String key, Object value);

    boolean hasProperty(String key);

    void removeProperty(String key);
}
