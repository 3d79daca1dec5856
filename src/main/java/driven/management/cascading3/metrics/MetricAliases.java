/*
 * Maps qualified counter names to alias names using glob patterns, read first from a bundled
 * properties resource and then from an optional file named by a system property. Each alias key
 * holds a list of patterns. resolve returns the first alias, in map order, that has a pattern
 * matching the whole group.name string, so definition order sets precedence.
 */
package driven.management.cascading3.metrics;

import driven.management.util.GlobPattern;
import driven.management.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricAliases {

  static final Logger LOG = LoggerFactory.getLogger( MetricAliases.class );

  static final String DEFAULT_ALIAS_RESOURCE = "/driven/management/cascading3/metrics/metric-aliases.properties";
  static final String ALIAS_MAPPINGS_OVERRIDES = "driven.metric.aliases";

  /**
   * Insertion order here is the lookup order used by resolve.
   */
  final Map<String, List<Pattern>> patternSets = new LinkedHashMap<>();

  public MetricAliases() {
    initPatterns( defaultProperties() );
    initPatterns( userProperties() );
  }

  /**
   * Each value is split at pipes into alternatives, and each is compiled as a glob. Removing a key
   * before putting it moves a redefined key to the end of the order, so a user file that redefines
   * an alias also lowers its precedence.
   */
  private void initPatterns( Map<String, String> definitions ) {
    for( String key : definitions.keySet() ) {
      String[] items = StringUtil.split( definitions.get( key ), "\\|" );
      List<Pattern> patterns = new ArrayList<>();
      for( String item : items ) {
        patterns.add( GlobPattern.compile( item ) );
      }
      if( patternSets.containsKey( key ) ) {
        patternSets.remove( key );
      }
      patternSets.put( key, patterns );
    }
  }

  /**
   * A null group yields the bare name; otherwise group and name are joined by a dot, so g and n
   * give g.n.
   */
  public String qualify( String group, String name ) {
    return group == null ? name : String.format( "%s.%s", group, name );
  }

  public String resolve( String group, String name ) {
    String qualified = qualify( group, name );

    for( String key : patternSets.keySet() ) {
      for( Pattern pattern : patternSets.get( key ) ) {
        if( pattern.matcher( qualified ).matches() ) {
          return key;
        }
      }
    }
    return null;
  }

  private Map<String, String> defaultProperties() {
    Map<String, String> map = new LinkedHashMap<>();

    if( getClass().getResource( DEFAULT_ALIAS_RESOURCE ) != null ) {
      populate( map, getClass().getResourceAsStream( DEFAULT_ALIAS_RESOURCE ) );
    }

    return map;
  }

  /**
   * With the property unset the map is empty. A file that cannot be opened is logged and also
   * yields an empty map, so the defaults stay in force.
   */
  private Map<String, String> userProperties() {
    try {
      Map<String, String> map = new LinkedHashMap<>();
      String path = System.getProperty( ALIAS_MAPPINGS_OVERRIDES );

      if( path != null ) {
        populate( map, Files.newInputStream( FileSystems.getDefault().getPath( path ), StandardOpenOption.READ ) );
      }

      return map;
    } catch( IOException exception ) {
      LOG.error( "unable to open input stream", exception );
      return Collections.emptyMap();
    }
  }

  /**
   * Reads key=value lines and skips those starting with #. Only the first = splits, so a=b=c maps
   * a to b=c, and blank lines or lines without = are ignored. Failures are logged and keep the
   * entries read so far; try-with-resources closes the stream.
   */
  private void populate( Map<String, String> map, InputStream stream ) {
    try {
      try( BufferedReader reader = new BufferedReader( new InputStreamReader( stream ) ) ) {
        String line;
        while( ( line = reader.readLine() ) != null ) {
          line = line.trim();
          if( line.startsWith( "#" ) ) {
            continue;
          }
          String[] parts = line.split( "=", 2 );
          if( parts.length == 2 ) {
            map.put( parts[ 0 ], parts[ 1 ] );
          }
        }
      }
    } catch( Exception exception ) {
      LOG.error( "could not load resource : {}", exception.getMessage() );
      LOG.debug( "", exception );
    }
  }

}
