/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Hooks run once at JVM exit, in the order of their priority (registration order within one
 * priority), from a single JVM shutdown hook registered with the first hook.
 */
public class ShutdownUtil
  {
  public static abstract class Hook
    {
    public enum Priority
      {
        SERVICE_CONSUMER, LAST
      }

    public abstract Priority priority();

    public abstract void execute();
    }

  private static final List<Hook> hooks = new ArrayList<Hook>();
  private static Thread shutdownThread;

  public static synchronized void addHook( Hook hook )
    {
    hooks.add( hook );

    if( shutdownThread != null )
      return;

    shutdownThread = new Thread( "shutdown-hooks" )
    {
    @Override
    public void run()
      {
      runHooks();
      }
    };

    Runtime.getRuntime().addShutdownHook( shutdownThread );
    }

  private static void runHooks()
    {
    // the plug-in reads this property while the hooks run
    System.setProperty( "cascading.jvm.shutdown.executing", "true" );

    List<Hook> sorted;

    synchronized( ShutdownUtil.class )
      {
      sorted = new ArrayList<Hook>( hooks );
      }

    Collections.sort( sorted, new Comparator<Hook>()
    {
    @Override
    public int compare( Hook left, Hook right )
      {
      return left.priority().compareTo( right.priority() );
      }
    } );

    for( Hook hook : sorted )
      {
      try
        {
        hook.execute();
        }
      catch( Throwable throwable )
        {
        throwable.printStackTrace();
        }
      }
    }
  }
