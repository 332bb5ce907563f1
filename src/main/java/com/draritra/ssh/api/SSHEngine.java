package com.draritra.ssh.api;

import com.draritra.ssh.SSHProtocolEngine;
import com.draritra.ssh.channels.Channels;

import java.util.List;

/**
 * User-facing SSH protocol engine.
 */
public class SSHEngine {

    // Protocol engine encapsulating this SSH engine facade.
    private SSHProtocolEngine fEngine;
    // Default configuration for new sessions.
    SSHConfig fConfig;

    /**
     * Default constructor logging disabled
     */
    public SSHEngine() {
        // Logging is off by default.
        this(false);
    }

    /**
     * Construct SSH Engine
     * @param shouldLog true if logging requested
     */
    public SSHEngine(boolean shouldLog) {
        fEngine = SSHProtocolEngine.get(shouldLog);
        // The configuration is fetched once; every property method below reads or writes this same
        // object.
        fConfig = fEngine.getDefaultConfiguration();
    }

    /**
     * Create a new session
     *
     * @return new session created
     */
    public SSHSession getSession() {
        // Each call asks the protocol engine for a new session.
        return fEngine.getSession();
    }

    /**
     * Request shutdown of calling engine.
     */
    public void shutdown() {
        fEngine.shutdown();
    }

    /**
     * Retrieve an integer property value
     *
     * @param name Property name
     * @return Value of integer property with name. An Invalid integer is returned  if property of passed name
     * is not found.
     */
    public int getInt(String name) {
        // Returns Integer.MIN_VALUE for an unknown name, as SSHConfig.getInt does.
        return fConfig.getInt(name);
    }

    /**
     * Retrieve a boolean property value
     *
     * @param name Property name
     * @return Value of boolean property with name. A false value is returned if property of passed name
     * is not found.
     */
    public boolean getBoolean(String name) {
        return fConfig.getBoolean(name);
    }

    /**
     * Set an integer property value
     *
     * @param name Property name
     * @param value Value to set
     * @return true if property changed, false if property does not exist
     */
    public boolean setInt(String name, int value) {
        // Returns false, and changes nothing, when the name is not a known property.
        return fConfig.setInt(name, value);
    }

    /**
     * Set a boolean property value
     *
     * @param name Property name
     * @param value Value to set
     * @return true if property changed, false if property does not exist
     */
    public boolean setBoolean(String name, boolean value) {
        return fConfig.setBoolean(name, value);
    }

    /**
     * Get names of all integer-type properties
     *
     * @return Names of all properties defined for SSH Engine which are integer-based
     */
    public List<String> listIntegerProperties() {
        return fConfig.listIntegerProperties();
    }

    /**
     * Get names of all boolean-type properties
     *
     * @return Names of all properties defined for SSH Engine which are boolean-based
     */
    public List<String> listBooleanProperties() {
        return fConfig.listBooleanProperties();
    }

    /**
     * Get names of all properties (both integer and Boolean).
     *
     * @return Names of all properties defined for SSH Engine
     */
    public List<String> listAllProperties() {
        return fConfig.listAllProperties();
    }

    /**
     * Determine whether a property with given name exists
     * for this engine.
     *
     * @param name Name to test for
     * @return true iff a property of given name exists
     */
    public boolean exists(String name) {
        return fConfig.exists(name);
    }

    /**
     * Providing insight into engine health, provides counter of outstanding channels
     * present across all engines.
     *
     * @return Global channel count
     */
    public static int getGlobalChannelCount() {
        // Static, and not tied to this instance: the count covers channels of every engine.
        return Channels.getGlobalChannelCount();
    }
}
