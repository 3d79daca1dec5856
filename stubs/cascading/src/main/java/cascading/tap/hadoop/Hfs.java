/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.tap.hadoop;

import cascading.scheme.Scheme;
import cascading.tap.Tap;

import org.apache.hadoop.conf.Configuration;

/**
 * A file or directory for Hadoop mode, e.g. new Hfs( scheme, "input.txt" ). The stand-in reads the
 * local file system only; its full identifier is a file: URI.
 */
public class Hfs extends Tap
  {
  public Hfs( Scheme scheme, String identifier )
    {
    super( scheme, identifier );
    }

  @Override
  public String getFullIdentifier( Object conf )
    {
    return getFile().toURI().toString();
    }

  public long getBlockSize( Configuration conf )
    {
    return conf.getLong( "fs.local.block.size", 32 * 1024 * 1024 );
    }

  public int getReplication( Configuration conf )
    {
    // Always 1 here; the host reads the replication from the file's status in Hadoop's file
    // system.
    return 1;
    }

  /** The stand-in caches no file statuses. */
  public void resetFileStatuses()
    {
    }
  }
