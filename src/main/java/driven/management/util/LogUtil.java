package driven.management.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sets the level of the plugin's loggers in the logging backend; slf4j itself has no level API.
 */
public class LogUtil
  {
  /**
   * Disabled turns the logger off, debug sets DEBUG, forced sets INFO so the plugin's messages show
   * even where the host turned them down; with none of them set the host's configuration is left
   * alone. The level is set in java.util.logging and, when present, in log4j 1.x (the Hadoop
   * backend).
   */
  public static void setLogLevel( String loggerName, boolean disabled, boolean debug, boolean forced )
    {
    String level;

    if( disabled )
      level = "OFF";
    else if( debug )
      level = "DEBUG";
    else if( forced )
      level = "INFO";
    else
      return;

    // java.util.logging has no DEBUG level, so debug maps to FINE there.
    Logger.getLogger( loggerName ).setLevel( disabled ? Level.OFF : debug ? Level.FINE : Level.INFO );

    // log4j is found reflectively, so it need not be on the classpath. When absent only
    // java.util.logging is set.
    Class loggerClass = ReflectUtil.loadClass( "org.apache.log4j.Logger" );
    Class levelClass = ReflectUtil.loadClass( "org.apache.log4j.Level" );

    if( loggerClass == null || levelClass == null )
      return;

    try
      {
      Object log4jLogger = loggerClass.getMethod( "getLogger", String.class ).invoke( null, loggerName );
      // The same name string chosen above gives the log4j level.
      Object log4jLevel = levelClass.getMethod( "toLevel", String.class ).invoke( null, level );

      loggerClass.getMethod( "setLevel", levelClass ).invoke( log4jLogger, log4jLevel );
      }
    catch( Exception exception )
      {
      // A log4j failure is logged at FINE and otherwise ignored. The java.util.logging level stays
      // set.
      Logger.getLogger( LogUtil.class.getName() ).fine( "unable to set log4j level: " + exception );
      }
    }
  }
