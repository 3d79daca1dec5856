package driven.management.meta;

/**
 * Role of a tap in its flow, step or node. The name is written as the tap "kind".
 */
public enum TapKind
  {
    /**
     * NOKIND is written like the others. Renaming any constant changes the written kind.
     */
    SOURCE, SINK, TRAP, NOKIND
  }
