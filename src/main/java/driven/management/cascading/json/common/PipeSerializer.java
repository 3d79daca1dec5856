/*
 * Writes the fields of a Cascading Pipe into a JSON object the caller has already opened, since
 * serialize writes no start or end object. Identity fields come first: ID, type, name, optional
 * parent ID and trace. Then come fields for the pipe kind: selectors and operation type for Each
 * and Every, join and grouping details for Splice, a marker for Checkpoint. @Property values come
 * from the operation of an Operator pipe, otherwise from the pipe itself. The operationClass and
 * operationType entries are removed from that collection to override type and operation type, so
 * they are left out of the properties array written last.
 */
package driven.management.cascading.json.common;

import cascading.pipe.Checkpoint;
import cascading.pipe.CoGroup;
import cascading.pipe.Each;
import cascading.pipe.Every;
import cascading.pipe.HashJoin;
import cascading.pipe.Operator;
import cascading.pipe.Pipe;
import cascading.pipe.Splice;
import cascading.tuple.Fields;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.core.JsonProcessingException;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.info.annotation.PropertyCollection;
import driven.management.cascading.info.annotation.PropertyInstance;
import driven.management.json.CascadingSerializer;
import driven.management.json.SerializerUtils;
import driven.management.meta.CascadingFields;
import driven.management.util.CascadingUtil;
import driven.management.util.ReflectUtil;

import java.io.IOException;
import java.util.Map;

/**
 * JacksonJSON serializer for Cascading Pipes.
 */
public class PipeSerializer extends CascadingSerializer<Pipe> {
  @Override
  public Class<Pipe> handledType()
    {
    return Pipe.class;
    }

