// Stand-in for HP's service kernel (CSF) API: a service that describes its product.
package com.hp.mw.csf;

public interface Product
{
    ProductDescriptor getProductDescriptor();
}
