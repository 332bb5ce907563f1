package com.draritra.ssh.util;

import com.glide.util.ByteBufferUtil;
import com.glide.util.Log;
import com.draritra.ssh.SSHSessionState;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

/**
 * Logger that either writes each message right away or, in deferred mode, keeps a bounded buffer
 * of recent messages and writes them all in one entry when an error arrives.
 */
public class DeferrableLogger {
    private SSHSessionState fState;
    private LinkedList<LogMsg> fDeferredLog;
    /**
     * The level and the deferred flag are volatile because log() reads them outside any lock, so a
     * setter called on another thread takes effect on the next call.
     */
    private volatile ELevel fLevel;
    private volatile boolean fDeferred;
    private int fMaxBufferDump;
    private int fMaxLogEntries;
    /**
     * Count of entries in fDeferredLog, changed only under its lock; it is kept equal to the list
     * size so the cap check needs no size() call.
     */
    private int fLogEntries;
    /**
     * One per logger, used only under the lock of fDeferredLog, since SimpleDateFormat is not
     * thread-safe.
     */
    private final SimpleDateFormat fLogDateFormatter = new SimpleDateFormat("MM/dd/yy HH:mm:ss (SSS)");
    /**
     * Any message at this severity or worse (code <= 0, so only Error) flushes the deferred
     * buffer.
     */
    private static final ELevel DUMP_THRESHOLD = ELevel.Error;
    private static final int DEFAULT_MAX_BUFFER_DUMP = 2048;
    private static final int DEFAULT_MAX_LOG_ENTRIES = 1000;

    /**
     * Create a new DeferrableLogger.
     * @param state the session state used to prefix log messages.
     */
    public DeferrableLogger(SSHSessionState state) {
        fDeferred = false;
        fMaxBufferDump = DEFAULT_MAX_BUFFER_DUMP;
        fMaxLogEntries = DEFAULT_MAX_LOG_ENTRIES;
        fLogEntries = 0;
        fDeferredLog = new LinkedList<LogMsg>();
        fLevel = ELevel.Warning;
        fState = state;
    }

    /**
     * Return the entire deferred log in a nice format.
     * @return the full deferred log
     */
    public String getDeferredLog() {
        // Formats and then empties the buffer. clear() takes the same lock again, which is fine
        // because Java monitors are reentrant. When deferred mode is off, clear() leaves the
        // buffer untouched.
        synchronized (fDeferredLog) {
            StringBuilder sb = new StringBuilder();
            sb.append("Deferred log entries:\n");
            sb.append("<<< B E G I N   D E F E R R E D   S S H   L O G   E N T R I E S >>>\n");
            for (LogMsg msg : fDeferredLog) {
                sb.append("  ");
                sb.append(fLogDateFormatter.format(new Date(msg.fTimestamp)));
                sb.append(' ');
                sb.append(msg.fThread);
                sb.append(' ');
                sb.append(msg.fLevel.toString());
                sb.append(": ");
                sb.append(getMessageString(msg.fArgs));
                sb.append('\n');
            }
            sb.append("<<< E N D   D E F E R R E D   S S H   L O G   E N T R I E S >>>");
            clear();
            return sb.toString();
        }
    }

    /**
     * Clear out the deferred log if deferred log is enabled, otherwise do nothing.
     */
    public void clear() {
        if (fDeferred) {
            synchronized (fDeferredLog) {
                fLogEntries = 0;
                fDeferredLog.clear();
            }
        }
    }

    /**
     * Log an error.
     * The messages printed will be placed in the log.  However, if deferred
     * logging is enabled, the messages won't actually be output until an
     * error is logged.
     * @param args Message and optional parameters.
     */
    public void error(Object... args) {
        log(ELevel.Error, args);
    }

    /**
     * Log a warning.
     * The messages printed will be placed in the log.  However, if deferred
     * logging is enabled, the messages won't actually be output until an
     * error is logged.
     * @param args Message and optional parameters.
     */
    public void warn(Object... args) {
        log(ELevel.Warning, args);
    }

    /**
     * Log an informational message.  These are okay when things are running
     * smooth and spit out too much extra info.
     * The messages printed will be placed in the log.  However, if deferred
     * logging is enabled, the messages won't actually be output until an
     * error is logged.
     * @param args Message and optional parameters.
     */
    public void info(Object... args) {
        log(ELevel.Info, args);
    }

