package com._1c.installer.sign;

import java.nio.file.Path;
import java.util.jar.JarFile;

import javax.annotation.Nonnull;

/**
 * This class represents an object used to read and validate an archive signature.
 */
public interface IJarSignaturesValidator {

    /**
     * Returns the signature status of the archive.
     *
     * @param jf archive
     * @return signature status of the archive with the certificates of its signer,
     * or a status without certificates if the archive is not signed
     *
     * @throws InterruptedException if current thread interrupted during method execution
     */
    @Nonnull
    FileSignatureStatus getManifestStatus(JarFile jf) throws InterruptedException;

    /**
     * Returns the signature status of the unpacked archive contents.
     *
     * @param folder folder containing the unpacked archive contents with its manifest
     * @return signature status of the folder contents with the certificates of its signer,
     * or a status without certificates if the contents are not signed
     *
     * @throws InterruptedException if current thread interrupted during method execution
     */
    @Nonnull
    FileSignatureStatus getManifestStatus(Path folder) throws InterruptedException;
}
