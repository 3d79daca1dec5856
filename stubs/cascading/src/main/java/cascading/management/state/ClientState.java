/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.management.state;

import cascading.cascade.Cascade;
import cascading.flow.Flow;
import cascading.flow.FlowNode;
import cascading.flow.FlowStep;
import cascading.management.DocumentService;
import cascading.stats.CascadingStats;

import java.util.Map;

/**
 * The host's view of the running app. The host creates it by the class name found under
 * "cascading.management.state.service.classname" (or "cascading3.management.state.service.classname"),
 * calls setDocumentService, setProperties and startService, then the record methods as its app
 * runs; stats call recordStats themselves when they change. record hands a value to the document
 * service's put.
 */
public abstract class ClientState
  {
  private DocumentService documentService;

  public void setDocumentService( DocumentService documentService )
    {
    this.documentService = documentService;
    }

  public void setProperties( Map<Object, Object> properties )
    {
    }

  public void startService()
    {
    }

  public void record( String id, Object value )
    {
    if( documentService != null )
      documentService.put( id, value );
    }

  public abstract void recordStats( CascadingStats stats );

  public abstract void recordFlowStep( FlowStep flowStep );

  /** Called for each node of a step; a client state that does not track nodes leaves it as is. */
  public void recordFlowNode( FlowNode flowNode )
    {
    }

  public abstract void recordFlow( Flow flow );

  public abstract void recordCascade( Cascade cascade );
  }
