package driven.management.json.stats;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class QueueStatsAnalyzerTest
  {
  @Test
  public void overlappingTasks()
    {
    QueueStatsAnalyzer analyzer = new QueueStatsAnalyzer();

    // The arguments are start millis, finish millis and memory.
    analyzer.addTaskStats( 1000, 1010, 100L );
    analyzer.addTaskStats( 1005, 1015, 200L );
    analyzer.addTaskStats( 1010, 1020, null ); // starts as the first ends; unknown memory

    // Only the first two overlap, from 1005 to 1010, since the third starts as the first ends;
    // their memory adds up to 300 and the null adds nothing.
    assertEquals( 2, analyzer.getMaxExecTaskCount() );
    assertEquals( 300, analyzer.getMaxMemoryUsage() );
    // 30 ms of task time over the 20 ms from first start to last finish
    assertEquals( 1.5, analyzer.getAvgTaskQueueCount(), 0.0001 );
    }
  }
