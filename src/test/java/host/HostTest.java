package host;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HostTest
{
    @Test
    public void servesTheServletUntilTheServiceStops() throws Exception
    {
        HostTestSupport host = new HostTestSupport();
        try
        {
            host.start("hello", "/hello");
            HostTestSupport.Response response = host.request("GET", "/hello/greet?name=World", null, null);
            assertEquals(200, response.status);
            assertEquals("Hello, World", response.body);

            host.getHost().stopService();
            assertEquals(404, host.request("GET", "/hello/greet?name=World", null, null).status);
        }
        finally
        {
            host.stop();
        }
    }
}
