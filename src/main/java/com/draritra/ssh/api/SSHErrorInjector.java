package com.draritra.ssh.api;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Utility to inject errors during SSH transactions and confirm
 * ability to recover from them.
 * NOT INTENDED FOR USER CONSUMPTION
 */

public class SSHErrorInjector {

    /** Properties provided for the error injection */
    protected Map<String,String> fProperties;

    /** True iff attempting injection */
    protected boolean fEnabled;

    /** Current counter state for purpose of triggering injections*/
    protected int fCount;

    /** Trigger for counting */
    protected int fCountTrigger;

    /** Error to be injected*/
    protected InjectedSSHError fError;

    /**
     * Create Injector
     */
    public SSHErrorInjector() {
        // Starts disabled, with count and trigger at 0 and no error set.
        fProperties = Maps.newHashMap();
    }

    /**
     * Enable the error injection
     */
    public void enable() {
        fEnabled = true;
    }

    /**
     * @return Error to inject during this error injection step
     */
    public InjectedSSHError getInjectedSSHError() {
        return fError;
    }

    /**
     * Determine whether trigger event has occurred yet, counting each call.
     * @return true iff injection should be triggered
     */
    public boolean isTriggered() {
        // The count is incremented before the comparison, so call number fCountTrigger is the
        // first to return true. With a trigger of 0 or 1 the first call does. Every later call
        // also returns true, and fEnabled is not consulted here.
        fCount++;
        return (fCount >= fCountTrigger);
    }

    /**
     * Does this error injection represent a particular error?
     * @param error Error against which to test
     * @return true iff trigger to inject error
     */
    public boolean is(InjectedSSHError error) {
        // Compares references, so a null fError matches is(null).
        return fError == error;
    }
}
