package driven.management.cascading.info.local;

import cascading.tap.CompositeTap;
import cascading.tap.Tap;
import cascading.tap.local.FileTap;

import driven.management.cascading.info.TapInfo;
import driven.management.cascading.info.TapInfoParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects local file tap metadata: modified time always, and size, part files and child taps
 * only when extended info is enabled. Each lookup that fails leaves its value unset.
 */
public class FileTapInfo extends TapInfo<Properties>
  {
  private static final Logger LOG = LoggerFactory.getLogger( FileTapInfo.class );

  public FileTapInfo( TapInfoParam<Properties> tapInfoParam )
    {
    super( tapInfoParam );
    }

  @Override
  public TapInfo<Properties> build()
    {
    // Only local file taps are supported; any other tap fails this cast.
    FileTap fileTap = (FileTap) tap;

    try
      {
      // Read whether or not extended info is enabled.
      modifiedTime = fileTap.getModifiedTime( getConfig() );
      }
    catch( Exception exception )
      {
      LOG.debug( tap.getIdentifier(), exception );
      // Null marks a lookup that failed.
      modifiedTime = null;
      }

    // Without extended info, size, parts and children keep their earlier values.
    if( !isEnableExtendedInfo() )
      return this;

    try
      {
      size = fileTap.getSize( getConfig() );
      }
    catch( Exception exception )
      {
      LOG.debug( tap.getIdentifier(), exception );
      size = null;
      }

    // A directory gets one part per entry, each a file tap with the same scheme, kind, parent and
    // tags.
    try
      {
      if( fileTap.isDirectory( getConfig() ) )
        {
        String[] partIdentifiers = fileTap.getChildIdentifiers( getConfig() );
        // One slot per directory entry.
        parts = new ArrayList<TapInfo>( partIdentifiers.length );

        for( String partIdentifier : partIdentifiers )
          parts.add( infoFactory.createTapInfo( appId, null, new FileTap( fileTap.getScheme(), partIdentifier ), getConfig(), kind, parentId, parentType, tags ) );
        }
      }
    catch( Exception exception )
      {
      LOG.debug( tap.getIdentifier(), exception );
      // A failure part way through drops any parts already gathered. A tap that is not a directory
      // leaves parts untouched.
      parts = Collections.emptyList();
      }

    // Unlike the lookups above, failures here are not caught and leave build.
    if( tap instanceof CompositeTap )
      {
      children = new ArrayList<TapInfo>();
      Iterator<Tap> childTaps = ( (CompositeTap) tap ).getChildTaps();

      while( childTaps.hasNext() )
        children.add( infoFactory.createTapInfo( appId, null, childTaps.next(), getConfig(), kind, parentId, parentType, tags ) );
      }

    return this;
    }
  }
