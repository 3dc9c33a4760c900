/*
 * Empty marker interface; implementers gain a type but no required methods.
 */
package com.hp.mwlabs.j2ee.containers.servlet;

public interface ServletContainer {}
