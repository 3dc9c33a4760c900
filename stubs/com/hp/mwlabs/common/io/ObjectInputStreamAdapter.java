// Stand-in for HP's common library: hook through which a session stream resolves objects it reads.
package com.hp.mwlabs.common.io;

import java.io.IOException;

public interface ObjectInputStreamAdapter
{
    Object resolveObject(Object obj) throws IOException;
}
