package com._1c.installer.sign;

/**
 * Signature check failure of an archive or unpacked archive folder; getFile returns its name.
 */
public class SignatureCheckException extends RuntimeException {

    private final String file;

    public SignatureCheckException(String file, String message, Throwable cause) {
        super(message, cause);
        this.file = file;
    }

    public SignatureCheckException(String file, String message) {
        super(message);
        this.file = file;
    }

    public String getFile() {
        return file;
    }
}
