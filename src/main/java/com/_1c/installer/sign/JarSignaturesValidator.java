/*
 * Checks the signature of a jar archive, or of a folder holding an unpacked archive with its
 * META-INF, and reports the signer's certificate chain with each certificate flagged as found or
 * not in the JVM or Windows trust store. initialize must run first to load keyStore; both
 * getManifestStatus overloads fail their state check otherwise. For a jar, the manifest's named
 * sections are compared with the archive's files, every entry is read to the end so JarFile
 * verifies it, and the manifest's code signers are then inspected. For a folder, only its META-INF
 * files are packed into a temporary jar to read the signers, while the file set and the SHA-256
 * digests are checked directly on disk. Trust-store aliases found during lookups are cached in
 * knownCertificatesAliases across calls.
 */
package com._1c.installer.sign;

import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.env.OsType;
import com._1c.chassis.gears.io.FileUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.AccessController;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is intended to validate the archive signature against the Java Virtual Machine
 * trusted store.
 */
final class JarSignaturesValidator implements IJarSignaturesValidator {

    private static final Logger LOGGER = LoggerFactory.getLogger(JarSignaturesValidator.class);
    private static final String X_509_CERTIFICATE = "X.509"; // NOPMD
    private static final String JAR_EXTENSION = ".jar"; // NOPMD
    private static final String SHA_256 = "SHA-256";
    /**
     * Name of the per-entry manifest attribute holding the Base64 SHA-256 digest of a file;
     * SHA_256 is the matching MessageDigest algorithm name.
     */
    private static final String SHA_256_DIGEST = "SHA-256-Digest";
    private final IEnvironment env;
    private final JarPackager jarPackager;
    /**
     * Cache from certificate to trust-store alias; only certificates the store knows are added, so
     * unknown ones are looked up again on every call.
     */
    private final Map<Certificate, String> knownCertificatesAliases = new HashMap<>(100);
    /**
     * Null until initialize runs; both getManifestStatus overloads refuse to work while it is
     * null.
     */
    private KeyStore keyStore;

    /**
     * @param env invoker environment
     */
    JarSignaturesValidator(IEnvironment env) {
        // env is used only to detect Windows when choosing the trust store.
        Preconditions.checkArgument(env != null, "env must not be null");
        this.env = env;
        jarPackager = new JarPackager();
    }

    /**
     * Initializes signatures validator by loading trusted certs store
     */
    void initialize() throws InterruptedException {
        // The store is loaded once; later calls keep the first store even if the trust-store
        // system properties have changed.
        if (keyStore == null) {
            keyStore = getCaCertsKeyStore();
        }
    }

    /**
     * Reads archive and return certificates from its manifest.
     * <p>This method checks archive signature and integrity.
     *
     * @param jf archive
     * @return signature status of the archive with the certificates of its signer,
     *     or a status without certificates if the archive is not signed
     *
     * @throws InterruptedException if current thread interrupted during method execution
     */
    @Override
    @Nonnull
    public FileSignatureStatus getManifestStatus(JarFile jf) throws InterruptedException {
        Preconditions.checkArgument(jf != null, "jf must not be null");
        Preconditions.checkState(keyStore != null, "JarSignaturesValidator is not opened");
        String filename = jf.getName();
        Manifest manifest;

        try {
            manifest = jf.getManifest();
        } catch (IOException e) {
            throw new SignatureCheckIoException(filename, IMessagesList.Messages.cannotReadEntry(JarFile.MANIFEST_NAME),
                    e);
        }
        // A jar with no manifest, or whose manifest has no per-entry sections (main attributes
        // only), is reported unsigned with no certificates and no further checks.
        if (manifest == null) {
            return new FileSignatureStatus(filename);
        }
        Map<String, Attributes> entries = manifest.getEntries();
        if (entries.isEmpty()) {
            return new FileSignatureStatus(filename);
        }
        // Order matters: file membership first, then full reads of every entry (which makes
        // JarFile check each against the signature), and only then the manifest's signers.
        checkFilesMembership(jf, entries);
        throwIfInterrupted(IMessagesList.Messages.manifestStatusInterruption());
        checkEntriesHash(jf);
        return checkCertificates(jf, filename);
    }

