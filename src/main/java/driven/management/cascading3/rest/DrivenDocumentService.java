package driven.management.cascading3.rest;

import driven.management.cascading3.json.Cascading3JsonSerialization;
import driven.management.json.JsonSerialization;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cascading 3 extension of {@link driven.management.rest.DrivenDocumentService}, the same as the
 * Cascading 2 one but for its serialization.
 */
public class DrivenDocumentService extends driven.management.cascading2.rest.DrivenDocumentService
  {
  static final Logger LOG = LoggerFactory.getLogger( DrivenDocumentService.class );

  public DrivenDocumentService()
    {
    LOG.info( "loading Cascading 3 services" );
    }

  @Override
  protected JsonSerialization createSerialization()
    {
    // Documents are written unindented, and the serialization shares this service's protocol
    // config provider.
    return new Cascading3JsonSerialization( protocolConfigProvider, false );
    }
  }
