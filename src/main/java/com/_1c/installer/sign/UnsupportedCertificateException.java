package com._1c.installer.sign;

/**
 * The archive is signed with a certificate that is not X.509.
 */
public class UnsupportedCertificateException extends SignatureCheckException {

    public UnsupportedCertificateException(String file, String message) {
        super(file, message);
    }
}
