/*
 * Routes Cascading 2 objects through a Cascading 2 JSON serializer and enqueues each one under the
 * document type that serializer reports. put works through a fixed order of checks: a disabled
 * service, a state change the manager ignores, then a missing serializer, before the typed put is
 * called.
 */
package driven.management.cascading2.rest;

import driven.DrivenException;
import driven.management.cascading2.json.Cascading2JsonSerialization;
import driven.management.json.JsonSerialization;
import driven.management.util.ThrowableUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cascading 2 extension of {@link DrivenDocumentService} supporting Cascading 2 pipelines.
 */
public class DrivenDocumentService extends driven.management.rest.DrivenDocumentService
  {
  static final Logger LOG = LoggerFactory.getLogger( DrivenDocumentService.class );

  public DrivenDocumentService()
    {
    LOG.info( "loading Cascading 2 services" );
    }

  @Override
  protected JsonSerialization createSerialization()
    {
    return new Cascading2JsonSerialization( protocolConfigProvider, false );
    }

  @Override
  public void put( String key, Object object )
    {
    if( !isEnabled() )
      return;

    try
      {
      // State changes the manager marks as ignorable are dropped before any serialization work.
      if( stateChangeManager.ignore( key, object ) )
        return;

      if( serialization == null )
        throw new DrivenException( "improper initialization of DrivenDocumentService, serialization is null" );

      put( serialization.getDocumentType( object ), key, object );
      }
    catch( Throwable throwable )
      {
      // Failures are logged rather than rethrown, so a publishing error does not reach the caller;
      // only what propagateIfVME rethrows escapes.
      ThrowableUtil.propagateIfVME( throwable );
      logError( "an exception has occurred trying to put a new object with key {} in the publish queue: {}", key, throwable.getMessage() );
      logDebug( "", throwable );
      }
    }
  }
