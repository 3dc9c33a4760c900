/*
 * A serializable bean holding a count that starts at 0 and a label that starts at "n", each read
 * and written through a getter and setter pair.
 */
package jsp;

public class Counter implements java.io.Serializable
{
    private int m_count;
    private String m_label = "n";

    public int getCount()
    {
        return m_count;
    }

    public void setCount(int count)
    {
        m_count = count;
    }

    public String getLabel()
    {
        return m_label;
    }

    public void setLabel(String label)
    {
        m_label = label;
    }
}
