package driven.management.meta;

/**
 * Kinds of slice a platform reports; matched by name against the host's slice kind.
 */
public enum SliceKind
  {
    /**
     * Matching is by name, so each constant's spelling must equal the host's slice kind name.
     */
    MAPPER, REDUCER, SPLIT, PARTITIONED, NONE
  }
