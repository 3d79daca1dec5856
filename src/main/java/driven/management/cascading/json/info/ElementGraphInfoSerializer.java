/*
 * Writes an element graph as two named JSON arrays, "vertices" and "edges", into an object the
 * caller already has open; serialize itself opens and closes no object. Vertices list the flow
 * steps first and then the flow elements. Taps are described from their TapInfo, and pipes are
 * passed to the generator's own object serialization. Edges cover step-to-step links, element
 * scopes plus logical edges that bypass temporary taps, and subassembly boundary edges. All edges
 * except step edges go through writeScope, which derives the edge type, the resolved field sets
 * and, for splice targets, the input ordinal.
 */
package driven.management.cascading.json.info;

import cascading.flow.FlowElement;
import cascading.flow.FlowStep;
import cascading.flow.planner.Scope;
import cascading.pipe.HashJoin;
import cascading.pipe.Pipe;
import cascading.pipe.Splice;
import cascading.pipe.SubAssembly;
import cascading.tap.Tap;
import cascading.tuple.Fields;
import cascading.util.Util;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.info.ElementGraphInfo;
import driven.management.cascading.info.TapInfo;
import driven.management.info.TapRole;
import driven.management.json.SerializerUtils;
import driven.management.meta.CascadingFields;
import driven.management.meta.GraphType;
import driven.management.meta.InfoFields;
import driven.management.util.CascadingUtil;
import driven.management.util.ReflectUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ElementGraphInfoSerializer extends InfoSerializer<ElementGraphInfo> {
  
  @Override
  public Class<ElementGraphInfo> handledType() {
    return ElementGraphInfo.class;
  }
  
  @Override
  public void serialize( ElementGraphInfo elementGraphInfo, JsonGenerator generator, SerializerProvider serializerProvider ) throws IOException {
    // The same instance is passed twice to writeVertexInfo: once as the graph used for per-element
    // lookups and once as the source of the step and element iterators.
    writeVertexInfo( elementGraphInfo, generator, elementGraphInfo );
    writeEdgeInfo( generator, elementGraphInfo );
  }
  
  private void writeVertexInfo( ElementGraphInfo elementGraphInfo, JsonGenerator generator, ElementGraphInfo objectGraphInfo ) throws IOException {
    generator.writeArrayFieldStart( "vertices" );
    
    Iterator<FlowStep> steps = objectGraphInfo.getStepIterator();
    
    while( steps.hasNext() )
      writeStepInfo( generator, steps.next() );
    
    Iterator<FlowElement> graphElements = objectGraphInfo.getElementIterator();
    
    while( graphElements.hasNext() ) {
      writeElementInfo( generator, elementGraphInfo, graphElements.next() );
    }
    
    generator.writeEndArray();
  }
  
  /**
   * A step vertex carries only its graph type, id and name.
   */
  private void writeStepInfo( JsonGenerator generator, FlowStep flowStep ) throws IOException {
    generator.writeStartObject();
    
    generator.writeStringField( "graphType", GraphType.step.toString() );
    generator.writeStringField( CascadingFields.ID, flowStep.getID() );
    generator.writeStringField( CascadingFields.NAME, flowStep.getName() );
    
    generator.writeEndObject();
  }
  
  private void writeElementInfo( JsonGenerator generator, ElementGraphInfo elementGraphInfo, FlowElement flowElement ) throws IOException {
    generator.writeStartObject();
    
    // getType may return null, in which case the vertex has no graphType field.
    GraphType vertexType = GraphType.getType( flowElement );
    
    if( vertexType != null )
      generator.writeStringField( "graphType", vertexType.toString() );
    
    // stepID is always written as an array, holding whatever ids getStepID returns for this
    // element.
    writeStepIDs( generator, elementGraphInfo, flowElement );
    
    // Elements that are neither a Tap nor a Pipe get only their graphType and stepID fields.
    if( flowElement instanceof Tap )
      writeTap( generator, elementGraphInfo, (Tap) flowElement );
    else if( flowElement instanceof Pipe )
      writePipe( generator, (Pipe) flowElement );
    
    generator.writeEndObject();
  }
  
  private void writeStepIDs( JsonGenerator generator, ElementGraphInfo elementGraphInfo, FlowElement flowElement ) throws IOException {
    generator.writeArrayFieldStart( "stepID" );
    
    for( String id : elementGraphInfo.getStepID( flowElement ) ) {
      generator.writeString( id );
    }
    
    generator.writeEndArray();
  }
  
  private void writePipe( JsonGenerator generator, Pipe flowElement ) throws IOException {
    // writeObject hands the pipe to whatever serializer the generator's codec has registered for
    // its type, so the pipe's fields are written inside this vertex object.
    generator.writeObject( flowElement );
  }
  
  private void writeTap( JsonGenerator generator, ElementGraphInfo elementGraphInfo, Tap flowElement ) throws IOException {
    TapInfo tapInfo = elementGraphInfo.getTapInfo( flowElement );
    
    generator.writeStringField( CascadingFields.ID, tapInfo.getID() );
    generator.writeStringField( "resourceType", tapInfo.getResourceType() );
    generator.writeStringField( CascadingFields.TYPE, tapInfo.getTapType() );
    generator.writeStringField( "schemeType", tapInfo.getSchemeType() );
    generator.writeStringField( "uri", tapInfo.getURI() );
    
    // The role decides where the tap's name comes from: checkpoint names for intermediate taps,
    // and adjacent pipe names for source and sink taps.
    TapRole tapRole = elementGraphInfo.getTapRole( flowElement );
    
    generator.writeStringField( "role", tapRole.toString() );
    generator.writeBooleanField( "isTemp", flowElement.isTemporary() );
    
    List<String> names = new ArrayList<>();
    
    // An intermediate tap collects every checkpoint map key whose value equals this tap. The
    // containsValue test skips the entry scan when the tap is not a checkpoint at all.
    if( tapRole == TapRole.intermediate ) {
      Map<String, Tap> checkpoints = elementGraphInfo.getCheckpointsMap();
      
      if( checkpoints != null && checkpoints.containsValue( flowElement ) ) {
        for( Map.Entry<String, Tap> entry : checkpoints.entrySet() ) {
          if( entry.getValue().equals( flowElement ) )
            names.add( entry.getKey() );
        }
      }
      
      // An anonymous checkpoint is flagged both as a checkpoint and as anonymous, while a user
      // checkpoint gets only isCheckpoint.
      if( elementGraphInfo.isAnonymousCheckpoint( flowElement ) ) {
        generator.writeBooleanField( "isCheckpoint", true );
        generator.writeBooleanField( "isAnonymousCheckpoint", true );
      }
      
      if( elementGraphInfo.isUserCheckpoint( flowElement ) ) {
        generator.writeBooleanField( "isCheckpoint", true );
      }
    }
    else if( tapRole == TapRole.source || tapRole == TapRole.sink ) {
      // Source taps are named after the pipes they feed, and sink taps after the pipes that feed
      // them; neighbours that are not pipes are ignored. For example, a source tap feeding pipes
      // "parse" and "filter" gets the name "parse,filter".
      List<FlowElement> flowElements = tapRole == TapRole.source ? elementGraphInfo.getSuccessors( flowElement ) : elementGraphInfo.getPredecessors( flowElement );
      
      if( flowElements != null && flowElements.size() > 0 ) {
        for( FlowElement element : flowElements ) {
          if( element instanceof Pipe )
            names.add( ( (Pipe) element ).getName() );
        }
      }
    }
    
    // The name field appears only when at least one name was collected, so a tap with no matching
    // checkpoint or pipe has no name.
    if( names.size() > 0 )
      generator.writeStringField( CascadingFields.NAME, Util.join( names, "," ) );
    
    SerializerUtils.writeElementTrace( generator, tapInfo.getTrace() );
  }
  
  private void writeEdgeInfo( JsonGenerator generator, ElementGraphInfo elementGraphInfo ) throws IOException {
    generator.writeArrayFieldStart( "edges" );
    
    // Step edges come first, then element edges, then assembly edges, all in the single "edges"
    // array.
    writeStepEdges( generator, elementGraphInfo );
    
    if( elementGraphInfo != null ) {
      writeElementEdges( generator, elementGraphInfo );
      writeAssemblyEdges( generator, elementGraphInfo );
    }
    
    generator.writeEndArray();
  }
  
  /**
   * Assembly edges link a subassembly to an element across a scope recorded in the incoming or
   * outgoing map. They are written separately because these links are not among the element edges.
   */
  private void writeAssemblyEdges( JsonGenerator generator, ElementGraphInfo elementGraphInfo ) throws IOException {
    Map<Scope, SubAssembly> incomingAssemblyEdges = elementGraphInfo.getIncomingAssemblyEdges();
    Map<Scope, SubAssembly> outgoingAssemblyEdges = elementGraphInfo.getOutgoingAssemblyEdges();
    
    // write incoming element edges that are not captured already in the element graph
    for( Map.Entry<Scope, SubAssembly> entry : incomingAssemblyEdges.entrySet() ) {
      Scope scope = entry.getKey();
      SubAssembly subAssembly = entry.getValue();
      // Persistent taps and unresolved endpoints are dropped here; only non-tap elements and
      // temporary taps can produce an assembly edge.
      FlowElement source = elementGraphInfo.getEdgeSource( scope );
      
      // only temporary taps are considered here
      if( source == null || source instanceof Tap && !( (Tap) source ).isTemporary() )
        continue;
      
      // skip source if the subassembly is one of its parents
      boolean skip = elementGraphInfo.addParents( new HashSet<>(), source ).contains( subAssembly );
      
      // source may be another subassembly
      if( outgoingAssemblyEdges.containsKey( scope ) )
        source = outgoingAssemblyEdges.get( scope );
      
      // The parent test uses the original source, before it may be swapped for an outgoing
      // subassembly, so an edge into a subassembly that already contains the source is never
      // written.
      if( !skip )
        writeScope( generator, scope, source, subAssembly, null, null );
    }
    
    // write non-duplicate outgoing element edges that are not captured already in the element graph
    for( Map.Entry<Scope, SubAssembly> entry : outgoingAssemblyEdges.entrySet() ) {
      Scope scope = entry.getKey();
      
      // A scope found in both maps was already written by the first loop, with the outgoing
      // subassembly as its source, so it is skipped here to avoid a duplicate edge.
      if( incomingAssemblyEdges.containsKey( scope ) )
        continue;
      
      SubAssembly subAssembly = entry.getValue();
      FlowElement sink = elementGraphInfo.getEdgeTarget( scope );
      
      // only temporary taps are considered here
      if( sink == null || sink instanceof Tap && !( (Tap) sink ).isTemporary() )
        continue;
      
      // skip sink if the subassembly is one of its parents
      boolean skip = elementGraphInfo.addParents( new HashSet<>(), sink ).contains( subAssembly );
      
      // sink may be another subassembly
      if( incomingAssemblyEdges.containsKey( scope ) )
        sink = incomingAssemblyEdges.get( scope );
      
      // The outgoing edge runs from the subassembly to the sink and is skipped when the
      // subassembly is among the sink's parents.
      if( !skip )
        writeScope( generator, scope, subAssembly, sink, null, null );
    }
  }
  
  private void writeElementEdges( JsonGenerator generator, ElementGraphInfo elementGraphInfo ) throws IOException {
    // Each element scope is written once as an element edge from its source to its target.
    for( Scope scope : elementGraphInfo.getElementEdges() ) {
      FlowElement source = elementGraphInfo.getEdgeSource( scope );
      FlowElement sink = elementGraphInfo.getEdgeTarget( scope );
      
      writeScope( generator, scope, source, sink, null, GraphType.element );
      
      // if tap is temporary, also write logical edges from the source to the tap successors
      if( !( sink instanceof Tap ) || !( (Tap) sink ).isTemporary() )
        continue;
      
      // When the target is a temporary tap, every successor of that tap also gets an edge from the
      // same source marked logicalEdge true. For example, A -> tmp -> B, C yields A->tmp plus A->B
      // and A->C, and each edge's id comes from makeID on its own endpoints.
      List<FlowElement> successors = elementGraphInfo.getSuccessors( sink );
      
      for( FlowElement successor : successors )
        writeScope( generator, scope, source, successor, Boolean.TRUE, GraphType.element );
    }
  }
  
  private void writeStepEdges( JsonGenerator generator, ElementGraphInfo elementGraphInfo ) throws IOException {
    // Each entry maps an edge id to an edge object whose source and target steps are looked up
    // through the graph.
    Map<String, Object> stepEdges = elementGraphInfo.getStepEdges();
    
    for( Map.Entry<String, Object> entry : stepEdges.entrySet() ) {
      String id = entry.getKey();
      Object edge = entry.getValue();
      
      FlowStep source = elementGraphInfo.getStepEdgeSource( edge );
      FlowStep target = elementGraphInfo.getStepEdgeTarget( edge );
      
      generator.writeStartObject();
      
      generator.writeStringField( InfoFields.ID, id );
      generator.writeStringField( "graphType", GraphType.step.toString() );
      generator.writeStringField( "sourceID", source.getID() );
      generator.writeStringField( "targetID", target.getID() );
      
      generator.writeEndObject();
    }
  }
  
  protected void writeScope( JsonGenerator generator, Scope scope, FlowElement source, FlowElement target, Boolean logicalEdge, GraphType preferredType ) throws IOException {
    // Argument fields are reported only when the scope has an argument selector, and in that case
    // the argument declarator is what gets written.
    Fields sourceArguments = null;
    
    if( scope.getArgumentsSelector() != null )
      sourceArguments = scope.getArgumentsDeclarator();
    
    // The declared fields are looked up reflectively by method name, with
    // getOperationDeclaredFields listed before getDeclaredFields. A null result leaves out
    // declaredResolved.
    Fields sourceDeclaration = (Fields) ReflectUtil.invokeInstanceMethodTillResult( scope, "getOperationDeclaredFields", "getDeclaredFields" );
    // For an Every scope the result is its outgoing grouping fields; for any other scope it is the
    // outgoing value fields.
    Fields sourceResults = scope.isEvery() ? scope.getOutGroupingFields() : scope.getOutValuesFields();
    
    String id = ElementGraphInfo.makeID( source, target );
    
    generator.writeStartObject();
    
    generator.writeStringField( CascadingFields.ID, id );
    GraphType sourceType = GraphType.getType( source );
    GraphType targetType = GraphType.getType( target );
    
    // getEdgeType derives the edge type from both endpoint types. A caller that passes
    // GraphType.element turns a tap result into element, and every other result stays unchanged.
    GraphType edgeType = GraphType.getEdgeType( sourceType, targetType );
    
    // if we've been asked to use the element graph type for this edge
    if( preferredType != null && preferredType.equals( GraphType.element ) && edgeType.equals( GraphType.tap ) )
      edgeType = GraphType.element;
    
    generator.writeStringField( "graphType", edgeType.toString() );
    
    generator.writeStringField( "sourceID", CascadingUtil.getIDFor( source ) );
    generator.writeStringField( "targetID", CascadingUtil.getIDFor( target ) );
    
    // logicalEdge is null for ordinary edges, so the field is omitted; writeElementEdges passes
    // TRUE only for edges that bypass a temporary tap.
    if( logicalEdge != null ) // if true, we replaced a temporary tap with this edge
      generator.writeBooleanField( "logicalEdge", logicalEdge );
    
    if( sourceArguments != null )
      generator.writeObjectField( "argumentResolved", sourceArguments );
    
    if( sourceDeclaration != null )
      generator.writeObjectField( "declaredResolved", sourceDeclaration );
    
    if( sourceResults != null )
      generator.writeObjectField( "resultResolved", sourceResults );
    
    if( target instanceof Splice ) {
      Splice splice = (Splice) target;
      Map<String, Integer> pipePos = splice.getPipePos();
      
      int ordinal;
      
      // The splice's pipe positions are looked up by scope name first. If the name is absent, the
      // search walks back through the splice's previous pipes.
      if( pipePos.containsKey( scope.getName() ) )
        ordinal = pipePos.get( scope.getName() );
      else
        ordinal = findSpliceOrdinalFromPrevious( pipePos, splice.getPrevious() );
      
      // The ordinal is -1 when no position is found.
      generator.writeNumberField( "ordinal", ordinal );
      
      // For a CoGroup or HashJoin, only the input at ordinal 0 streams and every other input is
      // blocking; any other splice streams all inputs. For example, a join with positions {lhs:0,
      // rhs:1} marks the edge into rhs as blocking.
      if( splice.isCoGroup() || splice instanceof HashJoin )
        if( ordinal == 0 )
          generator.writeStringField( "spliceInputType", "streaming" );
        else
          generator.writeStringField( "spliceInputType", "blocking" );
      else
        generator.writeStringField( "spliceInputType", "streaming" );
    }
    
    generator.writeEndObject();
  }
  
  /**
   * Each branch returns on the first pipe, so only the first previous pipe is followed,
   * recursively up its own chain. The search ends with that pipe's position when its name is in
   * pipePos, or with -1 at another Splice or an empty previous array. For example, with pipePos
   * {lhs:0, rhs:1}, a scope whose first previous pipe is "rhs" resolves to 1.
   */
  private int findSpliceOrdinalFromPrevious( Map<String, Integer> pipePos, Pipe[] previous ) {
    for( Pipe pipe : previous ) {
      if( pipe instanceof Splice )
        return -1; // stop the search at another splice
      else if( pipePos.containsKey( pipe.getName() ) )
        return pipePos.get( pipe.getName() );
      else
        return findSpliceOrdinalFromPrevious( pipePos, pipe.getPrevious() );
    }
    
    return -1;
  }
  }
