package deplib;

/** A library class; a test may move it into a jar in WEB-INF/lib. */
public class Lib
{
    /**
     * "lib" is the last field of InfoServlet's output, whether this class is loaded from classes
     * or from a jar.
     */
    public static String name()
    {
        return "lib";
    }
}
