/*
 * Names the SSH failures that can be injected and builds a configured SSHErrorInjector from a text
 * spec. The spec's first part picks a constant by its lower-case name, and the remaining parts
 * become name/value properties on the injector. The trigger count and enabling rule are copied
 * from the chosen constant into the new injector.
 */
package com.draritra.ssh.api;

import com.glide.util.ClassUtil;
import com.glide.util.Log;
import com.glide.util.StringUtil;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public enum InjectedSSHError {

    //	@formatter:off
    SKIP_OPEN_CHANNEL(SSHErrorInjector.class, "skip_open_channel", 1, false, true, true),
    /**
     * The arguments are, in order: injector class, spec name, trigger count, whether it must be
     * enabled explicitly, separate session, and command executor.
     */
    TCP_CONNECT_ERROR(SSHErrorInjector.class, "tcp_connect_error", 1, false, true, false),
    PROTOCOL_TIMEOUT(SSHErrorInjector.class, "protocol_timeout", 1, false, true, false),
    PACKET_READ_ERROR(SSHErrorInjector.class, "packet_read_error", 3, false, true, true),
    PACKET_WRITE_ERROR(SSHErrorInjector.class, "packet_write_error", 3, false, true, true),
    PACKET_READ_FAIL(SSHErrorInjector.class, "packet_read_fail", 2, false, true, true),
    PACKET_WRITE_FAIL(SSHErrorInjector.class, "packet_write_fail", 2, false, true, true),
    OPEN_CHANNEL_FAIL(SSHErrorInjector.class, "open_channel_fail", 1, false, true, false),
    READ_CORRUPT_PACKET(SSHErrorInjector.class, "read_corrupt_packet", 1, false, true, true),
    READ_EMPTY_FRAME(SSHErrorInjector.class, "read_empty_frame", 1, false, true, true),
    ENGINE_EXCEPTION(SSHErrorInjector.class, "engine_exception", 1, false, true, true),
    //	@formatter:on
    ;

    /**
     * This is filled lazily from init during constant construction, the same way as
     * ETerminalMode's opcode map, so it also has no initializer.
     */
    private static Map<String, InjectedSSHError> fByName;
    private String fName;
    private boolean fNeedsEnabling;
    private int fTriggerCount;
    private Class<? extends SSHErrorInjector> fClass;
    private boolean fSeparateSession;
    private boolean fCommandExecutor;

    InjectedSSHError(Class<? extends SSHErrorInjector> klass, String name, int triggerCount, boolean needsEnabling, boolean separateSession, boolean commandExecutor) {
        fName = name;
        fTriggerCount = triggerCount;
        fNeedsEnabling = needsEnabling;
        fClass = klass;
        fSeparateSession = separateSession;
        fCommandExecutor = commandExecutor;
        init(name);
    }

    private void init(String name) {
        if (fByName == null) {
            fByName = Maps.newHashMap();
        }
        fByName.put(name, this);
    }

    /**
     * Logs an error and returns null when the spec is empty or the name is unknown. Otherwise it
     * returns a new injector.
     */
    public static SSHErrorInjector get(String spec) {
        if (StringUtil.nil(spec)) {
            Log.error("Error injector parameter must have a value");
            return null;
        }
        List<String> parts = StringUtil.split(spec);
        InjectedSSHError error = fByName.get(parts.get(0));
        if (error == null) {
            Log.error("Invalid injected SSH error name: " + parts.get(0));
            return null;
        }

        // set properties
        SSHErrorInjector injector = (SSHErrorInjector) ClassUtil.newInstance(error.fClass.getName());
        // needsEnabling is false for every constant listed, so each injector built here starts
        // enabled.
        injector.fEnabled = !error.fNeedsEnabling;
        injector.fCountTrigger = error.fTriggerCount;
        injector.fError = error;
        for (int i = 1; i < parts.size(); i++) {
            // "k=v" stores k→v, and a bare "k" stores k→"". With "k=v=w" only v is kept. A
            // repeated name keeps the last value.
            String[] nameAndValue = parts.get(i).split("=");
            String name = nameAndValue[0];
            String value = nameAndValue.length > 1 ? nameAndValue[1] : "";
            injector.fProperties.put(name, value);
        }
        return injector;
    }

    public String getName() {
        return fName;
    }

    public boolean isNeedsEnabling() {
        return fNeedsEnabling;
    }

    public int getTriggerCount() {
        return fTriggerCount;
    }

    public boolean isSeparateSession() {
        return fSeparateSession;
    }

    public boolean isCommandExecutor() {
        return fCommandExecutor;
    }
}
