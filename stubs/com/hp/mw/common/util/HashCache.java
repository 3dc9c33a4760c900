// Stand-in for HP's common library: a hash table used as a cache.
package com.hp.mw.common.util;

import java.util.Hashtable;

public class HashCache extends Hashtable
{
    /** lifetime and interval (ms) of the original's entry expiry are not used: nothing is put in it here. */
    public HashCache(int initialCapacity, float loadFactor, long lifetime, long interval)
    {
        super(initialCapacity, loadFactor);
    }
}
