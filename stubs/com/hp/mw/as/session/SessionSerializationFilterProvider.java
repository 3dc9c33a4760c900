// Stand-in for HP's application server API: the owner's stream adapters for (de)serializing session objects.
package com.hp.mw.as.session;

import com.hp.mwlabs.common.io.ObjectInputStreamAdapter;
import com.hp.mwlabs.common.io.ObjectOutputStreamAdapter;

public interface SessionSerializationFilterProvider
{
    ObjectInputStreamAdapter getOwnerInputAdapter();

    ObjectOutputStreamAdapter getOwnerOutputAdapter();
}
