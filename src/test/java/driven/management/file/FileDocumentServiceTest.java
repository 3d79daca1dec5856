package driven.management.file;

import cascading.management.DocumentService;
import cascading.management.DocumentServiceException;

import driven.management.cascading.info.AppInfo;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The file document service as a 3.x-shaped host creates and starts it.
 */
public class FileDocumentServiceTest
  {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void writesEachPutAndGetsNewest() throws Exception
    {
    // The root directory does not exist beforehand; the service creates the directories as items
    // are put.
    File root = new File( folder.getRoot(), "documents" );
    DocumentService service = newService( root.getPath() );

    service.startService();

    // start and end bracket every put, so each file name's millis must fall between them.
    long start = System.currentTimeMillis();

    service.put( "app-1", appInfo( "app-1", "1" ) );
    Thread.sleep( 5 ); // file names are millis, one put per millisecond and key
    service.put( "app-1", appInfo( "app-1", "2" ) );
    service.put( "app-2", appInfo( "app-2", "1" ) );

    long end = System.currentTimeMillis();

    // AppInfo documents land in the "Info" type directory, one subdirectory per key.
    String[] first = new File( root, "Info/app-1" ).list();
    String[] second = new File( root, "Info/app-2" ).list();

    // Two puts under app-1 give two files only because the sleep above gives their names different
    // millis.
    assertEquals( Arrays.asList( first ).toString(), 2, first.length );
    assertEquals( 1, second.length );

    for( String name : new String[]{first[ 0 ], first[ 1 ], second[ 0 ]} )
      {
      // Strips ".json" from the name, so "12345.json" gives 12345.
      long millis = Long.parseLong( name.substring( 0, name.length() - ".json".length() ) );
      assertTrue( name, name.endsWith( ".json" ) && millis >= start && millis <= end );
      }

    // The second put for app-1 carried version "2", so get must pick the newer file.
    assertEquals( "2", service.get( "Info", "app-1" ).get( "version" ) );
    assertEquals( "app-2", service.get( "Info", "app-2" ).get( "id" ) );
    assertNull( service.get( "Info", "app-3" ) ); // never stored

    service.stopService();
    }

  @Test
  public void startWithoutPathFails() throws Exception
    {
    // A null path leaves the path property unset, and the failure shows up only at startService.
    DocumentService service = newService( null );

    try
      {
      service.startService();
      fail( "started without a path" );
      }
    catch( DocumentServiceException exception )
      {
      assertEquals( "must set path property: cascading.management.object.service.path", exception.getMessage() );
      }
    }

  /** Created by the class name configure sets, as the host does. */
  private static DocumentService newService( String path ) throws Exception
    {
    // Follows the host's order of configure, reflective instantiation, then setProperties;
    // startService is left to the caller, so the failing start can be tested.
    Map<Object, Object> properties = new HashMap<Object, Object>();

    FileDocumentService.configure( properties, path );

    DocumentService service = (DocumentService) Class.forName( (String) properties.get( "cascading3.management.document.service.classname" ) ).newInstance();

    service.setProperties( properties );

    return service;
    }

  /**
   * Builds an AppInfo whose id, name and version come from the three app properties.
   */
  private static AppInfo appInfo( String id, String version )
    {
    Map<Object, Object> properties = new HashMap<Object, Object>();

    properties.put( "cascading.app.id", id );
    properties.put( "cascading.app.name", "file-test" );
    properties.put( "cascading.app.version", version );

    return new AppInfo( properties );
    }
  }
