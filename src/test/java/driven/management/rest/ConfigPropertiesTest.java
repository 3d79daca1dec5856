/*
 * Checks how DrivenDocumentService.setProperties maps a property map onto its DrivenConfig and
 * protocol settings, and how RetryRules parses its own properties. The service is built without a
 * serialization, so only property handling is exercised. tearDown removes the service from the
 * instances registry and resets with an empty map so later tests start plain.
 */
package driven.management.rest;

import driven.management.json.JsonSerialization;
import driven.management.protocol.MessagingProtocol;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The properties DrivenDocumentService.setProperties reads into DrivenConfig, and RetryRules'. */
public class ConfigPropertiesTest
  {
  /**
   * createSerialization returns null, so the service is made without building any serializer.
   */
  final DrivenDocumentService service = new DrivenDocumentService()
    {
    @Override
    protected JsonSerialization createSerialization()
      {
      return null;
      }
    };

  @After
  public void tearDown()
    {
    DrivenDocumentService.instances.remove( service );
    // the config is static and shared: leave it as a plain setup would
    service.setProperties( new HashMap<Object, Object>() );
    }

  @Test
  public void setPropertiesFillsTheSharedConfigAndKeepsEarlierProtocolSettings()
    {
    Map<Object, Object> properties = new HashMap<Object, Object>();
    // "TRUE" in capitals reads as true, while "yes" for archive-only reads as false, as the
    // assertions show.
    properties.put( DrivenDocumentService.DOCUMENT_SERVICE_DISABLED_PROPERTY, "TRUE" );
    properties.put( DrivenDocumentService.DOCUMENT_SERVICE_HOSTS_PROPERTY, "http://a:1,http://b:2" );
    properties.put( DrivenDocumentService.DOCUMENT_SERVICE_APIKEY_PROPERTY, "key" );
    properties.put( DrivenDocumentService.DOCUMENT_SERVICE_ARCHIVE_ONLY_PROPERTY, "yes" );
    properties.put( MessagingProtocol.APP_HEARTBEAT_FREQUENCY, "45000" );

    service.setProperties( properties );
    DrivenConfig config = service.getDrivenConfig();

    assertTrue( config.getServiceDisabled() );
    assertFalse( config.getArchiveOnly() );
    assertEquals( "http://a:1,http://b:2", config.getHosts() );
    assertEquals( "key", config.getApiKey() );
    // setProperties writes the messaging protocol version back into the caller's own map under
    // this key.
    assertEquals( MessagingProtocol.VERSION, properties.get( "cascading.management.document.service.messaging.protocol.version" ) );
    // Protocol settings are read from the same map into the default protocol config.
    assertEquals( 45000, config.getDefaultProtocolConfig().getAppHeartbeatFrequency() );

    // absent properties reset the plain settings but leave protocol settings as they were
    service.setProperties( new HashMap<Object, Object>() );

    // An empty map sets the disabled flag back to false and the hosts back to null.
    assertFalse( config.getServiceDisabled() );
    assertNull( config.getHosts() );
    assertEquals( 45000, config.getDefaultProtocolConfig().getAppHeartbeatFrequency() );
    // The service's provider sees the same 45000 the config kept.
    assertEquals( 45000, service.protocolConfigProvider.get().getAppHeartbeatFrequency() );
    }

  @Test
  public void retryRulesReadTheirPropertiesAndKeepDefaultsForAbsentOnes()
    {
    Map<Object, Object> properties = new HashMap<Object, Object>();
    properties.put( RetryRules.DOCUMENT_SERVICE_MAX_BACKLOG_SIZE_PROPERTY, "7" );
    properties.put( RetryRules.DOCUMENT_SERVICE_MAX_FAILED_ATTEMPTS_PROPERTY, "3" );

    RetryRules rules = new RetryRules( properties );

    // The backlog limit comes back as an Integer parsed from "7".
    assertEquals( Integer.valueOf( 7 ), rules.getMaxBacklog() );
    assertTrue( rules.isMaxFailedAttemptsSet() );
    // An absent property keeps the class default.
    assertEquals( RetryRules.DEFAULT_INITIAL_RETRY_MILLIS, rules.getInitialRetryMillis() );
    // Without the property, max failed attempts counts as unset.
    assertFalse( new RetryRules( new HashMap<Object, Object>() ).isMaxFailedAttemptsSet() );
    }

  @Test( expected = NumberFormatException.class )
  public void aRetryPropertyThatIsNoNumberFails()
    {
    Map<Object, Object> properties = new HashMap<Object, Object>();
    properties.put( RetryRules.DOCUMENT_SERVICE_MAX_RETRY_MILLIS_PROPERTY, "soon" );

    // The constructor parses at once, so "soon" throws here.
    new RetryRules( properties );
    }
  }
