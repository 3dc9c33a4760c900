// Stand-in for HP's J2EE server: a component's deployment descriptor, as the naming factories see it.
package com.hp.mwlabs.j2ee.containers.deployment;

import java.util.Enumeration;

public interface ComponentDescriptor
{
    /** The env-entries, as EnvEntry. */
    Enumeration getEnvEntries();

    /** The ejb-refs, as EjbReference. */
    Enumeration getEjbRefs();

    /** The ejb-local-refs, as EjbReference. */
    Enumeration getEjbLocalRefs();

    /** The resource-refs, as ResourceRef. */
    Enumeration getResourceRefs();
}
