/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.tap;

import cascading.flow.FlowElement;
import cascading.property.ConfigDef;
import cascading.scheme.Scheme;
import cascading.util.TraceUtil;
import cascading.util.Util;

import java.io.File;
import java.net.URI;

/**
 * A source or sink of data, named by its identifier. The stand-in's taps are files on the local
 * file system: the file queries below look there, whatever the config.
 */
public abstract class Tap implements FlowElement
  {
  private final String id = Util.createUniqueID();
  private final Scheme scheme;
  private final String identifier;
  private final String trace = TraceUtil.captureTrace();

  protected Tap( Scheme scheme, String identifier )
    {
    this.scheme = scheme;
    this.identifier = identifier;
    }

  public static String id( Tap tap )
    {
    return tap.id;
    }

  public Scheme getScheme()
    {
    return scheme;
    }

  public String getIdentifier()
    {
    return identifier;
    }

  public String getFullIdentifier( Object conf )
    {
    return getFile().getAbsolutePath();
    }

  @Override
  public String getTrace()
    {
    return trace;
    }

  /** The stand-in has no temporary taps. */
  public boolean isTemporary()
    {
    return false;
    }

  public boolean hasConfigDef()
    {
    // Always false here, even for taps that set properties. The host's Tap answers true once its
    // ConfigDef holds any property.
    return false;
    }

  public ConfigDef getConfigDef()
    {
    // Always null here; the host's Tap makes an empty ConfigDef on the first call.
    return null;
    }

  public boolean resourceExists( Object conf )
    {
    return getFile().exists();
    }

  public long getModifiedTime( Object conf )
    {
    return getFile().lastModified();
    }

  public long getSize( Object conf )
    {
    return getFile().length();
    }

  public boolean isDirectory( Object conf )
    {
    return getFile().isDirectory();
    }

  public String[] getChildIdentifiers( Object conf )
    {
    String[] names = getFile().list();

    if( names == null )
      return new String[ 0 ];

    for( int i = 0; i < names.length; i++ )
      names[ i ] = new File( getFile(), names[ i ] ).getPath();

    return names;
    }

  protected File getFile()
    {
    if( identifier.startsWith( "file:" ) )
      return new File( URI.create( identifier ).getPath() );

    return new File( identifier );
    }
  }
