package com.draritra.ssh;

import com.glide.util.Log;
import com.draritra.ssh.api.InjectedSSHError;
import com.draritra.ssh.msgs.ConnectedMsg;
import com.draritra.ssh.msgs.ConnectionFailureMsg;
import com.draritra.ssh.msgs.ReadFailureMsg;
import com.draritra.ssh.msgs.ReadMsg;
import com.draritra.ssh.msgs.WriteFailureMsg;
import com.draritra.ssh.msgs.WrittenMsg;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

/**
 * This is the main selection loop used by our SSH implementation. It is intended to run in one separate thread of
 * execution. It listens for various SocketChannel events and initiates processing of those events.
 */
public class SSHClientEngine implements Runnable {

    /**
     * Default upper bound in milliseconds for one select() call; setSelectBlockMS() can change it.
     */
    private static final int MAX_SELECTION_BLOCK_MS = 10;
    /**
     * Starting threshold for the slow-polling warning; the threshold only ever grows from here.
     */
    private static final int MAX_SELECTION_INTERVAL_MS = 2000;
    /**
     * Number of CancelledKeyExceptions a single select() call tolerates before it gives up and
     * run() ends.
     */
    private static final int MAX_EXCEPTIONS = 3;

    // Our selector. Note that we know that initialization is complete for one of these before any of the
    // other members below are used.

    private final Object fSelectorLock = new Object();
    private Selector fSelector;

    // Reference to the engine, set once and never changed, therefore we don't need volatility here.

    private SSHProtocolEngine fSSHEngine;

    // Flag referenced by the selection loop, and set elsewhere, therefore we make it volatile.

    private volatile boolean fDone;

    // Thread running the selection loop, set once and never changed, therefore we don't need volatility here.

    private Thread fMyThread;

    // Used just at startup to signal that the selector is ready for use.

    private Semaphore fStartFlag;

    // Size allocated for reading from the socket.

    private final int fReadSize;

    // Times at which the last select() operation was completed, or started up.

    private long fLastSelectTime;

    // The maximum interval seen by us between selection operations, adjusted as the bar to _excessive_ seem to have
    // been breached.

    private long fMaxSelectInterval = MAX_SELECTION_INTERVAL_MS;

    /**
     * Timeout passed to every select() call.
     */
    private long fSelectBlockMS = MAX_SELECTION_BLOCK_MS;

    /**
     * Timing log for one batch of ready keys, cleared when the next batch starts. When a slow poll
     * is detected, the entries of the last processed batch are written at debug level. Only the
     * selection thread touches it.
     */
    List<timeLogEntry> fTimeStamps = new LinkedList<timeLogEntry>();
    long fTimeLogStart;

    /**
     * One entry of the timing log. getTime() is relative to fTimeLogStart, so an entry stamped at
     * 1005 with fTimeLogStart at 1000 reports 5.
     */
    class timeLogEntry {
        String comment;
        long time;
        timeLogEntry(String c, long t) {
            comment = c;
            time = t;
        }
        String getComment() {
            return comment;
        }
        long getTime() {
            return time - fTimeLogStart;
        }
    }

    // Private constructor used by our creation factory method.

    private SSHClientEngine(SSHProtocolEngine engine) {
        fSSHEngine = engine;
        fStartFlag = new Semaphore(0);
        // Each read allocates a fresh buffer of this size, so one read delivers at most this many
        // bytes.
        fReadSize = engine.getDefaultConfiguration().getInt("max_read_size");
    }

    // Creation factory method for this.

    public static SSHClientEngine get(SSHProtocolEngine engine) {
        //  Create our new instance and initialize it.

        SSHClientEngine result = new SSHClientEngine(engine);

        // Start our thread off, and wait until it has the NIO selection engine in place.

        Thread ourThread = new Thread(result, "SSHClientEngine");
        // Daemon, so this thread does not keep the JVM alive.
        ourThread.setDaemon(true);
        ourThread.start();
        try {
            // init() releases this in a finally block, so the caller returns here even when
            // Selector.open() failed.
            result.fStartFlag.acquire();
        } catch (InterruptedException e) {
            throw new IllegalStateException("Interrupted while waiting for SSHClientEngine to start up", e);
        }

        return result;
    }

