/*
 * Plugs the Cascading 2 serializer set into the shared JSON serialization, passing through the
 * protocol config provider and the pretty-print flag.
 */
package driven.management.cascading2.json;

import driven.com.fasterxml.jackson.databind.module.SimpleSerializers;
import driven.management.json.JsonSerialization;
import driven.management.protocol.ProtocolConfigProvider;

public class Cascading2JsonSerialization extends JsonSerialization {
  public Cascading2JsonSerialization(ProtocolConfigProvider protocolConfigProvider, boolean pretty) {
    super(protocolConfigProvider, pretty);
  }

  @Override
  protected SimpleSerializers getCascadingSerializers() {
    Cascading2Serializers instance = new Cascading2Serializers();
    // Each call builds a fresh serializer set that carries the current provider.
    instance.setProtocolConfigProvider(protocolConfigProvider);
    return instance;
  }
}
