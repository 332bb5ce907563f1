/*
 * Base of every session message: a subclass implements process, which usually decodes fBuffer into
 * a packet, checks it with isValid and hands the result to the shared SSHSessionState. The helpers
 * here route work back into that state: they queue outgoing bytes or packets, register expected
 * packet types, schedule timers on the session engine and post status messages to the API side.
 * failure is the common error path, tearing the session down through shutdown, then logging, then
 * posting a StatusMsg. Logging goes through the session's logger and does nothing when that logger
 * is null.
 */
package com.draritra.ssh.msgs;

import com.glide.util.ByteBufferUtil;
import com.glide.util.StringUtil;
import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.SSHTimer;
import com.draritra.ssh.WriteMsg;
import com.draritra.ssh.api.InjectedSSHError;
import com.draritra.ssh.api.SSHConfig;
import com.draritra.ssh.api.SSHStatus;
import com.draritra.ssh.api.msgs.APIMsg;
import com.draritra.ssh.api.msgs.StatusMsg;
import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.exceptions.AlreadyExpectedException;
import com.draritra.ssh.exceptions.InvalidGeneralExpectationException;
import com.draritra.ssh.packets.APacket;
import com.draritra.ssh.util.Bytes;
import com.draritra.ssh.util.DeferrableLogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;

public abstract class AMsg {

    protected SSHSessionState fSS;
    protected ByteBuffer fBuffer;

    /**
     * Fixed size that estimateSize adds to the buffer capacity, so a message holding a 1024-byte
     * buffer estimates 1056 and one with no buffer estimates 32.
     */
    protected int fSizeOverhead = 32;

    abstract public void process();

    public AMsg(SSHSessionState ss){
        fSS = ss;
    }

    public AMsg(SSHSessionState ss, ByteBuffer bb){
        fSS = ss;
        fBuffer = bb;
    }

    public int estimateSize(){
        int size = fSizeOverhead;
        if(fBuffer != null) size += fBuffer.capacity();
        return size;
    }

    /**
     * An InvalidGeneralExpectationException from the session's expectation registry becomes a
     * protocol failure that closes the session.
     */
    public void expect(ESSHPacketType... types){
        try{
            fSS.getExpected().expect(this, types);
        }catch (InvalidGeneralExpectationException e) {
            failure(SSHStatus.SSH_PROTOCOL_FAILURE, "Invalid message type", e);
        }
    }

    public void doNotExpect(ESSHPacketType... types){
        fSS.getExpected().doNotExpect(this, types);
    }

    /**
     * An AlreadyExpectedException from the registry becomes a protocol failure that closes the
     * session, rather than propagating to the caller.
     */
    public void expectOneOf(long timeout, String errMsg, ESSHPacketType... types){
        try{
            fSS.getExpected().expectOneOf(this, timeout, errMsg, types);
        }catch (AlreadyExpectedException e) {
            failure(SSHStatus.SSH_PROTOCOL_FAILURE, "Message already expected", e);
        }
    }

    /**
     * Shuts down before logging and posting, so the client's status arrives after timers are
     * cancelled and the channel is closed.
     */
    public void failure(SSHStatus status, String msg, Object... args){
        shutdown();
        // The separator appears only when there are arguments: failure(s, "Bad packet", buf) logs
        // "Bad packet: " followed by the buffer, while failure(s, "Timed out") logs the text
        // alone.
        String msgToFirstArgSeparator = (args.length > 0) ? ": " : "";
        error("Session failure, closing connection: ", msg, msgToFirstArgSeparator, args);
        postSSHClient(new StatusMsg(fSS, status, getMsg(msg, args)));
    }

    protected void shutdown() {
        debug("Shutting down session");
        // The debug line is logged on every call, but this flag makes the teardown below run at
        // most once per session.
        if(fSS.isShutdown())return;
        fSS.setShutdown(true);
        fSS.getEngine().freeSession();
        fSS.setError(true);
        fSS.setConnectedTCP(false);

        // Each timer is cancelled and its slot is then set to null, so a later read of the slot
        // yields null, which cancelTimeout ignores.
        cancelTimeout(fSS.getTCPConnectionTimeout());
        cancelTimeout(fSS.getProtocolIDTimeout());
        cancelTimeout(fSS.getTicklerTimeout());
        fSS.setTCPConnectionTimeout(null);
        fSS.setProtocolIDTimeout(null);
        fSS.setTicklerTimeout(null);

        // Pending expectation timeouts and all selector interest are dropped before the buffer is
        // cleared and the key and channel are closed.
        fSS.getExpected().cancelTimeouts();
        fSS.resetAllInterest();

        fSS.clearBuffer();

        //The session may have no SelectionKey, so fall back to a private lock
        SelectionKey key = fSS.getKey();
        Object lock = (key == null) ? new Object() : key;

        // An IOException from closing is ignored, because the session is already flagged as shut
        // down and in error.
        try {
            synchronized (lock) {
                if(key != null){
                    key.cancel();
                }
                if(fSS.getChannel() != null){
                    fSS.getChannel().close();
                }
            }
        } catch (IOException e) {
        }
    }

    public void postSSHClient(APIMsg msg){
        fSS.post(msg);
    }

