/*
 * Makes the generic file document service write Cascading 2 documents by supplying a Cascading 2
 * JSON serialization.
 */
package driven.management.cascading2.file;

import driven.management.cascading2.json.Cascading2JsonSerialization;
import driven.management.json.JsonSerialization;
import driven.management.protocol.ProtocolConfigProvider;

/**
 * Cascading 2 {@link driven.management.file.FileDocumentService}.
 */
public class FileDocumentService extends driven.management.file.FileDocumentService
  {
  @Override
  protected JsonSerialization createJsonSerialization()
    {
    return new Cascading2JsonSerialization( new ProtocolConfigProvider(), false );
    }
  }
