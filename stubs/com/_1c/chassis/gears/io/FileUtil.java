/*
 * Stand-in for the maker's I/O library, which no registry serves: only what this project calls.
 */
package com._1c.chassis.gears.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * File operations.
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * Deletes a file, trying again while it fails, for example while another process still holds it
     * open on Windows.
     *
     * @param file file to delete
     * @param attempts how many times to try at most
     * @param delay pause between two tries
     * @param unit unit of the delay
     * @throws IOException the failure of the last try when every try failed
     */
    public static void delete(Path file, int attempts, long delay, TimeUnit unit) throws IOException {
        IOException last = null;
        for (int attempt = 0; attempt < attempts; attempt++) {
            if (attempt > 0) {
                try {
                    unit.sleep(delay);
                } catch (InterruptedException e) {
                    // Give up, and leave the interruption to the caller.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            try {
                Files.deleteIfExists(file);
                return;
            } catch (IOException e) {
                last = e;
            }
        }
        throw last != null ? last : new IOException("Cannot delete " + file);
    }
}
