package com.hp.mwlabs.j2ee.containers.servlet.dd;

import com.hp.mwlabs.j2ee.containers.deployment.EjbReference;

import org.w3c.dom.Element;

/**
 * This class represents adaptater for keyed object.
 *
 * @associates <{com.hp.mwlabs.j2ee.containers.deployment.EjbReference}>
 */
public class EjbReferenceAdapter extends EjbReference implements KeyedObject
{
    /**
       This constructor creates EjbReferenceAdapter.
       @param element descriptor element.
    */
    public EjbReferenceAdapter(Element element)
    {
        super(element);
    }

    /**
       This method returns element key.
       @return element key.
    */
    public String getKey()
    {
        return getName();
    }
}
