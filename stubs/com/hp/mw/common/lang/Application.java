// Stand-in for HP's common library: a command-line application.
package com.hp.mw.common.lang;

public interface Application
{
    void execute() throws ApplicationException;
}
