package driven.management.rest;

import java.util.HashMap;
import java.util.Map;

/**
 * Throttles repeated log messages per key: the first {@code initial} occurrences of a key pass,
 * after that only every {@code interval}-th does. With 3 and 10, occurrences 1, 2, 3, 13, 23, ...
 * pass.
 */
public class MessageSuppressor
  {
  private final int initial;
  private final int interval;
  private final Map<String, Integer> counts = new HashMap<String, Integer>();

  public MessageSuppressor( int initial, int interval )
    {
    this.initial = initial;
    this.interval = interval;
    }

  /**
   * Counts this occurrence of the key; true means do not log it.
   */
  public synchronized boolean isSuppressed( String key )
    {
    Integer previous = counts.get( key );
    int count = previous == null ? 1 : previous + 1;

    counts.put( key, count );

    // interval must be positive: zero throws ArithmeticException at the first occurrence past
    // initial. With initial 0 and interval 1 nothing is suppressed.
    return count > initial && ( count - initial ) % interval != 0;
    }
  }
