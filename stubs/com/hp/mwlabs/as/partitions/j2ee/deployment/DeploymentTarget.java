// Stand-in for HP's application server: a service that deploys the archives described by an XML fragment.
package com.hp.mwlabs.as.partitions.j2ee.deployment;

public interface DeploymentTarget
{
    boolean deployArchives(String fragment);

    boolean undeployArchives(String fragment);
}
