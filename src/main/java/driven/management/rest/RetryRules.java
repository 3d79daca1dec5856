/*
 * Five limits for retrying document service calls: the initial and maximum retry delay in
 * milliseconds, the maximum backlog size, the maximum failed attempts and the maximum
 * server-unreachable time. They come from built-in defaults, from a properties map keyed by the
 * five property names, or from explicit arguments. All fields are final, so an instance does not
 * change after construction.
 */
package driven.management.rest;

import cascading.property.PropertyUtil;

import java.util.Map;

public class RetryRules
  {
  public static final Long DEFAULT_INITIAL_RETRY_MILLIS = 400L;
  public static final Long DEFAULT_MAX_RETRY_MILLIS = 4000L;
  public static final Integer DEFAULT_MAX_BACKLOG = 100000;
  /**
   * -1 makes isMaxFailedAttemptsSet return false.
   */
  public static final Integer DEFAULT_MAX_FAILED_ATTEMPTS = -1;
  public static final Long DEFAULT_MAX_SERVER_UNREACHABLE_MILLIS = -1L;

  public static final String DOCUMENT_SERVICE_INITIAL_RETRY_MILLIS_PROPERTY = "cascading.management.document.service.initial.retry.millis";
  public static final String DOCUMENT_SERVICE_MAX_RETRY_MILLIS_PROPERTY = "cascading.management.document.service.max.retry.millis";
  public static final String DOCUMENT_SERVICE_MAX_BACKLOG_SIZE_PROPERTY = "cascading.management.document.service.max.backlog.size";
  public static final String DOCUMENT_SERVICE_MAX_FAILED_ATTEMPTS_PROPERTY = "cascading.management.document.service.max.failed.attempts";
  public static final String DOCUMENT_SERVICE_MAX_SERVER_UNREACHABLE_MILLIS_PROPERTY = "cascading.management.document.service.max.server.unreachable.millis";

  private final Long initialRetryMillis;
  private final Long maxRetryMillis;
  private final Integer maxBacklog;
  private final Integer maxFailedAttempts;
  private final Long maxServerUnreachable;

  public RetryRules()
    {
    this.initialRetryMillis = DEFAULT_INITIAL_RETRY_MILLIS;
    this.maxRetryMillis = DEFAULT_MAX_RETRY_MILLIS;
    this.maxBacklog = DEFAULT_MAX_BACKLOG;
    this.maxFailedAttempts = DEFAULT_MAX_FAILED_ATTEMPTS;
    this.maxServerUnreachable = DEFAULT_MAX_SERVER_UNREACHABLE_MILLIS;
    }

  /**
   * Each property is looked up on its own, so a map that sets only the backlog size keeps the
   * other four defaults.
   */
  public RetryRules( Map<Object, Object> properties )
    {
    this.initialRetryMillis = getLong( properties, DOCUMENT_SERVICE_INITIAL_RETRY_MILLIS_PROPERTY, DEFAULT_INITIAL_RETRY_MILLIS );
    this.maxRetryMillis = getLong( properties, DOCUMENT_SERVICE_MAX_RETRY_MILLIS_PROPERTY, DEFAULT_MAX_RETRY_MILLIS );
    this.maxBacklog = getInteger( properties, DOCUMENT_SERVICE_MAX_BACKLOG_SIZE_PROPERTY, DEFAULT_MAX_BACKLOG );
    this.maxFailedAttempts = getInteger( properties, DOCUMENT_SERVICE_MAX_FAILED_ATTEMPTS_PROPERTY, DEFAULT_MAX_FAILED_ATTEMPTS );
    this.maxServerUnreachable = getLong( properties, DOCUMENT_SERVICE_MAX_SERVER_UNREACHABLE_MILLIS_PROPERTY, DEFAULT_MAX_SERVER_UNREACHABLE_MILLIS );
    }

  /**
   * Takes the values as given without checks; maxFailures must be non-null before
   * isMaxFailedAttemptsSet is called, because that method unboxes it.
   */
  public RetryRules( Long initialRetryMillis, Long maxRetryMillis, Integer maxBacklog, Integer maxFailures, Long maxServerUnreachable )
    {
    this.initialRetryMillis = initialRetryMillis;
    this.maxRetryMillis = maxRetryMillis;
    this.maxBacklog = maxBacklog;
    this.maxFailedAttempts = maxFailures;
    this.maxServerUnreachable = maxServerUnreachable;
    }

  /**
   * A missing property yields the default; a present one is parsed with Long.valueOf, so text such
   * as "5s" throws NumberFormatException instead of falling back.
   */
  Long getLong( Map<Object, Object> properties, String key, Long defaultValue )
    {
    String value = PropertyUtil.getProperty( properties, key );
    return value != null ? Long.valueOf( value ) : defaultValue;
    }

  /**
   * Same lookup as getLong, parsed with Integer.valueOf, so a value beyond the int range also
   * throws NumberFormatException.
   */
  Integer getInteger( Map<Object, Object> properties, String key, Integer defaultValue )
    {
    String value = PropertyUtil.getProperty( properties, key );
    return value != null ? Integer.valueOf( value ) : defaultValue;
    }

  /**
   * Only a positive count counts as set: 3 gives true, while 0 or the default -1 gives false.
   */
  public boolean isMaxFailedAttemptsSet()
    {
    return maxFailedAttempts > 0;
    }

  public Long getInitialRetryMillis()
    {
    return initialRetryMillis;
    }

  public Long getMaxRetryMillis()
    {
    return maxRetryMillis;
    }

  public Integer getMaxBacklog()
    {
    return maxBacklog;
    }

  public Integer getMaxFailedAttempts()
    {
    return maxFailedAttempts;
    }

  public Long getMaxServerUnreachable()
    {
    return maxServerUnreachable;
    }
  }
