package driven.management.cascading3.json.info;

import cascading.flow.FlowElement;
import cascading.flow.planner.Scope;
import cascading.flow.planner.graph.Extent;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.management.cascading.json.info.ElementGraphInfoSerializer;
import driven.management.meta.GraphType;

import java.io.IOException;

/**
 * Element graph serializer that leaves out scopes connected to an {@link Extent}.
 */
public class Cascading3FlowElementGraphInfoSerializer extends ElementGraphInfoSerializer
{

  /**
   * Writes the scope only when neither end of the edge is an {@link Extent}.
   */
  @Override
  protected void writeScope( JsonGenerator jsonGenerator,
      Scope scope, FlowElement edgeSource, FlowElement edgeTarget,
      Boolean logicalEdge, GraphType scopeEdgeType )
    throws IOException
  {
    // Edges that touch an Extent are skipped, so those scopes never show up in the serialized
    // graph; all other edges go to the base writer unchanged.
    if (edgeSource instanceof Extent || edgeTarget instanceof Extent)
      return ;
    else {
      super.writeScope(jsonGenerator, scope, edgeSource, edgeTarget, logicalEdge, scopeEdgeType);
    }
  }
}
