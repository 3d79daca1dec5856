/*
 * Holds, unchanged, every value a TapInfo needs, so one object can be handed to a TapInfo
 * constructor instead of nine arguments. FileTapInfo passes its own to its superclass.
 */
package driven.management.cascading.info;

import cascading.tap.Tap;

import driven.management.meta.ProcessType;
import driven.management.meta.TapKind;

/**
 * The values a TapInfo is built from.
 */
public class TapInfoParam<Config>
  {
  private final InfoFactory infoFactory;
  /**
   * The platform configuration, typed by Config; FileTapInfo uses Properties.
   */
  private final Config config;
  private final Tap tap;
  private final TapKind kind;
  /**
   * The id and process type of the owner the tap is recorded under.
   */
  private final String parentId;
  private final ProcessType parentType;
  private final String tags;
  private final String name;
  private final String appId;

  public TapInfoParam( InfoFactory infoFactory, Config config, Tap tap, TapKind kind, String parentId, ProcessType parentType, String tags, String name, String appId )
    {
    this.infoFactory = infoFactory;
    this.config = config;
    this.tap = tap;
    this.kind = kind;
    this.parentId = parentId;
    this.parentType = parentType;
    this.tags = tags;
    this.name = name;
    this.appId = appId;
    }

  public InfoFactory getInfoFactory()
    {
    return infoFactory;
    }

  public Config getConfig()
    {
    return config;
    }

  public Tap getTap()
    {
    return tap;
    }

  public TapKind getKind()
    {
    return kind;
    }

  public String getParentId()
    {
    return parentId;
    }

  public ProcessType getParentType()
    {
    return parentType;
    }

  public String getTags()
    {
    return tags;
    }

  public String getName()
    {
    return name;
    }

  public String getAppId()
    {
    return appId;
    }
  }
