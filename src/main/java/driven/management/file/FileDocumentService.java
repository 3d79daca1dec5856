/*
 * Stores documents as JSON files on the local disk and reads back the newest one. Each document
 * goes to root/type/key/<current millis>.json, so every put adds a file and older versions stay
 * beside it; get returns the file whose name sorts last. Start and stop are counted: only the
 * first startService sets up serialization, the root directory and the heartbeat timer, and only
 * the stopService that brings the count back to zero clears the root. put requires a started
 * service. Subclasses supply the JsonSerialization through createJsonSerialization.
 */
package driven.management.file;

import cascading.management.DocumentService;
import cascading.management.DocumentServiceException;
import cascading.property.PropertyUtil;
import cascading.util.Util;

import driven.management.json.JsonSerialization;
import driven.management.protocol.MessagingProtocol;
import driven.management.state.HeartbeatTimer;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FileDocumentService implements DocumentService
  {
  private static final Logger LOG = LoggerFactory.getLogger( FileDocumentService.class );

  private static final String OBJECT_SERVICE_PATH = "cascading.management.object.service.path";

  /**
   * Writes class names under two document-service keys, plus the root directory path that
   * startService later reads from the same key.
   */
  public static void configure( Map<Object, Object> properties, String path )
    {
    properties.put( "cascading.management.document.service.classname", "driven.management.cascading2.file.FileDocumentService" );
    properties.put( "cascading3.management.document.service.classname", "driven.management.cascading3.file.FileDocumentService" );
    properties.put( OBJECT_SERVICE_PATH, path );
    }

  private Map<Object, Object> properties;

  private JsonSerialization serialization;
  private File rootPath;
  /**
   * Number of starts not yet matched by a stop; zero means not initialized.
   */
  private AtomicInteger count = new AtomicInteger( 0 );

  @Override
  public void setProperties( Map<Object, Object> properties )
    {
    this.properties = properties;
    }

  @Override
  public boolean isEnabled()
    {
    return true;
    }

  @Override
  public void startService()
    {
    // The first caller sees 0 and initializes; a second caller sees 1 and returns at once, leaving
    // the first setup in place.
    if( count.getAndIncrement() != 0 )
      return;

    serialization = createJsonSerialization();

    String path = (String) properties.get( OBJECT_SERVICE_PATH );

    // A failed start is not counted, so a start after the path is set initializes.
    if( path == null || path.isEmpty() )
      {
      count.decrementAndGet();
      throw new DocumentServiceException( "must set path property: " + OBJECT_SERVICE_PATH );
      }

    LOG.info( "creating fle to {}", path );

    rootPath = new File( path );

    // Creates the root and any missing parents; per-type and per-key directories are made later,
    // by put.
    if( !rootPath.exists() )
      rootPath.mkdirs();
    
    HeartbeatTimer.startTimer(getHeartbeatFrequency());
    }

  private int getHeartbeatFrequency() {
    // A value in the service properties wins; the JVM system property of the same name is only the
    // fallback.
    String property = PropertyUtil.getProperty( properties, "driven.protocol.app.heartbeat.frequency", System.getProperty( "driven.protocol.app.heartbeat.frequency" ) );

    // Missing or empty means the protocol default; any other value must parse as an int, or
    // parseInt throws NumberFormatException.
    if( property == null || property.isEmpty() )
      return MessagingProtocol.DEFAULT_APP_HEARTBEAT_FREQUENCY;
    
    return Integer.parseInt( property );
  }

  protected abstract JsonSerialization createJsonSerialization();

  @Override
  public void stopService()
    {
    // Only the last matching stop clears the root. With two starts, the first stop leaves the
    // count at 1 and the service still accepts puts.
    if( count.decrementAndGet() != 0 )
      return;

    rootPath = null;
    }

  @Override
  public boolean supportsFind()
    {
    return false;
    }

  @Override
  public void put( String key, Object object )
    {
    // The type directory is chosen by the serialization from the object itself.
    String type = serialization.getDocumentType( object );
    this.put( type, key, object );
    }

  @Override
  public void put( String type, String key, Object object )
    {
    // rootPath is null both before the first start and after the final stop.
    if( rootPath == null )
      throw new IllegalStateException( "service not started" );

    File path = new File( rootPath, type );

    path.mkdirs();

    path = new File( path, key );

    path.mkdirs();

    // The file name is the write time in milliseconds, so each write adds a version rather than
    // replacing the last one.
    path = new File( path, Long.toString( System.currentTimeMillis() ) + ".json" );

    serialization.write( object, path );
    }

  @Override
  public Map get( String type, String key )
    {
    // Reads the same type/key directory that put writes into.
    File path = new File( rootPath, Util.join( "/", type, key ) );

      TreeSet<File> set = new TreeSet<File>();

    // A missing directory (listFiles gives null) or an empty one holds no document.
    File[] files = path.listFiles();

    if( files == null || files.length == 0 )
      return null;

    Collections.addAll( set, files );

    // TreeSet orders Files by path name, so last() is the highest timestamp name; with 1000.json
    // and 2000.json present, 2000.json is read.
    return serialization.read( set.last() );
    }

  @Override
  public List<Map<String, Object>> find( String type, String[] query )
    {
    return null;
    }
  }
