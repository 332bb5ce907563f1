package com.draritra.ssh.api;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.draritra.ssh.algos.Algo;
import com.draritra.ssh.algos.Algorithms;
import com.draritra.ssh.auth.Auth;
import com.draritra.ssh.auth.AuthMethods;

import java.util.List;
import java.util.Map;

/**
 * Publicly accessible wrapper around all available user configuration
 * which is passed to per-session constructor.
 */
public class SSHConfig {

    // Default values of the integer properties
    private static final int DEFAULT_TCP_CONNECTION_TIMEOUT_SECONDS = 30;
    /**
     * Each integer default below is registered under its property name in the SSHConfig(boolean)
     * constructor.
     */
    private static final int DEFAULT_SSH_CONNECTION_STEP_TIMEOUT_SECONDS = 60;
    private static final int DEFAULT_CHANNEL_READY_TIMEOUT_SECONDS = 120;
    private static final int DEFAULT_CHANNEL_ACTIVITY_TIMEOUT_SECONDS = 0;
    private static final int DEFAULT_MIN_DIFFIE_HELLMAN_GROUP_LENGTH = 1024;
    private static final int DEFAULT_MAX_DIFFIE_HELLMAN_GROUP_LENGTH = 2048;
    private static final int DEFAULT_MAX_PACKET_SIZE = 32 * 1024;
    private static final int DEFAULT_MAX_CHANNELS = 8;
    /**
     * getMaxFrameSize scales this linearly with the configured packet size.
     */
    private static final int BASE_MAX_FRAME_SIZE = 35000; // frame size for a packet of MIN_MAX_PACKET_SIZE bytes
    private static final int DEFAULT_MAX_INACTIVITY_SECONDS = 60;
    private static final int DEFAULT_MAX_SINGLE_KEY_TIME_SECONDS = 15 * 60; // 15 minutes
    private static final int DEFAULT_MAX_SINGLE_KEY_MB = 512; // 1/2 GB
    private static final int DEFAULT_QUEUE_KB_PER_SESSION = 64;
    private static final int DEFAULT_QUEUE_SQUELCH_SECONDS = 5;
    private static final int DEFAULT_MAX_READ_SIZE = 4096;
    private static final int DEFAULT_CHANNEL_OPEN_RETRY_COUNT_MAX = 10;
    private static final int DEFAULT_CHANNEL_OPEN_DELAY_BETWEEN_RETRIES_SECONDS_MAX = 5;
    private static final int DEFAULT_SFTP_READ_AHEAD = 16;
    private static final int DEFAULT_SFTP_WRITE_BUFFERS = 16;

    // Constants for properties name
    public static final int MIN_MAX_PACKET_SIZE = DEFAULT_MAX_PACKET_SIZE; // Minimum value for maximum packet size
    public static final String SSH_TIMEOUT_TCP_CONNECTION = "timeout.tcp_connection";
    public static final String SSH_TIMEOUT_CONNECTION_STEP = "timeout.connection_step";
    public static final String SSH_TIMEOUT_CHANNEL_READY = "timeout.channel_ready";
    public static final String SSH_TIMEOUT_CHANNEL_ACTIVITY = "timeout.channel_active";
    public static final String SSH_CHANNEL_OPEN_RETRY_COUNT_MAX = "channel_open_retry_count.max";
    public static final String SSH_CHANNEL_OPEN_DELAY_BETWEEN_RETRIES_SECS_MAX = "channel_open_delay_between_retries_secs.max";
    public static final String SSH_MIN_DH_GROUP_LENGTH = "diffie_hellman_group_length.min";
    public static final String SSH_MAX_DH_GROUP_LENGTH = "diffie_hellman_group_length.max";
    public static final String SSH_MAX_PACKET_SIZE = "packet_size.max";
    public static final String SSH_MAX_CHANNELS = "channels.max";
    public static final String SSH_MAX_INACTIVITY_SECS = "inactivity_seconds.max";
    public static final String SSH_REKEY_SECS = "rekey_secs";
    public static final String SSH_REKEY_MB = "rekey_mb";
    public static final String SSH_QUEUE_KB_PER_SESSION = "queue.kb_per_session";
    public static final String SSH_QUEUE_SQUELCH_SECS = "queue.squelch_seconds";
    public static final String SSH_MAX_READ_SIZE = "max_read_size";
    public static final String SFTP_READ_AHEAD = "read_ahead";
    public static final String SFTP_WRITE_BUFFERS = "sftp_write_buffers";
    public static final boolean ENABLE_DIAGNOSTICS = true;
    /** Set of authentication methods */
    private AuthMethods fAuthMethods;
    /** Set of all protocol algorithms */
    private Algorithms fAlgorithms;
    /** Store of integer values */
    private Map<String, IntegerProp> fIntegerProperties;
    /** Store of boolean values */
    private Map<String, BooleanProp> fBooleanProperties;

