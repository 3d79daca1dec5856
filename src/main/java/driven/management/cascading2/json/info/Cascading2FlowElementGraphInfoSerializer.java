/*
 * Writes element-graph scopes as JSON through the shared ElementGraphInfoSerializer, overriding
 * only the per-scope step: an edge whose source or target is a graph extent is dropped, and every
 * other edge is passed to the base writer unchanged.
 */
package driven.management.cascading2.json.info;

import cascading.flow.FlowElement;
import cascading.flow.planner.ElementGraph;
import cascading.flow.planner.Scope;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.management.cascading.json.info.ElementGraphInfoSerializer;
import driven.management.meta.GraphType;

import java.io.IOException;

public class Cascading2FlowElementGraphInfoSerializer extends ElementGraphInfoSerializer
  {
  @Override
  protected void writeScope( JsonGenerator jsonGenerator, Scope scope, FlowElement edgeSource, FlowElement edgeTarget, Boolean logicalEdge, GraphType scopeEdgeType )
      throws IOException
    {
    // scopes touching the graph extents are not written
    if( !( edgeSource instanceof ElementGraph.Extent ) && !( edgeTarget instanceof ElementGraph.Extent ))
      super.writeScope( jsonGenerator, scope, edgeSource, edgeTarget, logicalEdge, scopeEdgeType );
    }
  }
