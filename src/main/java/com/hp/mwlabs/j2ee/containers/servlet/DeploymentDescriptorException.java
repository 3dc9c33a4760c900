package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mw.common.lang.LocalizedException;

public class DeploymentDescriptorException extends LocalizedException {
    public final static String CLASS = ((DeploymentDescriptorException.cachedClass == null) ? (DeploymentDescriptorException.cachedClass = classForName("com.hp.mwlabs.j2ee.containers.servlet.DeploymentDescriptorException")) : DeploymentDescriptorException.cachedClass).getName();

    public DeploymentDescriptorException(String source, String key, String parameter) {
        super(source, key, parameter);
    }

    public DeploymentDescriptorException(String source, String key) {
        this(source, key, null);
    }
    static Class cachedClass;

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
