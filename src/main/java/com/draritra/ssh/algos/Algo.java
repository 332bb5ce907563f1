package com.draritra.ssh.algos;

import com.draritra.ssh.enums.EAlgorithmStatus;

import java.security.Provider;

/**
 * This is the base class for all algorithms.
 */
public abstract class Algo {
    /**
     * The SSH tag for the algorithm. Tags are described in RFC 4253.
     */
    protected String fSSHTag;

    /**
     * An ordering for this algorithm. Lower number means preferred.
     */
    protected int fOrder;

    /**
     * Whether this algorithm is supported or not.
     */
    protected boolean fSupported;

    /**
     * The security provider for this algorithm.
     */
    protected Provider fProvider;

    /**
     * Algorithms have a defined status in the specification.
     */
    protected EAlgorithmStatus fStatus;

    /**
     * Construct a new algorithm.
     */
    protected Algo(String sshTag, int order, boolean supported, EAlgorithmStatus status, Provider provider) {
        fSSHTag = sshTag;
        fOrder = order;
        fSupported = supported;
        fStatus = status;
        fProvider = provider;
    }

    /**
     * Construct a copy of source object.
     */
    protected Algo(Algo src) {
        // The copy shares the source's Provider and status objects, but the order and supported
        // flag are plain values. So setOrder or setSupported on the copy leaves the source
        // unchanged.
        fSSHTag = src.fSSHTag;
        fOrder = src.fOrder;
        fSupported = src.fSupported;
        fStatus = src.fStatus;
        fProvider = src.fProvider;
    }

    /**
     * The tag for the algorithm specified in RFC 4253.
     */
    public String getSSHTag() {
        return fSSHTag;
    }

    /**
     * Lower numbers are preferred. Used for sorting returned algorithms.
     */
    public int getOrder() {
        return fOrder;
    }

    /**
     * Set the order for a particular algorithm.
     */
    public void setOrder(int order) {
        fOrder = order;
    }

    /**
     * Whether the algorithm is supported by this implementation.
     */
    public boolean isSupported() {
        return fSupported;
    }

    /**
     * Set the supported flag for an algorithm.
     */
    public void setSupported(boolean supported) {
        fSupported = supported;
    }

    /**
     * Whether this is the none variant of an algorithm.
     */
    public boolean isNone() {
        // Only the exact, case-sensitive tag "none" counts.
        return "none".equals(fSSHTag);
    }

    /**
     * The security provider for this algorithm, or null if there is none.
     */
    public Provider getProvider() {
        return fProvider;
    }

    /**
     * The status of this algorithm as defined by the specification.
     */
    public EAlgorithmStatus getStatus() {
        return fStatus;
    }

    /**
     * Returning the bare tag makes a list of algorithms print as its SSH tags, as in the
     * NoAlgorithmException message from Algorithms.
     */
    @Override
    public String toString() {
        return fSSHTag;
    }
}
