// Stand-in for the JDK 8 class sun.io.ConversionBufferFullException (removed since): the output buffer of a conversion is full.
package sun.io;

import java.io.CharConversionException;

public class ConversionBufferFullException extends CharConversionException
{
    public ConversionBufferFullException()
    {
    }
}
