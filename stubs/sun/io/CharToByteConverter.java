// Stand-in for the JDK 8 class sun.io.CharToByteConverter (removed since), handing on to java.nio.charset.
package sun.io;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

public class CharToByteConverter
{
    private final CharsetEncoder m_encoder;

    /** A high surrogate left over at the end of the last input, or 0. */
    private char m_pending;

    private int m_nextCharIndex;

    private int m_nextByteIndex;

    /**
     * The constructor is private, so only getConverter makes a converter; in the JDK the class was
     * abstract, with subclasses for each encoding.
     */
    private CharToByteConverter(CharsetEncoder encoder)
    {
        m_encoder = encoder;
    }

    /** A converter for encoding; malformed and unmappable characters are replaced. */
    public static CharToByteConverter getConverter(String encoding) throws UnsupportedEncodingException
    {
        try
        {
            return new CharToByteConverter(Charset.forName(encoding).newEncoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE));
        }
        catch (IllegalArgumentException e)
        {
            throw new UnsupportedEncodingException(encoding);
        }
    }

    /**
     * Encodes in[inStart, inEnd) into out[outStart, outEnd) and returns the number of bytes written.
     * When out is full it throws, and nextCharIndex/nextByteIndex tell where it stopped.
     */
    public int convertAny(char[] in, int inStart, int inEnd, byte[] out, int outStart, int outEnd) throws ConversionBufferFullException
    {
        CharBuffer input = CharBuffer.wrap(in, inStart, inEnd - inStart);
        int offset = 0;
        if (m_pending != 0)
        {
            // put the high surrogate kept from the last call in front
            char[] chars = new char[inEnd - inStart + 1];
            chars[0] = m_pending;
            System.arraycopy(in, inStart, chars, 1, inEnd - inStart);
            input = CharBuffer.wrap(chars);
            offset = inStart - 1;
        }
        ByteBuffer output = ByteBuffer.wrap(out, outStart, outEnd - outStart);
        CoderResult result = m_encoder.encode(input, output, false);
        m_nextByteIndex = output.position();
        if (result.isOverflow())
        {
            if (input.position() > 0 || m_pending == 0)
            {
                m_pending = 0;
                m_nextCharIndex = offset + input.position();
            }
            else
            {
                m_nextCharIndex = inStart;
            }
            throw new ConversionBufferFullException();
        }
        m_pending = input.hasRemaining() ? input.get() : 0;
        m_nextCharIndex = inEnd;
        return m_nextByteIndex - outStart;
    }

    /** Index in the last input of the first character not converted. */
    public int nextCharIndex()
    {
        return m_nextCharIndex;
    }

    /** Index in the last output just past the last byte written. */
    public int nextByteIndex()
    {
        return m_nextByteIndex;
    }
}
