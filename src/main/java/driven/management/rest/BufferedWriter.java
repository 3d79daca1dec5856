package driven.management.rest;

import driven.management.util.ThrowableUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The buffer thread between the service and its client. Items are queued with one slot per type
 * and key, so a newer item replaces a queued one, and are sent through the service's client in
 * batches of at most BATCH_SIZE, oldest first.
 * <p/>
 * By its RetryRules: a failed batch is queued again (unless a newer item took its slot) and the
 * thread waits from the initial retry delay, doubling per failure in a row, up to the maximum.
 * Once the failures in a row reach the maximum failed attempts, or the server has been failing
 * for the maximum unreachable time (each when set above 0), a failed batch is dropped instead,
 * until a send succeeds again. When the backlog is at its maximum (above 0), new items other than
 * app items are dropped.
 */
public class BufferedWriter
  {
  private static final Logger LOG = LoggerFactory.getLogger( BufferedWriter.class );

  /**
   * This caps the items per send, and so also caps how many items one failed batch puts back.
   */
  static final int BATCH_SIZE = 1000;

  /**
   * How long flush waits for a batch in flight, as long as the client's default socket timeout: a
   * plug-in action handled during that send may exit the JVM, whose shutdown hooks then flush
   * while the sending thread still holds the lock.
   */
  static final long FLUSH_WAIT_MILLIS = 10000;

  private final DrivenDocumentService service;
  /**
   * Volatile so that new rules apply from the next batch without locking.
   */
  private volatile RetryRules retryRules;
  /**
   * This field also serves as the stop signal: runLoop ends once it no longer refers to the loop's
   * own thread.
   */
  private volatile Thread thread;

  /** guarded by itself */
  private final Map<String, PutItem> queue = new LinkedHashMap<String, PutItem>();
  /**
   * Guarded by queue. It makes the full-backlog warning log once per full spell.
   */
  private boolean backlogFull;

  /** held while a batch is taken and sent, so batches never overlap; guards the fields below */
  private final ReentrantLock sendLock = new ReentrantLock();
  private int failures;
  private long firstFailure;

  public BufferedWriter( DrivenDocumentService service, RetryRules retryRules )
    {
    this.service = service;
    this.retryRules = retryRules;
    }

  public void setRetryRules( RetryRules retryRules )
    {
    this.retryRules = retryRules;
    }

  public boolean isStopped()
    {
    return thread == null;
    }

  public synchronized void start()
    {
    // Calling start again while the thread runs does nothing.
    if( thread != null )
      return;

    thread = new Thread( new Runnable()
      {
      @Override
      public void run()
        {
        runLoop();
        }
      }, "driven-buffer" );

    // A daemon thread, so a pending send never keeps the JVM alive.
    thread.setDaemon( true );
    thread.start();
    }

  /**
   * Ends the buffer thread; queued items stay queued.
   */
  public synchronized void stop()
    {
    Thread current = thread;
    // Cleared before the notify, so the woken loop sees that it has been stopped.
    thread = null;

    synchronized( queue )
      {
      queue.notifyAll();
      }

    // The interrupt ends a wait or a retry sleep. stop does not wait for the thread to finish.
    if( current != null )
      current.interrupt();
    }

  public void put( PutItem item )
    {
    synchronized( queue )
      {
      Integer maxBacklog = retryRules.getMaxBacklog();

      // A null or non-positive maximum means no limit. A replacement does not grow the queue, and
      // app items are never dropped for backlog.
      if( maxBacklog != null && maxBacklog > 0 && queue.size() >= maxBacklog && !item.isApp() && !queue.containsKey( item.getMapKey() ) )
        {
        if( !backlogFull )
          LOG.warn( "backlog of {} items is full, dropping new items until it drains", maxBacklog );

        backlogFull = true;
        return;
        }

      // Any accepted item resets the flag, so the next full spell warns again.
      backlogFull = false;
      // A newer item takes the queued one's slot. take orders items by timestamp, not by map
      // order.
      queue.put( item.getMapKey(), item );
      queue.notifyAll();
      }
    }

  public int buffered()
    {
    synchronized( queue )
      {
      return queue.size();
      }
    }

  /**
   * Sends everything queued from the calling thread, one attempt per batch and no waiting but for
   * a batch in flight; true once the buffer is drained, false when a send failed.
   */
  public boolean flush()
    {
    try
      {
      // If the lock is not acquired in time, this returns false and the items stay queued for the
      // buffer thread.
      if( !sendLock.tryLock( FLUSH_WAIT_MILLIS, TimeUnit.MILLISECONDS ) )
        return false;
      }
    catch( InterruptedException exception )
      {
      return false;
      }

    try
      {
      while( true )
        {
        List<PutItem> batch = take();

        if( batch.isEmpty() )
          return true;

        // The failed send has already requeued or dropped the batch, and it counts toward the
        // failure streak just as the buffer thread's sends do.
        if( !send( batch ) )
          return false;
        }
      }
    finally
      {
      sendLock.unlock();
      }
    }

  private void runLoop()
    {
    Thread self = Thread.currentThread();

    try
      {
      // A restart creates a new thread, so this loop also ends when thread is replaced.
      while( thread == self )
        {
        synchronized( queue )
          {
          // The loop re-checks its condition to survive spurious wakeups and to notice stop.
          while( queue.isEmpty() && thread == self )
            queue.wait();
          }

        if( thread != self )
          return;

        long delay = 0;

        // This blocks while flush holds the lock. flush may drain the queue meanwhile, hence the
        // empty check below.
        sendLock.lock();

        try
          {
          List<PutItem> batch = take();

          if( !batch.isEmpty() && !send( batch ) )
            delay = getRetryDelay();
          }
        finally
          {
          sendLock.unlock();
          }

        // The sleep happens outside the lock, so flush is not held up by the retry delay.
        if( delay > 0 )
          Thread.sleep( delay );
        }
      }
    catch( InterruptedException exception )
      {
      // stopped
      }
    }

  /**
   * The initial delay doubled per failure after the first, capped at the maximum.
   */
  private long getRetryDelay()
    {
    RetryRules rules = retryRules;
    long delay = rules.getInitialRetryMillis();

    // Example: initial 1000 and max 8000 give 1000, 2000, 4000, 8000, 8000 for 1 to 5 failures.
    // Doubling stops at the max, so a long streak cannot overflow.
    for( int i = 1; i < failures && delay < rules.getMaxRetryMillis(); i++ )
      delay *= 2;

    return Math.min( delay, rules.getMaxRetryMillis() );
    }

  private List<PutItem> take()
    {
    synchronized( queue )
      {
      List<PutItem> items = new ArrayList<PutItem>( queue.values() );

      // The copy and the sort run on every take, while the queue lock is held.
      Collections.sort( items, PutItem.TIMESTAMP_COMPARATOR );

      // The batch is copied so it does not stay a view of the sorted list.
      List<PutItem> batch = new ArrayList<PutItem>( items.subList( 0, Math.min( BATCH_SIZE, items.size() ) ) );

      for( PutItem item : batch )
        queue.remove( item.getMapKey() );

      return batch;
      }
    }

  /**
   * Called holding sendLock.
   */
  private boolean send( List<PutItem> batch )
    {
    try
      {
      BulkUploadClient client = service.getClient();

      // A missing client counts as a failed send, with the retry and drop rules applied.
      if( client == null )
        throw new IllegalStateException( "no client to send with" );

      client.send( batch );
      // Success resets the streak, so the next failure restarts the unreachable clock.
      failures = 0;

      return true;
      }
    catch( Throwable throwable )
      {
      ThrowableUtil.propagateIfVME( throwable );

      long now = System.currentTimeMillis();

      // firstFailure marks when the current streak began.
      if( failures++ == 0 )
        firstFailure = now;

      LOG.debug( "failed to send {} items, failures in a row: {}", batch.size(), failures, throwable );

      RetryRules rules = retryRules;
      Long maxUnreachable = rules.getMaxServerUnreachable();

      // A dropped batch is not requeued. failures stays at or above the limit, so later failed
      // batches drop at once until a send succeeds.
      if( ( rules.isMaxFailedAttemptsSet() && failures >= rules.getMaxFailedAttempts() ) || ( maxUnreachable != null && maxUnreachable > 0 && now - firstFailure >= maxUnreachable ) )
        {
        LOG.warn( "dropping {} items after {} failed attempts in {} ms: {}", batch.size(), failures, now - firstFailure, throwable.getMessage() );
        return false;
        }

      synchronized( queue )
        {
        for( PutItem item : batch )
          {
          // A newer item queued under the same key during the send wins over the failed one.
          if( !queue.containsKey( item.getMapKey() ) )
            queue.put( item.getMapKey(), item );
          }
        }

      return false;
      }
    }
  }
