package driven.management.archive;

import driven.com.fasterxml.jackson.core.JsonFactory;
import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.databind.ObjectMapper;
import driven.com.fasterxml.jackson.databind.ObjectWriter;
import driven.management.rest.PutItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class Recorder can be used to serialize {@link PutItem} instances and write the results to disk in a human readable format.
 * <p/>
 * See {@link Replay} for a class that loads previously recorded data.
 */
public class Recorder {

  /**
   * The writer holds an open file from construction until close.
   */
  private static final Logger LOG = LoggerFactory.getLogger( Recorder.class );
  final OutputStreamWriter writer;
  final File file;
  final ObjectWriter serializer;
  final File archiveDir;
  static final AtomicBoolean preempt = new AtomicBoolean( false );

  /**
   * Any existing file with this name is truncated. If the archive directory cannot be made, the
   * stream constructor fails with an IOException.
   */
  public Recorder( File archiveDir, String fileName ) throws IOException {
    this.archiveDir = archiveDir;
    this.file = new File( archiveDir, fileName );
    LOG.info( "recording archive to {}", file.getAbsolutePath() );
    file.getParentFile().mkdirs();
    this.writer = new OutputStreamWriter( new FileOutputStream( file, false ) );

    JsonFactory jsonFactory = new JsonFactory();
    // Both flags keep Jackson from flushing or closing the shared writer after each value. The
    // writer must stay open across many record calls.
    jsonFactory.configure( JsonGenerator.Feature.FLUSH_PASSED_TO_STREAM, false );
    jsonFactory.configure( JsonGenerator.Feature.AUTO_CLOSE_TARGET, false );

    ObjectMapper mapper = new ObjectMapper( jsonFactory );
    this.serializer = mapper.writerWithType( PutItem.class );
  }

  /**
   * Saves the given PutItem instance to disk, one JSON document per line.
   *
   * @param putItem of type PutItem
   */
  public void record( PutItem putItem ) throws IOException {
    // A global flag, so one call to preemptRecording silences every instance in the JVM.
    if( preempt.get() )
      return;

    serializer.writeValue( writer, putItem );
    // The newline keeps one JSON document per line, which Replay reads back line by line.
    writer.write( "\n" );
  }

  /**
   * Set this value to true to prevent any Recorder instance from recording.
   *
   * @param disable
   */
  public static void preemptRecording( boolean disable ) {
    preempt.getAndSet( disable );
  }

  /**
   * Nothing here blocks record being called after close. Writing to a closed writer throws.
   */
  public void close() throws IOException {
    writer.flush();
    writer.close();
  }
}
