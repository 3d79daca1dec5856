/*
 * Checks StateChangeManager.ignore as a shared provider moves from default settings to
 * slice-state-change-only and then to suppress-slices; the manager follows each config set on the
 * provider at its next call.
 */
package driven.management.state;

import cascading.flow.FlowNode;
import cascading.flow.local.LocalFlow;
import cascading.flow.planner.BaseFlowStep;
import cascading.flow.planner.process.FlowStepGraph;
import cascading.stats.FlowSliceStats;
import cascading.tap.Tap;

import driven.management.protocol.MessagingProtocol;
import driven.management.protocol.ProtocolConfig;
import driven.management.protocol.ProtocolConfigProvider;

import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StateChangeManagerTest
  {
  @Test
  public void slicesAreDroppedWhenSuppressedOrUnchangedInStateChangeOnlyMode()
    {
    ProtocolConfigProvider provider = new ProtocolConfigProvider();
    StateChangeManager manager = new StateChangeManager( provider );
    FlowSliceStats slice = newSlice( "slice-1" );

    // by default nothing is ignored
    assertFalse( manager.ignore( "slice-1", slice ) );
    assertFalse( manager.ignore( "slice-1", slice ) );

    provider.set( new ProtocolConfig( Collections.singletonMap( MessagingProtocol.SLICE_STATE_CHANGE_ONLY, "true" ) ) );

    // In state-change-only mode a repeat with no change is ignored, and markStarted makes the next
    // report pass again.
    assertFalse( manager.ignore( "slice-1", slice ) );
    assertTrue( manager.ignore( "slice-1", slice ) );
    slice.markStarted();
    assertFalse( manager.ignore( "slice-1", slice ) );

    provider.set( new ProtocolConfig( Collections.singletonMap( MessagingProtocol.SUPPRESS_SLICES, "true" ) ) );

    // Suppression drops even a new slice, but an object that is not a slice passes.
    assertTrue( manager.ignore( "slice-2", newSlice( "slice-2" ) ) );
    assertFalse( manager.ignore( "flow", "not a slice" ) );
    }

  private static FlowSliceStats newSlice( String id )
    {
    // A flow with no taps and null client state, only so the slice gets node stats through step
    // and node.
    LocalFlow flow = new LocalFlow( new HashMap<Object, Object>(), "flow", Collections.<String, Tap>emptyMap(), Collections.<String, Tap>emptyMap(), new FlowStepGraph(), null );
    FlowNode node = new FlowNode( new BaseFlowStep( flow, "step", null ), "node", null );

    return new FlowSliceStats( id, null, node.getFlowNodeStats(), null );
    }
  }