    @Override
    @Nonnull
    public FileSignatureStatus getManifestStatus(Path directory) throws InterruptedException {
        Preconditions.checkArgument(directory != null, "directory must not be null");
        Preconditions.checkArgument(Files.isDirectory(directory), "specified path must exist and be a directory");
        Preconditions.checkState(keyStore != null, "JarSignaturesValidator is not opened");

        // The folder name serves as the file name in statuses and exceptions and as the temporary
        // file prefix.
        String dirName = directory.getFileName().toString();
        Path manifestPath = directory.resolve(JarFile.MANIFEST_NAME);
        // A folder without META-INF/MANIFEST.MF is reported unsigned.
        if (Files.notExists(manifestPath)) {
            return new FileSignatureStatus(dirName);
        }

        Path tempJar = null;
        Map<String, Attributes> manifestEntries = null;
        FileSignatureStatus status = null;
        try {
            tempJar = Files.createTempFile(dirName, JAR_EXTENSION);
            // The temporary jar holds only the META-INF files, so checkCertificates sees the
            // manifest and its signature files; the folder's other files are verified by digest
            // below instead.
            try (JarFile jf = jarPackager.createManifestOnlyJarFromDirectory(directory, tempJar)) {
                // Entries are taken while the jar is open because it is deleted in the finally
                // block; the certificate status is computed here but returned only after the
                // folder checks pass.
                manifestEntries = jf.getManifest().getEntries();
                status = checkCertificates(jf, dirName);
            }
        } catch (IOException e) {
            throw new SignatureCheckIoException(dirName, IMessagesList.Messages.cannotCreateTemporaryJar(), e);
        } finally {
            // A failed delete is only logged as a warning so it neither replaces the result nor
            // hides an exception thrown above.
            try {
                if (tempJar != null) {
                    FileUtil.delete(tempJar, 50, 20L, TimeUnit.MILLISECONDS);
                }
            } catch (IOException e) {
                LOGGER.warn("Cannot delete temporary JAR archive, " + tempJar, e);
            }
        }

        // With no per-entry sections the folder is reported unsigned even when the manifest
        // carries a signer, and no file checks run.
        if (manifestEntries.isEmpty()) {
            return new FileSignatureStatus(dirName);
        }
        // Membership is checked before digests, so a manifest entry whose file is missing is
        // reported as missing rather than failing while reading it.
        checkFilesMembership(directory, manifestEntries);
        throwIfInterrupted(IMessagesList.Messages.manifestStatusInterruption());

        checkEntriesHash(directory, manifestEntries);
        return status;
    }

    /**
     * Each manifest section must carry SHA-256-Digest; a section with only another digest
     * algorithm fails with entryMissingAttribute. The Base64 text from the manifest is compared
     * byte by byte with the Base64 text of the computed digest.
     */
    private void checkEntriesHash(Path directory, Map<String, Attributes> manifestEntries)
            throws InterruptedException {
        try {
            for (Map.Entry<String, Attributes> mapEntry : manifestEntries.entrySet()) {
                String name = mapEntry.getKey();
                String manifestEntryDigest = mapEntry.getValue().getValue(SHA_256_DIGEST);
                if (manifestEntryDigest == null) {
                    throw new SignatureCheckJarEntryException(directory.getFileName().toString(), name,
                            IMessagesList.Messages.entryMissingAttribute(SHA_256_DIGEST));
                }
                // Manifest names use forward slashes; resolve turns them into a path under the
                // folder.
                Path entryFile = directory.resolve(name);
                byte[] expected = manifestEntryDigest.getBytes();
                byte[] actual = computeFileDigest(entryFile);
                // isEqual requires equal length and equal bytes; a single changed byte in the file
                // yields a different digest and an entryContentChanged failure for that entry.
                if (!MessageDigest.isEqual(expected, actual)) {
                    throw new SignatureCheckJarEntryException(directory.getFileName().toString(), name,
                            IMessagesList.Messages.entryContentChanged());
                }
                // Interruption is checked after each file, so a long folder can be abandoned
                // between digests.
                throwIfInterrupted(IMessagesList.Messages.manifestStatusInterruption());
            }
        } catch (NoSuchAlgorithmException e) {
            throw new SignatureEnvException(IMessagesList.Messages.cannotAcquireAlgorithmDigest(SHA_256), e);
        } catch (IOException e) {
            throw new SignatureCheckIoException(directory.getFileName().toString(),
                    IMessagesList.Messages.cannotReadDirFiles(), e);
        }
    }

