/*
 * Abstract description of a Cascading flow for reporting, wrapping the flow and the configuration
 * map it exposes at construction. Most getters delegate to the flow on each call. Application data
 * is derived from the captured map through the InfoFactory, which also builds tap descriptions for
 * sources, sinks, traps and single taps, each tagged with this flow's ID, tags and application ID.
 * Subclasses supply the step graph, pipe graph and element graph info for their platform, through
 * the type parameters SG and EG.
 */
package driven.management.cascading.info;

import cascading.flow.Flow;
import cascading.flow.FlowStep;
import cascading.tap.Tap;

import driven.management.cascading.info.annotation.PropertyInstance;
import driven.management.cascading.json.common.AnnotationSerializerUtil;
import driven.management.meta.ProcessType;
import driven.management.meta.TapKind;
import driven.management.util.ReflectUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class FlowInfo<SG, EG> extends Info {
    protected Flow flow;
    protected Map<Object, Object> properties;

    public FlowInfo( Flow flow ) {
        this( null, flow );
    }

    public FlowInfo( InfoFactory infoFactory, Flow flow ) {
        super( infoFactory );
        this.flow = flow;
        this.properties = flow.getConfigAsProperties();

        // A flow without configuration properties gets an empty map, so getAppInfo never hands a
        // null map to the factory.
        if( this.properties == null )
            this.properties = new HashMap<Object, Object>();
    }

    @Override
    public String getID() {
        return flow.getID();
    }

    @Override
    public String getName() {
        return flow.getName();
    }

    public String getTags() {
        return flow.getTags();
    }

    public AppInfo getAppInfo() {
        // A new AppInfo is requested from the factory on every call, so the tap summaries and
        // getDocumentParentID each trigger their own request.
        return getInfoFactory().createAppInfo( properties );
    }

    public Object getPlatformInfo() {
        // Invoked on the flow by method name through reflection; the result is returned untyped as
        // Object.
        return ReflectUtil.invokeInstanceMethodIfExists( flow, "getPlatformInfo" );
    }

    public String getCascadeID() {
        return flow.getCascadeID();
    }

    public Tap getSinkFor( String name ) {
        return flow.getSink( name );
    }
    public Tap getSourceFor( String name ) {
        return flow.getSource( name );
    }

    public TapsInfo getSourceInfo() {
        // The three tap summaries differ only in the tap map and the TapKind. All pass the flow
        // config, this flow's ID, ProcessType.flow, the flow tags and the application ID, in that
        // order.
        return new TapsInfo( getInfoFactory(),
                 flow.getConfig(),
                 flow.getSources(),
                 TapKind.SOURCE,
                 getID(),
                 ProcessType.flow,
                 flow.getTags(),
                 getAppInfo().getID() );
    }

    public TapsInfo getSinkInfo() {
        return new TapsInfo( getInfoFactory(),
          flow.getConfig(),
          flow.getSinks(),
          TapKind.SINK,
          getID(),
          ProcessType.flow,
          flow.getTags(),
          getAppInfo().getID() );
    }

    public TapsInfo getTrapInfo() {
        return new TapsInfo( getInfoFactory(),
          flow.getConfig(),
          flow.getTraps(),
          TapKind.TRAP,
          getID(),
          ProcessType.flow,
          flow.getTags(),
          getAppInfo().getID() );
    }

    @Override
    public String getDocumentParentID() {
        return getAppInfo().getID();
    }

    public Map<String,Tap> getTraps() {
        return flow.getTraps();
    }

    public Map<String,Tap> getCheckpoints() {
        return flow.getCheckpoints();
    }

    public TapInfo getTapInfo( Tap tap ) {
        // A single tap uses TapKind.NOKIND and null as the second argument. The application ID
        // comes first here, unlike the TapsInfo constructor, where it comes last.
        return getInfoFactory().createTapInfo(getAppInfo().getID(), null, tap, flow.getConfig(), TapKind.NOKIND, getID(),
          ProcessType.flow, flow.getTags() );
    }

    public List<String> getStepIDs() {
        // Step IDs are returned in the order that getFlowSteps lists the steps.
        List<FlowStep> steps = flow.getFlowSteps();
        List<String> IDs = new ArrayList<String>( steps.size() );

        for( FlowStep step : steps ) {
            IDs.add( step.getID() );
        }

        return IDs;
    }

    public List<PropertyInstance> getPropertyInstances() {
        return AnnotationSerializerUtil.extractPropertyInstances( flow );
    }

    public Map<String, String> getFlowDescriptor() {
        // Looked up by method name through reflection; a null result becomes an immutable empty
        // map, so callers never receive null from this method.
        Map<String, String> flowDescriptor =
                ReflectUtil.invokeInstanceMethodIfExists( flow, "getFlowDescriptor" );

        if( flowDescriptor == null )
            flowDescriptor = Collections.emptyMap();

        return flowDescriptor;
    }

    abstract public SG getStepGraph();

    abstract public EG getPipeGraph();

    public boolean hasGraphInfo() {
        // The pipe graph is checked first; the step graph is only computed when the pipe graph is
        // non-null.
        return getPipeGraph() != null && getStepGraph() != null;
    }

    public boolean getIsLocal() {
        return flow.stepsAreLocal();
    }

    abstract public ElementGraphInfo getElementGraphInfo();

    /**
    * Returns null by default; subclasses may provide a hash.
    */
    public String getCanonicalHash() {
        return null;
    }
}