    /**
     * Create default configuration
     *
     * @param shouldLog true if logging enabled
     */
    public SSHConfig(boolean shouldLog) {
        // Both sets must exist before init(), which reads their tags to build the order and
        // supported properties.
        fAuthMethods = new AuthMethods();
        fAlgorithms = new Algorithms(shouldLog);
        // init() allocates fresh maps, so the defaults below must be added after it.
        init();

        // These entries hold their own values, unlike the order and supported entries, which read
        // and write the Algo and Auth objects directly.
        fIntegerProperties.put(SSH_TIMEOUT_TCP_CONNECTION, new MiscIntProp(DEFAULT_TCP_CONNECTION_TIMEOUT_SECONDS));
        fIntegerProperties.put(SSH_TIMEOUT_CONNECTION_STEP, new MiscIntProp(DEFAULT_SSH_CONNECTION_STEP_TIMEOUT_SECONDS));
        fIntegerProperties.put(SSH_TIMEOUT_CHANNEL_READY, new MiscIntProp(DEFAULT_CHANNEL_READY_TIMEOUT_SECONDS));
        fIntegerProperties.put(SSH_TIMEOUT_CHANNEL_ACTIVITY, new MiscIntProp(DEFAULT_CHANNEL_ACTIVITY_TIMEOUT_SECONDS));
        fIntegerProperties.put(SSH_CHANNEL_OPEN_RETRY_COUNT_MAX, new MiscIntProp(DEFAULT_CHANNEL_OPEN_RETRY_COUNT_MAX));
        fIntegerProperties.put(SSH_CHANNEL_OPEN_DELAY_BETWEEN_RETRIES_SECS_MAX, new MiscIntProp(DEFAULT_CHANNEL_OPEN_DELAY_BETWEEN_RETRIES_SECONDS_MAX));
        fIntegerProperties.put(SSH_MIN_DH_GROUP_LENGTH, new MiscIntProp(DEFAULT_MIN_DIFFIE_HELLMAN_GROUP_LENGTH));
        fIntegerProperties.put(SSH_MAX_DH_GROUP_LENGTH, new MiscIntProp(DEFAULT_MAX_DIFFIE_HELLMAN_GROUP_LENGTH));
        fIntegerProperties.put(SSH_MAX_PACKET_SIZE, new MiscIntProp(DEFAULT_MAX_PACKET_SIZE));
        fIntegerProperties.put(SSH_MAX_CHANNELS, new MiscIntProp(DEFAULT_MAX_CHANNELS));
        fIntegerProperties.put(SSH_MAX_INACTIVITY_SECS, new MiscIntProp(DEFAULT_MAX_INACTIVITY_SECONDS));
        fIntegerProperties.put(SSH_REKEY_SECS, new MiscIntProp(DEFAULT_MAX_SINGLE_KEY_TIME_SECONDS));
        fIntegerProperties.put(SSH_REKEY_MB, new MiscIntProp(DEFAULT_MAX_SINGLE_KEY_MB));
        fIntegerProperties.put(SSH_QUEUE_KB_PER_SESSION, new MiscIntProp(DEFAULT_QUEUE_KB_PER_SESSION));
        fIntegerProperties.put(SSH_QUEUE_SQUELCH_SECS, new MiscIntProp(DEFAULT_QUEUE_SQUELCH_SECONDS));
        fIntegerProperties.put(SSH_MAX_READ_SIZE, new MiscIntProp(DEFAULT_MAX_READ_SIZE));
        fIntegerProperties.put(SFTP_READ_AHEAD, new MiscIntProp(DEFAULT_SFTP_READ_AHEAD));
        fIntegerProperties.put(SFTP_WRITE_BUFFERS, new MiscIntProp(DEFAULT_SFTP_WRITE_BUFFERS));
    }

    /**
     * Create new configuration based on existing one.
     *
     * @param source Source configuration
     */
    public SSHConfig(SSHConfig source) {
        // The sets are rebuilt first so that init() binds the order and supported wrappers to this
        // config's sets rather than to the source's.
        fAuthMethods = new AuthMethods(source.fAuthMethods);
        fAlgorithms = new Algorithms(source.fAlgorithms);
        init();

        // Only plain stored values are copied here. The order and supported entries already exist
        // from init() and take their values from the copied sets.
        for (Map.Entry<String, IntegerProp> entry : source.fIntegerProperties.entrySet()) {
            String key = entry.getKey();
            IntegerProp prop = entry.getValue();
            if (prop instanceof SSHConfig.MiscIntProp) {
                MiscIntProp mip = (MiscIntProp) prop;
                // A new holder per entry, so setInt on either config never changes the other.
                fIntegerProperties.put(key, new MiscIntProp(mip.get()));
            }
        }
        // Same rule as the integer loop: only plain stored booleans are copied, each into a new
        // holder.
        for (Map.Entry<String, BooleanProp> entry : source.fBooleanProperties.entrySet()) {
            String key = entry.getKey();
            BooleanProp prop = entry.getValue();
            if (prop instanceof SSHConfig.MiscBooleanProp) {
                MiscBooleanProp mip = (MiscBooleanProp) prop;
                fBooleanProperties.put(key, new MiscBooleanProp(mip.get()));
            }
        }
    }

