package driven.management.json;

import driven.com.fasterxml.jackson.databind.JsonSerializer;
import driven.management.protocol.ProtocolConfig;
import driven.management.protocol.ProtocolConfigProvider;

/**
 * Base of the serializers for host and info types. Subclasses name their type in handledType and
 * may name the document type their values are stored under.
 */
public abstract class CascadingSerializer<T> extends JsonSerializer<T>
  {
  /**
   * CascadingSerializers sets this when the serializer is registered or when its provider is set.
   * Until then it is null, and getProtocolConfig throws NullPointerException.
   */
  private ProtocolConfigProvider protocolConfigProvider;

  /**
   * The type of document a top-level value of the handled type is stored as, or null when the
   * type is only written inside other documents.
   */
  public String getDocumentType()
    {
    return null;
    }

  /**
   * This is package-private: only CascadingSerializers hands in the provider.
   */
  void setProtocolConfigProvider( ProtocolConfigProvider protocolConfigProvider )
    {
    this.protocolConfigProvider = protocolConfigProvider;
    }

  /**
   * The current protocol config of the provider CascadingSerializers handed in.
   */
  protected ProtocolConfig getProtocolConfig()
    {
    return protocolConfigProvider.get();
    }
  }
