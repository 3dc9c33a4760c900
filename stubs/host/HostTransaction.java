// Stand-in for HP's server transaction service: a UserTransaction that tracks each thread's state (no real resources).
package host;

import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

public class HostTransaction implements UserTransaction
{
    private final ThreadLocal<Integer> m_status = new ThreadLocal<Integer>();

    public void begin() throws NotSupportedException
    {
        if (getStatus() != Status.STATUS_NO_TRANSACTION)
        {
            throw new NotSupportedException("nested transaction");
        }
        m_status.set(Status.STATUS_ACTIVE);
    }

    public void commit() throws RollbackException
    {
        int status = end();
        if (status == Status.STATUS_MARKED_ROLLBACK)
        {
            throw new RollbackException("marked for rollback");
        }
    }

    public void rollback()
    {
        end();
    }

    public void setRollbackOnly()
    {
        end();
        m_status.set(Status.STATUS_MARKED_ROLLBACK);
    }

    public int getStatus()
    {
        Integer status = m_status.get();
        return status == null ? Status.STATUS_NO_TRANSACTION : status.intValue();
    }

    public void setTransactionTimeout(int seconds)
    {
    }

    /** Ends the thread's transaction and returns the state it had; IllegalStateException when there is none. */
    private int end()
    {
        int status = getStatus();
        if (status == Status.STATUS_NO_TRANSACTION)
        {
            throw new IllegalStateException("no transaction");
        }
        m_status.remove();
        return status;
    }
}
