// Stand-in for HP's application server: a request's body (ending with -1) and headers.
package com.hp.mwlabs.as.io;

import java.io.InputStream;
import java.util.Enumeration;

public abstract class RequestInputStream extends InputStream
{
    /** The first value of the header, or null (names are case-insensitive). */
    public abstract String getHeader(String name);

    /** All values of the header, never null. */
    public abstract Enumeration getHeaders(String name);

    public abstract boolean containsHeader(String name);

    /** A copy of all headers. */
    public abstract BasicHeaders getHeaders();

    /** Replaces all headers. */
    public abstract void setHeaders(BasicHeaders headers);
}
