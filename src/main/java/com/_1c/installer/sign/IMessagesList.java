/*
 * Declares the user-facing texts of the signature checks as String-returning methods, each with an
 * English default text whose numbered placeholders follow the method's parameters in order.
 */
package com._1c.installer.sign;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

@Localizable
@SuppressWarnings("PMD.AbstractNaming")
interface IMessagesList {

    /**
     * Shared instance built from this interface by the localization factory; the validator reads
     * its texts through it, for example
     * IMessagesList.Messages.cannotReadEntry(JarFile.MANIFEST_NAME).
     */
    IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

    @DefaultString("{0} is not signed.")
    String entryIsNotSigned(String entryName);

    @DefaultString("Cannot get aliases from KeyStore")
    String cannotGetAliasesFromKeyStore();

    @DefaultString("Cannot open a KeyStore")
    String cannotOpenKeyStore();

    @DefaultString("Cannot open a KeyStore using provider {0}.")
    String cannotOpenKeyStoreUsingProvider(String provider);

    @DefaultString("Cannot load KeyStore")
    String cannotLoadKeyStore();

    @DefaultString("Cannot read archive entry {0}.")
    String cannotReadEntry(String entryName);

    @DefaultString("Cannot create temporary JAR archive.")
    String cannotCreateTemporaryJar();

    @DefaultString("Cannot read directory files.")
    String cannotReadDirFiles();

    @DefaultString("Entry content changed.")
    String entryContentChanged();

    @DefaultString("Entry has no {0} attribute.")
    String entryMissingAttribute(String attribute);

    /**
     * The count is the size of the set of names found in the files but absent from the manifest,
     * so one stray file gives "1 excess entries".
     */
    @DefaultString("The archive is corrupted: {0} excess entries.")
    String excessEntries(int numberEntries);

    /**
     * The count is the size of the set of manifest names with no matching file.
     */
    @DefaultString("The archive is corrupted: missing {0} entries.")
    String missingEntries(int numberEntries);

    @DefaultString("Archive contents and manifest certificates check has been interrupted.")
    String manifestStatusInterruption();

    /**
     * Takes two values: {0} is the file path and {1} the certification path text.
     */
    @DefaultString("File \"{0}\" is signed but certification path do not leads to any trusted authority. Certification path: {1}")
    String noTrustedAuthority(String filePath, String path);

    @DefaultString("File \"{0}\" is signed with multiple signers.")
    String multipleSignaturesFound(String filePath);

    @DefaultString("File \"{0}\" must be signed with X.509 certificate.")
    String unsupportedCertificate(String filePath);

    @DefaultString("Could not acquire digest for {0} algorithm.")
    String cannotAcquireAlgorithmDigest(String algorithm);

}
