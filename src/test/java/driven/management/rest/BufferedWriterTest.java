/*
 * Tests the retry, drop and backlog rules of BufferedWriter against a fake upload client, and
 * checks that the static wait in DrivenDocumentService stops flushing. Each writer sits on an
 * anonymous DrivenDocumentService whose serialization is null and whose client is the fake. Those
 * services register themselves in the static instances list, so every one is collected and removed
 * after each test.
 */
package driven.management.rest;

import driven.management.json.JsonSerialization;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BufferedWriterTest
  {
  /** fails its first sends, then keeps the batches it is given */
  static class FakeClient extends BulkUploadClient
    {
    /**
     * The number of initial send calls that throw before any batch is kept.
     */
    final int failFirst;
    final List<Long> times = new ArrayList<Long>();
    final List<List<PutItem>> batches = new ArrayList<List<PutItem>>();

    FakeClient( int failFirst ) throws IOException
      {
      super( "app", new DrivenConfig(), null );
      this.failFirst = failFirst;
      }

    @Override
    public synchronized void send( List<PutItem> items ) throws IOException
      {
      // The time is recorded before the failure check, so failed attempts are timed too.
      times.add( System.currentTimeMillis() );

      // With failFirst 5, calls one to five throw and the sixth keeps its batch.
      if( times.size() <= failFirst )
        throw new IOException( "server down" );

      batches.add( items );
      }

    synchronized int sent()
      {
      return batches.size();
      }
    }

  final List<DrivenDocumentService> services = new ArrayList<DrivenDocumentService>();

  BufferedWriter writer( final FakeClient fake, RetryRules rules )
    {
    DrivenDocumentService service = new DrivenDocumentService()
      {
      @Override
      protected JsonSerialization createSerialization()
        {
        return null;
        }

      @Override
      public BulkUploadClient getClient()
        {
        return fake;
        }
      };

    services.add( service );

    return new BufferedWriter( service, rules );
    }

  @After
  public void tearDown()
    {
    // services register statically; blockTillFlushEmpty must not pick these up in later tests
    DrivenDocumentService.instances.removeAll( services );
    }

  static PutItem item( String key, long timestamp, String scopeType )
    {
    // Only the key, timestamp and scope type vary; the other arguments stay fixed.
    return PutItem.create( "1", "1", timestamp, "Stats", key, null, scopeType, null, "{}" );
    }

  @Test
  public void failedSendsBackOffDoublingUpToTheMaximumThenSucceed() throws Exception
    {
    FakeClient client = new FakeClient( 5 );
    // The expected gaps below read these rules as a first wait of 10 ms that doubles to at most 20
    // ms; the fourth value of -1 lets the five failures retry without dropping.
    BufferedWriter writer = writer( client, new RetryRules( 10L, 20L, 100, -1, -1L ) );

    writer.start();
    writer.put( item( "k", 1, "x" ) );

    // Polls for up to 300 × 10 ms = 3 s until the batch arrives.
    for( int i = 0; i < 300 && client.sent() == 0; i++ )
      Thread.sleep( 10 );

    writer.stop();

    // Five failed calls plus one successful call, which delivers a single batch.
    assertEquals( 6, client.times.size() );
    assertEquals( 1, client.batches.size() );

    // The first wait is 10 ms; doubling would give 20, 40, 80 and 160, but each later wait is
    // capped at 20.
    long[] minimum = {10, 20, 20, 20, 20};

    for( int i = 0; i < minimum.length; i++ )
      assertTrue( "gap " + i, client.times.get( i + 1 ) - client.times.get( i ) >= minimum[ i ] );

    // uncapped doubling would wait 10 + 20 + 40 + 80 + 160 ms
    assertTrue( client.times.get( 5 ) - client.times.get( 0 ) < 310 );
    }

  @Test
  public void aBatchIsDroppedOnceTheFailedAttemptsReachTheMaximum() throws Exception
    {
    // The client never succeeds; with a limit of 2, the first failed flush keeps the item and the
    // second drops it.
    BufferedWriter writer = writer( new FakeClient( Integer.MAX_VALUE ), new RetryRules( 1L, 1L, 100, 2, -1L ) );

    writer.put( item( "k", 1, "x" ) );

    assertFalse( writer.flush() );
    assertEquals( 1, writer.buffered() );
    assertFalse( writer.flush() );
    assertEquals( 0, writer.buffered() );
    }

  @Test
  public void aFullBacklogDropsNewItemsButKeepsAppItemsAndReplacements() throws Exception
    {
    FakeClient client = new FakeClient( 0 );
    // A backlog of 2: "a" and "b" fill it, so "c" and the null-typed "d" are dropped, while the
    // AppInfo item and the newer "a", which replaces its key, still enter, for 3 buffered items.
    BufferedWriter writer = writer( client, new RetryRules( 1L, 1L, 2, -1, -1L ) );

    writer.put( item( "a", 3, "x" ) );
    writer.put( item( "b", 2, "x" ) );
    writer.put( item( "c", 1, "x" ) );
    writer.put( item( "app", 5, "driven.management.cascading.info.AppInfo" ) );
    writer.put( item( "d", 6, null ) );
    PutItem newerA = item( "a", 4, "x" );
    writer.put( newerA );

    assertEquals( 3, writer.buffered() );
    assertTrue( writer.flush() );
    assertEquals( 0, writer.buffered() );

    // one batch, oldest first, the newer "a" in place of the older
    assertEquals( 1, client.batches.size() );
    // The batch is ordered by timestamp: b (2), a (4), app (5).
    assertEquals( Arrays.asList( "b", "a", "app" ), keys( client.batches.get( 0 ) ) );
    assertEquals( newerA, client.batches.get( 0 ).get( 1 ) );
    }

  @Test
  public void blockTillFlushEmptyStopsFlushingOnceItsWaitIsOver() throws Exception
    {
    final AtomicInteger flushes = new AtomicInteger();
    // flush always fails and counts its calls, so the service never reports empty.
    DrivenDocumentService service = new DrivenDocumentService()
      {
      @Override
      protected JsonSerialization createSerialization()
        {
        return null;
        }

      @Override
      public boolean flush()
        {
        flushes.incrementAndGet(); // the server stays unreachable
        return false;
        }
      };

    services.add( service );
    DrivenDocumentService.instances.remove( service );
    DrivenDocumentService.instances.add( 0, service ); // the service it waits for

    // Returns false because the service never flushes empty.
    assertFalse( DrivenDocumentService.blockTillFlushEmpty( 10, 100 ) );

    // The count taken 50 ms after the return must not grow over the next 100 ms, and above 1 it
    // shows the wait retried before giving up.
    Thread.sleep( 50 );
    int afterWait = flushes.get();
    Thread.sleep( 100 );

    assertTrue( afterWait > 1 );
    assertEquals( afterWait, flushes.get() );
    }

  /**
   * Extracts the keys in batch order, so ordering can be compared as a list.
   */
  static List<String> keys( List<PutItem> items )
    {
    List<String> keys = new ArrayList<String>();

    for( PutItem item : items )
      keys.add( item.getKey() );

    return keys;
    }
  }