    /**
     * Log a debug message.  These should be limited to messages that aid
     * the debugging of mid-level failures.
     * The messages printed will be placed in the log.  However, if deferred
     * logging is enabled, the messages won't actually be output until an
     * error is logged.
     * @param args Message and optional parameters.
     */
    public void debug(Object... args) {
        log(ELevel.Debug, args);
    }

    /**
     * Log a message.
     * The messages printed will be placed in the log.  However, if deferred
     * logging is enabled, the messages won't actually be output until an
     * error is logged.
     * @param level Level of the message.
     * @param args Message and optional parameters.
     */
    public void log(ELevel level, Object... args) {
        Object [] sargs = splode(args);
        // Drops messages less severe than fLevel. With the default Warning, Error and Warning pass
        // and Info and Debug are dropped, in deferred mode as well.
        if (fLevel.getCode() < level.getCode()) {
            return;
        }
        if (fDeferred) {
            synchronized (fDeferredLog) {
                // Keeps only the newest fMaxLogEntries messages: once full, the oldest is dropped
                // for each new one and the count stays at the cap.
                if (fLogEntries >= fMaxLogEntries) {
                    fDeferredLog.removeFirst(); // removeFirst since we addLast, so first is oldest
                } else {
                    fLogEntries++;
                }
                fDeferredLog.addLast(new LogMsg(level, safe(sargs)));
            }
            // The error is buffered first, so the dump ends with it. The whole buffer is written
            // as one info entry and then emptied. This runs outside the lock because
            // getDeferredLog takes the lock itself.
            if (level.getCode() <= DUMP_THRESHOLD.getCode()) {
                Log.info(getDeferredLog());
            }
        } else {
            String msg = getMessageString(safe(sargs));
            switch (level) {
            case Error:
                Log.error(msg);
                break;
            case Warning:
                Log.warn(msg);
                break;
            case Info:
                Log.info(msg);
                break;
            case Debug:
                Log.debug(msg);
                break;
            }
        }
    }

    /**
     * Format the message.
     * @param msg Message body.
     * @param args Optional arguments.
     * @return the formatted message.
     */
    public String getMessage(String msg, Object... args) {
        StringBuilder sb = new StringBuilder();
        sb.append(msg);
        // The ": " separator appears only when there are arguments, so getMessage("x") returns
        // just "x".
        if (args.length > 0) {
            sb.append(": ");
        }
        getMessageBody(safe(splode(args)), sb);
        return sb.toString();
    }

    /**
     * Flatten out any Object[] args into the stream of args.
     * @param args The args to flatten.
     * @return a flat array of args.
     */
    private Object [] splode(Object... args) {
        // Replaces each Object[] argument with its elements in place, for example {"a", {"b",
        // "c"}, "d"} becomes {"a", "b", "c", "d"}.
        Object [] sargs = args;
        for (int i = 0; i < sargs.length; i++) {
            if (sargs[i] instanceof Object[]) {
                Object[] arr = (Object[]) sargs[i];
                // Example: a 3-element array whose middle element is a 2-element array grows to 4.
                // An empty inner array shrinks the result by one.
                int newLen = sargs.length + arr.length - 1;
                Object[] flattened = new Object[newLen];
                System.arraycopy(sargs, 0, flattened, 0, i);
                System.arraycopy(arr, 0, flattened, i, arr.length);
                System.arraycopy(sargs, i + 1, flattened, arr.length + i, sargs.length - (i + 1));
                sargs = flattened;
                // After a restart, arrays that were nested inside the inserted elements are
                // flattened as well.
                i = -1; // restart from the beginning since the array has changed
            }
        }
        return sargs;
    }

    /**
     * Return a human readable string representing the message.
     * @param args The args included in the log message.
     * @return a human readable string representing the message.
     */
    private String getMessageString(Object [] args) {
        StringBuilder sb = new StringBuilder();
        sb.append(session());
        sb.append(' ');
        getMessageBody(args, sb);
        return sb.toString();
    }

