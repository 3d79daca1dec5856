package driven.management.state;

import cascading.stats.FlowSliceStats;

import driven.management.cascading.info.FlowSliceInfo;
import driven.management.protocol.ProtocolConfigProvider;
import driven.management.util.ReflectUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * With slices suppressed (ProtocolConfig.isSuppressSlices) every slice is ignored. In
 * slice-state-change-only mode (ProtocolConfig.isSliceStateChangeOnly) a slice put again with the
 * status it had when last put under the same key is ignored. Nothing else is ignored.
 */
public class StateChangeManager
  {
  private final ProtocolConfigProvider protocolConfigProvider;
  private final Map<String, String> lastStatus = new ConcurrentHashMap<String, String>();

  public StateChangeManager( ProtocolConfigProvider protocolConfigProvider )
    {
    this.protocolConfigProvider = protocolConfigProvider;
    }

  /**
   * True when the value need not be sent.
   */
  public boolean ignore( String key, Object value )
    {
    // ConcurrentHashMap rejects null keys, so a null key is never tracked and the value is always
    // sent.
    if( key == null || !( value instanceof FlowSliceInfo || value instanceof FlowSliceStats ) )
      return false;

    if( protocolConfigProvider.get().isSuppressSlices() )
      return true;

    if( !protocolConfigProvider.get().isSliceStateChangeOnly() )
      return false;

    // String.valueOf turns a null or missing status into "null", stored like any other status.
    String status = String.valueOf( (Object) ReflectUtil.invokeInstanceMethodIfExists( value, "getStatus" ) );

    // put returns the previous status, null on the first put, so the first slice for a key is
    // always sent. The status is stored even when the value is ignored.
    return status.equals( lastStatus.put( key, status ) );
    }
  }
