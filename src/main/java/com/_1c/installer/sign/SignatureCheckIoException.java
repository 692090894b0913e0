package com._1c.installer.sign;

import java.io.IOException;

/**
 * The archive or its folder could not be read.
 */
public class SignatureCheckIoException extends SignatureCheckException {

    public SignatureCheckIoException(String file, String message, IOException cause) {
        super(file, message, cause);
    }
}
