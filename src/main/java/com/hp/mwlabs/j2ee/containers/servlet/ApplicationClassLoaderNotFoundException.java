package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mw.common.lang.LocalizedException;

public class ApplicationClassLoaderNotFoundException extends LocalizedException {

    public ApplicationClassLoaderNotFoundException(String applicationName, String language, Object messageBundleName) {
        super(applicationName, language, messageBundleName);
    }

}
