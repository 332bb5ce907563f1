/*
 * Runs one background thread that takes messages from a blocking queue and processes them one at a
 * time, while a separate single-thread scheduler runs timers. get() starts that thread on run()
 * and waits on a semaphore until init() has created the client engine and the scheduler, so both
 * are set before the engine is returned. Other threads call post() to enqueue work. An atomic
 * counter tracks the estimated byte size of the queue, and ReadSquelch uses it, scaled by the live
 * session count, to stop and resume reads from sessions as the backlog grows and drains.
 * shutdown() interrupts the thread, after which run() shuts down the client engine and the
 * scheduler.
 */
package com.draritra.ssh;

import com.glide.util.Log;
import com.draritra.ssh.api.InjectedSSHError;
import com.draritra.ssh.api.SSHConfig;
import com.draritra.ssh.api.SSHSession;
import com.draritra.ssh.api.SSHStatus;
import com.draritra.ssh.enums.EDisconnectReason;
import com.draritra.ssh.msgs.AMsg;
import com.draritra.ssh.msgs.TimeoutTicklerMsg;
import com.draritra.ssh.packets.DISCONNECT;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The SSHProtocolEngine is a wrapper around a single SSHClientEngine.
 *
 * All sessions are processed on the same thread, using the client engine's
 * Selector for non-blocking I/O.
 */
public class SSHProtocolEngine implements Runnable
{
    /**
     * Only the first two consecutive failures are logged: the counter is checked before it is
     * incremented, so at 0 and 1 the error is logged and from 2 on it is silent until a message
     * succeeds.
     */
    private static final int TOO_MANY_EXCEPTIONS = 2;
    
    // When scheduling a timer, we call scheduler.purge() when our own count
    // of timers reaches this number
    private static final int SCHEDULE_PURGE_PERIOD = 32;

    // volatility guarantees visibility of state changes, though not atomicity
    private volatile boolean              fDone;
    private LinkedBlockingQueue<AMsg>     fMsgQueue;
    /**
     * Sum of estimateSize() over queued messages: post() adds to it and run() subtracts as each
     * message is taken.
     */
    private AtomicLong                    fMsgQueueSize;
    /**
     * Raised by getSession() and lowered by freeSession(); ReadSquelch multiplies its per-session
     * limits by this count.
     */
    private AtomicInteger                 fSessionCount;
    protected SSHClientEngine             fClientEngine;
    private   Thread                      fMyThread;
    /**
     * Starts with zero permits; init() releases one on the engine thread and get() acquires it.
     */
    protected Semaphore                   fStartFlag;
    private   ScheduledThreadPoolExecutor fScheduler;
    private   SSHConfig                   fConfig;
    private   Histogram                   fHistogram;
    /**
     * Counts only one-shot schedule() calls, so that every 32nd call triggers a purge.
     */
    private   int                         fScheduleCount =0;
    
    /**
     * @param shouldLog Passed to the default configuration; also enables the message histogram.
     */
    protected SSHProtocolEngine(boolean shouldLog)
    {
        fMsgQueue        = new LinkedBlockingQueue<AMsg>();
        fMsgQueueSize    = new AtomicLong();
        fSessionCount    = new AtomicInteger();
        fStartFlag       = new Semaphore(0);
        fConfig          = new SSHConfig(shouldLog);
        
        // fHistogram stays null unless logging is on, which is why post() checks it.
        if( shouldLog ) {
            fHistogram = new Histogram( 1000 );
        }
    }
    
    /**
     * Get an engine and start up its background processing thread.
     * @param shouldLog Passed to the default configuration; also enables the message histogram.
     *
     * @return the started engine
     */
    public static SSHProtocolEngine get(boolean shouldLog)
    {
        SSHProtocolEngine result = new SSHProtocolEngine(shouldLog);

        Thread ourThread = new Thread(result,"SSHProtocolEngine");
        // Daemon status means this thread does not keep the JVM alive on its own.
        ourThread.setDaemon(true);
        ourThread.start();
        
        try 
        {
            // Blocks until init() releases the flag; if interrupted here, the caller gets
            // IllegalStateException while the engine thread keeps running.
            result.fStartFlag.acquire();
        }
        catch( InterruptedException e ) 
        {
            throw new IllegalStateException("Interrupted while waiting for SSHProtocolEngine to start",e);
        }
        
        return result;
    }

