/*
 * Declares a package-private class with no fields, constructors or methods.
 */
package com.hp.mwlabs.j2ee.containers.servlet;

class InvokerServletClosure {}
