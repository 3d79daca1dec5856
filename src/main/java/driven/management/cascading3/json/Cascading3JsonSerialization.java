/*
 * Sets up Jackson serialization for Cascading 3 by overriding the serializer hook, so that the
 * base class receives a Cascading3Serializers set.
 */
package driven.management.cascading3.json;

import driven.com.fasterxml.jackson.databind.module.SimpleSerializers;
import driven.management.json.JsonSerialization;
import driven.management.protocol.ProtocolConfigProvider;

public class Cascading3JsonSerialization extends JsonSerialization {

  public Cascading3JsonSerialization(ProtocolConfigProvider protocolConfigProvider,
                                     boolean pretty) {
    super(protocolConfigProvider, pretty);
  }

  @Override
  protected SimpleSerializers getCascadingSerializers() {
    Cascading3Serializers instance = new Cascading3Serializers();
    // The serializers get the same protocol config provider that was passed to the base class.
    instance.setProtocolConfigProvider(protocolConfigProvider);
    return instance;
  }

}
