package com.draritra.ssh.exceptions;

/**
 * Thrown if there are no name algorithms which can supported common to the client and the server.
 *
 */
public class NoAlgorithmException extends Exception {

    /**
     * The same value as in ASNException; it only needs to be stable per class.
     */
    private static final long serialVersionUID = 843481667518263354L;

    public NoAlgorithmException(String cause) {
        super(cause);
    }

}
