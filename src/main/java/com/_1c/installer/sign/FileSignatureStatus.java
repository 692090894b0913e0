package com._1c.installer.sign;

import java.util.Collections;
import java.util.List;

/**
 * Signature status of an archive: the certificates of its signer's path, the signer's own first,
 * or none when the archive is not signed.
 */
public class FileSignatureStatus {

    private final String file;
    private final List<CertificateDescr> certificates;

    public FileSignatureStatus(String file) {
        this(file, Collections.emptyList());
    }

    public FileSignatureStatus(String file, List<CertificateDescr> certificates) {
        this.file = file;
        this.certificates = certificates;
    }

    public String getFile() {
        return file;
    }

    public List<CertificateDescr> getCertificates() {
        return certificates;
    }
}