    @Override
    public void run()
    {
        if( !init() ) {
            return;
        }
 
        int badMessagesInARow = 0;
        // Built on the engine thread and only used there; it reads its limits from the default
        // config once.
        ReadSquelch squelch = new ReadSquelch();
        AMsg msg = null;
        while( !fDone )
        {
            try
            {
                // take() blocks while the queue is empty; the interrupt from shutdown() surfaces
                // here as InterruptedException.
                msg = fMsgQueue.take();
                
                // Subtracted before processing so the squelch check below sees only the backlog
                // still waiting.
                fMsgQueueSize.addAndGet( -msg.estimateSize() );
                
                // An injected engine exception is thrown so that it exercises the catch path
                // below.
                if( msg.isInjectedError( InjectedSSHError.ENGINE_EXCEPTION ) ) {
                    throw new Exception("Test Exception");
                }
                
                squelch.update( msg );
                
               if( !(msg instanceof TimeoutTicklerMsg) ) 
                   msg.debug(" Processing ",msg);
                
               msg.process();
                
               // A state that no longer has a session and is not shut down gets a failure report
               // and a DISCONNECT packet.
               SSHSessionState ss = msg.getState();
               if( !ss.haveSession() && !ss.isShutdown() )
               {
                   msg.failure(SSHStatus.SESSION_ABANDONED,"Session abandoned; shutting it down");
                   DISCONNECT dmsg = new DISCONNECT(EDisconnectReason.BY_APPLICATION,"Session abandoned");
                   msg.sendPacket( dmsg );
               }
                
               //
               // If we got here it's because we did something valid that warrants
               // resetting the counter for how many bad messages we've processed in a row.               
               badMessagesInARow = 0;
            }
            catch( InterruptedException e ) 
            {
                Log.info("SSH Protocol engine interrupted. Terminating.");
                // Leaving the loop still reaches cleanup() below.
                break;
            }
            catch( Exception primary )
            {
                Exception secondary = null;
                try 
                {
                    // msg is null only if the very first take() has not completed; otherwise it is
                    // the message that failed.
                    if( msg != null )
                        msg.failure(SSHStatus.SSH_PROTOCOL_FAILURE,"Unexpected exception",primary);            
                }
                catch( Exception f ) 
                {
                    // A failure raised by the failure handler itself is kept, so both exceptions
                    // can be logged together.
                    secondary = f;
                    Log.error("Recursive exception "+f.toString()+" while handling exception "+primary.toString());
                }
                finally 
                {
                    if( badMessagesInARow++ < TOO_MANY_EXCEPTIONS ) {
                        Log.error(primary);
                        if( secondary != null ) {
                            Log.error(secondary);
                        }
                    }
                }
            }
        }
        
        // fDone is only checked between messages, so a message that is already being processed
        // finishes before cleanup.
        cleanup();
    }
        
    private void cleanup()
    {           
        fClientEngine.shutdown();
        
        fScheduler.shutdownNow();         
    }
    
    private static long bytesToKB(long x) {
        // Rounds to the nearest kilobyte: 1536 bytes gives (1536+512)/1024 = 2, and 511 gives 0.
        return (x + 512)/1024;
    }

    public SSHSession getSession()
    {
        // Each session state is built from the engine's default config and linked to its
        // SSHSession both ways.
        SSHSessionState state = new SSHSessionState(this, new SSHConfig(fConfig));
        SSHSession      s     = new SSHSession(this,state);
        
        state.setSession( s );
        
        fSessionCount.getAndIncrement();        
        
        return s;
    }
    
    public void freeSession() 
    {
        fSessionCount.getAndDecrement();
    }
    
    public void post( AMsg msg )
    {
        // The queue is created without a capacity, so offer() does not block the posting thread.
        fMsgQueue.offer( msg );
        fMsgQueueSize.addAndGet( msg.estimateSize() );
        // Called on the posting thread, which is why Histogram.log is synchronized.
        if( fHistogram != null ) {
            fHistogram.log( msg );
        }
    }
    
    public void shutdown()
    {
        Log.info("Shutting down SSHProtocolEngine");        
        // The interrupt wakes a blocked take(); fDone ends the loop if the thread was busy
        // processing a message.
        fMyThread.interrupt();
        fDone = true;
    }    
    
