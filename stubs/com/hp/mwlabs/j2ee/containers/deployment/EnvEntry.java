// Stand-in for HP's J2EE server: a deployment descriptor's env-entry.
package com.hp.mwlabs.j2ee.containers.deployment;

public interface EnvEntry
{
    String getEnvEntryName();

    /** The java.lang wrapper class name of the value. */
    String getEnvEntryType();

    String getEnvEntryValue();
}
