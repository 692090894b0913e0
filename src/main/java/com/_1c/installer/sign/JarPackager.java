package com._1c.installer.sign;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

/**
 * Packs only the signature files of an unpacked archive into a jar, so JarFile can verify the
 * manifest signature without the content files.
 */
class JarPackager {

    static final String META_INF = "META-INF";

    JarPackager() {
        // Package-private constructor for JarPackager
    }

    /**
     * Creates a jar file containing only the META-INF entries of the directory and returns it opened.
     *
     * @param directory directory whose META-INF entries are packed
     * @param target target file path, existing content is overwritten
     * @throws IOException on IO exception
     */
    JarFile createManifestOnlyJarFromDirectory(Path directory, Path target) throws IOException {
        try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(target.toFile()))) {
            Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Path relativePath = directory.relativize(file);
                    // Path.startsWith matches whole name elements, so "META-INF/x" is packed but
                    // "META-INFO/x" is not.
                    if (relativePath.startsWith(META_INF)) {
                        // Windows use backslash in paths
                        JarEntry entry = new JarEntry(relativePath.toString().replaceAll("\\\\", "/")); //NOPMD
                        entry.setTime(Files.getLastModifiedTime(file).toMillis());
                        jos.putNextEntry(entry);
                        jos.write(Files.readAllBytes(file));
                        jos.closeEntry();
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        }

        // The caller owns the returned JarFile and must close it before target can be deleted.
        return new JarFile(target.toFile());
    }
}
