/*
 * Makes the generic file document service write Cascading 3 documents by supplying a Cascading 3
 * JSON serialization.
 */
package driven.management.cascading3.file;

import driven.management.cascading3.json.Cascading3JsonSerialization;
import driven.management.json.JsonSerialization;
import driven.management.protocol.ProtocolConfigProvider;

/**
 * Cascading 3 {@link driven.management.file.FileDocumentService}.
 */
public class FileDocumentService extends driven.management.file.FileDocumentService
  {
  @Override
  protected JsonSerialization createJsonSerialization()
    {
    return new Cascading3JsonSerialization( new ProtocolConfigProvider(), false );
    }
  }
