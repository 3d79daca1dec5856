package driven.management.json;

import driven.com.fasterxml.jackson.databind.module.SimpleSerializers;
import driven.management.protocol.ProtocolConfigProvider;
import driven.management.util.ReflectUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The serializers of one JSON mapper. Each registered CascadingSerializer gets the protocol config
 * provider, whether it is registered before or after the provider is set.
 */
public class CascadingSerializers extends SimpleSerializers
  {
  private final List<CascadingSerializer<?>> serializers = new ArrayList<CascadingSerializer<?>>();
  private ProtocolConfigProvider protocolConfigProvider;

  public void addSerializer( CascadingSerializer<?> serializer )
    {
    super.addSerializer( serializer );
    // Kept so that a provider set later still reaches the serializers registered before it.
    serializers.add( serializer );

    // A serializer added after the provider is set gets the provider at once.
    if( protocolConfigProvider != null )
      serializer.setProtocolConfigProvider( protocolConfigProvider );
    }

  /**
   * Creates the serializer by class name with its no-arg constructor and registers it.
   */
  public void addSerializer( String className )
    {
    // The class must extend CascadingSerializer, or the cast throws ClassCastException.
    addSerializer( (CascadingSerializer<?>) ReflectUtil.newInstance( className ) );
    }

  public void setProtocolConfigProvider( ProtocolConfigProvider protocolConfigProvider )
    {
    this.protocolConfigProvider = protocolConfigProvider;

    // Setting a new provider rewires every serializer registered so far.
    for( CascadingSerializer<?> serializer : serializers )
      serializer.setProtocolConfigProvider( protocolConfigProvider );
    }
  }
