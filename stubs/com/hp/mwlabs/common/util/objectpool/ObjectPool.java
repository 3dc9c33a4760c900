// Stand-in for HP's common library: a pool of objects (servlets, filters) per key, made by an ObjectManager.
package com.hp.mwlabs.common.util.objectpool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ObjectPool
{
    public static final String CLASS = ObjectPool.class.getName();

    private ObjectManager m_manager;

    private boolean m_checkOnAcquire;

    private boolean m_running;

    /** The usable entries per key. */
    private final Map<Object, List<Entry>> m_entries = new HashMap<>();

    /** Every entry, by its object. */
    private final Map<Object, Entry> m_objects = new IdentityHashMap<>();

    public void setObjectManager(ObjectManager manager)
    {
        m_manager = manager;
    }

    /** Whether each entry is checked with the manager (and replaced if stale) before it is handed out. */
    public void setCheckOnAcquire(boolean checkOnAcquire)
    {
        m_checkOnAcquire = checkOnAcquire;
    }

    public synchronized void start() throws ObjectPoolException
    {
        m_running = true;
    }

    /** Destroys every object and empties the pool. */
    public synchronized void stop() throws ObjectPoolException
    {
        m_running = false;
        for (Entry entry : m_objects.values())
        {
            m_manager.destroyObject(entry);
        }
        m_objects.clear();
        m_entries.clear();
    }

    /** An object for key: one with room for another user, else a new one from the manager. */
    public synchronized Object acquire(Object requester, Object context, Object key, long timeout) throws ObjectPoolException
    {
        if (!m_running)
        {
            throw new ObjectPoolException(CLASS, "notRunning", key);
        }
        List<Entry> entries = m_entries.computeIfAbsent(key, k -> new ArrayList<>());
        for (Iterator<Entry> i = entries.iterator(); i.hasNext(); )
        {
            Entry entry = i.next();
            if (m_checkOnAcquire && !m_manager.checkObject(entry))
            {
                i.remove();
                entry.m_retired = true;
                destroyIfIdle(entry);
            }
            else if (entry.m_useCount < 0 || entry.m_users < entry.m_useCount)
            {
                return use(entry);
            }
        }
        Entry entry = new Entry(m_manager.createObject(new ObjectRequest(key)));
        entries.add(entry);
        m_objects.put(entry.getObject(), entry);
        return use(entry);
    }

    /** Gives back an object from acquire. */
    public synchronized void release(Object object) throws ObjectPoolException
    {
        Entry entry = m_objects.get(object);
        if (entry == null || entry.m_users == 0)
        {
            throw new ObjectPoolException(CLASS, "notAcquired", object);
        }
        entry.m_users--;
        destroyIfIdle(entry);
    }

    private Object use(Entry entry)
    {
        entry.m_acquireCount++;
        entry.m_users++;
        return entry.getObject();
    }

    private void destroyIfIdle(Entry entry)
    {
        if (entry.m_retired && entry.m_users == 0)
        {
            m_objects.remove(entry.getObject());
            m_manager.destroyObject(entry);
        }
    }

    private static final class Entry implements ObjectPoolEntry
    {
        private final ObjectDescription m_description;

        private final int m_useCount;

        private long m_acquireCount;

        private int m_users;

        private boolean m_retired;

        private Entry(ObjectDescription description)
        {
            m_description = description;
            m_useCount = description instanceof DefaultObjectDescription ? ((DefaultObjectDescription)description).getUseCount() : 1;
        }

        public Object getObject()
        {
            return m_description.getObject();
        }

        public long getAcquireCount()
        {
            return m_acquireCount;
        }
    }
}
