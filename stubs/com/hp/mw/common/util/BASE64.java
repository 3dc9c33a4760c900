// Stand-in for HP's common library: Base64 on java.util.Base64.
package com.hp.mw.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class BASE64
{
    private BASE64()
    {
    }

    /** The Base64 form of the UTF-8 bytes of s, without line breaks. */
    public static String encode(String s)
    {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** The bytes that s encodes; empty when s is not Base64. */
    public static byte[] decode(String s)
    {
        try
        {
            return Base64.getMimeDecoder().decode(s);
        }
        catch (IllegalArgumentException e)
        {
            return new byte[0];
        }
    }
}
