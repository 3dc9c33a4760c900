// Stand-in for HP's common library: an exception that wraps a root cause.
package com.hp.mw.common.lang;

public interface WrapperException
{
    Throwable getRootCause();
}
