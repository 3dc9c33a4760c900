/*
 * Exception that passes a source, a message key and one parameter unchanged to LocalizedException.
 */
package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mw.common.lang.LocalizedException;

public class ApplicationClassLoaderNotFoundException extends LocalizedException {

    public ApplicationClassLoaderNotFoundException(String source, String key, Object parameter) {
        super(source, key, parameter);
    }

}