    /**
     * Replaces both maps, dropping any entries already present, so it only runs at the start of a
     * constructor. A tag "x" yields "x.order" and "x.supported"; an auth tag "y" yields
     * "authentication.y.order" and "authentication.y.supported".
     */
    private void init() {
        fIntegerProperties = Maps.newHashMap();
        fBooleanProperties = Maps.newHashMap();

        // For each algorithm, add an entry to our map supporting its order-of-preference int value
        List<String> algos = fAlgorithms.getTags();
        for (String algo : algos) {
            fIntegerProperties.put(algo + ".order", new AlgoOrderProp(fAlgorithms.getAlgo(algo)));
            fBooleanProperties.put(algo + ".supported", new AlgoSupportedProp(fAlgorithms.getAlgo(algo)));
        }

        // For each authentication method, add an entry to our map supporting its order-of-preference int value
        List<String> auths = fAuthMethods.getTags();
        for (String auth : auths) {
            // The prefix keeps auth keys apart from algorithm keys when a tag appears in both
            // sets.
            fIntegerProperties.put("authentication." + auth + ".order", new AuthOrderProp(fAuthMethods.getByTag(auth)));
            fBooleanProperties.put("authentication." + auth + ".supported", new AuthSupportedProp(fAuthMethods.getByTag(auth)));
        }
    }

    /**
     * Retrieve an integer property value
     *
     * @param name Property name
     * @return Value of integer property with name. An Invalid integer is returned (Integer.MIN_VALUE) if property of passed name
     * is not found.
     */
    public int getInt(String name) {
        IntegerProp ip = fIntegerProperties.get(name);
        // Integer.MIN_VALUE doubles as the not-found marker, so a property explicitly set to it
        // cannot be told apart from a missing one; use exists() when that matters.
        return (ip != null) ? ip.get() : Integer.MIN_VALUE;
    }

    /**
     * Retrieve a boolean property value
     *
     * @param name Property name
     * @return Value of boolean property with name. A false value is returned if property of passed name
     *         is not found.
     */
    public boolean getBoolean(String name) {
        BooleanProp bp = fBooleanProperties.get(name);
        // false is also a legal stored value, so only exists() tells a missing name apart.
        return (bp != null) ? bp.get() : false;
    }

    /**
     * Set an integer property value
     *
     * @param name Property name
     * @param value Value to set
     * @return true if property changed, false if property does not exist
     */
    public boolean setInt(String name, int value) {
        IntegerProp ip = fIntegerProperties.get(name);
        if (ip == null) {
            return false;
        }
        // No range check: any int is accepted, including zero, negatives and packet sizes below
        // MIN_MAX_PACKET_SIZE.
        ip.set(value);
        return true;
    }

    /**
     * Set a boolean property value
     *
     * @param name Property name
     * @param value Value to set
     * @return true if property changed, false if property does not exist
     */
    public boolean setBoolean(String name, boolean value) {
        BooleanProp bp = fBooleanProperties.get(name);
        if (bp == null) {
            return false;
        }
        bp.set(value);
        return true;
    }

    /**
     * Get names of all integer-type properties
     *
     * @return Names of all properties defined for SSH Engine which are integer-based
     *         (such as, but not limited to, the By-Algorithm Order-of-Preference values)
     */
    public List<String> listIntegerProperties() {
        // Returns a new list each call, in HashMap iteration order, neither sorted nor in
        // insertion order.
        return Lists.newArrayList(fIntegerProperties.keySet());
    }

    /**
     * Get names of all boolean-type properties
     *
     * @return Names of all properties defined for SSH Engine which are boolean-based
     *         (such as, but not limited to, the By-Algorithm enable/disable switches)
     */
    public List<String> listBooleanProperties() {
        return Lists.newArrayList(fBooleanProperties.keySet());
    }

    /**
     * Get names of all properties (both integer and Boolean).
     *
     * @return Names of all properties defined for SSH Engine
     */
    public List<String> listAllProperties() {
        // Integer names come first, then boolean names.
        List<String> result = Lists.newArrayList();
        result.addAll(listIntegerProperties());
        result.addAll(listBooleanProperties());
        return result;
    }

