/*
 * Tests FailoverHttpClient against two loopback servers started by each test. In one case the
 * first host answers 503 and the second answers 200. In the other, both hosts answer with 5xx
 * codes and the failover runs out. One client is shared by the test's calls, and tearDown shuts it
 * down and stops both servers.
 */
package driven.common.rest;

import com.sun.net.httpserver.HttpServer;
import driven.org.apache.http.HttpResponse;
import driven.org.apache.http.client.methods.HttpGet;
import driven.org.apache.http.util.EntityUtils;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class FailoverHttpClientTest
  {
  HttpServer first;
  HttpServer second;
  final FailoverHttpClient client = new FailoverHttpClient( 2000, 2000, 2 );

  @After
  public void tearDown()
    {
    client.shutdown();
    first.stop( 0 );
    second.stop( 0 );
    }

  @Test
  public void anUnavailableHostFailsOverToTheNextWhichStaysActive() throws Exception
    {
    first = LoopbackServer.answering( 503, "" );
    second = LoopbackServer.answering( 200, "ok" );
    // The hosts are joined here with ", " and in the other test with a bare ",", so both
    // separators get exercised.
    FailoverHosts hosts = new FailoverHosts( LoopbackServer.url( first ) + ", " + LoopbackServer.url( second ) );

    // The request carries only a path, so the host it reaches comes from the hosts list.
    HttpResponse response = client.execute( hosts, new HttpGet( "/x" ) );

    assertEquals( 200, response.getStatusLine().getStatusCode() );
    assertEquals( "ok", EntityUtils.toString( response.getEntity() ) );
    // After the failover the active host is the second server; hosts are compared by port, since
    // both listen on 127.0.0.1.
    assertEquals( second.getAddress().getPort(), hosts.getActiveHost().getPort() );
    }

  @Test
  public void failuresOnEveryHostExhaustTheFailover() throws Exception
    {
    first = LoopbackServer.answering( 500, "error" );
    second = LoopbackServer.answering( 503, "busy" );
    FailoverHosts hosts = new FailoverHosts( LoopbackServer.url( first ) + "," + LoopbackServer.url( second ) );

    // more rounds than the pool has connections per host: each failed answer gives its connection back
    for( int round = 0; round < 3; round++ )
      {
      try
        {
        client.execute( hosts, new HttpGet( "/x" ) );
        fail();
        }
      catch( FailoverExhaustedException exception )
        {
        // The message counts one failover attempt and carries the failed HTTP code; the "50"
        // prefix matches both the 500 and the 503 answers.
        assertTrue( exception.getMessage(), exception.getMessage().startsWith( "too many failover attempts: 1 ( send request failed. HTTP code 50" ) );
        }
      }
    }
  }
