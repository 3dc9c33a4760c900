package com.hp.mwlabs.j2ee.containers.servlet.jsp;

/**
 * Thrown while a page is read when a page directive changes its encoding, so
 * that the page is read again with the new one.
 */
public class PageEncodingChangedException extends Exception
{
    public PageEncodingChangedException()
    {
        super();
    }
}
