/*
 * Builds a JarSignaturesValidator whose environment reports Windows when the os.name property
 * starts with "Windows", initializes it once, and then checks each argument in turn. A directory
 * is checked as an unpacked archive. Anything else is opened as a JarFile, which is closed right
 * after its check. Each certificate of the signer's path is printed with whether the trust store
 * holds it, or "not signed" is printed for an empty list. Each caught failure prints its message,
 * and the loop goes on to the next argument.
 */
package com._1c.installer.sign;

import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.env.OsType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.JarFile;

/**
 * Checks the signature of each jar or unpacked archive folder named on the command line against the
 * trust store that the javax.net.ssl.trustStore* system properties name, and prints the result.
 */
public final class SignatureCheckExample {

    private SignatureCheckExample() {
    }

    public static void main(String[] args) throws InterruptedException {
        IEnvironment env = () -> System.getProperty("os.name").startsWith("Windows") ? OsType.WINDOWS : OsType.OTHER;
        JarSignaturesValidator validator = new JarSignaturesValidator(env);
        // Runs once before the loop, so every argument is checked by the same initialized
        // validator.
        validator.initialize();

        for (String arg : args) {
            Path path = Paths.get(arg);
            System.out.println(path + ":");
            try {
                FileSignatureStatus status;
                if (Files.isDirectory(path)) {
                    status = validator.getManifestStatus(path);
                } else {
                    // The try-with-resources closes the jar as soon as its status is read; only
                    // the returned status is used after that.
                    try (JarFile jf = new JarFile(path.toFile())) {
                        status = validator.getManifestStatus(jf);
                    }
                }
                if (status.getCertificates().isEmpty()) {
                    System.out.println("  not signed");
                }
                for (CertificateDescr descr : status.getCertificates()) {
                    System.out.println("  " + descr.getCertificate().getSubjectX500Principal().getName() + ": "
                            + (descr.isKnownTrustedAuthorityCert() ? "known" : "not known") + " to the trust store");
                }
            } catch (SignatureCheckJarEntryException e) {
                System.out.println("  " + e.getMessage() + " Entry: " + e.getEntryPath());
            } catch (SignatureEntriesMembershipException e) {
                // The exception sets one of the two sets and leaves the other null, so whichever
                // one is non-null is printed.
                System.out.println("  " + e.getMessage() + " Entries: "
                        + (e.getMissingEntries() != null ? e.getMissingEntries() : e.getExcessEntries()));
            } catch (SignatureCheckException | SignatureEnvException e) {
                System.out.println("  " + e.getMessage());
            } catch (IOException e) {
                // A path that cannot be opened as a jar is reported here, and the loop continues.
                System.out.println("  cannot open: " + e);
            }
        }
    }
}
