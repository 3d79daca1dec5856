package driven.management.util;

/**
 * An object the HeartbeatTimer keeps fresh: forceUpdate is called when lastUpdated is older than
 * the heartbeat frequency.
 */
public interface HasHeartbeat
  {
  /**
   * Time of the last update in epoch milliseconds.
   */
  long lastUpdated();

  /**
   * Runs on the heartbeat timer thread. What it throws is logged there, and the other objects
   * still get their beat.
   */
  void forceUpdate();
  }
