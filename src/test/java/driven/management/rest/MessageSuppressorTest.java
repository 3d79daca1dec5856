/*
 * Checks MessageSuppressor( 3, 10 ): a key passes its first three calls, then one in ten, and each
 * key counts apart.
 */
package driven.management.rest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class MessageSuppressorTest
  {
  @Test
  public void eachKeyPassesItsFirstOccurrencesThenOneInEveryInterval()
    {
    MessageSuppressor suppressor = new MessageSuppressor( 3, 10 );
    List<Integer> passed = new ArrayList<Integer>();

    for( int i = 1; i <= 25; i++ )
      {
      if( !suppressor.isSuppressed( "java.io.IOException" ) )
        passed.add( i );
      }

    // Calls 4 to 12 and 14 to 22 are suppressed.
    assertEquals( Arrays.asList( 1, 2, 3, 13, 23 ), passed );
    assertFalse( suppressor.isSuppressed( "java.lang.IllegalStateException" ) );
    }
  }
