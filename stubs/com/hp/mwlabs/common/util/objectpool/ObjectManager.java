// Stand-in for HP's common library: creates, checks and destroys the objects of an object pool.
package com.hp.mwlabs.common.util.objectpool;

public interface ObjectManager
{
    ObjectDescription createObject(ObjectRequest request) throws ObjectPoolException;

    /** False if the entry's object is stale and must be replaced. */
    boolean checkObject(ObjectPoolEntry entry);

    void destroyObject(ObjectPoolEntry entry);
}
