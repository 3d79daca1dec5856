package driven.management.state;

import driven.management.util.HasHeartbeat;
import driven.management.util.ThrowableUtil;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One daemon timer per JVM that, every frequency ms, asks each registered object that has not
 * updated within the last frequency ms to forceUpdate.
 */
public class HeartbeatTimer
  {
  private static final Logger LOG = LoggerFactory.getLogger( HeartbeatTimer.class );

  private static final Set<HasHeartbeat> registered = new LinkedHashSet<HasHeartbeat>();
  private static Timer timer;

  /**
   * Starts the timer unless it is already running, in which case the frequency is unchanged.
   */
  public static synchronized void startTimer( final int frequency )
    {
    if( timer != null )
      return;

    // A daemon thread, so the timer never keeps the JVM from exiting.
    timer = new Timer( "driven-heartbeat", true );
    // Fixed-delay schedule, first run one frequency after start. A slow beat delays the next one
    // rather than causing catch-up runs.
    timer.schedule( new TimerTask()
      {
      @Override
      public void run()
        {
        beat( frequency );
        }
      }, frequency, frequency );
    }

  public static synchronized void cancelTimer()
    {
    if( timer == null )
      return;

    timer.cancel();
    // A cancelled Timer cannot be reused, so it is dropped and startTimer makes a new one.
    timer = null;
    }

  public static void register( HasHeartbeat hasHeartbeat )
    {
    synchronized( registered )
      {
      // A set: registering twice has no effect, and nothing is ever removed.
      registered.add( hasHeartbeat );
      }
    }

  static void beat( int frequency )
    {
    HasHeartbeat[] current;

    synchronized( registered )
      {
      // Copied under the lock, so forceUpdate runs unlocked and register never waits on a slow
      // update.
      current = registered.toArray( new HasHeartbeat[ 0 ] );
      }

    long now = System.currentTimeMillis();

    for( HasHeartbeat hasHeartbeat : current )
      {
      // With frequency 1000, an object updated 999 ms ago is skipped and one updated 1000 ms ago
      // is forced.
      if( now - hasHeartbeat.lastUpdated() < frequency )
        continue;

      // a failure must not end the timer thread, which would stop every later heartbeat
      try
        {
        hasHeartbeat.forceUpdate();
        }
      catch( Throwable throwable )
        {
        ThrowableUtil.propagateIfVME( throwable );
        LOG.warn( "heartbeat update failed: {}", throwable.toString() );
        }
      }
    }
  }
