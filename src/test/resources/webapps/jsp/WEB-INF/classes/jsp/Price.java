package jsp;

/** A bean whose amount (in cents) reads and writes as text through the editor of PriceBeanInfo. */
public class Price
{
    private int m_amount;
    private int[] m_counts;

    public int getAmount()
    {
        return m_amount;
    }

    public void setAmount(int amount)
    {
        m_amount = amount;
    }

    /**
     * Returns the stored array itself, so a caller's changes to it show in the bean.
     */
    public int[] getCounts()
    {
        return m_counts;
    }

    public void setCounts(int[] counts)
    {
        m_counts = counts;
    }
}
