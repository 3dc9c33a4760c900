/*
 * Reports a deployment descriptor problem as a localized exception built from a source name, a
 * message key and an optional parameter, which the two-argument form leaves null.
 */
package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mw.common.lang.LocalizedException;

public class DeploymentDescriptorException extends LocalizedException {
    public final static String CLASS = DeploymentDescriptorException.class.getName();

    public DeploymentDescriptorException(String source, String key, String parameter) {
        super(source, key, parameter);
    }

    public DeploymentDescriptorException(String source, String key) {
        this(source, key, null);
    }
}