    /**
     * Max supported SSH frame size.
     * Scales the base frame size by the configured maximum packet size.
     */
    public int getMaxFrameSize() {
        // The product is computed in long because it can exceed int. The default 32768 gives 32768
        // * 35000 / 32768 = 35000. With 65536 the product 2,293,760,000 is past Integer.MAX_VALUE,
        // and the result is 70000.
        return (int) (((long) getInt(SSHConfig.SSH_MAX_PACKET_SIZE)) * BASE_MAX_FRAME_SIZE / MIN_MAX_PACKET_SIZE);
    }

    /**
     * Determine whether a property with given name exists
     * for this configuration.
     *
     * @param name Name to test for
     * @return true iff a property of given name exists
     */
    public boolean exists(String name) {
        if (fIntegerProperties.containsKey(name)) {
            return true;
        }
        if (fBooleanProperties.containsKey(name)) {
            return true;
        }
        return false;
    }

    /**
     * Provide access to the set of all supported authentication methods
     *
     * @return Set of all supported authentication methods
     */
    public AuthMethods getAuthMethods() {
        // Returns the live set. Changes made through it show up in the matching
        // authentication.*.order and .supported properties.
        return fAuthMethods;
    }

    /**
     * Provide access to the set of all supported protocol algorithms
     *
     * @return Set of all supported protocol algorithms
     */
    public Algorithms getAlgorithms() {
        // Returns the live set. Changes made through it show up in the matching .order and
        // .supported properties.
        return fAlgorithms;
    }

    /**
     * Generic "handle" to an integer property (either algorithm order-of-preference,
     * authentication method order-of-preference, or a miscellaneous numeric setting)
     */
    private interface IntegerProp {
        /**
         * Implementations either keep their own value or forward to an Algo or Auth, so set may
         * change an object shared with getAlgorithms or getAuthMethods.
         */
        int get();
        void set(int value);
    }

    /**
     * Wrapper around one of the pre-existing integer properties that resides as field.
     */
    private static class MiscIntProp implements IntegerProp {
        private int fProp;
        private MiscIntProp(int def) {
            // Holds the value itself, so copies made by the copy constructor are independent.
            fProp = def;
        }
        public int get() {
            return fProp;
        }
        public void set(int value) {
            fProp = value;
        }
    }

    /**
     * Generic "handle" to a Boolean property (either algorithm enabled,
     * authentication method enabled, or miscellaneous Boolean setting)
     */
    private interface BooleanProp {
        boolean get();
        void set(boolean value);
    }

    /**
     * Wrapper around one of the pre-existing boolean properties that resides as field.
     */
    private static class MiscBooleanProp implements BooleanProp {
        private boolean fProp;
        private MiscBooleanProp(boolean def) {
            fProp = def;
        }
        public boolean get() {
            return fProp;
        }
        public void set(boolean value) {
            fProp = value;
        }
    }

    /**
     * Wrapper around the order-of-preference integer field for a particular algorithm.
     */
    private static class AlgoOrderProp implements IntegerProp {
        private Algo fAlgo;
        private AlgoOrderProp(Algo algo) {
            fAlgo = algo;
        }
        public int get() {
            // Reads through to the Algo on every call, so the value never goes stale after a
            // direct change to the Algo.
            return fAlgo.getOrder();
        }
        public void set(int value) {
            fAlgo.setOrder(value);
        }
    }

    /**
     * Wrapper around the enabled boolean flag for a particular algorithm
     */
    private static class AlgoSupportedProp implements BooleanProp {
        private Algo fAlgo;
        private AlgoSupportedProp(Algo algo) {
            fAlgo = algo;
        }
        public boolean get() {
            return fAlgo.isSupported();
        }
        public void set(boolean value) {
            fAlgo.setSupported(value);
        }
    }

    /**
     * Wrapper around the order-of-preference integer field for a particular authentication method.
     */
    private static class AuthOrderProp implements IntegerProp {
        private Auth fAuth;

        private AuthOrderProp(Auth auth) {
            fAuth = auth;
        }
        public int get() {
            // Reads through to the Auth on every call, like AlgoOrderProp.
            return fAuth.getOrder();
        }
        public void set(int value) {
            fAuth.setOrder(value);
        }
    }

    /**
     * Wrapper around the enabled boolean flag for a particular authentication method
     */
    private static class AuthSupportedProp implements BooleanProp {
        private Auth fAuth;

        private AuthSupportedProp(Auth auth) {
            fAuth = auth;
        }
        public boolean get() {
            return fAuth.isSupported();
        }
        public void set(boolean value) {
            fAuth.setSupported(value);
        }
    }
}
