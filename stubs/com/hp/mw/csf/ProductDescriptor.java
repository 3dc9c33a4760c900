// Stand-in for HP's service kernel (CSF) API: a product's name, version and build.
package com.hp.mw.csf;

import com.hp.mw.common.lang.ProductInfo;

public interface ProductDescriptor extends ProductInfo
{
}