  @Override
  public void serialize( Pipe pipe, JsonGenerator jsonGenerator, SerializerProvider serializerProvider ) throws IOException, JsonProcessingException
    {
    // For Operator pipes the annotations are read from the wrapped operation rather than the pipe.
    Object annotatedElement = pipe;

    if( pipe instanceof Operator )
      annotatedElement = ( (Operator) pipe ).getOperation();

    // One collection is shared by getPipeClass, the fallback branch and the final write, and
    // entries removed earlier are left out of the properties array.
    PropertyCollection propertyCollection = AnnotationSerializerUtil.getPropertyCollection(annotatedElement);

    jsonGenerator.writeStringField( CascadingFields.ID, CascadingUtil.getIDFor( pipe ) );
    // getPipeClass must run before the properties are written, so operationClass is reported here
    // and not again in the array.
    jsonGenerator.writeStringField( CascadingFields.TYPE, getPipeClass(pipe, propertyCollection));
    jsonGenerator.writeStringField( CascadingFields.NAME, pipe.getName() );

    // The parent ID is written only when CascadingUtil finds a parent.
    Pipe parentPipe = CascadingUtil.getParentFor( pipe );

    if( parentPipe != null )
      jsonGenerator.writeStringField( "parentID", CascadingUtil.getIDFor( parentPipe ) );

    SerializerUtils.writeElementTrace( jsonGenerator, pipe.getTrace() );

    if( pipe instanceof Operator )
      {
      jsonGenerator.writeObjectField( "argumentSelector", ( (Operator) pipe ).getArgumentSelector() );
      jsonGenerator.writeObjectField( "operation", ( (Operator) pipe ).getOperation() );
      jsonGenerator.writeObjectField( "outputSelector", ( (Operator) pipe ).getOutputSelector() );

      if( pipe instanceof Each )
        {
        Each each = (Each) pipe;

        // If none of the three checks match, no operationType field is written; the same holds for
        // Every below.
        if( each.isFilter() )
          jsonGenerator.writeStringField( "operationType", "Filter" );
        else if( each.isFunction() )
          jsonGenerator.writeStringField( "operationType", "Function" );
        else if( each.isValueAssertion() )
          jsonGenerator.writeStringField( "operationType", "ValueAssertion" );
        }
      else if( pipe instanceof Every )
        {
        Every every = (Every) pipe;

        if( every.isAggregator() )
          jsonGenerator.writeStringField( "operationType", "Aggregator" );
        else if( every.isBuffer() )
          jsonGenerator.writeStringField( "operationType", "Buffer" );
        else if( every.isGroupAssertion() )
          jsonGenerator.writeStringField( "operationType", "GroupAssertion" );
        }
      }
    else if( pipe instanceof Splice )
      {
      Splice splice = (Splice) pipe;

      // HashJoin is tested by class first, ahead of the GroupBy, CoGroup and Merge checks.
      if( splice instanceof HashJoin )
        jsonGenerator.writeStringField( "spliceType", "HashJoin" );
      else if( splice.isGroupBy() )
        jsonGenerator.writeStringField( "spliceType", "GroupBy" );
      else if( splice.isCoGroup() )
        jsonGenerator.writeStringField( "spliceType", "CoGroup" );
      else if( splice.isMerge() )
        jsonGenerator.writeStringField( "spliceType", "Merge" );

      // Joiner and self-join details are written only for joining splices; GroupBy and Merge skip
      // them.
      if( splice instanceof HashJoin || splice instanceof CoGroup )
        {
        jsonGenerator.writeObjectField( "joiner", splice.getJoiner().getClass().getName() );
        jsonGenerator.writeNumberField( "numSelfJoins", splice.getNumSelfJoins() );
        jsonGenerator.writeObjectField( "declaredFields", splice.getDeclaredFields() );
        // resultGroupFields is read by field name through ReflectUtil and written as whatever
        // value that returns.
        jsonGenerator.writeObjectField( "resultGroupFields", ReflectUtil.returnInstanceFieldIfExistsSafe( splice, "resultGroupFields" ) );
        }

      // Key and sorting selectors are written as arrays of ordinal, name and fields objects.
      writeArrayOf( jsonGenerator, "keySelectors", splice.getKeySelectors() );
      writeArrayOf( jsonGenerator, "sortingSelectors", splice.getSortingSelectors() );

      jsonGenerator.writeBooleanField( "isSortReversed", splice.isSortReversed() );
      }
    else if( pipe instanceof Checkpoint )
      jsonGenerator.writeStringField( "pipeType", "Checkpoint" );
    else if( !propertyCollection.getPropertiesMap().isEmpty() ) {
      // Removing the entry keeps operationType out of the properties array. Its first raw value is
      // used, so ["Filter"] gives "operationType":"Filter".
      PropertyInstance propertyOperationType = propertyCollection.getPropertiesMap().remove("operationType");
      if(propertyOperationType != null) {
        String operationType = PropertyInstance.getFirstOrNull(propertyOperationType.getValueRaw());
        jsonGenerator.writeStringField( "operationType", operationType );
      }
    }

    AnnotationSerializerUtil.serializePropertyInstances(jsonGenerator, annotatedElement, propertyCollection);
    }

  /**
   * Removes operationClass from the shared map as a side effect. When present, its first raw value
   * replaces the Java class name, so a value list ["MyOp"] reports "MyOp".
   */
  private String getPipeClass(Pipe pipe, PropertyCollection propertyCollection) {
    Map<String, PropertyInstance> propertiesMap = propertyCollection.getPropertiesMap();
    PropertyInstance propertyOperationClass = propertiesMap.remove("operationClass");
    String pipeClassName = pipe.getClass().getName();
    if (propertyOperationClass != null) {
      pipeClassName = PropertyInstance.getFirstOrNull(propertyOperationClass.getValueRaw());
    }
    return pipeClassName;
  }

  /**
   * Ordinals count from 0 in the map's iteration order, so selectors "lhs" then "rhs" get ordinals
   * 0 and 1.
   */
  private void writeArrayOf( JsonGenerator jsonGenerator, String name, Map<String, Fields> fieldsMap ) throws IOException {
    jsonGenerator.writeArrayFieldStart(name);

    int count = 0;

    for(Map.Entry<String, Fields> entry : fieldsMap.entrySet()) {
      jsonGenerator.writeStartObject();
      jsonGenerator.writeNumberField("ordinal", count++);
      jsonGenerator.writeStringField("name", entry.getKey());
      jsonGenerator.writeObjectField("fields", entry.getValue());
      jsonGenerator.writeEndObject();
    }

    jsonGenerator.writeEndArray();
  }
}
