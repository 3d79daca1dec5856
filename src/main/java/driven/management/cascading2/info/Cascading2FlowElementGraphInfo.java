/*
 * Adapts a Cascading 2 element graph and flow step graph to ElementGraphInfo, answering questions
 * about element order, edges, tap roles, checkpoints and which steps hold each element. Every
 * topological walk goes through getTopologicalIteratorRetry, which rebuilds a graph when the
 * iterator constructor throws and, for the main graph, stores the rebuilt copy back in
 * elementGraph. getElementIterator drops Extent vertices and puts each pipe's parent chain ahead
 * of it; the assembly-edge methods and the lazily built element-to-step multimap reuse that
 * ordering. Step edges are Integer ids, returned as values keyed by makeID of their source and
 * target steps.
 */
package driven.management.cascading2.info;

import cascading.flow.FlowElement;
import cascading.flow.FlowStep;
import cascading.flow.planner.BaseFlowStep;
import cascading.flow.planner.ElementGraph;
import cascading.flow.planner.FlowStepGraph;
import cascading.flow.planner.Scope;
import cascading.pipe.Pipe;
import cascading.pipe.SubAssembly;
import cascading.property.ConfigDef;
import cascading.tap.Tap;
import cascading.util.Util;

import driven.com.google.common.collect.ArrayListMultimap;
import driven.management.cascading.info.ElementGraphInfo;
import driven.management.cascading.info.FlowInfo;
import driven.management.cascading.info.TapInfo;
import driven.management.info.TapRole;
import driven.management.util.CascadingUtil;
import driven.management.util.ReflectUtil;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jgrapht.Graphs;
import org.jgrapht.graph.SimpleDirectedGraph;
import org.jgrapht.traverse.TopologicalOrderIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Cascading2FlowElementGraphInfo extends ElementGraphInfo {

    private static final Logger LOG = LoggerFactory.getLogger(Cascading2FlowElementGraphInfo.class);
    /**
     * Not final because getTopologicalIteratorRetry may swap in a rebuilt ElementGraph, so every
     * later query sees the rebuilt copy.
     */
    private ElementGraph elementGraph;
    private final FlowStepGraph stepGraph;
    /**
     * Null until the first getStepID call builds it; an element held by several steps maps to each
     * of their IDs.
     */
    private ArrayListMultimap<FlowElement, String> elementStepMap;
    FlowInfo flowInfo;

    public Cascading2FlowElementGraphInfo(FlowInfo flowInfo, ElementGraph elementGraph, FlowStepGraph stepGraph) {
        this.flowInfo = flowInfo;
        this.elementGraph = new ElementGraph(elementGraph);
        this.stepGraph = stepGraph;
    }

    public FlowInfo getFlowInfo() {
        return flowInfo;
    }

    @Override
    public Iterator<FlowStep> getStepIterator() {
        return this.stepGraph.getTopologicalIterator();
    }

    @Override
    public TapRole getTapRole(Tap tap) {
        // Sinks are checked before sources, so a tap in both sets is reported as a sink; a tap in
        // neither is intermediate.
        if (elementGraph.getSinks() != null && elementGraph.getSinks().contains(tap)) {
            return TapRole.sink;
        }
        if (elementGraph.getSources() != null && elementGraph.getSources().contains(tap)) {
            return TapRole.source;
        }
        return TapRole.intermediate;
    }

    @Override
    public Map<String, Object> getStepEdges() {
        Map<String, Object> map = new LinkedHashMap<>();
        // Steps come in topological order and the LinkedHashMap keeps it; two edges with the same
        // source and target steps share one key, so the later edge id replaces the earlier.
        for (Iterator<FlowStep> iterator = this.getStepIterator(); iterator.hasNext(); ) {
            FlowStep next = iterator.next();
            Set<Integer> edgeIds = this.stepGraph.incomingEdgesOf(next);
            for (Integer edgeId : edgeIds) {
                map.put(makeID(this.stepGraph.getEdgeSource(edgeId), next), edgeId);
            }
        }
        return map;
    }

    @Override
    public Iterator<FlowElement> getElementIterator() {
        // updateField is true so a rebuilt graph replaces elementGraph.
        Iterator<FlowElement> iterator = getTopologicalIteratorRetry(this.elementGraph, true);
        return getAllFlowElements(iterator).iterator();
    }

    private Set<FlowElement> getAllFlowElements(Iterator<FlowElement> iterator) {
        Set<FlowElement> ordered = new LinkedHashSet<>();
        while (iterator.hasNext()) {
            FlowElement next = iterator.next();
            // Extent vertices are left out of the result.
            if (next instanceof ElementGraph.Extent) {
                continue;
            }
            // Parents go in before the element; the LinkedHashSet keeps an element at its first
            // position, so a parent shared by many pipes appears once, ahead of the first of them.
            addParents(ordered, next);
            ordered.add(next);
        }
        return ordered;
    }


    @Override
    public Set<FlowElement> addParents(Set<FlowElement> parents, FlowElement next) {
        // Only pipes have a parent chain; taps leave the set unchanged.
        if (!(next instanceof Pipe)) {
            return parents;
        }

        Pipe parent = CascadingUtil.getParentFor((Pipe) next);
        if (parent == null) {
            return parents;
        }

        // Each parent is added before its own parent, so for C inside B inside A, visiting C
        // yields B, A, then C.
        parents.add(parent);

        addParents(parents, parent);
        return parents;
    }

    @Override
    public List<Scope> getElementEdges() {
        List<Scope> list = new LinkedList<>();
        // Each edge has exactly one target, so collecting incoming edges per vertex lists every
        // edge once, grouped by target in topological order; an empty iterator after failed
        // retries gives an empty list.
        Iterator<FlowElement> iterator = getTopologicalIteratorRetry(elementGraph, true);
        while (iterator.hasNext()) {
            FlowElement next = iterator.next();
            list.addAll(this.elementGraph.incomingEdgesOf(next));
        }
        return list;
    }

    @Override
    public Map<Scope, SubAssembly> getOutgoingAssemblyEdges() {
        Map<Scope, SubAssembly> map = new LinkedHashMap<>();
        Iterator<FlowElement> iterator = getElementIterator();
        while (iterator.hasNext()) {
            FlowElement next = iterator.next();
            if (next instanceof SubAssembly) {
                SubAssembly assembly = (SubAssembly) next;
                // Tails are read reflectively; a missing field becomes an empty array through
                // unwindSafe, so the assembly adds nothing.
                Pipe[] tails = unwindSafe(
                        ReflectUtil.returnInstanceFieldIfExists(assembly, "tails"));
                for (Pipe pipe : tails) {
                    // Walks back along only the first previous pipe until it reaches a graph
                    // vertex or a head pipe with no previous.
                    while (!elementGraph.containsVertex(pipe) && pipe.getPrevious().length != 0) {
                        pipe = pipe.getPrevious()[0];
                    }
                    Set<Scope> scopes;
                    if (elementGraph.containsVertex(pipe)) {
                        scopes = this.elementGraph.outgoingEdgesOf(pipe);
                    } else {
                        // A head pipe outside the graph is resolved to the source tap registered
                        // under the head pipe's name, and that tap's outgoing edges are used.
                        scopes = elementGraph.outgoingEdgesOf(flowInfo.getSourceFor(pipe.getName()));
                    }
                    for (Scope scope : scopes) {
                        // A scope reached from more than one assembly ends up mapped to the last
                        // assembly in element order.
                        map.put(scope, assembly);
                    }
                }
            }
        }
        return map;
    }

    @Override
    public Map<Scope, SubAssembly> getIncomingAssemblyEdges() {
        Map<Scope, SubAssembly> map = new LinkedHashMap<>();
        Iterator<FlowElement> iterator = getElementIterator();
        while (iterator.hasNext()) {
            FlowElement next = iterator.next();
            if (next instanceof SubAssembly) {
                SubAssembly assembly = (SubAssembly) next;
                // Same walk as getOutgoingAssemblyEdges but starting from the pipes feeding the
                // assembly, so the scopes found are the outgoing edges of its inputs.
                Pipe[] previousPipes = unwindSafe(
                        ReflectUtil.returnInstanceFieldIfExistsSafe(assembly, "previous"));
                for (Pipe pipe : previousPipes) {
                    while (!elementGraph.containsVertex(pipe) && pipe.getPrevious().length != 0) {
                        pipe = pipe.getPrevious()[0];
                    }
                    Set<Scope> scopes;
                    if (elementGraph.containsVertex(pipe)) {
                        scopes = this.elementGraph.outgoingEdgesOf(pipe);
                    } else {
                        scopes = elementGraph.outgoingEdgesOf(flowInfo.getSourceFor(pipe.getName()));
                    }
                    for (Scope scope : scopes) {
                        map.put(scope, assembly);
                    }
                }
            }
        }
        return map;
    }

    private Pipe[] unwindSafe(Pipe[] pipes) {
        // Null becomes an empty array so callers can loop without a check.
        if (pipes == null) {
            return new Pipe[0];
        }
        return SubAssembly.unwind(pipes);
    }

    @Override
    public FlowStep getStepEdgeSource(Object edge) {
        // Step graph edges are the Integer ids handed out by getStepEdges; any other object throws
        // ClassCastException.
        return stepGraph.getEdgeSource((Integer) edge);
    }

    @Override
    public FlowStep getStepEdgeTarget(Object edge) {
        return stepGraph.getEdgeTarget((Integer) edge);
    }

    @Override
    public Map<String, Tap> getCheckpointsMap() {
        return elementGraph.getCheckpointsMap();
    }

    @Override
    public TapInfo getTapInfo(Tap tap) {
        return getFlowInfo().getTapInfo(tap);
    }

    @Override
    public FlowElement getEdgeSource(Scope scope) {
        return elementGraph.getEdgeSource(scope);
    }

    @Override
    public FlowElement getEdgeTarget(Scope scope) {
        return elementGraph.getEdgeTarget(scope);
    }

    @Override
    public List<String> getStepID(FlowElement flowElement) {
        // Guava's ArrayListMultimap returns an empty list, not null, for an element in no step.
        return this.getElementStepMap().get(flowElement);
    }

    private ArrayListMultimap<FlowElement, String> getElementStepMap() {
        if (elementStepMap != null) {
            return elementStepMap;
        }

        this.elementStepMap = ArrayListMultimap.create();
        Set<FlowStep> set = this.stepGraph.vertexSet();
        for (FlowStep flowStep : set) {
            String id = flowStep.getID();
            // Each step's own graph is walked with the same parent expansion as
            // getElementIterator, so assembly parents are attributed to the steps that hold their
            // pipes.
            Set<FlowElement> elements = getAllFlowElements(getElementIterator((BaseFlowStep) flowStep));
            for (FlowElement element : elements) {
                elementStepMap.put(element, id);
            }
        }
        return elementStepMap;
    }

    private Iterator<FlowElement> getElementIterator(BaseFlowStep flowStep) {
        SimpleDirectedGraph graph = flowStep.getGraph();
        // updateField is false so rebuilding a step graph never replaces the main elementGraph.
        return getTopologicalIteratorRetry(graph, false);
    }

    // rebuilds the graph when an element's hashCode changed after insertion, up to a few times
    private Iterator<FlowElement> getTopologicalIteratorRetry(SimpleDirectedGraph<FlowElement, Scope> graph, boolean updateField) {
        // Trace: failures one to five each rebuild and log retries 1 to 5; the sixth failure finds
        // count at 5 and returns an empty iterator, so at most six iterators are tried.
        int count = 0;

        while (true) {
            try {
                return new TopologicalOrderIterator<>(graph);
            } catch (IllegalArgumentException exception) {
                // TopologicalOrderIterator threw IllegalArgumentException; the offending element
                // is logged before the graph is rebuilt.
                findLogChangedElement(graph);

                if (graph instanceof ElementGraph) {
                    graph = new ElementGraph((ElementGraph) graph);
                } else {
                    // Non-ElementGraph graphs, such as step graphs, are rebuilt by copying all
                    // vertices and edges into a new graph with Scope edges, which re-inserts every
                    // vertex under its current hash.
                    SimpleDirectedGraph<FlowElement, Scope> newGraph = new SimpleDirectedGraph(Scope.class);
                    Graphs.addGraph(newGraph, graph);
                    graph = newGraph;
                }

                if (count++ < 5) {
                    LOG.debug("rehashing element graph, retry {}", count);
                } else {
                    // Callers get no elements rather than an exception once the retries run out.
                    return Collections.<FlowElement>emptySet().iterator();
                }
            } finally {
                // Runs on every pass, including the successful return, so elementGraph always
                // points at the graph the latest iterator was built from.
                if (updateField && graph instanceof ElementGraph) {
                    elementGraph = (ElementGraph) graph;
                }
            }
        }
    }

    static protected void findLogChangedElement(SimpleDirectedGraph<FlowElement, Scope> graph) {
        FlowElement flowElement = findBadElement(graph);
        String message = "element changed state affecting #equals/#hashCode results";
        // Taps are traced as Tap; anything else, including a null from findBadElement, is cast to
        // Pipe.
        if (flowElement instanceof Tap) {
            LOG.info(Util.formatTrace((Tap) flowElement, message));
        } else {
            LOG.info(Util.formatTrace((Pipe) flowElement, message));
        }
    }

    static protected FlowElement findBadElement(SimpleDirectedGraph elementGraph) {
        Set<FlowElement> flowElements = elementGraph.vertexSet();
        for (FlowElement flowElement : flowElements) {
            // A vertex whose hash changed after insertion is still listed by vertexSet but no
            // longer found by containsVertex; the first such vertex is returned, or null if none.
            if (!elementGraph.containsVertex(flowElement)) {
                return flowElement;
            }
        }
        return null;
    }

    @Override
    public List<FlowElement> getPredecessors(FlowElement flowElement) {
        // Uses the current elementGraph, which may be a rebuilt copy.
        return Graphs.predecessorListOf(this.elementGraph, flowElement);
    }

    @Override
    public List<FlowElement> getSuccessors(FlowElement flowElement) {
        return Graphs.successorListOf(this.elementGraph, flowElement);
    }

    @Override
    public boolean isAnonymousCheckpoint(Tap tap) {
        if (!tap.isTemporary()) {
            return false;
        }

        if (!tap.hasConfigDef()) {
            return false;
        }

        ConfigDef configDef = tap.getConfigDef();
        // The config map is read reflectively from the ConfigDef; a missing field, a missing
        // DEFAULT mode or a missing key each yield false.
        Map<ConfigDef.Mode, Map<String, String>> config = ReflectUtil.returnInstanceFieldIfExists(configDef, "config");

        if (config == null) {
            return false;
        }

        Map<String, String> defaultConfig = config.get(ConfigDef.Mode.DEFAULT);

        if (defaultConfig == null) {
            return false;
        }

        return defaultConfig.containsKey("cascading.checkpoint");
    }

    @Override
    public boolean isUserCheckpoint(Tap tap) {
        // Only non-temporary taps that are values of the checkpoints map count; temporary taps are
        // left to isAnonymousCheckpoint.
        if (tap.isTemporary()) {
            return false;
        }

        if (getCheckpointsMap().isEmpty()) {
            return false;
        }

        return getCheckpointsMap().values().contains(tap);

    }
}
