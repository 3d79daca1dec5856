package driven.management.cascading.info;

import cascading.tap.Tap;

import driven.management.meta.ProcessType;
import driven.management.meta.TapKind;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The taps of one kind (sources, sinks or traps) of a flow, step or node, each turned into a
 * TapInfo by the factory on the first call to getTaps.
 */
public class TapsInfo<Config>
  {
  private final InfoFactory infoFactory;
  private final Config conf;
  /**
   * Parallel to names: names.get(i) belongs to taps.get(i). Both public constructors add them in
   * pairs.
   */
  private final List<Tap> taps = new ArrayList<Tap>();
  /** The name of each tap in taps; null for taps given without names. */
  private final List<String> names = new ArrayList<String>();
  private final TapKind kind;
  private final String parentId;
  private final ProcessType parentType;
  private final String tags;
  private final String appId;

  /**
   * Null until the first getTaps call. After that every call returns this same list.
   */
  private List<TapInfo> tapInfos;

  /**
   * Taps without names.
   */
  public TapsInfo( InfoFactory infoFactory, Config conf, Collection<Tap> taps, TapKind kind, String parentId, ProcessType parentType, String tags, String appId )
    {
    this( infoFactory, conf, kind, parentId, parentType, tags, appId );

    for( Tap tap : taps )
      {
      this.names.add( null );
      this.taps.add( tap );
      }
    }

  /**
   * Taps by name; each name is given to its TapInfo.
   */
  public TapsInfo( InfoFactory infoFactory, Config conf, Map<String, Tap> taps, TapKind kind, String parentId, ProcessType parentType, String tags, String appId )
    {
    this( infoFactory, conf, kind, parentId, parentType, tags, appId );

    // Taps follow the map's iteration order.
    for( Map.Entry<String, Tap> entry : taps.entrySet() )
      {
      this.names.add( entry.getKey() );
      this.taps.add( entry.getValue() );
      }
    }

  /**
   * Sets only the shared values. The public constructors fill the lists afterwards.
   */
  private TapsInfo( InfoFactory infoFactory, Config conf, TapKind kind, String parentId, ProcessType parentType, String tags, String appId )
    {
    this.infoFactory = infoFactory;
    this.conf = conf;
    this.kind = kind;
    this.parentId = parentId;
    this.parentType = parentType;
    this.tags = tags;
    this.appId = appId;
    }

  /**
   * The tap infos in tap order. Taps the factory makes no info for (InfoFactory.NULL) are left
   * out.
   */
  public List<TapInfo> getTaps()
    {
    // The factory is called at most once per tap, on the first call only.
    if( tapInfos != null )
      return tapInfos;

    // Sized for every tap. The result can be shorter when the factory returns null.
    List<TapInfo> result = new ArrayList<TapInfo>( taps.size() );

    for( int i = 0; i < taps.size(); i++ )
      {
      TapInfo tapInfo = infoFactory.createTapInfo( appId, names.get( i ), taps.get( i ), conf, kind, parentId, parentType, tags );

      if( tapInfo != null )
        result.add( tapInfo );
      }

    tapInfos = result;

    return tapInfos;
    }
  }
