// Stand-in for HP's security service API: the JAAS callback that carries a client certificate.
package com.hp.mw.security;

import java.security.cert.X509Certificate;

import javax.security.auth.callback.Callback;

public class X509CertificateCallback implements Callback
{
    private X509Certificate m_certificate;

    public X509Certificate getX509Certificate()
    {
        return m_certificate;
    }

    public void setX509Certificate(X509Certificate certificate)
    {
        m_certificate = certificate;
    }
}
