/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.management;

import java.util.List;
import java.util.Map;

/**
 * The service the host hands documents to. The host creates it by the class name found under
 * "cascading.management.document.service.classname" (or "cascading3.management.document.service.classname"),
 * calls setProperties and startService, and gives it to its ClientState.
 */
public interface DocumentService
  {
  void setProperties( Map<Object, Object> properties );

  boolean isEnabled();

  void startService();

  void stopService();

  boolean supportsFind();

  void put( String key, Object object );

  void put( String type, String key, Object object );

  Map get( String type, String key );

  List<Map<String, Object>> find( String type, String[] query );
  }
