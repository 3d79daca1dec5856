package driven.management.meta;

/**
 * Status values written for a process, the names of the host's stats status.
 */
public enum ProcessStatus
  {
    /**
     * Values are written by name, so renaming a constant changes the written status.
     */
    PENDING, SKIPPED, STARTED, SUBMITTED, RUNNING, SUCCESSFUL, STOPPED, FAILED
  }
