// Stand-in for HP's service kernel (CSF) API: the kernel that embeds the services.
package com.hp.mw.csf;

public interface Kernel
{
    String getEmbeddorName();
}
