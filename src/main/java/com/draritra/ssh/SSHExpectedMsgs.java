package com.draritra.ssh;

import com.google.common.collect.Lists;
import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.exceptions.AlreadyExpectedException;
import com.draritra.ssh.exceptions.InvalidGeneralExpectationException;
import com.draritra.ssh.msgs.AMsg;
import com.draritra.ssh.msgs.TimeoutOfExpectedMsg;
import com.draritra.ssh.msgs.UnexpectedMsg;
import com.draritra.ssh.msgs.UnknownMsg;

import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the "oneOf" expected message handlers for a given channel.
 */
public class SSHExpectedMsgs {

    
    /**
     * One instance is shared by every class registered in a single expectOneOf() call, so the
     * arrival, timeout or removal of any of them removes the whole group.
     */
    private static class ExpectedInfo {

        // Array of classes related to this registration. If this is a one-and-done type of thing
        // then this is just a list of one thing to unregister.
        private List<Class<? extends AMsg>> fUnregister = new LinkedList<>();

        // Timeout object for the entry, scheduled to fire if no message of this type arrives in time.
        private SSHTimer fTimeout;
    }

    // State belonging to the session being run. Set at creation and never changed.
    private SSHSessionState fState;

    // One-of expectations in force.
    private Map<Class<? extends AMsg>, ExpectedInfo> fOneOfExpectedMsgs = new HashMap<Class<? extends AMsg>, ExpectedInfo>();

    // General expectations in force.
    private Set<Class<? extends AMsg>> fGenExpectedMsgs = new HashSet<Class<? extends AMsg>>();

    /**
     * Creates a new SSHExpectedMsgs instance.
     * 
     * @param state State belonging to the protocol instance.
     */
    public SSHExpectedMsgs(SSHSessionState state) {
        fState = state;
    }

    /**
     * Register interest in a specified message type. Note that these are permanent registrations
     * for the given channel.
     * 
     * @param msg Message used for logging the expectations now in force.
     * @param types Message type being registered.
     * 
     * @throws InvalidGeneralExpectationException
     */
    public void expect(AMsg msg, ESSHPacketType... types) throws InvalidGeneralExpectationException {
        for (ESSHPacketType type : types) {

            // Find packet types for the code.
            List<ESSHPacketType> packetTypes = ESSHPacketType.getByCode(type.getCode());

            // General interest may only be registered for a code that maps to exactly one packet
            // type, unless the code is not positive.
            if (packetTypes == null || (packetTypes.size() != 1 && type.getCode() > 0)) {
                throw new InvalidGeneralExpectationException("Attempted to register general interest for " + type);
            }
            // General registrations carry no timeout. doNotExpect() does not remove them, because
            // it only touches one-of entries.
            registerGeneral(type.getMsgClass());
        }
        log(msg);
    }

    /**
     * Register interest in one of a set of message types. Note that these are one-and-done
     * registrations for the given channel, guarded by a timeout.
     * 
     * @param msg Message used for logging the expectations now in force.
     * @param timeoutMS Time in milliseconds before the expectation times out.
     * @param timeoutMsg Message to be posted when one-off expectance times out.
     * @param types Message types being registered.
     * 
     * @throws AlreadyExpectedException
     */
    public void expectOneOf(AMsg msg, long timeoutMS, String timeoutMsg, ESSHPacketType... types)
            throws AlreadyExpectedException {

        // Make sure none of these types is already registered - failure here implies it is a
        // programming error.
        if (isRegisteredSpecific(types)) {
            throw new AlreadyExpectedException(
                    "At least one of the given packet types is already registered as expected");
        }

        // Schedule the timeout for this expectation.
        TimeoutOfExpectedMsg toMsg = new TimeoutOfExpectedMsg(fState, timeoutMsg);
        // The timer is scheduled before the classes are registered.
        SSHTimer timeout = new SSHTimer(fState.getEngine(), timeoutMS, toMsg);
        fState.getEngine().schedule(timeout);

        List<Class<? extends AMsg>> classes = new LinkedList<>();
        for (ESSHPacketType type : types) {
            classes.add(type.getMsgClass());
        }
        registerSpecific(timeout, classes);
        // timedOut() looks the group up by the first type's class, so types must hold at least one
        // entry.
        toMsg.setHandle(types[0].getMsgClass());
        log(msg);
    }

