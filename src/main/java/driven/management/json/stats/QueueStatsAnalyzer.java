package driven.management.json.stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Builds a timeline of the task intervals of a step: the peak number of tasks running at once,
 * their time-weighted average, and the peak of their summed memory. A task that has not finished
 * (finish time 0) counts as running until now.
 */
public class QueueStatsAnalyzer
  {
  /**
   * Events are ordered by time, then by delta, so a -1 (finish) sorts before a +1 (start) at the
   * same time.
   */
  private static final Comparator<long[]> EVENT_ORDER = new Comparator<long[]>()
  {
  @Override
  public int compare( long[] left, long[] right )
    {
    if( left[ 0 ] != right[ 0 ] )
      return Long.compare( left[ 0 ], right[ 0 ] );

    return Long.compare( left[ 1 ], right[ 1 ] );
    }
  };

  /** One {start, finish, memory} entry per task. */
  private final List<long[]> tasks = new ArrayList<long[]>();

  /**
   * @param maxMemoryUsage the task's memory, null when unknown and then counted as 0
   */
  public void addTaskStats( long start, long finish, Long maxMemoryUsage )
    {
    tasks.add( new long[]{start, finish, maxMemoryUsage == null ? 0 : maxMemoryUsage} );
    }

  /**
   * Peak of the summed memory of the tasks running at the same time.
   */
  public long getMaxMemoryUsage()
    {
    long max = 0;
    long current = 0;

    // Example: tasks {0, 10, 100} and {5, 15, 50} overlap from 5 to 10, so the peak is 150.
    for( long[] event : getEvents() )
      {
      // event[ 1 ] is +1 at a start and -1 at a finish
      current += event[ 1 ] * event[ 2 ];
      max = Math.max( max, current );
      }

    return max;
    }

  /**
   * Peak number of tasks running at the same time.
   */
  public long getMaxExecTaskCount()
    {
    long max = 0;
    long current = 0;

    for( long[] event : getEvents() )
      {
      // The same two tasks give a peak count of 2. Tasks 0-5 and 5-10 give 1, because the finish
      // is counted first.
      current += event[ 1 ];
      max = Math.max( max, current );
      }

    return max;
    }

  /**
   * Number of tasks running at once, averaged over the time from the first start to the last
   * finish; 0 when that span is empty.
   */
  public double getAvgTaskQueueCount()
    {
    List<long[]> events = getEvents();

    if( events.isEmpty() )
      return 0;

    // The span runs from the earliest start to the latest finish, with unfinished tasks counting
    // up to now.
    long span = events.get( events.size() - 1 )[ 0 ] - events.get( 0 )[ 0 ];

    if( span <= 0 )
      return 0;

    double taskTime = 0;
    long current = 0;

    // Example: tasks 0-10 and 5-15 give 1*5 + 2*5 + 1*5 = 20 task-ms over a span of 15, so the
    // average is about 1.33.
    for( int i = 0; i < events.size() - 1; i++ )
      {
      current += events.get( i )[ 1 ];
      taskTime += current * ( events.get( i + 1 )[ 0 ] - events.get( i )[ 0 ] );
      }

    return taskTime / span;
    }

  /**
   * One {time, +1 or -1, memory} event per task start and finish, in time order; at equal times
   * finishes come first, so a task starting when another ends does not overlap it.
   */
  private List<long[]> getEvents()
    {
    // now is read once, so every unfinished task ends at the same instant. Results still change
    // between calls while tasks run.
    long now = System.currentTimeMillis();
    List<long[]> events = new ArrayList<long[]>( tasks.size() * 2 );

    for( long[] task : tasks )
      {
      // Taking the max with the start keeps the finish from falling before the start when the
      // start lies ahead of the clock.
      long finish = task[ 1 ] == 0 ? Math.max( now, task[ 0 ] ) : task[ 1 ];

      events.add( new long[]{task[ 0 ], 1, task[ 2 ]} );
      events.add( new long[]{finish, -1, task[ 2 ]} );
      }

    Collections.sort( events, EVENT_ORDER );

    return events;
    }
  }