    // The main selection loop.

    @Override
    public void run() {
        // Without a selector the thread ends here and no loop runs.
        if (!init()) {
            return;
        }
        try {

            // Loop until we get the quit message.

            while (!fDone) {

                // Wait until something is ready. If selection failed altogether then quit the loop.

                if (!select()) {
                    return;
                }

                // Start a fresh timing log for this batch, with fTimeLogStart as its zero point.
                fTimeStamps.clear();
                fTimeLogStart = System.currentTimeMillis();

                // If here each of the selected then process the ready operations.

                Set<SelectionKey> keys = fSelector.selectedKeys();
                Iterator<SelectionKey> it = keys.iterator();
                while (it.hasNext()) {
                    SelectionKey key = it.next();
                    // The selector never removes keys from the selected set itself. Without this
                    // the same key would be handled again on the next cycle.
                    it.remove();
                    // A key cancelled since selection is skipped.
                    if (key.isValid()) {

                        // Fetch our session reference and determine what to do.

                        SSHSessionState state = (SSHSessionState) key.attachment();
                        fTimeStamps.add(new timeLogEntry("Loop Head", System.currentTimeMillis()));
                        // The three handlers run in this order, and more than one may run for the
                        // same key in one pass.
                        if (state.isConnectable()) {
                            onConnectable(state);
                            fTimeStamps.add(new timeLogEntry("Connected", System.currentTimeMillis()));
                        }
                        if (state.isReadable()) {
                            onReadable(state);
                            fTimeStamps.add(new timeLogEntry("Read", System.currentTimeMillis()));
                        }
                        if (state.isWritable()) {
                            onWritable(state);
                            fTimeStamps.add(new timeLogEntry("Written", System.currentTimeMillis()));
                        }
                    }
                }
            }
        } catch (InterruptedException e) {

            // Thread was interrupted, that's our somewhat unorthodox way of getting this guy to quit.

             return;
        }
    }

    // Called on TCP connection completion (i.e. handshake with other end done).

    private void onConnectable(SSHSessionState state) {
        // A false return from finishConnect() with no exception is reported as a
        // ConnectionFailureMsg carrying a null exception.
        state.getLogger().debug("onConnectable executing");
        boolean success = false;
        Exception except = null;
        try {
            success = state.getChannel().finishConnect();
        } catch (Exception e) {
            except = e;
        }

        // Inject an error if we've been requested to do so at this point.

        if (isInjectedError(state, InjectedSSHError.TCP_CONNECT_ERROR)) {
            // An injected error replaces even a successful connect.
            success = false;
            except = new IOException("Injected TCP connection error");
        }

        // Notify the engine whether the connection succeeded or failed.

        state.resetConnectableInterest();
        if (success) {
            fSSHEngine.post(new ConnectedMsg(state));
        } else {
            fSSHEngine.post(new ConnectionFailureMsg(state, except));
        }
    }

    // This is called if we have something incoming, and must be called when something is received.

    private void onReadable(SSHSessionState state) {
        SocketChannel sc = state.getChannel();

        // Run a good read, deferring telling about any exception until done so we can process things in our
        // authoritative fashion below.

        IOException except = null;

        // The injected empty frame is posted ahead of the real read, which still runs. Flipping a
        // fresh buffer gives limit 0, so the frame holds no bytes.
        if (isInjectedError(state, InjectedSSHError.READ_EMPTY_FRAME)) {
            ReadMsg m = new ReadMsg(state, ByteBuffer.allocate(fReadSize).flip());
            m.info("(Empty frame for test purposes.)");
            fSSHEngine.post(m);
        }

        // A new buffer for every read, since the filled one travels on in the posted ReadMsg.
        ByteBuffer bytesRead = ByteBuffer.allocate(fReadSize);
        // Starts at -1 so that a read which throws is also treated as failed.
        int br = -1;
        try {
            // read() returns -1 at end of stream and may return 0. A 0 still posts a ReadMsg with
            // no bytes.
            br = sc.read(bytesRead);
            bytesRead.flip();
        } catch (IOException e) {
            except = e;
        }

        // Inject an error if we've been requested to do so.

        if (isInjectedError(state, InjectedSSHError.PACKET_READ_ERROR)) {
            except = new IOException("Injected packet read error");
        }
        if (isInjectedError(state, InjectedSSHError.PACKET_READ_FAIL)) {
            br = -1;
        }

        // If we got something and we weren't done (i.e. we didn't see an end-of-stream return code) then transmit
        // the stuff we got back to the owning client.

        boolean error = (br < 0) || (except != null);
        // br goes along in ReadFailureMsg, so end of stream (-1 with a null exception) can be told
        // apart from an I/O error.
        if (!error) {
            ReadMsg m = new ReadMsg(state, bytesRead);
            m.debug("Enqueuing ReadMsg");
            fSSHEngine.post(m);
        } else {

            // Something bad happened, notify the engine and reset our read interest so that we don't come
            // back here.

            fSSHEngine.post(new ReadFailureMsg(state, except, br));
            state.resetReadableInterest();
        }
    }

