package com._1c.installer.sign;

/**
 * The environment of the check fails: the trust store cannot be opened or read, or a digest
 * algorithm is not available.
 */
public class SignatureEnvException extends RuntimeException {

    public SignatureEnvException(String message, Throwable cause) {
        super(message, cause);
    }
}