    public void registerSocketChannelWithSelector(SocketChannel sc,SSHSessionState state) throws IOException
    {        
        fClientEngine.registerSocketChannelWithSelector(sc,state);
    }
    
    public void schedule( SSHTimer timer )
    {
        // Runs once after getMS() milliseconds; the future is stored on the timer so it can be
        // cancelled later.
        ScheduledFuture<?> sf = fScheduler.schedule( timer, timer.getMS(), TimeUnit.MILLISECONDS );
        timer.setScheduledFuture( sf );
        
        if( ++fScheduleCount % SCHEDULE_PURGE_PERIOD == 0) {
            // purge() removes cancelled tasks from the scheduler's queue, here on the 32nd, 64th
            // and later calls.
            fScheduler.purge();
        }
    }
    
    public void schedulePeriodic( SSHTimer timer ) 
    {
        ScheduledFuture<?> sf = 
            fScheduler.scheduleAtFixedRate(timer, timer.getMS(), timer.getMS(), TimeUnit.MILLISECONDS);
        timer.setScheduledFuture( sf );
    }
    
    private boolean init()
    {
    	Log.info("Starting SSHProtocolEngine");
    	
        // Records the engine thread so that shutdown() can interrupt it.
        fMyThread        = Thread.currentThread();        
        fClientEngine    = SSHClientEngine.get(this);
        // A single timer thread, so timers run apart from the message loop.
        fScheduler       = new ScheduledThreadPoolExecutor(1,new ExecutorThreadFactory());
        
        // Releasing the flag only after the fields are assigned is what lets get() return a usable
        // engine.
        fStartFlag.release();
        
        return true;
    }
    
    public SSHConfig getDefaultConfiguration() {
        return fConfig;
    }
    
    private static class ExecutorThreadFactory implements ThreadFactory
    {
        @Override
        public Thread newThread(Runnable r)
        {
            return new Thread(r,"SSHTimer");
        }
    }
    
    private class Histogram
    {
        private long fBucketStartTime;
        private final int fBucketDuration;
        private Map<Class<? extends AMsg>, Integer> fBucket = null;
        private int fMaxQueueDepthBucket = 0, fMaxQueueDepthEver = 0;
        private long fMaxQueueSizeBucket = 0, fMaxQueueSizeEver =0;

        Histogram(int msPerBucket)
        {
            fBucketDuration = msPerBucket;
            updateBucket();
        }
        
        private void updateBucket()
        {
            updateBucket( System.currentTimeMillis() );
        }
        
        private void updateBucket(long curTime)
        {
            fBucket = new HashMap<Class<? extends AMsg>, Integer>();
            // Example with a duration of 1000: a start of 0 and a log at 1500 makes the new start
            // max(1500, 1000) = 1500.
            fBucketStartTime = Math.max(curTime, fBucketStartTime + fBucketDuration);
            fMaxQueueDepthBucket = 0;
            fMaxQueueSizeBucket = 0;
        }

        public void print()
        {
            // Nothing is printed for an empty bucket or one holding only tickler messages;
            // otherwise msgCount is at least 1, so the percentages below cannot divide by zero.
            if (fBucket == null || fBucket.keySet().size() == 0 ||
                (fBucket.keySet().size() == 1 && fBucket.keySet().contains(TimeoutTicklerMsg.class))) {
                return;
            }
            int msgCount = 0;
            for (Integer v : fBucket.values())
            {
                msgCount += v;
            }
            StringBuilder sb = new StringBuilder(
                    String.format("SSHProtocolEngine histogram of %d SSHProtocolEngine msgs. " +
                                   "Queue depth: Cur %d, Local Max %d, Max %d. " +
                                   "Queue size: Cur %dkB, Local Max %dkB, Max %dkB\n",
                                  msgCount, fMsgQueue.size(), fMaxQueueDepthBucket, fMaxQueueDepthEver,
                                  bytesToKB(fMsgQueueSize.get()), bytesToKB(fMaxQueueSizeBucket), bytesToKB(fMaxQueueSizeEver)));
            for (Map.Entry<Class<? extends AMsg>, Integer> e : fBucket.entrySet())
            {
                int v = e.getValue();
                // Integer percentage per message class, for example 3 of 8 messages gives 37%.
                sb.append(String.format("%48s: %3d %3d%%\n",
                                        e.getKey().getName(), v, v * 100 / msgCount));
            }
            Log.debug(sb.toString());
        }