    // This is called when a channel is ready for writing.

    private void onWritable(SSHSessionState state) {
        WriteMsg wm;
        // The empty-queue check and the interest reset happen together under the key's monitor.
        synchronized (state.getKey()) {
            // Peek, not poll: the message stays at the head until its buffer is fully written, so
            // a partial write resumes from the buffer's position on the next writable event.
            wm = state.getWriteQueue().peek();
            if (wm == null) {
                state.resetWritableInterest();
                return;
            }
        }
        ByteBuffer wb = wm.getData();
        SocketChannel sc = state.getChannel();

        // Run a good write, deferring exception handling until done.
        IOException except = null;
        int bytesWritten = 0;
        try {
            bytesWritten = sc.write(wb);
            // Only a fully written message leaves the queue.
            if (wb.remaining() == 0) {
                state.getWriteQueue().poll();
            }
        } catch (IOException e) {
            except = e;
        }

        // Inject an error if we've been requested to do so.
        if (isInjectedError(state, InjectedSSHError.PACKET_WRITE_ERROR)) {
            except = new IOException("Injected packet write error");
        }
        if (isInjectedError(state, InjectedSSHError.PACKET_WRITE_FAIL)) {
            bytesWritten = -1;
        }

        // Notify the engine if we had some obvious problem or if we wound up writing everything. Otherwise,
        // we're just waiting for the remaining bytes to be written; we'll be called again when it is again possible to
        // write to the socket.

        boolean error = (bytesWritten < 0) || (except != null);
        // A partial write without error falls through here, leaving write interest set so the rest
        // goes out on the next writable event.
        if (error || (wb.remaining() <= 0)) {
            synchronized (state.getKey()) {
                // Write interest is kept while more messages wait, so the next one is sent on the
                // following writable event.
                if (state.getWriteQueue().isEmpty()) {
                    state.resetWritableInterest();
                }
            }
            if (!error) {
                // Reports wb.limit(), not the count of the last write. A buffer with limit 100
                // sent as 60 then 40 bytes posts one WrittenMsg for 100.
                fSSHEngine.post(
                    new WrittenMsg(state, wb.limit(), wm.isChannelData(), wm.getChannel(), wm.getChannelBytes()));
            } else {
                fSSHEngine.post(new WriteFailureMsg(state, except, bytesWritten));
            }
        }
    }

    // Called to shut ourself down. We interrupt the selection thread and raise our done flag so that the loop quits.
    // This is called from another thread, so it's really got to be as concurrency-safe as we can make it.

    public void shutdown() {
        Log.info("Shutting down SSHClientEngine");
        // Both signals are needed. The interrupt is only noticed while select() finds no ready
        // keys, and fDone only after a batch of ready keys has been handled.
        fMyThread.interrupt();
        fDone = true;
    }

    // Registers a SocketChannel with our selector, attaching the given SSHSessionState to its selection key.
    //
    // Note that added object is initially interested in _connectable_.

    public void registerSocketChannelWithSelector(SocketChannel sc, SSHSessionState state) throws IOException {

        // Add this object to the connection selector's key set. Need to treat this add as something which potentially
        // runs concurrently with the selection operation.

        synchronized (fSelectorLock) {

            // Poke the running selector to get it out of select().

            fSelector.wakeup();

            // Register the channel with the selector, noting that this can be all done without blocking.

            state.setKey(sc.register(fSelector, 0, state));

            // Show `connectable` interest.

            state.setConnectableInterest();
        }
    }