    @Nonnull
    private byte[] computeFileDigest(Path file) throws NoSuchAlgorithmException, IOException {
        MessageDigest digest = MessageDigest.getInstance(SHA_256);

        final byte[] buffer = new byte[8192]; // NOPMD
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(file.toString(), "r")) {
            int bytesRead;
            while ((bytesRead = randomAccessFile.read(buffer)) != -1) {
                digest.update(buffer, 0, bytesRead);
            }
        }
        return Base64.getMimeEncoder().encode(digest.digest());
    }

    /**
     * Reads every entry, including META-INF files and directories; a signed entry whose content
     * does not match its digest makes JarFile throw SecurityException at the end of the read,
     * which loadEntryIgnoringContent reports.
     */
    private void checkEntriesHash(JarFile jf) throws InterruptedException {
        Enumeration<JarEntry> entries = jf.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            loadEntryIgnoringContent(jf, entry);
            throwIfInterrupted(IMessagesList.Messages.manifestStatusInterruption());
        }
    }

    @Nonnull
    private FileSignatureStatus checkCertificates(JarFile jf, String filename) {
        JarEntry entry = jf.getJarEntry(JarFile.MANIFEST_NAME);
        loadEntryIgnoringContent(jf, entry);

        // Null or empty signers means the manifest is not signed, giving a status without
        // certificates.
        CodeSigner[] signers = entry.getCodeSigners();
        if (signers == null || signers.length == 0) {
            // Manifest is not signed
            return new FileSignatureStatus(filename);
        }

        if (signers.length > 1) {
            // Archive is signed more than once. Only one signer can be used.
            throw new MultipleSignersException(filename, IMessagesList.Messages.multipleSignaturesFound(filename));
        }

        // The certificate path starts with the signer's own certificate, so only that first
        // element's type is checked before the whole list is treated as X.509.
        List<? extends Certificate> certificates = signers[0].getSignerCertPath().getCertificates();
        if (!certificates.get(0).getType().equals(X_509_CERTIFICATE)) {
            // Archive must be signed with X.509 certificate
            throw new UnsupportedCertificateException(
                    filename, IMessagesList.Messages.unsupportedCertificate(filename));
        }
        return generateStatusReportWithCast(filename, certificates);

    }

    @Nonnull
    private FileSignatureStatus generateStatusReportWithCast(String file, List<? extends Certificate> certs) {
        // Unchecked cast of the list; generateStatusReport reads each element as X509Certificate.
        return generateStatusReport(file, (List<X509Certificate>) certs);
    }

    @Nonnull
    private FileSignatureStatus generateStatusReport(String file, List<X509Certificate> certs) {
        // Each certificate of the path becomes one CertificateDescr in path order, flagged by
        // whether the trust store has an alias for it. For a chain [signer, intermediate, root]
        // where only the root is in the store, the flags are false, false, true.
        List<CertificateDescr> certDescrs = new ArrayList<>();
        for (X509Certificate c : certs) {
            boolean knownTrustedAuthorityCert = getAliasFromKeyStore(c) != null;
            certDescrs.add(new CertificateDescr(c, knownTrustedAuthorityCert));
        }
        return new FileSignatureStatus(file, certDescrs);
    }

    @Nullable
    private String getAliasFromKeyStore(X509Certificate c) {
        String alias = knownCertificatesAliases.get(c);

        if (alias == null) {
            // alias is not cached, we should look it up in keystore
            try {
                // getCertificateAlias returns null for a certificate the store does not hold; a
                // KeyStoreException is turned into SignatureEnvException.
                alias = keyStore.getCertificateAlias(c);
            } catch (KeyStoreException kse) {
                throw new SignatureEnvException(IMessagesList.Messages.cannotGetAliasesFromKeyStore(), kse);
            }

            // Null results are not cached, since HashMap.get could not tell them from a cache miss
            // anyway.
            if (alias != null) {
                knownCertificatesAliases.put(c, alias);
            }
        }
        return alias;
    }

    /**
     * Retrieves system TrustStore.
     *
     * @return a KeyStore
     * @throws SignatureEnvException if it is not possible to open key store for current JVM
     */
    @Nonnull
    private KeyStore getCaCertsKeyStore() {
        // The four javax.net.ssl trust-store properties and java.home are read inside a privileged
        // block; any of them may be null.
        Map<String, String> params = new HashMap<>();
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> { // NOPMD
            params.put("trustStore", System.getProperty("javax.net.ssl.trustStore"));
            params.put("javaHome", System.getProperty("java.home"));
            params.put("trustStoreType", System.getProperty("javax.net.ssl.trustStoreType"));
            params.put("trustStoreProvider", System.getProperty("javax.net.ssl.trustStoreProvider"));
            params.put("trustStorePasswd", System.getProperty("javax.net.ssl.trustStorePassword"));
            return null;
        });
        // Only when none of the four trust-store properties is set does the Windows root store get
        // a try; on other systems or on failure the file-based store below is used.
        if (!isStoreParamsSetExplicitly(params)) {
            KeyStore ks = openWindowsKeyStore();
            if (ks != null) {
                return ks;
            }
        }

        FileInputStream is = null;
        KeyStore ret;
        try {
            String trustStore = params.get("trustStore");
            // With "NONE" no file is opened, so the stream stays null and openKeyStore loads an
            // empty store of the chosen type.
            if (!"NONE".equals(trustStore)) {
                File storeFile;
                if (trustStore != null) {
                    storeFile = new File(trustStore);
                    is = getFileInputStream(storeFile);
                } else {
                    // Without an explicit path, jssecacerts is preferred and cacerts is the
                    // fallback, for example /opt/jdk/lib/security/jssecacerts, then
                    // /opt/jdk/lib/security/cacerts when java.home is /opt/jdk.
                    String javaHome = params.get("javaHome");
                    String s = File.separator;
                    storeFile = new File(javaHome + s + "lib" + s + "security" + s + "jssecacerts");
                    is = getFileInputStream(storeFile);
                    if (is == null) {
                        storeFile = new File(javaHome + s + "lib" + s + "security" + s + "cacerts");
                        is = getFileInputStream(storeFile);
                    }
                }
                // From here trustStore is only a label for the debug logs.
                if (is != null) {
                    trustStore = storeFile.getPath();
                } else {
                    trustStore = "No File Available, using empty keystore.";
                }
            }

            String type = params.get("trustStoreType");
            // The default type is normalized for the logs, for example "pkcs12" becomes "PKCS12".
            type = (type != null) ? type : niceStoreTypeName(KeyStore.getDefaultType());

            String provider = params.get("trustStoreProvider");
            // Empty provider and password act as "not set" in openKeyStore: the provider lookup
            // falls back to KeyStore.getInstance(type) and the password becomes null.
            provider = (provider != null) ? provider : "";

            String passwordStr = params.get("trustStorePasswd");
            passwordStr = (passwordStr != null) ? passwordStr : "";

            LOGGER.debug("Opening trust store {}, type={}, provider={}", trustStore, type, provider);

            // If no store file could be opened, the null stream yields an empty store, and every
            // certificate is then flagged as not known.
            ret = openKeyStore(is, provider, type, passwordStr);
            LOGGER.debug("Trust store {} opened type={}, provider={}", trustStore, type, provider);
        } finally {
            // The stream is closed whether or not loading succeeded; a close failure is only
            // logged.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LOGGER.debug("Cannot close stream", e);
                }
            }
        }
        return ret;
    }

    private KeyStore openKeyStore(@Nullable FileInputStream is, String provider, String type, String passwordStr) {
        KeyStore ret;
        try {
            // A zero-length provider selects the first provider supporting the type; otherwise the
            // named provider is required and its absence is reported with its name.
            if (provider.length() == 0) {
                ret = KeyStore.getInstance(type);
            } else {
                ret = KeyStore.getInstance(type, provider);
            }
        } catch (KeyStoreException e) {
            throw new SignatureEnvException(IMessagesList.Messages.cannotOpenKeyStore(), e);
        } catch (NoSuchProviderException e) {
            throw new SignatureEnvException(IMessagesList.Messages.cannotOpenKeyStoreUsingProvider(provider), e);
        }

        // An empty password string is passed to load as null rather than as an empty char array.
        char[] password = null;
        if (passwordStr.length() != 0) {
            password = passwordStr.toCharArray();
        }
        try {
            ret.load(is, password);
        } catch (NoSuchAlgorithmException | CertificateException | IOException e) {
            throw new SignatureEnvException(IMessagesList.Messages.cannotLoadKeyStore(), e);
        }
        return ret;
    }

    /**
     * Returns Windows certificate storage or null if unsuccessful.
     */
    @Nullable
    private KeyStore openWindowsKeyStore() {
        // On Windows the system root store is opened through SunMSCAPI, loaded with null because
        // it has no stream; any failure returns null so the caller falls back to the file-based
        // store. Other systems always get null.
        OsType osType = env.getOsType();
        if (osType == OsType.WINDOWS) {
            try {
                LOGGER.debug("Opening trust store NONE, type=Windows-ROOT, provider=SunMSCAPI");
                KeyStore ks = KeyStore.getInstance("Windows-ROOT", "SunMSCAPI");
                ks.load(null);
                LOGGER.debug("Trust store opened, type=Windows-ROOT, provider=SunMSCAPI");
                return ks;
            } catch (Exception e) {
                LOGGER.debug("Cannot open Windows-ROOT KeyStore using SunMSCAPI provider", e);
                return null;
            }
        }
        return null;
    }

    /**
     * Reads the entry to the end and discards the data; only the side effect matters, since
     * JarFile checks a signed entry's digest when its stream is exhausted and sets its code
     * signers. A SecurityException from that check becomes SignatureCheckJarEntryException with
     * entryContentChanged; an IOException becomes SignatureCheckIoException.
     */
    private void loadEntryIgnoringContent(JarFile jf, JarEntry entry) {
        try {
            try (InputStream is = jf.getInputStream(entry)) {
                byte[] buffer = new byte[8192]; //NOPMD
                while (is.read(buffer, 0, buffer.length) != -1) { //NOPMD
                    // I want to read all data from the stream, otherwise SIGN data can be checked incompletely
                }
            }
        } catch (IOException e) {
            throw new SignatureCheckIoException(jf.getName(), IMessagesList.Messages.cannotReadEntry(entry.getName()),
                    e);
        } catch (SecurityException e) {
            throw new SignatureCheckJarEntryException(jf.getName(), entry.getName(),
                    IMessagesList.Messages.entryContentChanged(), e);
        }
    }

    /**
     * Expected names are the manifest section names; actual names are the archive's non-directory
     * entries outside META-INF/, with backslashes treated as slashes for that test. A manifest
     * listing a/B.class for a jar holding a/B.class and c.txt fails with one excess entry.
     */
    private void checkFilesMembership(JarFile jf, Map<String, Attributes> entries) throws InterruptedException {
        Set<String> expected = entries.keySet();
        Set<String> actual = new HashSet<>();
        Enumeration<JarEntry> jarEntries = jf.entries();
        while (jarEntries.hasMoreElements()) {
            throwIfInterrupted(IMessagesList.Messages.manifestStatusInterruption());
            JarEntry je = jarEntries.nextElement();
            String name = je.getName();
            boolean isDir = je.isDirectory();
            boolean isMetaInf = name.replaceAll("\\\\", "/").startsWith(JarPackager.META_INF + "/");//NOPMD
            if (!isDir && !isMetaInf) {
                actual.add(name);
            }
        }
        checkDifference(expected, actual, jf.getName());
    }

    /**
     * Collects regular files outside META-INF as relative paths in platform form; checkDifference
     * compares them as Path objects, so a manifest name lib/x.jar matches lib\x.jar found on
     * Windows.
     */
    private void checkFilesMembership(Path directory, Map<String, Attributes> entries) throws InterruptedException {
        Set<String> expected = entries.keySet();
        Set<String> actual = new HashSet<>();
        try {
            Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    // The flag is left set for throwIfInterrupted after the walk.
                    if (Thread.currentThread().isInterrupted()) {
                        return FileVisitResult.TERMINATE;
                    }
                    Path relativePath = directory.relativize(file);

                    if (!relativePath.startsWith(JarPackager.META_INF)) {
                        actual.add(relativePath.toString());
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
            // Raises the interruption left pending by a walk that was terminated in visitFile.
            throwIfInterrupted(IMessagesList.Messages.manifestStatusInterruption());
        } catch (IOException e) {
            throw new SignatureCheckIoException(directory.getFileName().toString(),
                    IMessagesList.Messages.cannotReadDirFiles(), e);
        }
        checkDifference(expected, actual, directory.getFileName().toString());
    }

    /**
     * Names are compared as Path objects built from the strings. Missing entries are checked first
     * and, if any exist, only they are reported: for expected {a, b} and actual {b, c}, the
     * exception lists missing {a} and c goes unreported.
     */
    private void checkDifference(Set<String> expected, Set<String> actual, String filename) {
        Set<Path> difference = new HashSet<>();
        Set<Path> expectedPaths = expected.stream().map(name -> Paths.get(name)).collect(Collectors.toSet());
        Set<Path> actualPaths = actual.stream().map(name -> Paths.get(name)).collect(Collectors.toSet());
        difference.addAll(Sets.difference(expectedPaths, actualPaths));
        if (!difference.isEmpty()) {
            // There are manifest entries which not present in distribution file(s)
            throw new SignatureEntriesMembershipException(filename,
                    IMessagesList.Messages.missingEntries(difference.size()),
                    difference.stream().map(Path::toString).collect(Collectors.toSet()), null);
        }
        // The set is still empty here, because any missing entry has already caused a throw.
        difference.addAll(Sets.difference(actualPaths, expectedPaths));
        if (!difference.isEmpty()) {
            // There are distribution file(s) not present in manifest
            throw new SignatureEntriesMembershipException(filename,
                    IMessagesList.Messages.excessEntries(difference.size()), null,
                    difference.stream().map(Path::toString).collect(Collectors.toSet()));
        }
    }

    private void throwIfInterrupted(String message) throws InterruptedException {
        // Thread.interrupted clears the flag before throwing, so the interruption is reported
        // once, through the exception.
        if (Thread.interrupted()) {
            throw new InterruptedException(message);
        }
    }

    /**
     * Matches the two Windows store names case-insensitively and uppercases every other type, so
     * "jks" becomes "JKS".
     */
    private static String niceStoreTypeName(String storetype) {
        // Use uppercase for existing aliases to make diagnostics nicer.
        if (storetype.equalsIgnoreCase("Windows-MY")) {
            return "Windows-MY";
        } else if (storetype.equalsIgnoreCase("Windows-ROOT")) {
            return "Windows-ROOT";
        } else {
            return storetype.toUpperCase();
        }
    }

    /**
     * Setting any single property, even only the password, counts as explicit configuration and
     * skips the Windows store.
     */
    private static boolean isStoreParamsSetExplicitly(Map<String, String> params) {
        return params.get("trustStore") != null || params.get("trustStoreType") != null
                || params.get("trustStoreProvider") != null || params.get("trustStorePasswd") != null;
    }

    @Nullable
    private static FileInputStream getFileInputStream(File file) {
        try {
            return AccessController.doPrivileged((PrivilegedExceptionAction<FileInputStream>) () -> {
                try {
                    return new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    // Not logging it here.
                    return null;
                }
            });
        } catch (PrivilegedActionException e) {
            //we don't care about that file, it may not be present.
            Throwable cause = e.getCause();
            if (cause != null) {
                LOGGER.debug("Cannot open {}", file, cause);
            } else {
                LOGGER.debug("Cannot open {}", file);
            }
            return null;
        }
    }
}