    /**
     * Throw a nice readable version of the arguments into a string buffer.
     * @param args The arguments to include in the buffer.
     * @param sb The string buffer to put the vomit into.
     */
    protected void getMessageBody(Object[] args, StringBuilder sb) {
        // A Throwable adds its full trace and cause chain, a ByteBuffer is rendered by
        // ByteBufferUtil with fMaxBufferDump, and null prints as "null".
        for (Object arg : args) {
            if (arg instanceof Throwable) {
                getThrowableString(sb, (Throwable) arg);
            } else if (arg instanceof ByteBuffer) {
                sb.append(ByteBufferUtil.toString((ByteBuffer) arg, fMaxBufferDump, true));
            } else if (arg != null) {
                sb.append(arg.toString());
            } else {
                sb.append("null");
            }
        }
        // Drops the single newline that a trailing Throwable always leaves, so the entry does not
        // end with a blank line.
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\n') {
            sb.setLength(sb.length() - 1);
        }
    }

    /**
     * Make a safe copy of the specified array of args (deep copy of any ByteBuffers).
     * The goal here is to make deferred logging immune to callers who avoid copying
     * ByteBuffers on insertion.
     * @param args The args to copy.
     * @return the safe log message.
     */
    private Object [] safe(Object[] args) {
        // Returns a new array. ByteBuffers are replaced by heap copies and all other elements are
        // shared. Example: a buffer with position 4 and limit 10 becomes a 10-byte copy at
        // position 4.
        Object [] result = new Object[args.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = args[i];
            if (result[i] instanceof ByteBuffer) {
                ByteBuffer bb = (ByteBuffer) result[i];
                int origPos = bb.position();
                bb.position(0); // must rewind to make sure we copy the entire buffer
                ByteBuffer bbc = ByteBuffer.allocate(bb.limit());
                // This copies bytes 0 through limit, including bytes before the original position.
                bbc.put(bb);
                bb.position(origPos); // bring it back
                // The copy gets the same position as the original, so its remaining bytes are the
                // ones the caller had not yet read.
                bbc.position(origPos);
                result[i] = bbc;
            }
        }
        return result;
    }

    /**
     * Format a nice readable version of the Throwable in the specified string buffer.
     * @param sb The string buffer to write into.
     * @param t The exception to throw up on.
     * @return the passed in string buffer.
     */
    private StringBuilder getThrowableString(StringBuilder sb, Throwable t) {
        // Format is " <toString>\n", then one line per frame indented four spaces, then "Caused
        // by: " and the cause in the same format.
        sb.append(' ');
        sb.append(t.toString());
        sb.append('\n');
        StackTraceElement [] elements = t.getStackTrace();
        if (elements != null && elements.length > 0) {
            for (StackTraceElement element : elements) {
                sb.append("    ");
                sb.append(element.toString());
                sb.append('\n');
            }
        }
        if (t.getCause() != null) {
            sb.append("Caused by: ");
            getThrowableString(sb, t.getCause());
        }
        return sb;
    }

    /**
     * Put together a nice session prefix line for the log message.
     * @return the session line for logging.
     */
    private String session() {
        StringBuilder sb = new StringBuilder(256);
        sb.append('[');
        sb.append(fState.getSessionNumber());
        InetSocketAddress sa = fState.getSocketAddress();
        if (sa != null) {
            sb.append("/");
            if (sa.getAddress() != null) {
                sb.append(sa.getAddress().getHostAddress());
            } else if (sa.getHostName() != null) {
                sb.append(sa.getHostName());
            }
            sb.append(":");
            sb.append(sa.getPort());
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Log levels; a lower code is more severe.
     */
    public enum ELevel {
        Error(0), Warning(1), Info(2), Debug(3);

        ELevel(int code) {
            fCode = code;
        }

        public int getCode() {
            return fCode;
        }

        int fCode;
    }

    /**
     * Simple class for storing a log message.
     * @see ELevel
     */
    private static class LogMsg {
        /**
         * Thread name and time are captured when the message is logged, not when the buffer is
         * dumped.
         */
        private String fThread;
        private long fTimestamp;
        private ELevel fLevel;
        private Object [] fArgs;
        public LogMsg(ELevel level, Object... args) {
            fThread = Thread.currentThread().getName();
            fTimestamp = System.currentTimeMillis();
            fLevel = level;
            fArgs = args;
        }
    }

    /**
     * @return the fLevel
     */
    public ELevel getLevel() {
        return fLevel;
    }

    /**
     * @param level the fLevel to set
     */
    public void setLevel(ELevel level) {
        fLevel = level;
    }

    /**
     * @return the fDeferred
     */
    public boolean isDeferred() {
        return fDeferred;
    }

    /**
     * @param deferred the fDeferred to set
     */
    public void setDeferred(boolean deferred) {
        fDeferred = deferred;
    }

    /**
     * @return the fMaxLogEntries
     */
    public int getMaxLogEntries() {
        return fMaxLogEntries;
    }

    /**
     * @param maxLogEntries the fMaxLogEntries to set
     */
    public void setMaxLogEntries(int maxLogEntries) {
        fMaxLogEntries = maxLogEntries;
    }
}