    // Sets how long a single select() call may block.

    protected void setSelectBlockMS(long msec) {
        fSelectBlockMS = msec;
    }

    /**
     * Returns true once some key is ready. Returns false after an IOException or after
     * MAX_EXCEPTIONS CancelledKeyExceptions, which ends run(). Throws InterruptedException when
     * the thread is interrupted while idle.
     */
    private boolean select() throws InterruptedException {
        // True only until the first idle poll of this call has been checked; the warning text ends
        // with "." only on that first poll.
        boolean thisJustIn = true;
        int spuriousExceptions = 0;
        while (spuriousExceptions < MAX_EXCEPTIONS) {

            try {

                // Keep selecting until something is ready, checking for interruption and unusually long
                // polling periods in between.

                while (fSelector.select(fSelectBlockMS) == 0) {
                    synchronized (fSelectorLock) {

                        // The synched{} block has no purpose other than to ensure that any attempt to register with the
                        // selector is finished before the next select() operation is run.

                    }
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }

                    // Measure the time since the last select cycle.
                    long curTime = System.currentTimeMillis();
                    // fLastSelectTime advances only on idle polls and in init(), so this interval
                    // also spans any busy cycles since the last idle poll.
                    long curInterval = curTime - fLastSelectTime;

                    // If it took "too long" then log a message and extend the interval we're allowing in the future.
                    if (curInterval > fMaxSelectInterval) {

                        // Extend the interval some.
                        fMaxSelectInterval = (curInterval * 3) / 2;

                        // Log it.
                        Log.warn(String.format(
                            "Unexpectedly high SSHClientEngine select polling period: %.1fs%s", curInterval / 1000f,
                            (thisJustIn ? "." : "")));
                        for (timeLogEntry ts : fTimeStamps) {
                            Log.debug(String.format("%s: %d ", ts.getComment(), ts.getTime()));
                        }
                        Log.debug("\n");
                    }

                    // Carry on.
                    fLastSelectTime = curTime;
                    thisJustIn = false;
                }
                return true;
            } catch (CancelledKeyException e) {

                // If we end up canceling the channel then keep on going.
                if (0 == spuriousExceptions) {
                    // Only the first one in a select() call is logged, and the counter restarts
                    // with every call.
                    Log.info("Spurious exception during selection (JDK bug?): " + e.getMessage());
                }
                spuriousExceptions++;

            } catch (IOException e) {

                // Catastrophic failure, notify and close the engine.
                Log.error("Catastrophic failure during ClientEngine select: " + e.getMessage(), e);
                // run() returns on false, which ends the selection thread.
                return false;
            }
        }
        Log.error("Too many spurious CancelledKeyExceptions during selection, bailing out");
        return false;
    }

    // Run by the selection thread as it starts up. Returns true if things seem to be ok, otherwise returns false.

    private boolean init() {
        Log.info("Starting SSHClientEngine");

        // Set before init() releases the start flag, so the semaphore hand-off makes it visible to
        // any thread that obtained this engine from get().
        fMyThread = Thread.currentThread();
        try {
            fSelector = Selector.open();
            // Zero point for the first polling interval.
            fLastSelectTime = System.currentTimeMillis();
            return true;
        } catch (IOException e) {

            // Catastrophic failure, log it and exit the loop.
            Log.error("Catastrophic failure during ClientEngine initialization: " + e.getMessage(), e);
            return false;
        } finally {

            // Release the thread waiting in get(), whether or not initialization succeeded.
            fStartFlag.release();
        }
    }

    /**
     * An injector fires at most once: when it fires it is cleared, so later checks of any kind
     * return false. A check for a different kind leaves it in place.
     */
    public boolean isInjectedError(SSHSessionState state, InjectedSSHError injectedError) {
        if (null == state.getErrorInjector())
            return false;
        if (!state.getErrorInjector().is(injectedError))
            return false;
        if (!state.getErrorInjector().isTriggered())
            return false;

        // We are really injecting the error now, disable further injections.

        state.setErrorInjector(null);
        return true;
    }
}