    /**
     * Stop listening for previously registered packet type expectations.
     * 
     * @param msg Message used for logging the expectations now in force.
     * @param types Packet types to drop.
     */
    public void doNotExpect(AMsg msg, ESSHPacketType... types) {

        // Just drop them.
        for (ESSHPacketType type : types) {
            // Dropping one class removes every class registered with it in the same expectOneOf()
            // call.
            unregister(type.getMsgClass());
        }
        log(msg);
    }

    /**
     * Get the message handler for the given (unencrypted) packet type.
     *
     * @param packetTypeCode Type code of the packet received.
     * @param buffer Buffer holding the packet.
     *
     * @return A message handler associated with this packet.
     *         
     * NOTES #1:
     * Several packet types may share the same code. Such packet types cannot be distinguished
     * by the code alone; the current expectations decide which one is meant.
     */
    public AMsg received(int packetTypeCode, ByteBuffer buffer) {

        // Fetch packet types
        List<ESSHPacketType> packetTypes = ESSHPacketType.getByCodeAndBuffer(packetTypeCode, buffer);

        // Must be a valid packet.
        if ((packetTypes == null) || (packetTypes.size() < 1)) {
            // A code with no known packet type yields an UnknownMsg tagged with the receiving
            // sequence number.
            return new UnknownMsg(fState, fState.getReceivingContext().getPacketSequenceNumber());
        }

        // If only one packet type matches the packet type (see NOTES #1) then return this handler.
        if (packetTypes.size() == 1) {
            // A handler for an unambiguous code is built whether or not it is expected; check()
            // decides later.
            return getMessageHandler(packetTypes.get(0).getMsgClass(), buffer);
        }

        // Check if any of the packet types are registered...
        for (ESSHPacketType type : packetTypes) {
            Class<? extends AMsg> msgClass = type.getMsgClass();
            // For a shared code, the first candidate with any registration wins, in the order
            // getByCodeAndBuffer() returns them.
            if (fOneOfExpectedMsgs.containsKey(msgClass) || fGenExpectedMsgs.contains(msgClass)) {
                return getMessageHandler(msgClass, buffer);
            }
        }

        // If here then we got a packet we weren't expecting, notify the caller about that sad
        // fact.
        AMsg msg = new UnexpectedMsg(fState);
        msg.debug("Unexpected packet with type code ", packetTypeCode, ", ", packetTypes);
        return msg;
    }

    /**
     * Test whether the given message was expected. If it was a one-of expectation then it is
     * removed and its timeout cancelled.
     * 
     * @param msg Message to be processed by `check()`.
     * 
     * @return true if the caller may go ahead with it, false for not.
     */
    public boolean check(AMsg msg) {

        // This is a common "catch all" msg, just allow it.
        if (ESSHPacketType.getByMsg(msg.getClass()) == null) {
            // Message classes with no packet type always pass.
            return true;
        }

        // If registered fine, then unregister and return true
        ExpectedInfo info = fOneOfExpectedMsgs.get(msg.getClass());
        // One-of entries are checked before general ones. A match consumes its whole group and
        // cancels its timer.
        if (info != null) {
            unregister(info.fUnregister);
            info.fTimeout.cancel();
            log(msg);
            return true;
        }
        if (fGenExpectedMsgs.contains(msg.getClass())) {
            return true;
        }
        msg.debug("Unexpected packet ", msg);
        return false;
    }

