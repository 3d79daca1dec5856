/*
 * Serializes HadoopFlowStepInfo as one JSON object. writeBody supplies the base step fields,
 * followed by the status URL. When the step's configuration is a Hadoop JobConf, the task JVM
 * options and per-task memory settings are read from it and added. A configuration of any other
 * type adds nothing beyond the status URL.
 */
package driven.management.cascading2.json.info.hadoop;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.json.info.FlowStepInfoSerializer;
import driven.management.cascading2.info.hadoop.HadoopFlowStepInfo;
import driven.management.meta.InfoFields;
import driven.management.util.ReflectUtil;
import driven.management.util.URLUtil;

import java.io.IOException;

import org.apache.hadoop.mapred.JobConf;

public class HadoopFlowStepInfoSerializer extends FlowStepInfoSerializer<HadoopFlowStepInfo>
  {
  @Override
  public Class<HadoopFlowStepInfo> handledType()
    {
    return HadoopFlowStepInfo.class;
    }

  @Override
  public void serialize( HadoopFlowStepInfo info, JsonGenerator jsonGenerator, SerializerProvider serializerProvider ) throws IOException
    {
    jsonGenerator.writeStartObject();

    writeBody( info, jsonGenerator, serializerProvider );

    jsonGenerator.writeStringField( InfoFields.STATUS_URL, URLUtil.fixMissingHttpProtocol( info.getStatusURL() ) );

    Object rawConfig = info.getConfig();

    if( rawConfig instanceof JobConf )
      {
      JobConf config = (JobConf) rawConfig;

      String taskJavaOpts = config.get( "mapred.child.java.opts" ); // worker
      String mapTaskJavaOpts = config.get( "mapred.map.child.java.opts" ); // mapper
      String reduceTaskJavaOpts = config.get( "mapred.reduce.child.java.opts" ); // reducer

      // Each option is written only when its key is set in the configuration, so a JobConf that
      // sets only mapred.map.child.java.opts emits just mapTaskJavaOpts.
      if( taskJavaOpts != null )
        jsonGenerator.writeStringField( "taskJavaOpts", taskJavaOpts );

      if( mapTaskJavaOpts != null )
        jsonGenerator.writeStringField( "mapTaskJavaOpts", mapTaskJavaOpts );

      if( reduceTaskJavaOpts != null )
        jsonGenerator.writeStringField( "reduceTaskJavaOpts", reduceTaskJavaOpts );

      // task memory, only when the JobConf in use offers these methods
      Long mapTaskMemory = (Long) ReflectUtil.invokeInstanceMethodIfExists( config, "getMemoryForMapTask" );

      // The reflective result is cast to Long and written only when non-null, so the field is left
      // out rather than written as null when no value comes back.
      if( mapTaskMemory != null )
        jsonGenerator.writeNumberField( "mapTaskMemory", mapTaskMemory );

      Long reduceTaskMemory = (Long) ReflectUtil.invokeInstanceMethodIfExists( config, "getMemoryForReduceTask" );

      if( reduceTaskMemory != null )
        jsonGenerator.writeNumberField( "reduceTaskMemory", reduceTaskMemory );
      }

    jsonGenerator.writeEndObject();
    }
  }
