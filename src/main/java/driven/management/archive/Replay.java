/*
 * Command-line tool that replays recorded PutItem documents, one JSON object per line, to a
 * document service. The constructor declares the options and turns off Recorder for the whole JVM,
 * so replayed items are not written to a new archive. One of the configure overloads must run
 * before execute, since execute reads the hosts, key and files they set. Execute then starts the
 * service, reads each file in order, sends its items in batches, and stops the service even when a
 * read, parse or send fails. Main prints any failure to standard output, followed by the usage
 * text.
 */
package driven.management.archive;

import driven.com.fasterxml.jackson.databind.ObjectMapper;
import driven.com.fasterxml.jackson.databind.ObjectReader;
import driven.joptsimple.BuiltinHelpFormatter;
import driven.joptsimple.OptionParser;
import driven.joptsimple.OptionSet;
import driven.joptsimple.OptionSpec;
import driven.management.rest.DrivenDocumentService;
import driven.management.rest.PutItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** main class of replay application */
public class Replay {
    static final Logger LOG = LoggerFactory.getLogger( Replay.class );

    static final String DEFAULT_HOSTPORT = "http://localhost:8080";

    /**
     * Running total of items read across every file and every call to execute; getReplayCount
     * exposes it, and it is not reset between files.
     */
    final AtomicLong count = new AtomicLong( 0 );

    private final OptionParser parser = new OptionParser();
    private final OptionSpec<String> optHosts;
    private final OptionSpec<String> optApiKey;

    private final ObjectReader recordReader;

    private String hosts;
    private String apiKey;
    private List<File> files;

    public Replay() {
        parser.formatHelpWith( new BuiltinHelpFormatter( 120, 4 ) );

        // A comma-separated list such as "a:1,b:2" becomes several values, joined again for the
        // hosts property.
        this.optHosts = parser.accepts( "hosts" )
          .withRequiredArg()
          .describedAs( "driven servers" )
          .withValuesSeparatedBy( ',' )
          .defaultsTo( DEFAULT_HOSTPORT );

        // The argument is optional, so api-key may be given with no value at all.
        this.optApiKey = parser.accepts( "api-key" )
          .withOptionalArg().describedAs( "api key" );

        // prevent recording in this jvm, if enabled
        Recorder.preemptRecording( true );

        // Reader bound to PutItem that execute uses to parse each input line as one item.
        this.recordReader = new ObjectMapper().reader( PutItem.class );
    }

    public static void main( String[] args ) {
        Replay replay = new Replay();
        try {
            replay.configure( args );
            replay.execute();
        }
        catch( Exception exception ) {
            // The exception's message is shown if it has one, otherwise its class name, so
            // failures such as "no files supplied" reach the user before the usage text.
            String message = exception.getMessage();
            System.out.println( message != null ? message : exception.getClass().getName() );
            replay.help();
        }
    }

    /**
     * Parses the command line options and collects the files to replay.
     *
     * @param args of type String[]
     * @throws IOException when a file cannot be read or no files are given
     */
    public void configure( String[] args ) throws IOException {
        OptionSet optionSet = parser.parse( args );
        hosts = String.join( ",", optionSet.valuesOf( optHosts ) );
        // apiKey stays null when the option is absent.
        apiKey = optionSet.has( optApiKey ) ? optionSet.valueOf( optApiKey ) : null;
        List<String> remaining = (List<String>) optionSet.nonOptionArguments();
        files = new ArrayList();

        // Paths are checked in order, and the first one that does not exist or cannot be read ends
        // configuration with an IOException.
        for( String path : remaining ) {
            File file = new File( path );

            if( file == null || !file.exists() || !file.canRead() )
                throw new IOException( "file does not exist" );

            files.add( file );
        }

        // Only this overload insists on at least one file; the list-based overload stores its
        // arguments as given.
        if( files.size() == 0 )
            throw new IOException( "no files supplied" );
    }

    /**
     * Programmatic alternative to option parsing: it stores the caller's list, host string and key
     * directly, without any checks.
     */
    public void configure( List<File> files, String hosts, String apiKey ) {
        this.files = files;
        this.hosts = hosts;
        this.apiKey = apiKey;
    }

    public void execute() throws Exception {
        DrivenDocumentService service = DrivenDocumentService.newInstance();
        Map<Object, Object> properties = new HashMap<Object, Object>();

        // The hosts and key are written into a fresh property map by the static configure, and the
        // service receives that map before it is started.
        DrivenDocumentService.configure( properties, hosts, apiKey );

        service.setProperties( properties );
        service.startService();

        // This finally stops the service whether the files are replayed fully or a read, parse or
        // send throws.
        try {
            for( File file : files ) {
                LOG.info( "loading items from {}", file.getAbsolutePath() );
                // No encoding is given, so the reader decodes with the platform default charset.
                BufferedReader input = new BufferedReader( new InputStreamReader( new FileInputStream( file ) ) );

                try {
                    String line;
                    // Items are sent in groups of at most 10000. A 25000-line file sends 10000 and
                    // 10000 inside the loop, then the remaining 5000 after it; an empty file sends
                    // nothing.
                    final long batch_size = 10000;
                    List<PutItem> batch = new ArrayList();

                    while( ( line = input.readLine() ) != null ) {
                        // Each line must hold one complete JSON document, matching Recorder's
                        // one-document-per-line output; a malformed line makes readValue throw and
                        // ends the replay.
                        PutItem item = recordReader.readValue( line );
                        batch.add( item );
                        count.incrementAndGet();

                        // Testing for equality is enough because the batch is cleared after every
                        // send, so its size never passes batch_size.
                        if( batch.size() == batch_size ) {
                            service.getClient().send( batch );
                            batch.clear();
                        }
                    }

                    if( batch.size() > 0 ) {
                        service.getClient().send( batch );
                        batch.clear();
                    }

                    // count is cumulative, so for the second and later files this logs the running
                    // total rather than that file's own item count.
                    LOG.info( "sent {} items from {}", count.get(), file.getAbsolutePath() );
                }
                finally {
                    // Each file is closed before the next is opened, even when a send or parse
                    // fails.
                    input.close();
                }
            }
        }
        finally {
            service.stopService();
        }
    }

    public long getReplayCount() {
        return count.longValue();
    }

    /**
     * Prints a usage line and the option help to standard output; an IOException while rendering
     * the help is only printed as a stack trace.
     */
    void help() {
        try {
            StringWriter writer = new StringWriter();
            parser.printHelpOn( writer );
            System.out.format( "usage: java %s [options ...] <file1> <file2> ...\n", Replay.class.getName() );
            System.out.println( writer.getBuffer().toString() );
        }
        catch( IOException exception ) {
            exception.printStackTrace();
        }
    }
}