        public synchronized void log(AMsg msg)
        {
            final long curTime = System.currentTimeMillis();
            // A finished bucket is printed only when the next message arrives after its window, so
            // idle periods print nothing.
            if (curTime > fBucketStartTime + fBucketDuration)
            {
                print();
                updateBucket(curTime);
            }

            // Maxima are sampled as each message is posted, after it has been enqueued.
            fMaxQueueDepthBucket = Math.max(fMsgQueue.size(), fMaxQueueDepthBucket);
            fMaxQueueDepthEver = Math.max(fMsgQueue.size(), fMaxQueueDepthEver);
            fMaxQueueSizeBucket = Math.max(fMsgQueueSize.get(), fMaxQueueSizeBucket);
            fMaxQueueSizeEver = Math.max(fMsgQueueSize.get(), fMaxQueueSizeEver);
            
            Integer item = fBucket.get(msg.getClass());
            fBucket.put(msg.getClass(), (item == null) ? 1 : item + 1);
        }
    }
    
    private class ReadSquelch
    {
        /**
         * Insertion order is squelch-time order, which lets update() stop at the first session
         * that was squelched too recently.
         */
        private LinkedHashSet<SSHSessionState> fSquelchees;
        private int fHighWaterPerSession, fSquelchMS;
        
        private ReadSquelch()
        {
            // Configured kilobytes are turned into bytes, and seconds into milliseconds.
            fHighWaterPerSession = fConfig.getInt("queue.kb_per_session") * 1024;
            fSquelchMS = fConfig.getInt("queue.squelch_seconds") * 1000;
            fSquelchees = new LinkedHashSet<SSHSessionState>();
        }
        
        /** Calculate the msg timestamp that warrants unsquelching
         */
        private long unsquelchThreshold() {
            // Sessions squelched at or before the returned time get released. Example: 1048576
            // bytes per session with 2 sessions gives a high water of 2097152 and a low water of
            // 1048576; a queue of 1572864 gives a scalar of 0.5, so with a 10 s squelch the
            // threshold is now minus 5000 ms. Below low water it is now, which releases every
            // squelchee.
            long threshold  = System.currentTimeMillis();
            long highWater  = fHighWaterPerSession * fSessionCount.get();
            long lowWater   = highWater / 2;
            long queueSize  = fMsgQueueSize.get();
            
            if( queueSize >= lowWater )
            {
                double scalar = (queueSize - lowWater) / (double)(highWater - lowWater);
                threshold -= (long)(scalar * fSquelchMS);
            }
            
            return threshold;
        }
        
        public void update( AMsg msg ) 
        {
            long queueSize = fMsgQueueSize.get();
            // The squelch limit allows one extra session's worth of bytes above the unsquelch high
            // water, which leaves a gap between stopping and resuming.
            long threshold = fHighWaterPerSession * (fSessionCount.get() + 1);
            if( queueSize > threshold ) 
            {
                SSHSessionState state = msg.getState();
                if( !fSquelchees.contains(state) )
                {
                    msg.debug("Squelching session. Queue depth "+fMsgQueue.size()+" items, "+bytesToKB(queueSize)+"kB. Threshold "+bytesToKB(threshold)+"kB.");
                    
                    // Read interest is cleared and the time is stamped, so this session stops
                    // producing messages until it is released.
                    state.resetReadableInterest();
                    state.setSquelchTimeMS(System.currentTimeMillis());
                    
                    fSquelchees.add( state );
                }
            }

            long unsquelchThreshold = unsquelchThreshold();
            Iterator<SSHSessionState> i = fSquelchees.iterator();
            while( i.hasNext() )
            {
                SSHSessionState squelchee = i.next();

                // Later entries were squelched even more recently, so the scan can stop here.
                if( squelchee.getSquelchTimeMS() > unsquelchThreshold ) {
                    break;
                }
                
                squelchee.getLogger().debug("Unsquelching session. Queue depth "+fMsgQueue.size()+" items, "+bytesToKB(fMsgQueueSize.get())+"kB. Squelch duration "+ (System.currentTimeMillis() - squelchee.getSquelchTimeMS())+"ms");
                squelchee.setReadableInterest();
                
                i.remove();
            }
        }
    }
}
