package driven.management.cascading2.info;

import cascading.flow.FlowStep;
import cascading.tap.Tap;

import driven.management.cascading.info.FlowStepInfo;
import driven.management.cascading.info.InfoFactory;

import java.util.Collection;

/**
 * Info for one Cascading 2 flow step. The step's taps are read through the 2.x names getSources
 * and getSinks, which platform subclasses override.
 */
public class Cascading2FlowStepInfo extends FlowStepInfo
  {
  public Cascading2FlowStepInfo( InfoFactory infoFactory, String appId, FlowStep flowStep )
    {
    super( infoFactory, appId, flowStep );
    }

  @Override
  protected Collection<Tap> getSourceTaps()
    {
    // Goes through getSources so platform overrides apply.
    return getSources();
    }

  @Override
  protected Collection<Tap> getSinkTaps()
    {
    return getSinks();
    }

  protected Collection<Tap> getSources()
    {
    // By default, the step's own sources.
    return flowStep.getSources();
    }

  protected Collection<Tap> getSinks()
    {
    return flowStep.getSinks();
    }
  }
