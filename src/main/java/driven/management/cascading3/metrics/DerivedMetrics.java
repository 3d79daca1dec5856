/*
 * Derives job-shape metrics by walking a Cascading stats tree: counts of flows, steps, nodes,
 * slices, mappers and reducers, attempt totals, summed slice run time and effective parallelism.
 * Each level's constructor builds metrics for its children recursively and folds them in with add.
 * So a flow sums its steps, each step sums its nodes and each node sums its slices. The
 * processType set by the constructor decides, through switch fall-through in add and write, which
 * fields are accumulated and emitted. A null field means no value and is skipped on output.
 */
package driven.management.cascading3.metrics;

import cascading.stats.CascadingStats;
import cascading.stats.FlowNodeStats;
import cascading.stats.FlowSliceStats;
import cascading.stats.FlowStats;
import cascading.stats.FlowStepStats;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.management.meta.ProcessType;
import driven.management.meta.SliceKind;
import driven.management.meta.StatsFields;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DerivedMetrics {

  static final Logger LOG = LoggerFactory.getLogger( DerivedMetrics.class );

  public ProcessType processType;

  /**
   * Null rather than zero marks a count that no descendant supplied; sum keeps null only when both
   * sides are null.
   */
  public Long countSlices = null;
  public Long countNodes = null;
  public Long countSteps = null;
  public Long countFlows = null;

  public Long countMappers = null;
  public Long countReducers = null;
  public Long countPartitions = null;
  public Long countSplits = null;
  public Long taskRetries = null;

  public Long totalSliceRunTime = null;
  public Double effectiveParallelism = null;

  public DerivedMetrics() {
    processType = ProcessType.app;
  }

  /**
   * Each slice counts as one slice and, depending on its kind, as one mapper and one split or as
   * one reducer and one partition.
   */
  public DerivedMetrics( FlowSliceStats flowSliceStats ) {
    processType = ProcessType.slice;
    countSlices = 1L;

    if( flowSliceStats.getKind() != null ) {
      SliceKind sliceKind = null;
      try {
        sliceKind = SliceKind.valueOf( flowSliceStats.getKind().name() );
      } catch( Throwable throwable ) {
        LOG.trace( "unknown slice kind: {}", flowSliceStats.getKind() );
      }

      if( sliceKind != null ) {
        switch( sliceKind ) {
        case MAPPER:
        case SPLIT:
          countSplits = 1L;
          countMappers = 1L;
          break;
        case REDUCER:
        case PARTITIONED:
          countPartitions = 1L;
          countReducers = 1L;
          break;
        default:
          // NONE
        }
      }
    }

    // Counts every recorded attempt of the slice.
    taskRetries = (long) flowSliceStats.getAttempts().size();

    // A start time that is not positive gives a run time of 0. A missing finish uses the current
    // time, so a running slice started at 1000 reports now minus 1000.
    long startTime = flowSliceStats.getProcessStartTime() > 0 ? flowSliceStats.getProcessStartTime() : 0;
    long doneTime = flowSliceStats.getProcessFinishTime() > 0 ? flowSliceStats.getProcessFinishTime() : System.currentTimeMillis();

    totalSliceRunTime = startTime > 0 ? doneTime - startTime : 0;
  }

  public DerivedMetrics( FlowNodeStats flowNodeStats ) {
    processType = ProcessType.node;
    countNodes = 1L;

    for( FlowSliceStats slice : flowNodeStats.getChildren() ) {
      add( new DerivedMetrics( slice ) );
    }

    calculateEffectiveParallelism( flowNodeStats );
  }

  public DerivedMetrics( FlowStepStats flowStepStats ) {
    processType = ProcessType.step;
    countSteps = 1L;

    for( FlowNodeStats child : flowStepStats.getChildren() ) {
      add( new DerivedMetrics( child ) );
    }

    calculateEffectiveParallelism( flowStepStats );
  }

  public DerivedMetrics( FlowStats flowStats ) {
    processType = ProcessType.flow;
    countFlows = 1L;

    for( FlowStepStats flowStepStats : flowStats.getChildren() ) {
      add( new DerivedMetrics( flowStepStats ) );
    }

    calculateEffectiveParallelism( flowStats );
  }

  private void calculateEffectiveParallelism( CascadingStats cascadingStats ) {
    calculateEffectiveParallelism( cascadingStats.getCurrentDuration() );
  }

  /**
   * Divides summed slice run time by the level's wall-clock duration, so four slices of 30000 ms
   * in a 60000 ms step give 2.0. Nothing is computed when the duration is not positive or no run
   * time was summed.
   */
  private void calculateEffectiveParallelism( long currentDuration ) {
    if( currentDuration > 0 ) {
      if( totalSliceRunTime != null ) {
        effectiveParallelism = (double) totalSliceRunTime / currentDuration;
      }
    }
  }

  /**
   * Cases fall through: an app adds flows, steps, nodes and the slice-level fields, a flow starts
   * at steps, a step at nodes, and a node only at slice-level fields. A slice instance matches no
   * case. effectiveParallelism is not summed and must be recomputed afterwards.
   */
  public void add( DerivedMetrics operand ) {

    switch( processType ) {
    case app:
      countFlows = this.sum( countFlows, operand.countFlows );
    case flow:
      countSteps = this.sum( countSteps, operand.countSteps );
    case step:
      countNodes = this.sum( countNodes, operand.countNodes );
    case node:
      countSlices = this.sum( countSlices, operand.countSlices );
      countMappers = this.sum( countMappers, operand.countMappers );
      countSplits = this.sum( countSplits, operand.countSplits );
      countReducers = this.sum( countReducers, operand.countReducers );
      countPartitions = this.sum( countPartitions, operand.countPartitions );
      taskRetries = this.sum( taskRetries, operand.taskRetries );
      totalSliceRunTime = this.sum( totalSliceRunTime, operand.totalSliceRunTime );
    }
  }

  /**
   * Synchronized, so each add and its recomputed ratio stay paired when several threads feed one
   * instance.
   */
  public synchronized void addWithDuration( DerivedMetrics operand, long currentDuration ) {
    add( operand );
    calculateEffectiveParallelism( currentDuration );
  }

  /**
   * Null-tolerant addition: null plus 5 is 5, 5 plus null is 5, and null plus null stays null.
   */
  private Long sum( Long counter, Long operand ) {
    if( operand == null ) {
      return counter;
    }

    if( counter == null ) {
      return operand;
    }

    return counter + operand;
  }

  /**
   * Uses the same fall-through as add, so a flow writes step counts and below but not its flow
   * count, and a node writes only slice-level fields.
   */
  public void write( JsonGenerator jsonGenerator ) throws IOException {
    switch( processType ) {
    case app:
      write( jsonGenerator, StatsFields.COUNT_FLOWS, countFlows );
    case flow:
      write( jsonGenerator, StatsFields.COUNT_STEPS, countSteps );
    case step:
      write( jsonGenerator, StatsFields.COUNT_NODES, countNodes );
    case node:
      write( jsonGenerator, StatsFields.COUNT_SLICES, countSlices );
      write( jsonGenerator, StatsFields.COUNT_MAPPERS, countMappers );
      write( jsonGenerator, StatsFields.COUNT_SPLITS, countSplits );
      write( jsonGenerator, StatsFields.COUNT_REDUCERS, countReducers );
      write( jsonGenerator, StatsFields.COUNT_PARTITIONS, countPartitions );
      write( jsonGenerator, StatsFields.TASK_RETRY_COUNT, taskRetries );
      write( jsonGenerator, StatsFields.TOTAL_SLICE_RUNTIME, totalSliceRunTime );
      write( jsonGenerator, StatsFields.EFFECTIVE_PARALLELISM, effectiveParallelism );
    }
  }

  private void write( JsonGenerator jsonGenerator, String field, Long value ) throws IOException {
    if( value != null ) {
      jsonGenerator.writeNumberField( field, value );
    }
  }

  private void write( JsonGenerator jsonGenerator, String field, Double value ) throws IOException {
    if( value != null ) {
      jsonGenerator.writeNumberField( field, value );
    }
  }
}
