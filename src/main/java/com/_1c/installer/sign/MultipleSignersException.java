package com._1c.installer.sign;

/**
 * The archive is signed by more than one signer.
 */
public class MultipleSignersException extends SignatureCheckException {

    public MultipleSignersException(String file, String message) {
        super(file, message);
    }
}
