/*
 * Signature check failure tied to one entry of an archive or folder: it carries the entry name
 * alongside the file and message kept by SignatureCheckException, and getEntryPath returns that
 * name.
 */
package com._1c.installer.sign;

public class SignatureCheckJarEntryException extends SignatureCheckException {

    private String jarEntryName;

    public SignatureCheckJarEntryException(String file, String jarEntryName, String message, SecurityException cause) {
        super(file, message, cause);
        this.jarEntryName = jarEntryName;
    }

    public SignatureCheckJarEntryException(String file, String jarEntryName, String message) {
        super(file, message);
        this.jarEntryName = jarEntryName;
    }

    public String getEntryPath() {
        return jarEntryName;
    }
}
