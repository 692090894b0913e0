/*
 * Tests JarSignaturesValidator against archives it builds itself. keytool creates two RSA key
 * pairs in a PKCS12 store, a two-entry zip is written, and the JDK JarSigner signs it. Tests
 * derive variants from these shared files (re-signed, with an entry changed, added or removed, or
 * unpacked into a folder) and check both the jar and the folder forms of getManifestStatus. Trust
 * store properties and the thread's interrupt flag outlive a test, so they are restored or cleared
 * after each one.
 */
package com._1c.installer.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.chassis.gears.env.OsType;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import jdk.security.jarsigner.JarSigner;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JarSignaturesValidatorTest {

    /**
     * Matches the -storepass given to keytool and opens the private keys and the trusted store
     * written by one test.
     */
    private static final char[] PASSWORD = "secret".toCharArray();
    /**
     * These four properties are saved before and restored after every test, because several tests
     * change them.
     */
    private static final List<String> TRUST_STORE_PROPERTIES = Arrays.asList("javax.net.ssl.trustStore",
            "javax.net.ssl.trustStoreType", "javax.net.ssl.trustStoreProvider", "javax.net.ssl.trustStorePassword");
    /**
     * The message both check forms are expected to carry when the thread is interrupted.
     */
    private static final String INTERRUPTED = "Archive contents and manifest certificates check has been interrupted.";

    /**
     * A static temp directory is shared by every test, so each derived file gets its own target
     * name or a unique temporary folder.
     */
    @TempDir
    static Path dir;
    private static KeyStore keys;
    private static Path unsignedJar;
    private static Path signedJar;

    /**
     * JUnit's default per-method lifecycle gives each test a fresh instance, so this map holds
     * only the current test's values.
     */
    private final Map<String, String> savedProperties = new HashMap<>();

    @BeforeAll
    static void createKeysAndJars() throws Exception {
        Path keyStore = dir.resolve("keys.p12");
        // "signer" signs signed.jar; "other" is used only to add a second signature in
        // jarSignedTwiceIsRefused.
        for (String alias : Arrays.asList("signer", "other")) {
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keystore", keyStore.toString(), "-storepass", "secret", "-alias", alias,
                    "-keyalg", "RSA", "-dname", "CN=" + alias, "-validity", "30").inheritIO().start();
            // A nonzero keytool exit would leave the store without the alias, so the setup fails
            // right away.
            assertEquals(0, keytool.waitFor());
        }
        keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, PASSWORD);
        }
        unsignedJar = dir.resolve("unsigned.jar");
        // Each entry holds its own name as UTF-8 and there is no manifest, so the unsigned jar
        // yields an empty certificate list.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(unsignedJar))) {
            for (String name : Arrays.asList("a.txt", "pkg/b.txt")) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        signedJar = sign(unsignedJar, "signed.jar", "signer", "SHA-256");
    }

    @BeforeEach
    void saveTrustStoreProperties() {
        // An unset property is recorded as null, so the restore step can tell that it must clear
        // it.
        TRUST_STORE_PROPERTIES.forEach(name -> savedProperties.put(name, System.getProperty(name)));
    }

    @AfterEach
    void restoreTrustStoreProperties() {
        savedProperties.forEach((name, value) -> {
            // System.setProperty rejects a null value, so properties that were unset are cleared
            // instead.
            if (value == null) {
                System.clearProperty(name);
            } else {
                System.setProperty(name, value);
            }
        });
        // Clears any interrupt left by the interruption test so that later tests on this thread
        // are not interrupted.
        Thread.interrupted();
    }

    @Test
    void jarCheckGivesTheSignerOfASignedJarAndNoneForAnUnsignedOne() throws Exception {
        FileSignatureStatus signed = checkJar(validator(OsType.OTHER), signedJar);
        // sign() builds the path from the signer certificate alone, so exactly one description is
        // expected.
        assertEquals(1, signed.getCertificates().size());
        assertEquals(keys.getCertificate("signer"), signed.getCertificates().get(0).getCertificate());
        // The keytool certificate is self-signed and freshly generated, so no default store can
        // already hold it.
        assertFalse(signed.getCertificates().get(0).isKnownTrustedAuthorityCert());

        assertTrue(checkJar(validator(OsType.OTHER), unsignedJar).getCertificates().isEmpty());
    }

    @Test
    void folderCheckGivesTheSignerOfAnUnpackedSignedJar() throws Exception {
        // unpack copies the META-INF files as well, so the folder check reads the same manifest
        // and signature.
        FileSignatureStatus status = validator(OsType.OTHER).getManifestStatus(unpack(signedJar));
        assertEquals(1, status.getCertificates().size());
        assertEquals(keys.getCertificate("signer"), status.getCertificates().get(0).getCertificate());
    }

    @Test
    void trustStorePropertiesNameTheStoreThatMarksTheSignerKnown() throws Exception {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty store, into which only the signer certificate is
        // placed as trusted.
        trusted.load(null, null);
        trusted.setCertificateEntry("signer", keys.getCertificate("signer"));
        Path store = dir.resolve("trusted.p12");
        try (OutputStream out = Files.newOutputStream(store)) {
            trusted.store(out, PASSWORD);
        }
        System.setProperty("javax.net.ssl.trustStore", store.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");

        FileSignatureStatus status = checkJar(validator(OsType.OTHER), signedJar);
        assertTrue(status.getCertificates().get(0).isKnownTrustedAuthorityCert());
    }

    @Test
    void entryChangedAfterSigningIsReportedWithItsPath() throws Exception {
        // withEntry drops the original a.txt and appends new content, while the manifest keeps the
        // digest of the old content.
        Path changed = withEntry(signedJar, "changed.jar", "a.txt", "changed");
        SignatureCheckJarEntryException inJar = assertThrows(SignatureCheckJarEntryException.class,
                () -> checkJar(validator(OsType.OTHER), changed));
        assertEquals("a.txt", inJar.getEntryPath());
        assertEquals("Entry content changed.", inJar.getMessage());

        SignatureCheckJarEntryException inFolder = assertThrows(SignatureCheckJarEntryException.class,
                () -> validator(OsType.OTHER).getManifestStatus(unpack(changed)));
        assertEquals("a.txt", inFolder.getEntryPath());
        assertEquals("Entry content changed.", inFolder.getMessage());
    }

    @Test
    void removedAndAddedEntriesAreReportedByName() throws Exception {
        SignatureEntriesMembershipException removed = assertThrows(SignatureEntriesMembershipException.class,
                () -> checkJar(validator(OsType.OTHER), withEntry(signedJar, "removed.jar", "pkg/b.txt", null)));
        assertEquals("The archive is corrupted: missing 1 entries.", removed.getMessage());
        assertEquals(Collections.singleton("pkg/b.txt"), removed.getMissingEntries());

        // The added c.txt has no manifest section; it is checked in folder form and counted as 1
        // excess entry.
        Path added = unpack(withEntry(signedJar, "added.jar", "c.txt", "extra"));
        SignatureEntriesMembershipException excess = assertThrows(SignatureEntriesMembershipException.class,
                () -> validator(OsType.OTHER).getManifestStatus(added));
        assertEquals("The archive is corrupted: 1 excess entries.", excess.getMessage());
        assertEquals(Collections.singleton("c.txt"), excess.getExcessEntries());
    }

    @Test
    void jarSignedTwiceIsRefused() throws Exception {
        // Re-signing the signed jar with "other" leaves it with two signers.
        Path twice = sign(signedJar, "twice.jar", "other", "SHA-256");
        MultipleSignersException e = assertThrows(MultipleSignersException.class,
                () -> checkJar(validator(OsType.OTHER), twice));
        assertEquals("File \"" + twice + "\" is signed with multiple signers.", e.getMessage());
    }

    @Test
    void folderWhoseManifestHasNoSha256DigestIsRefused() throws Exception {
        // The manifest then carries SHA-384 digests only, and the folder check requires a
        // SHA-256-Digest attribute.
        Path folder = unpack(sign(unsignedJar, "sha384.jar", "signer", "SHA-384"));
        SignatureCheckJarEntryException e = assertThrows(SignatureCheckJarEntryException.class,
                () -> validator(OsType.OTHER).getManifestStatus(folder));
        assertEquals("Entry has no SHA-256-Digest attribute.", e.getMessage());
    }

    @Test
    void checksOnAnInterruptedThreadThrowInterruptedException() throws Exception {
        // The validator is built before interrupting because validator() itself declares
        // InterruptedException.
        JarSignaturesValidator validator = validator(OsType.OTHER);
        Thread.currentThread().interrupt();
        assertEquals(INTERRUPTED, assertThrows(InterruptedException.class, () -> checkJar(validator, signedJar))
                .getMessage());

        Path folder = unpack(signedJar);
        // The interrupt is set again because the first check may have cleared the flag.
        Thread.currentThread().interrupt();
        assertEquals(INTERRUPTED, assertThrows(InterruptedException.class, () -> validator.getManifestStatus(folder))
                .getMessage());
    }

    @Test
    void trustStoreErrorsAndWindowsFallback() throws Exception {
        // A wrong password on the JDK's cacerts makes loading fail, which surfaces as
        // SignatureEnvException.
        System.setProperty("javax.net.ssl.trustStorePassword", "wrong");
        Path cacerts = Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts");
        System.setProperty("javax.net.ssl.trustStore", cacerts.toString());
        assertEquals("Cannot load KeyStore",
                assertThrows(SignatureEnvException.class, () -> validator(OsType.OTHER)).getMessage());

        System.clearProperty("javax.net.ssl.trustStorePassword");
        // With the password cleared, an unknown provider fails with a message that names it.
        System.setProperty("javax.net.ssl.trustStoreProvider", "NoSuchProvider");
        assertEquals("Cannot open a KeyStore using provider NoSuchProvider.",
                assertThrows(SignatureEnvException.class, () -> validator(OsType.OTHER)).getMessage());

        // With all four properties cleared, the Windows environment still yields a status, and the
        // signer is not marked known.
        TRUST_STORE_PROPERTIES.forEach(System::clearProperty);
        FileSignatureStatus status = checkJar(validator(OsType.WINDOWS), signedJar);
        assertFalse(status.getCertificates().get(0).isKnownTrustedAuthorityCert());
    }

    private static JarSignaturesValidator validator(OsType osType) throws InterruptedException {
        // The lambda stands in for IEnvironment and answers the given OS type.
        JarSignaturesValidator validator = new JarSignaturesValidator(() -> osType);
        validator.initialize();
        return validator;
    }

    private static FileSignatureStatus checkJar(JarSignaturesValidator validator, Path jar) throws Exception {
        try (JarFile jf = new JarFile(jar.toFile())) {
            return validator.getManifestStatus(jf);
        }
    }

    private static Path sign(Path jar, String target, String alias, String digestAlgorithm) throws Exception {
        PrivateKey key = (PrivateKey) keys.getKey(alias, PASSWORD);
        // The digest algorithm sets the manifest's digest attributes, for example SHA-384-Digest
        // for the SHA-384 variant.
        JarSigner signer = new JarSigner.Builder(key, CertificateFactory.getInstance("X.509")
                .generateCertPath(Arrays.asList((X509Certificate) keys.getCertificate(alias))))
                .signerName(alias).digestAlgorithm(digestAlgorithm).build();
        Path signed = dir.resolve(target);
        try (ZipFile in = new ZipFile(jar.toFile()); OutputStream out = Files.newOutputStream(signed)) {
            signer.sign(in, out);
        }
        return signed;
    }

    /**
     * Copies the jar with the entry set to the content, added where it is missing, or removed where
     * the content is null.
     */
    private static Path withEntry(Path jar, String target, String entryName, String content) throws Exception {
        Path copy = dir.resolve(target);
        try (ZipFile in = new ZipFile(jar.toFile());
                ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(copy))) {
            for (ZipEntry entry : Collections.list(in.entries())) {
                if (!entry.getName().equals(entryName)) {
                    // A fresh ZipEntry carries only the name, so ZipOutputStream recomputes its
                    // size and CRC for the copied bytes.
                    out.putNextEntry(new ZipEntry(entry.getName()));
                    out.write(in.getInputStream(entry).readAllBytes());
                }
            }
            // The replacement entry is written last, so it also stands in for an entry that was
            // missing.
            if (content != null) {
                out.putNextEntry(new ZipEntry(entryName));
                out.write(content.getBytes(StandardCharsets.UTF_8));
            }
        }
        return copy;
    }

    private static Path unpack(Path jar) throws Exception {
        // createTempDirectory uses the jar name only as a prefix, so repeated unpacks of one jar
        // get separate folders.
        Path folder = Files.createTempDirectory(dir, jar.getFileName().toString());
        try (ZipFile in = new ZipFile(jar.toFile())) {
            for (ZipEntry entry : Collections.list(in.entries())) {
                Path file = folder.resolve(entry.getName());
                // Directory entries are skipped; createDirectories builds any parent folders that
                // a file entry needs.
                if (!entry.isDirectory()) {
                    Files.createDirectories(file.getParent());
                    Files.copy(in.getInputStream(entry), file);
                }
            }
        }
        return folder;
    }
}
