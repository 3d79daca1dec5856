package driven.management.info;

/**
 * Position of a tap in an element graph; the name is written as the tap "role".
 */
public enum TapRole
  {
    /**
     * The constant names are written as they are, in lower case. Renaming one changes the written
     * role.
     */
    source, sink, intermediate
  }
