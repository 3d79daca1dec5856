/*
 * Formats a millisecond count as a clock string; hours do not wrap at 24, so long spans keep
 * counting upward.
 */
package driven.management.util;

public class TimeUtil
  {
  /**
   * Formats as hours:minutes:seconds.millis, e.g. 3723004 gives "01:02:03.004".
   */
  public static String formatDurationFromMillis( long duration )
    {
    return String.format( "%02d:%02d:%02d.%03d", duration / 3600000, duration / 60000 % 60, duration / 1000 % 60, duration % 1000 );
    }
  }
