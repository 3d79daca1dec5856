/*
 * Implements a Cascading DocumentService that turns each put document into a PutItem and hands it
 * to a BufferedWriter, whose BulkUploadClient uploads to the configured failover hosts or, in
 * archive-only mode, to an archive client instead. Call setProperties before startService: it
 * fills the static DrivenConfig shared by every instance, and startService then builds the
 * serializer, client, buffer thread, shutdown hook and heartbeat. put does nothing until a start
 * succeeds, and it reports its failures as error PutItems rather than throwing them. A
 * last-priority shutdown hook flushes and stops the buffer, and static helpers manage put
 * listeners and wait for the first instance's buffer to drain.
 */
package driven.management.rest;

import cascading.management.DocumentService;
import cascading.property.AppProps;
import cascading.property.PropertyUtil;
import cascading.util.ShutdownUtil;
import cascading.util.Version;

import driven.DrivenException;
import driven.com.fasterxml.jackson.databind.ObjectMapper;
import driven.common.rest.FailoverHosts;
import driven.common.rest.FailoverHttpClient;
import driven.management.json.JsonSerialization;
import driven.management.protocol.MessagingProtocol;
import driven.management.protocol.ProtocolConfigProvider;
import driven.management.protocol.ProtocolPluginAction;
import driven.management.protocol.ProtocolPluginActionHandler;
import driven.management.rest.message.ErrorMessage;
import driven.management.rest.message.ProcessingErrorMessage;
import driven.management.rest.message.PutItemErrorMessage;
import driven.management.state.HeartbeatTimer;
import driven.management.state.StateChangeManager;
import driven.management.util.LogUtil;
import driven.management.util.ReflectUtil;
import driven.management.util.StringUtil;
import driven.management.util.ThrowableUtil;
import driven.management.util.TimeUtil;
import driven.management.util.VersionUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class DrivenDocumentService sends Cascading documents to the Driven server.
 *
 * Set the configured hosts string and optional API Key via the
 * {@link #DOCUMENT_SERVICE_HOSTS_PROPERTY} and
 * {@link #DOCUMENT_SERVICE_APIKEY_PROPERTY} Cascading properties.
 */
public abstract class DrivenDocumentService implements DocumentService, ProtocolPluginActionHandler
  {
  private static final Logger LOG = LoggerFactory.getLogger( DrivenDocumentService.class );

  /**
   * Basic global property prefix
   */
  public static final String DOCUMENT_PROPERTY_PREFIX = "cascading.management.document.service.";

  /**
   * waits shutdown time in milliseconds before timing out, default is 3 seconds, -1 will disable sleep
   */
  public static final String DOCUMENT_SERVICE_SLEEP_TIMEOUT = "cascading.management.document.service..completion.timeout";

  /**
   * Identifies that this overriding property is disabled.
   */
  public static final String DOCUMENT_SERVICE_DISABLED_PROPERTY = DOCUMENT_PROPERTY_PREFIX + "disabled";

  /**
   * The host name of the Driven server to communicate with. Can also be a comma delimited list of hosts that
   * will be tried in succession in case of connection failure.
   */
  public static final String DOCUMENT_SERVICE_HOSTS_PROPERTY = DOCUMENT_PROPERTY_PREFIX + "hosts";
  /**
   * Read in setProperties into the shared config, and stamped on every PutItem built here, error
   * items included.
   */
  public static final String DOCUMENT_SERVICE_APIKEY_PROPERTY = DOCUMENT_PROPERTY_PREFIX + "apikey";
  /**
   * Archive settings are read only by getUploadClient, which picks the archive-only client when
   * archive.only is set.
   */
  public static final String DOCUMENT_SERVICE_ARCHIVE_DIR_PROPERTY = DOCUMENT_PROPERTY_PREFIX + "archive.dir";
  public static final String DOCUMENT_SERVICE_ARCHIVE_ONLY_PROPERTY = DOCUMENT_PROPERTY_PREFIX + "archive.only";
  public static final String DOCUMENT_SERVICE_APP_LINK = "driven.status.url";
  public static final String DOCUMENT_SERVICE_APP_LINK_FILE = "driven.appid.file";

  /**
   * The three log properties go to LogUtil.setLogLevel at the end of setProperties, after the
   * config has been filled.
   */
  public static final String DOCUMENT_SERVICE_LOG_DISABLED_PROPERTY = DOCUMENT_PROPERTY_PREFIX + "log.disabled";
  public static final String DOCUMENT_SERVICE_LOG_DEBUG_PROPERTY = DOCUMENT_PROPERTY_PREFIX + "log.debug";

  public static final String DOCUMENT_SERVICE_LOG_FORCED_PROPERTY = DOCUMENT_PROPERTY_PREFIX + "log.force";

  /**
   * One static slot: each registerShutdownHook call replaces this reference, but every hook it
   * creates is still added to ShutdownUtil.
   */
  private static ShutdownUtil.Hook shutdownHook;
  /**
   * Each constructor appends here; blockTillFlushEmpty waits only on the first entry and warns
   * when there is more than one.
   */
  protected static List<DrivenDocumentService> instances = new LinkedList<DrivenDocumentService>();
  /**
   * Null whenever no listener is registered, so fireListeners can skip with one check; it is
   * created on the first add and reset to null on the last remove.
   */
  protected static List<ServiceListener> listeners;

  /**
   * Static, so every instance's setProperties overwrites the same settings; the last call wins for
   * all services in the JVM.
   */
  protected final static DrivenConfig drivenConfig = new DrivenConfig();

  /**
   * Reset to the default protocol config on each setProperties, read for the heartbeat frequency,
   * and passed to the BulkUploadClient; the state manager shares this same provider.
   */
  protected final ProtocolConfigProvider protocolConfigProvider = new ProtocolConfigProvider();
  protected final StateChangeManager stateChangeManager = new StateChangeManager( protocolConfigProvider );

  protected final ObjectMapper objectMapper = new ObjectMapper();

  protected Map<Object, Object> properties;
  protected JsonSerialization serialization;
  protected BulkUploadClient client;
  protected BufferedWriter buffer;

  /**
   * Set true only as the last step of a successful doStartService; both put overloads return at
   * once while it is false.
   */
  private boolean enabled = false;
  /**
   * Comes from the completion-timeout property, default 3000; the value -1 means no shutdown hook
   * is registered.
   */
  private int timeout;

  /**
   * Loads the Cascading 2 implementation through the context class loader, falling back to the
   * Cascading 3 one if that lookup returns null; the fallback's result is returned as is, so
   * callers can get null.
   */
  public static DrivenDocumentService newInstance()
    {
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

    DrivenDocumentService documentService = ReflectUtil.newInstance( classLoader, "driven.management.cascading2.rest.DrivenDocumentService" );

    if( documentService == null )
      documentService = ReflectUtil.newInstance( classLoader, "driven.management.cascading3.rest.DrivenDocumentService" );

    return documentService;
    }

  public DrivenDocumentService()
    {
    this( new RetryRules() );
    }

  /**
   * The buffer starts out with the given retry rules; setProperties later replaces them with rules
   * built from the properties map.
   */
  public DrivenDocumentService( RetryRules retryRules )
    {
    buffer = new BufferedWriter( this, retryRules );
    instances.add( this );
    }

  /**
   * Called once per doStartService, before the client is built; the result must serve both
   * getDocumentType and write for put.
   */
  protected abstract JsonSerialization createSerialization();

  /**
   * Helper method for setting the hosts property for this document service.
   *
   * @param properties
   * @param hosts
   */
  public static void configure( Map<Object, Object> properties, String hosts )
    {
    configure( properties, hosts, null );
    }

  /**
   * Helper method for setting the hosts and apikey properties for this document service.
   *
   * @param properties
   * @param hosts
   */
  public static void configure( Map<Object, Object> properties, String hosts, String apiKey )
    {
    // add 2 and 3 as they are in different packages
    PropertyUtil.setProperty( properties, "cascading.management.document.service.classname", "driven.management.cascading2.rest.DrivenDocumentService" );
    PropertyUtil.setProperty( properties, "cascading3.management.document.service.classname", "driven.management.cascading3.rest.DrivenDocumentService" );

    PropertyUtil.setProperty( properties, DOCUMENT_SERVICE_HOSTS_PROPERTY, hosts );
    PropertyUtil.setProperty( properties, DOCUMENT_SERVICE_APIKEY_PROPERTY, apiKey );
    }

  public Map<Object, Object> getProperties()
    {
    return properties;
    }

  /**
   * Fills the shared DrivenConfig from the map, then writes the protocol and plugin versions back
   * into that same map, so the caller's map changes. Only messaging keys present in the map
   * override the config. It resets the protocol config to its defaults and rebuilds the buffer's
   * retry rules, so run it before startService.
   */
  @Override
  public void setProperties( Map<Object, Object> properties )
    {
    logDebug( "configuring service with: {}", properties );

    this.properties = properties;

    drivenConfig.setServiceDisabled( PropertyUtil.getProperty( properties, DOCUMENT_SERVICE_DISABLED_PROPERTY ) );
    drivenConfig.setLoggingForced( PropertyUtil.getProperty( properties, DOCUMENT_SERVICE_LOG_FORCED_PROPERTY ) );
    drivenConfig.setLoggingDisabled( PropertyUtil.getProperty( properties, DOCUMENT_SERVICE_LOG_DISABLED_PROPERTY ) );
    drivenConfig.setLoggingDebug( PropertyUtil.getProperty( properties, DOCUMENT_SERVICE_LOG_DEBUG_PROPERTY ) );
    drivenConfig.setHosts( PropertyUtil.getProperty( properties, DOCUMENT_SERVICE_HOSTS_PROPERTY ) );
    drivenConfig.setApiKey( PropertyUtil.getProperty( properties, DOCUMENT_SERVICE_APIKEY_PROPERTY ) );
    drivenConfig.setArchiveDir( PropertyUtil.getProperty( properties, DOCUMENT_SERVICE_ARCHIVE_DIR_PROPERTY ) );
    drivenConfig.setArchiveOnly( PropertyUtil.getProperty( properties, DOCUMENT_SERVICE_ARCHIVE_ONLY_PROPERTY ) );

    properties.put( "cascading.management.document.service.messaging.protocol.version", drivenConfig.getMessagingProtocolVersion() );
    properties.put( "cascading.management.document.service.plugin.version", drivenConfig.getPluginVersion() );

    // A key that is absent leaves the config's current value for it in place.
    for( String key : MessagingProtocol.CONFIGURABLE_PROPERTIES )
      {
      // get externally set property config values
      String messagingProperty = PropertyUtil.getProperty( properties, key );

      if( messagingProperty != null )
        drivenConfig.setProperty( key, messagingProperty );
      }

    LogUtil.setLogLevel( "driven.management", drivenConfig.getLoggingDisabled(), drivenConfig.getLoggingDebug(), drivenConfig.getLoggingForced() );

    protocolConfigProvider.set( drivenConfig.getDefaultProtocolConfig() );

    buffer.setRetryRules( new RetryRules( properties ) );
    }

  public DrivenConfig getDrivenConfig()
    {
    return drivenConfig;
    }

  public boolean isEnabled()
    {
    return enabled;
    }

  /**
   * When the service is disabled, it returns before any serializer, client or thread is created.
   * Any other start failure is logged and swallowed, so the service stays disabled and every put
   * stays a no-op.
   */
  public synchronized void startService()
    {
    if( drivenConfig.getServiceDisabled() )
      {
      enabled = false;
      return;
      }

    try
      {
      doStartService();
      }
    catch( Throwable throwable )
      {
      ThrowableUtil.propagateIfVME( throwable );
      logError( "could not start service so it will be disabled.", throwable );
      }
    }

  /**
   * The memory check only logs a warning; startup continues below the bound.
   */
  protected void doPreStartServiceChecks()
    {
    // check for max memory setting of 1GB lower bound
    long maxMemory = Runtime.getRuntime().maxMemory();

    if( maxMemory < 954728448L )
      logWarn( "your client maximum memory is under 1G, many client applications require more memory in order to gather statistics" );
    }

  /**
   * Returns at once once a client exists, so repeated starts do nothing. Order matters: the client
   * must exist before the buffer thread starts and the connectivity test runs, and enabled is set
   * only after every step has passed; any exception is wrapped in a DrivenException.
   */
  public void doStartService() throws DrivenException
    {
    if( client != null )
      return;

    doPreStartServiceChecks();

    serialization = createSerialization();

    try
      {
      client = getUploadClient();

      if( buffer.isStopped() )
        {
        logInfo( "starting service for Cascading {}, sending telemetry to {} from plugin {}", Version.getReleaseFull(), drivenConfig.getHosts(), getClass().getProtectionDomain().getCodeSource().getLocation().getPath() );
        buffer.start();
        }

      client.testConnectivity();

      // Example: unset gives "3000", parsed to 3000, so the hook is registered; "-1" skips it;
      // text that is not an integer throws NumberFormatException, which is wrapped below.
      timeout = Integer.valueOf( PropertyUtil.getProperty( properties, DOCUMENT_SERVICE_SLEEP_TIMEOUT, "3000" ) );

      if( timeout != -1 )
        registerShutdownHook();

      // The frequency comes from the protocol config that setProperties installed.
      HeartbeatTimer.startTimer( protocolConfigProvider.get().getAppHeartbeatFrequency() );

      enabled = true;
      }
    catch( Exception exception )
      {
      throw new DrivenException( exception );
      }
    }

  public synchronized void stopService()
    {
    // shutdown is performed by the registered shutdown hook
    }

  /**
   * Cancels the heartbeat first so it sends nothing more, then flushes, reports any items left
   * over, and stops the buffer before the client is shut down. On a service that never started,
   * both branches are skipped.
   */
  public void doStopService()
    {
    logDebug( "stop document service requested" );
    HeartbeatTimer.cancelTimer();

    if( !buffer.isStopped() )
      {
      logDebug( "flushing buffer to server" );
      boolean allFlushed = buffer.flush();

      if( !allFlushed )
        logInfo( "ending with {} items in buffer", buffer.buffered() );

      buffer.stop();
      }

    if( client != null )
      {
      destroyClient();

      logInfo( "stopped document service" );
      }
    }

  /**
   * client and enabled are cleared only when shutdown returns normally; if it throws, both keep
   * their values and the error is only logged.
   */
  protected void destroyClient()
    {
    try
      {
      client.shutdown();
      client = null;
      enabled = false;
      }
    catch( Throwable throwable )
      {
      ThrowableUtil.propagateIfVME( throwable );
      logError( throwable.getMessage(), throwable );
      }
    }

  /**
   * In archive-only mode the archive client is returned even with an empty archive path, which is
   * only logged as an error. Otherwise the comma-separated hosts string becomes a FailoverHosts
   * list that is tried in turn.
   */
  protected BulkUploadClient getUploadClient() throws Exception
    {
    if( drivenConfig.getArchiveOnly() )
      {
      String path = drivenConfig.getArchiveDir();

      if( StringUtil.isEmpty( path ) )
        logError( "property: {}, was set to true, but no archive path was set using property: {}, no data will be sent to Driven Server or archived locally", DOCUMENT_SERVICE_ARCHIVE_ONLY_PROPERTY, DOCUMENT_SERVICE_ARCHIVE_DIR_PROPERTY );
      else
        logInfo( "property: {}, was set to true, with archive path: {}, no data will be sent to Driven Server", DOCUMENT_SERVICE_ARCHIVE_ONLY_PROPERTY, path );

      return new ArchiveOnlyBulkUploadClient( AppProps.getApplicationID( properties ), drivenConfig, this );
      }

    return new BulkUploadClient( new FailoverHosts( drivenConfig.getHosts() ), new FailoverHttpClient(), AppProps.getApplicationID( properties ), drivenConfig, protocolConfigProvider, this );
    }

  /** @see cascading.management.DocumentService#supportsFind() */
  @Override
  public boolean supportsFind()
    {
    return false;
    }

  /**
   * Null actions are ignored. fail ends the JVM through System.exit(-1) after the banner is
   * logged; upgrade only logs; any other action gets just the info line.
   */
  @Override
  public void handleProtocolAction( ProtocolPluginAction action )
    {
    if( action != null )
      {
      logInfo( "plugin protocol action: '{}'", action );

      if( action.equals( ProtocolPluginAction.fail ) )
        {
        logError( "==========================================================================================================" );
        logError( "UPGRADE DRIVEN PLUGIN TO NEWEST VERSION" );
        logError( "Plugin version {} is incompatible with Driven server at {}", VersionUtil.getPluginVersion(), getDrivenConfig().getHosts() );
        logError( "Driven Plugin is directed to exit application by Driven Server configuration policy due to incompatibility" );
        logError( "Calling System.exit( -1 ) now!" );
        logError( "==========================================================================================================" );

        System.exit( -1 );
        }

      if( action.equals( ProtocolPluginAction.upgrade ) )
        {
        logError( "==========================================================================================================" );
        logError( "UPGRADE DRIVEN PLUGIN TO NEWEST VERSION" );
        logError( "Plugin version {} is incompatible with Driven server at {}", VersionUtil.getPluginVersion(), getDrivenConfig().getHosts() );
        logError( "Data will likely be rejected by Driven Server until the Driven Plugin is updated to the latest" );
        logError( "==========================================================================================================" );
        }
      }
    }

  /**
   * Asks the serializer for the document type, then delegates. If that lookup fails, an error item
   * with no type, key or value (a processing error) is buffered and the throwable is rethrown to
   * the outer catch, which logs it and swallows it.
   */
  @Override
  public void put( String key, Object value )
    {
    if( !isEnabled() )
      return;

    try
      {
      try
        {
        String cascadingDocumentType = serialization.getDocumentType( value );

        put( cascadingDocumentType, key, value );
        }
      catch( Throwable throwable )
        {
        ThrowableUtil.propagateIfVME( throwable );
        buffer.put( getPutItemForError( null, null, null, "unable to get serialization document type for " + value.getClass(), throwable ) );

        throw throwable;
        }
      }
    catch( Throwable throwable )
      {
      ThrowableUtil.propagateIfVME( throwable );

      // Logged at error only when the suppressor lets this exception class name through; the full
      // stack trace always goes to debug.
      if( !messageSuppressor.isSuppressed( throwable.getClass().getName() ) )
        logError( "{} : {}", throwable.getClass().getName(), throwable.getMessage() );

      logDebug( "", throwable );
      }
    }

  /**
   * Shared by both put overloads and keyed by exception class name, so repeats of one failure type
   * are thinned out together.
   */
  final MessageSuppressor messageSuppressor = new MessageSuppressor( 3, 10 );

  /**
   * Returns quietly when the service is disabled or the client is gone. Listeners are told before
   * the PutItem is built. On failure it logs and tries to buffer an error item; if even that
   * fails, it only logs, so the caller gets no exception beyond what propagateIfVME rethrows.
   */
  @Override
  public void put( String cascadingDocumentType, String key, Object value )
    {
    if( !isEnabled() )
      return;

    try
      {
      if( client == null )
        {
        if( isEnabled() )
          logWarn( "driven document service prematurely shutdown" );

        // possible client is in the middle of shutting down
        return;
        }

      fireListeners( cascadingDocumentType, key, value );

      buffer.put( getPutItem( cascadingDocumentType, key, value ) );
      }
    catch( Throwable throwable )
      {
      ThrowableUtil.propagateIfVME( throwable );

      if( !messageSuppressor.isSuppressed( throwable.getClass().getName() ) )
        logError( "{} : {}", throwable.getClass().getName(), throwable.getMessage() );

      logDebug( "", throwable );

      try
        {
        buffer.put( getPutItemForError( cascadingDocumentType, key, value, null, throwable ) );
        }
      catch( Throwable reportFailure )
        {
        ThrowableUtil.propagateIfVME( reportFailure );

        if( !messageSuppressor.isSuppressed( reportFailure.getClass().getName() ) )
          logError( "unable to send exception to server for {}", key );
        }
      }
    }

  /**
   * Sets the versions on PluginAware values before serializing so they appear in the document. The
   * parent ID defaults to the key unless the value is a PuttableItem. An anonymous class is
   * reported by its superclass name, so new Foo(){...} is typed as Foo's name.
   */
  protected PutItem getPutItem( String cascadingDocumentType, String key, Object value )
    {
    if( value instanceof PluginAware )
      {
      ( (PluginAware) value ).setMessagingProtocolVersion( drivenConfig.getMessagingProtocolVersion() );
      ( (PluginAware) value ).setPluginVersion( drivenConfig.getPluginVersion() );
      }

    String parentID = key;

    if( value instanceof PuttableItem )
      parentID = ( (PuttableItem) value ).getDocumentParentID();

    String realType;

    // this logic keeps anonymous classes from polluting the type namespace
    if( value.getClass().isAnonymousClass() )
      realType = value.getClass().getSuperclass().getName();
    else
      realType = value.getClass().getName();

    if( isDebugEnabled() )
      logDebug( "beginning serialization: {} {}, during shutdown: {}", cascadingDocumentType, realType, System.getProperty( "cascading.jvm.shutdown.executing", "false" ) );

    long time = System.currentTimeMillis();
    String document = serialization.write( value );

    if( isDebugEnabled() )
      logDebug( "ending serialization: {} {} in: {}", cascadingDocumentType, realType, TimeUtil.formatDurationFromMillis( System.currentTimeMillis() - time ) );

    // The timer is reset after serialization, so the PutItem carries the time serialization
    // finished, not the time put was called.
    time = System.currentTimeMillis();
    String pluginVersion = drivenConfig.getPluginVersion();
    String messagingProtocolVersion = drivenConfig.getMessagingProtocolVersion();
    String apiKey = drivenConfig.getApiKey();

    return PutItem.create( pluginVersion, messagingProtocolVersion, time, cascadingDocumentType, key, parentID, realType, apiKey, document );
    }

  /**
   * Needs setProperties to have run, since properties is read directly. When type, key and value
   * are all null, the error becomes a ProcessingErrorMessage that carries message. Otherwise a
   * PutItemErrorMessage is built and message is not used. Each error item gets a random UUID key
   * and no parent, and uses "DrivenPluginErrorMessage" as both its document type and its real
   * type.
   */
  public PutItem getPutItemForError( String cascadingDocumentType, String key, Object value, String message, Throwable throwable ) throws Exception
    {
    String appId = null;

    if( properties.containsKey( "cascading.app.id" ) )
      appId = String.valueOf( properties.get( "cascading.app.id" ) );

    ErrorMessage errorMessage;

    if( cascadingDocumentType == null && key == null && value == null )
      errorMessage = new ProcessingErrorMessage( drivenConfig.getPluginVersion(), appId, message, throwable );
    else
      errorMessage = PutItemErrorMessage.build( drivenConfig.getPluginVersion(), key, cascadingDocumentType, value, appId, throwable );

    String document = objectMapper.writeValueAsString( errorMessage );

    return PutItem.create( drivenConfig.getPluginVersion(), drivenConfig.getMessagingProtocolVersion(), System.currentTimeMillis(), "DrivenPluginErrorMessage", UUID.randomUUID().toString(), null, "DrivenPluginErrorMessage", drivenConfig.getApiKey(), document );
    }

  /**
   * Runs at Priority.LAST, so other hooks run before doStopService flushes the buffer and shuts
   * the client down.
   */
  protected void registerShutdownHook()
    {
    shutdownHook = new ShutdownUtil.Hook()
    {
    @Override
    public Priority priority()
      {
      return Priority.LAST; // after everything else
      }

    @Override
    public void execute()
      {
      logInfo( "running DrivenDocumentService shutdown hook" );

      doStopService();
      }
    };

    ShutdownUtil.addHook( shutdownHook );
    }

  /** @see cascading.management.DocumentService#get(String, String) */
  @Override
  public Map get( String type, String id )
    {
    throw new DrivenException( "Document Service find is not supported" );
    }

  /**
   * Returns the buffer's result; doStopService treats false as items still left in the buffer.
   */
  public boolean flush()
    {
    logDebug( "flushing buffer with size: {}", buffer.buffered() );

    return buffer.flush();
    }

  public BulkUploadClient getClient()
    {
    return client;
    }

  /** @see cascading.management.DocumentService#find(String, String[]) */
  @Override
  public List<Map<String, Object>> find( String type, String[] keys )
    {
    throw new DrivenException( "Document Service find is not supported" );
    }

  /**
   * Guards the debug-only work in getPutItem, such as reading the shutdown property and formatting
   * durations.
   */
  protected boolean isDebugEnabled()
    {
    return LOG.isDebugEnabled();
    }

  protected static void logDebug( String message, Object... arguments )
    {
    LOG.debug( message, arguments );
    }

  protected static void logDebug( String message, Throwable throwable )
    {
    LOG.debug( message, throwable );
    }

  protected static void logInfo( String message, Object... arguments )
    {
    LOG.info( message, arguments );
    }

  protected static void logWarn( String message, Object... arguments )
    {
    LOG.warn( message, arguments );
    }

  protected static void logError( String message, Object... arguments )
    {
    LOG.error( message, arguments );
    }

  protected static void logError( String message, Throwable throwable )
    {
    LOG.error( message, throwable );
    }

  /**
   * Synchronized on the class, as fireListeners is, so the list cannot change while a put is
   * iterating over it.
   */
  public static synchronized void addServiceListener( ServiceListener serviceListener )
    {
    if( listeners == null )
      listeners = new LinkedList<ServiceListener>();

    listeners.add( serviceListener );
    }

  public static synchronized void removeServiceListener( ServiceListener serviceListener )
    {
    if( listeners == null )
      return;

    listeners.remove( serviceListener );

    if( listeners.isEmpty() )
      listeners = null;
    }

  /**
   * A listener that throws is logged as a warning and the rest still run, so the put goes on.
   * Listeners run under the class lock, so a slow listener holds up puts across all instances.
   */
  private static synchronized void fireListeners( String cascadingDocumentType, String key, Object value )
    {
    if( listeners == null )
      return;

    for( ServiceListener listener : listeners )
      {
      try
        {
        listener.onPut( cascadingDocumentType, key, value );
        }
      catch( Throwable throwable )
        {
        ThrowableUtil.propagateIfVME( throwable );
        logWarn( "debug listener threw throwable", throwable );
        }
      }
    }

  /**
   * Called synchronously for each put that passes the enabled and client checks, before the
   * document is serialized.
   */
  public static interface ServiceListener
    {
    void onPut( String cascadingDocumentType, String key, Object value );
    }

  /*
   * Waits until the first registered document service has flushed its buffer, or until the timeout has passed.
   */
  public static boolean blockTillFlushEmpty( final int sleepMS, long timeoutMS )
    {
    // With no service there is nothing to flush, so it reports success at once.
    if( instances.size() == 0 )
      return true;

    if( instances.size() > 1 )
      logWarn( "duplicate document services have been created, num: {} ", instances.size() );

    final DrivenDocumentService service = instances.get( 0 ); // get first instance

    FutureTask<Boolean> task = new FutureTask<Boolean>( new Callable<Boolean>()
    {
    @Override
    public Boolean call() throws Exception
      {
      // The loop retries until a flush succeeds; the executor's shutdown below interrupts the
      // sleep, which ends the loop once the wait is over.
      while( !service.flush() )
        {
        logInfo( "flush incomplete, sleeping: {}", sleepMS );
        Thread.sleep( sleepMS );
        }

      return true;
      }
    } );

    // A new executor is created per call and shut down, its worker interrupted, when the wait ends.
    ExecutorService executor = Executors.newSingleThreadExecutor();
    executor.execute( task );

    try
      {
      // Returns true only if a flush succeeds within timeoutMS; interruption, a flush exception
      // and timeout all fall through to false. Example: sleepMS 1000 and timeoutMS 5000 with flush
      // failing every time gives roughly five attempts, then a TimeoutException, then false.
      return task.get( timeoutMS, TimeUnit.MILLISECONDS );
      }
    catch( InterruptedException exception )
      {
      // do nothing
      }
    catch( ExecutionException exception )
      {
      // do nothing
      }
    catch( TimeoutException exception )
      {
      // do nothing
      }
    finally
      {
      executor.shutdownNow();
      }

    return false;
    }
  }
