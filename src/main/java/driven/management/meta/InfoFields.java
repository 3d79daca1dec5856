/*
 * Extends the shared property names with names describing scopes such as apps, cascades, flows,
 * steps and slices. Names passed to MetaBase.createMetaMapping carry the meta classes they apply
 * to, from one class up to four. The rest are plain keys for the flow graph, its vertices and
 * edges, resolved field names and process annotations. Because the class extends CascadingFields,
 * initializing it first initializes CascadingFields, so the inherited mappings are created before
 * these.
 */
package driven.management.meta;

import driven.management.scope.AppMeta;
import driven.management.scope.CascadeMeta;
import driven.management.scope.FlowMeta;
import driven.management.scope.ScopeMeta;
import driven.management.scope.SliceMeta;
import driven.management.scope.StepMeta;

import static driven.management.meta.MetaBase.createMetaMapping;

/**
 * Meta field names for scope info objects such as {@link driven.management.scope.AppMeta} and
 * {@link driven.management.scope.FlowMeta}.
 */
public class InfoFields extends CascadingFields
  {
  public static final String TAGS = createMetaMapping( "tags", ScopeMeta.class );

  public static final String DOMAIN_TAGS = createMetaMapping( "domainTags", ScopeMeta.class );

  public static final String CASCADING_VERSION = createMetaMapping( "cascadingVersion", AppMeta.class );
  public static final String AGENT_VERSION = createMetaMapping( "agentVersion", AppMeta.class );
  public static final String AGENT_JAR_PATH = createMetaMapping( "agentJarPath", AppMeta.class );
  public static final String AGENT_JAR_NAME = createMetaMapping( "agentJarName", AppMeta.class );
  /**
   * Shared by AppMeta and FlowMeta, unlike the other app-level names above, which name only
   * AppMeta.
   */
  public static final String VERSION = createMetaMapping( "version", AppMeta.class, FlowMeta.class );
  /**
   * The parents name and its dotted sub-paths parents.type and parents.id are given the same four
   * meta classes, from cascade through slice.
   */
  public static final String PARENTS = createMetaMapping( "parents", CascadeMeta.class, FlowMeta.class, StepMeta.class, SliceMeta.class );
  public static final String CHILDREN = createMetaMapping( "children", CascadeMeta.class, FlowMeta.class );
  public static final String PARENTS_DOT_TYPE = createMetaMapping( "parents.type", CascadeMeta.class, FlowMeta.class, StepMeta.class, SliceMeta.class );
  public static final String PARENTS_DOT_ID = createMetaMapping( "parents.id", CascadeMeta.class, FlowMeta.class, StepMeta.class, SliceMeta.class );
  /**
   * Only FlowMeta receives children.id, although children itself is also given to CascadeMeta.
   */
  public static final String CHILDREN_DOT_ID = createMetaMapping( "children.id", FlowMeta.class );
  public static final String JAR_NAME = createMetaMapping( "jarName", AppMeta.class );
  public static final String JAR_PATH = createMetaMapping( "jarPath", AppMeta.class );
  public static final String FRAMEWORKS = createMetaMapping( "frameworks", AppMeta.class );
  /**
   * A plain literal, not passed to createMetaMapping, so no meta class is associated with it.
   */
  public static final String TYPE_INFO = "Info";
  public static final String PARENT_PROCESS_ID = createMetaMapping( "parentProcessID", SliceMeta.class );
  /**
   * processID applies to both steps and slices, while parentProcessID above applies only to
   * slices.
   */
  public static final String PROCESS_ID = createMetaMapping( "processID", StepMeta.class, SliceMeta.class );
  public static final String COMMAND = createMetaMapping( "command", AppMeta.class );
  public static final String SOURCES = createMetaMapping( "sources", FlowMeta.class, StepMeta.class );
  public static final String SINKS = createMetaMapping( "sinks", FlowMeta.class, StepMeta.class );
  public static final String TRAPS = createMetaMapping( "traps", StepMeta.class );

  /**
   * From here to PIPE_PARENT_ID the names are plain keys, not passed to createMetaMapping,
   * covering step ids, resolved fields, graph vertices and edges, roles and parents.
   */
  public static final String STEP_ID = "stepID";

  public static final String ARGUMENT_RESOLVED = "argumentResolved";
  public static final String DECLARED_RESOLVED = "declaredResolved";
  public static final String RESULT_RESOLVED = "resultResolved";
  public static final String RESOLVED_NAMES = "names";
  public static final String EDGES = "edges";
  public static final String VERTICES = "vertices";
  public static final String GRAPH_TYPE = "graphType";
  public static final String VERTEX_TYPE = "vertexType";
  public static final String EDGE_TYPE = "edgeType";
  public static final String SOURCE_ID = "sourceID";
  public static final String TARGET_ID = "targetID";
  public static final String ORDINAL = "ordinal";
  public static final String LOGICAL_EDGE = "logicalEdge";

  public static final String ROLE = "role";
  public static final String SPLICE_INPUT_TYPE = "spliceInputType";
  /**
   * PARENT_ID and PIPE_PARENT_ID hold the same "parentID" string, so both constants name one and
   * the same key.
   */
  public static final String PARENT_ID = "parentID";
  public static final String PIPE_PARENT_ID = "parentID";

  /**
   * The graph, hash, vendor, platform, descriptor and planner names all belong to FlowMeta alone.
   */
  public static final String GRAPH = createMetaMapping( "graph", FlowMeta.class );
  public static final String CANONICAL_HASH = createMetaMapping( "canonicalHash", FlowMeta.class );
  public static final String VENDOR = createMetaMapping( "vendor", FlowMeta.class );
  public static final String PLATFORM_INFO = createMetaMapping( "platformInfo", FlowMeta.class );
  public static final String PLATFORM_MODE = createMetaMapping( "platformMode", FlowMeta.class );
  public static final String PLATFORM_RUN_MODE = createMetaMapping( "platformRunMode", FlowMeta.class );
  public static final String FLOW_DESCRIPTOR = createMetaMapping( "flowDescriptor", FlowMeta.class );
  public static final String FLOW_STEP_DESCRIPTOR = createMetaMapping( "flowStepDescriptor", FlowMeta.class );
  public static final String FLOW_NODE_DESCRIPTOR = createMetaMapping( "flowNodeDescriptor", FlowMeta.class );
  public static final String PLANNER_INFO = createMetaMapping( "plannerInfo", FlowMeta.class );

  /**
   * Tied to StepMeta alone, like TRAPS above.
   */
  public static final String STATUS_URL = createMetaMapping( "statusURL", StepMeta.class );

  /**
   * These and IS_SYNTHETIC are plain keys again, with no meta class attached.
   */
  public static final String FLOW_STEP_GRAPH = "flowStepGraph";
  public static final String FLOW_NODE_GRAPH = "flowNodeGraph";
  public static final String PROCESS_ANNOTATIONS = "processAnnotations";

  public static final String IS_SYNTHETIC = "isSynthetic";
  }
