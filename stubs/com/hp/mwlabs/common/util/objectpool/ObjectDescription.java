// Stand-in for HP's common library: an object created for an object pool.
package com.hp.mwlabs.common.util.objectpool;

public interface ObjectDescription
{
    Object getObject();
}
