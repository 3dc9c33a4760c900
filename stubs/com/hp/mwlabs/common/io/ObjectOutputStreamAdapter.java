// Stand-in for HP's common library: hook through which a session stream replaces objects it writes.
package com.hp.mwlabs.common.io;

import java.io.IOException;

public interface ObjectOutputStreamAdapter
{
    Object replaceObject(Object obj) throws IOException;
}
