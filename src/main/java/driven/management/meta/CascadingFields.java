/*
 * Holds property names shared by every scope's metadata. The first group is built at class load
 * through MetaBase.createMetaMapping, together with the meta classes each name applies to. The
 * rest are plain string keys, and the values they can carry, for describing pipes, operations,
 * splices and their traces.
 */
package driven.management.meta;

import driven.management.scope.ScopeMeta;
import driven.management.scope.SliceMeta;

import static driven.management.meta.MetaBase.createMetaMapping;

/**
 * Properties that contain cascading attributes.
 */
public class CascadingFields
  {
  /**
   * Tied only to SliceMeta, unlike the descriptive names below, which are given ScopeMeta.
   */
  public static final String SLICE_KIND = createMetaMapping( "kind", SliceMeta.class );

  // Descriptive elements
  public static final String NAME = createMetaMapping( "name", ScopeMeta.class );

  public static final String ID = createMetaMapping( "id", ScopeMeta.class );

  public static final String TYPE = createMetaMapping( "type", ScopeMeta.class );

  public static final String OWNER = createMetaMapping( "owner", ScopeMeta.class );

  /**
   * Written in SimpleDateFormat pattern letters: MM is the month, mm the minute and HH the 0–23
   * hour, so the time is on a 24-hour clock.
   */
  public static final String DEFAULT_DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

  public static final String PIPE_LOCATION = "pipeLocation";
  public static final String ARGUMENT_SELECTOR = "argumentSelector";
  public static final String JOINER = "joiner";
  public static final String OPERATION = "operation";
  public static final String OPERATION_LOCATION = "operationLocation";
  public static final String FIELD_DECLARATION = "fieldDeclaration";
  public static final String OUTPUT_SELECTOR = "outputSelector";

  /**
   * Keys naming which family a pipe belongs to. The constants after them are the values each key
   * can carry, such as Filter under operationType or GroupBy under spliceType.
   */
  public static final String OPERATION_TYPE = "operationType";
  public static final String SPLICE_TYPE = "spliceType";
  public static final String PIPE_TYPE = "pipeType";
  public static final String OPERATION_TYPE_FUNCTION = "Function";
  public static final String OPERATION_TYPE_FILTER = "Filter";
  public static final String OPERATION_TYPE_AGGREGATOR = "Aggregator";
  public static final String OPERATION_TYPE_BUFFER = "Buffer";
  public static final String OPERATION_TYPE_GROUP_ASSERTION = "GroupAssertion";
  public static final String OPERATION_TYPE_VALUE_ASSERTION = "ValueAssertion";
  public static final String SPLICE_TYPE_HASHJOIN = "HashJoin";
  public static final String SPLICE_TYPE_GROUPBY = "GroupBy";
  public static final String SPLICE_TYPE_MERGE = "Merge";
  public static final String SPLICE_TYPE_COGROUP = "CoGroup";
  public static final String PIPE_TYPE_CHECKPOINT = "Checkpoint";

  public static final String ELEMENT_TRACE = "trace";

  /**
   * Keys for the class, method and source a trace identifies, followed by structural keys for self
   * joins, declared and grouped fields, key and sort selectors, sort direction, properties and
   * collection set.
   */
  public static final String CLASS_NAME = "className";
  public static final String METHOD_NAME = "methodName";
  public static final String SOURCE = "source";
  public static final String NUM_SELF_JOINS = "numSelfJoins";
  public static final String DECLARED_FIELDS = "declaredFields";
  public static final String RESULT_GROUP_FIELDS = "resultGroupFields";
  public static final String KEY_SELECTORS = "keySelectors";
  public static final String SORTING_SELECTORS = "sortingSelectors";
  public static final String IS_SORT_REVERED = "isSortReversed";
  public static final String PROPERTIES = "properties";
  public static final String COLLECTION_SET = "collectionSet";
  }
