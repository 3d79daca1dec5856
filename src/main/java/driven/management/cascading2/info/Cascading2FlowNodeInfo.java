package driven.management.cascading2.info;

import cascading.flow.FlowStep;

import driven.management.cascading.info.FlowNodeInfo;
import driven.management.cascading.info.InfoFactory;

/**
 * A node made up for one kind of task (MAPPER or REDUCER) of a Cascading 2 step, which has no node
 * object of its own. Its id is built from the app, flow, step and kind, so the step's slices of
 * that kind can name it as their parent.
 */
public class Cascading2FlowNodeInfo extends FlowNodeInfo<Void>
  {
  public Cascading2FlowNodeInfo( InfoFactory infoFactory, String appID, FlowStep flowStep, String kind )
    {
    // There is no node object, so no node configuration is passed.
    super( infoFactory, appID, flowStep, null );
    this.kind = kind;
    }

  /**
   * The same parts always give the same id.
   */
  public static String makeID( String appID, String flowID, String stepID, String kind )
    {
    // "app", "flow", "step", "MAPPER" gives "app-flow-step-MAPPER".
    return appID + "-" + flowID + "-" + stepID + "-" + kind;
    }

  @Override
  public String getID()
    {
    return makeID( getAppID(), getFlowID(), getFlowStep().getID(), getKind() );
    }

  @Override
  public String getFlowID()
    {
    // Taken from the step's own flow.
    return getFlowStep().getFlow().getID();
    }
  }
