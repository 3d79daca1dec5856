package driven.search;

/**
 * How a searchable meta field is indexed and matched.
 */
public enum SearchType
  {
    /** Chosen from the field's own Java type. */
    Default,
    /** A string matched as one whole value, not as text. */
    StringValue,
    /**
     * A number carrying none of the units that Bytes, Duration and DateTime imply.
     */
    Numeric,
    /** A number of bytes. */
    Bytes,
    /** A span of milliseconds. */
    Duration,
    /** A point in time in epoch milliseconds. */
    DateTime
  }
