/*
 * Supplies a flow's Cascading 2 step and pipe graphs through the Flows helpers and wraps them in a
 * Cascading2FlowElementGraphInfo.
 */
package driven.management.cascading2.info;

import cascading.flow.Flow;
import cascading.flow.Flows;
import cascading.flow.planner.ElementGraph;
import cascading.flow.planner.FlowStepGraph;

import driven.management.cascading.info.ElementGraphInfo;
import driven.management.cascading.info.FlowInfo;
import driven.management.cascading.info.InfoFactory;

public class Cascading2FlowInfo extends FlowInfo<FlowStepGraph, ElementGraph> {

    public Cascading2FlowInfo(Flow flow) {
        super(flow);
    }

    public Cascading2FlowInfo(InfoFactory infoFactory, Flow flow) {
        super(infoFactory, flow);
    }

    @Override
    public FlowStepGraph getStepGraph() {
        return Flows.getStepGraphFrom(flow);
    }

    @Override
    public ElementGraph getPipeGraph() {
        return Flows.getPipeGraphFrom(flow);
    }

    @Override
    public ElementGraphInfo getElementGraphInfo() {
        // Each call fetches both graphs again and builds a new wrapper, so its lazily built step
        // map and any rebuilt element graph are not shared between calls.
        return new Cascading2FlowElementGraphInfo(this, getPipeGraph(), getStepGraph());
    }
}
