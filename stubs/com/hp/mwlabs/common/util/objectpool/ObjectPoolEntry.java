// Stand-in for HP's common library: an object pool's record of one of its objects.
package com.hp.mwlabs.common.util.objectpool;

public interface ObjectPoolEntry extends ObjectDescription
{
    /** How many times the object has been acquired. */
    long getAcquireCount();
}
