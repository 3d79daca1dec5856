/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.stats;

import cascading.management.state.ClientState;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Status, times, throwable and counters of an app, cascade, flow, step, node or slice. Starts
 * PENDING; the host moves it with markPending, markStarted, markSubmitted, markRunning and one of
 * markSuccessful, markStopped or markFailed. Each mark stamps its time and calls recordStats, which
 * hands the stats to the client state's recordStats. Counters are set with setCounterValue.
 */
public abstract class CascadingStats<Child> implements ProvidesCounters
  {
  public enum Status
    {
      PENDING, SKIPPED, STARTED, SUBMITTED, RUNNING, SUCCESSFUL, STOPPED, FAILED
    }

  /** The level of detail captureDetail fetches. */
  public enum Type
    {
      ATTEMPT
    }

  protected final String name;
  protected final ClientState clientState;

  private Status status = Status.PENDING;
  protected long pendingTime;
  private long startTime;
  private long submitTime;
  private long runTime;
  private long finishedTime;
  private Throwable throwable;

  private final Map<String, Map<String, Long>> counters = new LinkedHashMap<String, Map<String, Long>>();
  private long lastCounterTime;

  protected CascadingStats( String name, ClientState clientState )
    {
    this.name = name;
    this.clientState = clientState;
    }

  public abstract String getID();

  public String getName()
    {
    return name;
    }

  public Status getStatus()
    {
    return status;
    }

  public boolean isEngaged()
    {
    return status == Status.STARTED || status == Status.SUBMITTED || status == Status.RUNNING;
    }

  public boolean isFinished()
    {
    return status == Status.SUCCESSFUL || status == Status.FAILED || status == Status.STOPPED || status == Status.SKIPPED;
    }

  public boolean isSuccessful()
    {
    return status == Status.SUCCESSFUL;
    }

  public boolean isFailed()
    {
    return status == Status.FAILED;
    }

  public boolean isStopped()
    {
    return status == Status.STOPPED;
    }

  public long getPendingTime()
    {
    return pendingTime;
    }

  public long getStartTime()
    {
    return startTime;
    }

  public long getSubmitTime()
    {
    return submitTime;
    }

  public long getRunTime()
    {
    return runTime;
    }

  public long getFinishedTime()
    {
    return finishedTime;
    }

  /** From start to finish, or to now while running; 0 before the start. */
  public long getCurrentDuration()
    {
    if( startTime == 0 )
      return 0;

    return ( finishedTime != 0 ? finishedTime : System.currentTimeMillis() ) - startTime;
    }

  public Throwable getThrowable()
    {
    return throwable;
    }

  /** The throwable's stack trace as one entry, or null without a throwable. */
  public String[] getThrowableTrace()
    {
    if( throwable == null )
      return null;

    StringWriter writer = new StringWriter();
    throwable.printStackTrace( new PrintWriter( writer ) );

    return new String[]{writer.toString()};
    }

  public Collection<Child> getChildren()
    {
    return Collections.emptyList();
    }

  public void markPending()
    {
    status = Status.PENDING;
    markPendingTime();
    recordStats();
    }

  protected void markPendingTime()
    {
    if( pendingTime == 0 )
      pendingTime = System.currentTimeMillis();
    }

  /**
   * The marks in this stub move to any status from any status without a check, unlike Cascading,
   * whose marks throw IllegalStateException when the current status does not allow the move, e.g.
   * markStarted when the stats are not pending.
   */
  public void markStarted()
    {
    status = Status.STARTED;
    startTime = System.currentTimeMillis();
    recordStats();
    }

  public void markSubmitted()
    {
    status = Status.SUBMITTED;
    submitTime = System.currentTimeMillis();
    recordStats();
    }

  public void markRunning()
    {
    status = Status.RUNNING;
    runTime = System.currentTimeMillis();
    recordStats();
    }

  public void markStartedThenRunning()
    {
    markStarted();
    markRunning();
    }

  public void markSuccessful()
    {
    markFinished( Status.SUCCESSFUL, null );
    }

  public void markStopped()
    {
    markFinished( Status.STOPPED, null );
    }

  public void markFailed( Throwable throwable )
    {
    markFinished( Status.FAILED, throwable );
    }

  private void markFinished( Status status, Throwable throwable )
    {
    this.status = status;
    this.throwable = throwable;
    finishedTime = System.currentTimeMillis();
    recordStats();
    }

  public void recordStats()
    {
    if( clientState != null )
      clientState.recordStats( this );
    }

  public void setCounterValue( String group, String counter, long value )
    {
    synchronized( counters )
      {
      if( !counters.containsKey( group ) )
        counters.put( group, new LinkedHashMap<String, Long>() );

      counters.get( group ).put( counter, value );
      lastCounterTime = System.currentTimeMillis();
      }
    }

  @Override
  public Collection<String> getCounterGroups()
    {
    synchronized( counters )
      {
      return new ArrayList<String>( counters.keySet() );
      }
    }

  @Override
  public Collection<String> getCountersFor( String group )
    {
    synchronized( counters )
      {
      Map<String, Long> groupCounters = counters.get( group );

      return groupCounters == null ? Collections.<String>emptyList() : new ArrayList<String>( groupCounters.keySet() );
      }
    }

  @Override
  public long getCounterValue( String group, String counter )
    {
    synchronized( counters )
      {
      Map<String, Long> groupCounters = counters.get( group );
      Long value = groupCounters == null ? null : groupCounters.get( counter );

      return value == null ? 0 : value;
      }
    }

  /** The counter of the enum's class name and constant name. */
  public long getCounterValue( Enum counter )
    {
    return getCounterValue( counter.getDeclaringClass().getName(), counter.name() );
    }

  @Override
  public long getLastSuccessfulCounterFetchTime()
    {
    return lastCounterTime;
    }

  protected String getStatsString()
    {
    return "status=" + status + ", pendingTime=" + pendingTime + ", startTime=" + startTime + ", submitTime=" + submitTime + ", runTime=" + runTime + ", finishedTime=" + finishedTime;
    }
  }