    /**
     * Tell us this called because one of the SSH timers expired.
     * 
     * @param toMsg The message that is relaying the fact.
     * 
     * @return True if the message was expected, otherwise false.
     */
    public boolean timedOut(TimeoutOfExpectedMsg toMsg) {

        // Oh, nothing to do!
        ExpectedInfo info = fOneOfExpectedMsgs.get(toMsg.getHandle());
        // A timer that fires after its group was satisfied or dropped finds nothing here and has
        // no effect.
        if (info == null) {
            return false;
        }

        // Unregister and log.
        unregister(info.fUnregister);
        log(toMsg);
        return true;
    }

    /**
     * Cancel each of the timers that we've got.
     */
    public void cancelTimeouts() {
        // A group appears once per class in the map, so its timer may be cancelled more than once.
        // The entries stay registered.
        List<ExpectedInfo> infos = Lists.newArrayList(fOneOfExpectedMsgs.values());
        for (ExpectedInfo info : infos) {
            if (info.fTimeout != null) {
                info.fTimeout.cancel();
            }
        }
    }

    /**
     * Handler classes need a public constructor taking (SSHSessionState, ByteBuffer). Any
     * reflection or constructor failure becomes an IllegalStateException.
     */
    private AMsg getMessageHandler(Class<? extends AMsg> msgClass, ByteBuffer buffer) {
        try {
            Constructor<? extends AMsg> ctor = msgClass.getConstructor(SSHSessionState.class, ByteBuffer.class);
            return ctor.newInstance(fState, buffer);
        } catch (Exception e) {
            throw new IllegalStateException("Problem while trying to instantiate message handler");
        }
    }

    private boolean isRegisteredSpecific(ESSHPacketType... types) {
        for (ESSHPacketType type : types) {

            // Get the class of the combination.
            if (fOneOfExpectedMsgs.containsKey(type.getMsgClass())) {
                return true;
            }
        }
        return false;
    }

    private void registerGeneral(Class<? extends AMsg> msgClass) {

        // Simple, these dudes want to register the packet type.
        fGenExpectedMsgs.add(msgClass);
    }

    /**
     * Every class maps to the same ExpectedInfo, which also holds the full list used for group
     * removal.
     */
    private void registerSpecific(SSHTimer timeout, List<Class<? extends AMsg>> msgClasses) {

        // Alright, we'll get an entry and save the packet and timeout.
        ExpectedInfo info = new ExpectedInfo();
        info.fUnregister = msgClasses;
        info.fTimeout = timeout;
        for (Class<? extends AMsg> regClass : msgClasses) {
            fOneOfExpectedMsgs.put(regClass, info);
        }
    }

    private void unregister(Class<? extends AMsg> msgClass) {

        // For each of the entries scrag the message-type-to-entry mapping.
        ExpectedInfo info = fOneOfExpectedMsgs.get(msgClass);
        if (info != null) {
            for (Class<? extends AMsg> unregClass : info.fUnregister) {
                fOneOfExpectedMsgs.remove(unregClass);
            }
        }
    }

    /**
     * After the first class removes its group, later classes of that group find no entry and are
     * skipped.
     */
    private void unregister(List<Class<? extends AMsg>> msgClasses) {

        // For each of the entries scrag the message-type-to-entry mapping.
        for (Class<? extends AMsg> unregClass1 : msgClasses) {
            ExpectedInfo info = fOneOfExpectedMsgs.get(unregClass1);
            if (info != null) {
                for (Class<? extends AMsg> unregClass2 : info.fUnregister) {
                    fOneOfExpectedMsgs.remove(unregClass2);
                }
            }
        }
    }

    /**
     * One-of names come first, then general ones. Order within each follows the iteration order of
     * the map and set.
     */
    private void log(AMsg msg) {
        StringBuilder sb = new StringBuilder();
        for (Class<? extends AMsg> msgClass : fOneOfExpectedMsgs.keySet()) {
            if (0 < sb.length()) {
                sb.append(", ");
            }
            sb.append(msgClass.getSimpleName());
        }
        for (Class<? extends AMsg> msgClass : fGenExpectedMsgs) {
            if (0 < sb.length()) {
                sb.append(", ");
            }
            sb.append(msgClass.getSimpleName());
        }
        msg.debug("Expecting packet types: ", sb.toString());
    }
}
