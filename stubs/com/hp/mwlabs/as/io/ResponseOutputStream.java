// Stand-in for HP's application server: a response's buffered body, headers and commit state.
package com.hp.mwlabs.as.io;

import java.io.IOException;
import java.io.OutputStream;

public abstract class ResponseOutputStream extends OutputStream
{
    /** @throws IOException once body bytes were written */
    public abstract void setBufferSize(int size) throws IOException;

    public abstract int getBufferSize();

    /** True once the response is committed. */
    public abstract boolean areHeadersWritten();

    /** Clears buffer, headers and status. @throws IOException once committed */
    public abstract void reset() throws IOException;

    /** Clears the buffered body. @throws IOException once committed */
    public abstract void resetBuffer() throws IOException;

    public abstract void setHeader(String name, String value);

    public abstract String getHeader(String name);
}
