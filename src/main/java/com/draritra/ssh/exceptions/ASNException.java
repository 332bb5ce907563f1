package com.draritra.ssh.exceptions;

// Thrown when there is an encoding/decoding problems with the various ASN.1 objects used. Typically this is thrown by the classes which perform ASN.1 encoding and decoding.
public class ASNException extends Exception {
    /**
     * The same value as in NoAlgorithmException; it only needs to be stable per class.
     */
    private static final long serialVersionUID = 843481667518263354L;

    public ASNException(String cause) {
        super(cause);
    }
}
