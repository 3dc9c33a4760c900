// Stand-in for HP's J2EE server: a deployment descriptor's resource-ref.
package com.hp.mwlabs.j2ee.containers.deployment;

public interface ResourceRef
{
    String getResourceRefName();

    String getResourceType();

    String getResourceAuthorization();
}
