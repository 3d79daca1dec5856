/*
 * Abstract factory for the Info objects that describe apps, cascades, flows, steps, nodes, slices
 * and taps. Each created object receives this factory, so it can create its own children through
 * it. App, cascade, node and taps infos are built concretely here. Flow, step, slice and
 * single-tap creation are left to subclasses bound to a Config type. NULL overrides only the
 * abstract methods, returning null.
 */
package driven.management.cascading.info;

import cascading.flow.Flow;
import cascading.flow.FlowStep;
import cascading.tap.Tap;

import driven.management.meta.ProcessType;
import driven.management.meta.TapKind;
import driven.management.util.ReflectUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class InfoFactory<Config>
  {
  /**
   * Both classes are looked up by name once, when this class loads, through ReflectUtil rather
   * than through imports.
   */
  protected static final Class HFS_CLASS = ReflectUtil.loadClassOrVoid( "cascading.tap.hadoop.Hfs" );
  protected static final Class FILE_TAP_CLASS = ReflectUtil.loadClassOrVoid( "cascading.tap.local.FileTap" );

  /**
   * Only the abstract methods are overridden, so createAppInfo, createCascadeInfo,
   * createFlowNodeInfo and createTapsInfo still build real objects from NULL.
   */
  public static InfoFactory NULL = new InfoFactory()
  {
  @Override
  public FlowStepInfo createStepInfo( String appId, FlowStep flowStep )
    {
    return null;
    }

  @Override
  public TapInfo createTapInfo( String appId, String name, Tap child, Object conf, TapKind kind, String parentId, ProcessType parentType, String tags )
    {
    return null;
    }

  @Override
  public FlowSliceInfo createFlowSliceInfo( FlowStep flowStep, Object flowNode, Object slice, String sliceID, String appId )
    {
    return null;
    }

  @Override
  public FlowInfo createFlowInfo( Flow flow )
    {
    return null;
    }
  };

  public AppInfo createAppInfo( Map<Object, Object> properties )
    {
    return new AppInfo( this, properties );
    }

  public CascadeInfo createCascadeInfo( String name, String id, String tags, List<Flow> allFlows )
    {
    // A null flow list is replaced by an empty one, so CascadeInfo always receives a list.
    return new CascadeInfo( this, name, id, tags, allFlows != null ? allFlows : Collections.emptyList() );
    }

  public abstract FlowInfo createFlowInfo( Flow flow );

  public abstract FlowStepInfo createStepInfo( String appId, FlowStep flowStep );

  public FlowNodeInfo createFlowNodeInfo( String appId, FlowStep flowStep, Object flowNode )
    {
    return new FlowNodeInfo( this, appId, flowStep, flowNode );
    }

  public abstract FlowSliceInfo createFlowSliceInfo( FlowStep flowStep, Object flowNode, Object flowSlice, String sliceId, String appId );

  public TapsInfo createTapsInfo( Config conf, Collection<Tap> taps, TapKind kind, String parentId, ProcessType parentType, String tags, String appId )
    {
    return new TapsInfo( this, conf, taps, kind, parentId, parentType, tags, appId );
    }

  public abstract TapInfo createTapInfo( String appId, String name, Tap child, Object conf, TapKind kind, String parentId, ProcessType parentType, String tags );
  }
