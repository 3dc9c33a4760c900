/*
 * Checks, through the session application's /session/jndi servlet, that environment entries and
 * the UserTransaction can be looked up, and that no transaction is active on the serving thread
 * once a request that begins one has ended. The first request goes over HTTP. The second is served
 * in-process on the test thread through a socket whose streams are in memory, so the test can then
 * ask that same thread's UserTransaction for its status.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.junit.Test;

/** java:comp/env and java:comp/UserTransaction (J29), with the "session" application. */
public class NamingTest
{
    @Test
    public void looksUpEnvironmentEntriesAndRollsBackTheTransactionLeftActive() throws Exception
    {
        HostTestSupport host = new HostTestSupport();
        try
        {
            host.start("session", "/session");
            // greeting (String), limit (Integer), the UserTransaction's status
            assertEquals("hi 7 " + Status.STATUS_NO_TRANSACTION, host.request("GET", "/session/jndi", null, null).body);

            // served on this thread, whose transaction the servlet begins and leaves active
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The anonymous Socket overrides only the two stream getters. serve therefore reads
            // the fixed request from memory and writes the whole response into out, all on the
            // test thread.
            host.getHost().serve(new Socket()
            {
                public InputStream getInputStream()
                {
                    // The begin query is what makes the servlet begin a transaction during this
                    // request. The request ends at the blank line, with no body.
                    return new ByteArrayInputStream("GET /session/jndi?begin HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes());
                }

                public OutputStream getOutputStream()
                {
                    return out;
                }
            }, false);
            assertTrue(out.toString(), out.toString().endsWith("\r\n\r\nhi 7 " + Status.STATUS_NO_TRANSACTION));
            // The UserTransaction is acquired after serve has returned and on the same thread. A
            // status of STATUS_NO_TRANSACTION therefore shows that the transaction begun during
            // the request did not outlive it.
            UserTransaction transaction = (UserTransaction)host.getHost().acquireService(UserTransaction.class, -1, null);
            assertEquals(Status.STATUS_NO_TRANSACTION, transaction.getStatus());
        }
        finally
        {
            host.stop();
        }
    }
}