    /**
     * Puts raw ASCII bytes straight onto the write queue with no packet framing, as ConnectedMsg
     * does for the version line.
     */
    public void sendASCII(String data) {
        fSS.getWriteQueue().offer(new WriteMsg(ByteBuffer.wrap(Bytes.getASCIIBytes(data))));
    }

    public void sendPacket(APacket p) {
        fSS.sendPacket(this, p);
    }

    public void emptyQuarantined() {
        debug("Ending key negotiation, releasing ", fSS.getQuarantinedPackets().size(), " quarantined packets");
        // The negotiating flag is cleared before the held packets are resent through sendPacket,
        // and the list is emptied only after every one of them has been sent.
        fSS.setNegotiatingKeys(false);
        for(APacket qp: fSS.getQuarantinedPackets()){
            sendPacket(qp);
        }
        fSS.getQuarantinedPackets().clear();
    }

    /**
     * The timer is built with this message as its target.
     */
    public SSHTimer setTimeout(long timeoutMS) {
        return setTimeout(timeoutMS, this);
    }

    /**
     * Schedules a timer on the session engine that targets toCall and returns it; that returned
     * timer is the handle cancelTimeout takes.
     */
    public SSHTimer setTimeout(long timeoutMS, AMsg toCall) {
        SSHTimer timeout = new SSHTimer(fSS.getEngine(), timeoutMS, toCall);
        fSS.getEngine().schedule(timeout);
        return timeout;
    }

    public SSHTimer setPeriodic(long timeoutMS, AMsg toCall) {
        SSHTimer timeout = new SSHTimer(fSS.getEngine(), timeoutMS, toCall);
        fSS.getEngine().schedulePeriodic(timeout);
        return timeout;
    }

    /**
     * Null-safe, so callers can pass a timer slot that was never set or has already been cleared.
     */
    public void cancelTimeout(SSHTimer timeout) {
        if(timeout == null) return;
        timeout.cancel();
    }

    public long getTimeoutMS(String name){
        // The configured value is multiplied by 1000L, so a setting of 30 gives 30000 ms, and the
        // long arithmetic keeps large settings from overflowing int.
        return 1000L * fSS.getConfiguration().getInt(name);
    }

    protected boolean isValid(APacket p) {
        if(p.isValid()) {
            debug("Processing: ", p);
            return true;
        }else{
            // On a bad packet the session is failed first, with the buffer as the message
            // argument, and any bytes left undecoded are logged after that.
            failure(SSHStatus.SSH_PROTOCOL_FAILURE, "Invalid " + p.getClass().getSimpleName() + " packet received", fBuffer);
            if(fBuffer.hasRemaining()) debug("Packet contains undecoded bytes: ", fBuffer.slice());
            return false;
        }
    }

    /** Renders the buffer as text with the session password redacted, as must occur
     * immediately prior to writing any buffer containing the password */
    public String removePassword(ByteBuffer bb){
        String str = ByteBufferUtil.toString(bb, 2048, true);
        String password = fSS.getCredential().getPassword();
        // With no password or no rendered text there is nothing to redact, so the rendering is
        // returned unchanged.
        if(StringUtil.nil(password) || StringUtil.nil(str))return str;
        boolean containsPassword = str.contains(password);
        if(containsPassword){
            // If the password appears and the rendering has an "As ASCII: " section, everything
            // before that marker is dropped and then every literal occurrence is replaced, so "...
            // As ASCII: pw" with password pw becomes "As ASCII: <PASSWORD REDACTED FOR SECURITY>".
            int asciiIndex = str.indexOf("As ASCII: ");
            if(asciiIndex != -1){
                str = str.substring(asciiIndex);
            }
        }
        return str.replace(password, "<PASSWORD REDACTED FOR SECURITY>");
    }

    /**
     * True only when an injector is set, matches this error and reports itself triggered; the
     * injector is then removed, so it fires at most once.
     */
    public boolean isInjectedError(InjectedSSHError injectedError){
        if(fSS.getErrorInjector() == null) return false;
        if(!fSS.getErrorInjector().is(injectedError))return false;
        if(!fSS.getErrorInjector().isTriggered())return false;
        fSS.setErrorInjector(null);
        return true;
    }

    public SSHConfig getConfiguration(){
        return fSS.getConfiguration();
    }

    public String getMsg(String format, Object... args){
        DeferrableLogger log = getLogger();
        // With no logger, the format is returned as is and the args are dropped.
        return (log != null) ? log.getMessage(format, args) : format;
    }

    public void debug(Object... args){
        DeferrableLogger log = getLogger();
        if(log != null)log.debug(args);
    }
    public void info(Object... args){
        DeferrableLogger log = getLogger();
        if(log != null)log.info(args);
    }
    public void warn(Object... args){
        DeferrableLogger log = getLogger();
        if(log != null)log.warn(args);
    }
    public void error(Object... args){
        DeferrableLogger log = getLogger();
        if(log != null)log.error(args);
    }

    private DeferrableLogger getLogger(){
        return fSS.getLogger();
    }

    public SSHSessionState getState(){
        return fSS;
    }

    @Override
    public String toString(){
        return getClass().getSimpleName();
    }
}
