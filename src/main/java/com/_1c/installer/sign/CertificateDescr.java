package com._1c.installer.sign;

import java.security.cert.X509Certificate;

/**
 * A certificate of the signer's path, and whether the trust store holds it.
 */
public class CertificateDescr {

    private final X509Certificate certificate;
    private final boolean knownTrustedAuthorityCert;

    public CertificateDescr(X509Certificate certificate, boolean knownTrustedAuthorityCert) {
        this.certificate = certificate;
        this.knownTrustedAuthorityCert = knownTrustedAuthorityCert;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public boolean isKnownTrustedAuthorityCert() {
        return knownTrustedAuthorityCert;
    }
}
