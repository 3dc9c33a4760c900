// Stand-in for HP's common library: a fixed-capacity FIFO queue (not synchronized).
package com.hp.mwlabs.common.util;

public class RingBuffer
{
    private final Object[] m_elements;

    private int m_head;

    private int m_size;

    public RingBuffer(int capacity)
    {
        m_elements = new Object[capacity];
    }

    public int size()
    {
        return m_size;
    }

    /** Adds o at the tail; when full, o replaces the oldest element. */
    public void enqueue(Object o)
    {
        m_elements[(m_head + m_size) % m_elements.length] = o;
        if (m_size < m_elements.length)
        {
            m_size++;
        }
        else
        {
            m_head = (m_head + 1) % m_elements.length;
        }
    }

    /** Removes and returns the oldest element, or null when empty. */
    public Object dequeue()
    {
        if (m_size == 0)
        {
            return null;
        }
        Object o = m_elements[m_head];
        m_elements[m_head] = null;
        m_head = (m_head + 1) % m_elements.length;
        m_size--;
        return o;
    }
}
