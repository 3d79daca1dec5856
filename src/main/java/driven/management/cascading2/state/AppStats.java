/*
 * Holds run-level stats for one app, identified by the supplied app id, and reports no counters or
 * children of its own. recordStats stamps lastUpdated, which the heartbeat's lastUpdated returns
 * and forceUpdate refreshes. Finished flow diagnostics collect into one DiagnosticStats: the first
 * one passed in is kept and later ones are added into it. Pending time is set from JVM start when
 * the runtime bean gives one.
 */
package driven.management.cascading2.state;

import cascading.management.state.ClientState;
import cascading.stats.CascadingStats;

import driven.management.cascading2.json.stats.DiagnosticStats;
import driven.management.util.HasHeartbeat;
import driven.management.util.ReflectUtil;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An App stats object used to serialize the entire App meta data for a single run.
 */
public class AppStats extends CascadingStats implements HasHeartbeat
  {
  private static final Logger LOG = LoggerFactory.getLogger( AppStats.class );

  public static final String SLEEP_DELAY = "cascading.stats.completion.timeout";

  private long lastUpdated;
  private String appId;
  /**
   * Null until the first putFinishedFlowStats call; after that it is the object that accumulates
   * all later stats.
   */
  private DiagnosticStats finishedChildStats = null;

  public AppStats( String appId, String appName, ClientState clientState )
    {
    super( appName, clientState );
    this.appId = appId;
    }

  @Override
  public long lastUpdated()
    {
    return lastUpdated;
    }

  @Override
  public void forceUpdate()
    {
    recordStats();
    }

  public DiagnosticStats getFinishedFlowStats()
    {
    return finishedChildStats;
    }

  public void putFinishedFlowStats( DiagnosticStats stats )
    {
    if (finishedChildStats == null) {
         // The first instance is stored by reference, so later addInto calls change the caller's
         // object.
         finishedChildStats = stats;
    } else {
       finishedChildStats.addInto( stats );
     }
    }

  @Override
  public String getID()
    {
    return appId;
    }

  @Override
  protected void markPendingTime()
    {
    // Zero means no JVM start time was found, which sends control to the superclass fallback.
    long pendingTime = 0;

    RuntimeMXBean mxBean = ManagementFactory.getRuntimeMXBean();

    if( mxBean != null )
      {
      pendingTime = mxBean.getStartTime();
      LOG.debug( "setting pending time to jvm startup: {}", pendingTime );
      }

    if( pendingTime != 0 )
      ReflectUtil.setInstanceFieldIfExistsSafe( this, "pendingTime", pendingTime );
    else
      super.markPendingTime();
    }

  @Override
  public void recordStats()
    {
    // Stamped before delegating, so lastUpdated moves even if super.recordStats throws.
    lastUpdated = System.currentTimeMillis();
    super.recordStats();
    }

  public void recordInfo()
    {
    }

  @Override
  public Collection<String> getCounterGroups()
    {
    // No counter data exists at app level, so every counter query returns an empty list or zero.
    return Collections.EMPTY_LIST;
    }

  public Collection<String> getCounterGroupsMatching( String regex )
    {
    return Collections.EMPTY_LIST;
    }

  @Override
  public Collection<String> getCountersFor( String group )
    {
    return Collections.EMPTY_LIST;
    }

  public long getCounterValue( Enum counter )
    {
    return 0;
    }

  @Override
  public long getCounterValue( String group, String counter )
    {
    return 0;
    }

  public void captureDetail()
    {
    }

  public Collection getChildren()
    {
    return Collections.EMPTY_LIST;
    }

  @Override
  public String toString()
    {
    return "AppMeta{" + getStatsString() + '}';
    }
  }
