/*
 * Wraps a mutable graph vertex map and enriches it in place with step ids, graph type, tap
 * metadata, trap info and a "displayFields" list of per-field maps. Display fields are first
 * created as {name} maps from an edge's resolved result or a tap's scheme. enrichDisplayFields
 * then annotates them on splices with ordinals and comparators from declared, result group, key
 * and sorting fields, and copies them to downstream Aggregators and Buffers. Annotation only
 * touches fields that already exist in displayFields, so those must be added first. Every change
 * is written into the wrapped map, so another Vertex built over the same map sees it.
 */
package driven.management.graph;

import driven.management.meta.CascadingFields;
import driven.management.meta.GraphType;
import driven.management.meta.InfoFields;
import driven.management.meta.TapKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.ws.rs.core.MultivaluedMap;

public class Vertex {
    final Map<String,Object> vertexMap;
    public Vertex(final Map<String,Object> vertexMap)
    {
        this.vertexMap = vertexMap;
    }
    
    /**
     * Each map is wrapped as-is, so enriching a Vertex changes the map in the input list.
     */
    static public List<Vertex> fromMapList(List<Map<String,Object>> vertexMaps) {
        List<Vertex> vertices = new ArrayList<Vertex>();
        for (Map<String,Object> map : vertexMaps)
            vertices.add(new Vertex(map));
        return vertices;
    }
    
    public String getId() {
        return (String)vertexMap.get(InfoFields.ID);
    }
    static public String getId(final Map<String,Object> vertexMap) {
        return (String)vertexMap.get(InfoFields.ID);
    }
    
    public String getName() {
        return (String)vertexMap.get(CascadingFields.NAME);
    }
    
    static public String getName(final Map<String,Object> vertexMap) {
        return (String)vertexMap.get(CascadingFields.NAME);
    }
    @SuppressWarnings("unchecked")
    public List<String> getStepIds() {
        return getStepIds(vertexMap);
    }

    @SuppressWarnings("unchecked")
    static public List<String> getStepIds(final Map<String, Object> vertexMap) {
        // With no "stepID" entry this returns a new empty list that is not stored in the map;
        // otherwise it returns the stored list itself.
        if (!vertexMap.containsKey("stepID"))
          return new ArrayList<String>();
        return (List<String>) vertexMap.get("stepID");
    }
    
    @SuppressWarnings("unchecked")
    static public void addStepIds(final Map<String, Object> vertexMap, final List<String> stepIds) {
        // The first call stores the given list itself. Later calls merge through a TreeSet,
        // dropping duplicates and sorting: ["s2","s1"] plus ["s1","s3"] gives ["s1","s2","s3"].
        if (!vertexMap.containsKey("stepID"))
            vertexMap.put("stepID", stepIds);
        else 
        {
            List<String> currentStepIds = (List<String>)vertexMap.get("stepID");
            Set<String> stepIdSet = new TreeSet<String>(currentStepIds);
            stepIdSet.addAll( stepIds );
            vertexMap.put("stepID", new ArrayList<String>(stepIdSet));
        }
    }
    
    static public void addGraphType(final Map<String, Object> vertexMap, GraphType type) {
        vertexMap.put("graphType", type.toString());
    }
    
    @SuppressWarnings("unchecked")
    public void addDisplayFieldsFromEdge(final Map<String, Map<String,Object>> resultEdges) {
        // The edges are keyed by vertex id, and the field names are taken from the edge's
        // "resultResolved" entry.
        Map<String,Object> edge = resultEdges.get(vertexMap.get(InfoFields.ID));
        if (edge == null || edge.get("resultResolved") == null)
          return;
        Map<String,Object> resultResolved = (Map<String,Object>)edge.get("resultResolved");
        addDisplayFieldsFromRefList((List<Object>)resultResolved.get("names"));
    }
    

    public boolean isTap() {
        // Requires a "graphType" entry, as set by addGraphType.
        if (!vertexMap.get("graphType").equals(GraphType.tap.toString()))
          return false;
          
        return true;
    }
    
    public boolean isEdgeTap() {
        if (!isTap())
          return false;
        
        // A tap counts as an edge tap only when its role is exactly "source" or "sink".
        if (!vertexMap.get("role").equals("source") && !vertexMap.get("role").equals("sink"))
          return false;
         
        return true;
    }
    
    public boolean isSplice() {
        return vertexMap.containsKey("spliceType");
    }
    
    public boolean isGroupBy() {
        return vertexMap.containsKey("spliceType") && vertexMap.get("spliceType").equals("GroupBy");
    }
    
    public boolean isCoGroup() {
        return vertexMap.containsKey("spliceType") && vertexMap.get("spliceType").equals("CoGroup");
    }
    
    public boolean isBuffer() {
      return vertexMap.containsKey( "operationType" ) && vertexMap.get( "operationType" ).equals( "Buffer" );
    }
    
    public boolean isAggregator() {
      return vertexMap.containsKey( "operationType" ) && vertexMap.get( "operationType" ).equals( "Aggregator" );
    }
    
    @SuppressWarnings("unchecked")
    void addDisplayFieldsFromRefList(final List<Object> refList) {
        if (refList == null)
          return;
        
        List<Map<String,Object>> resultFieldMaps = new ArrayList<Map<String,Object>>();
        for ( Object ref : refList) {
          Map<String,Object> fieldMap = new HashMap<String,Object>();
          resultFieldMaps.add(fieldMap); 
          fieldMap.put( "name", String.valueOf( ref ));
        }
        vertexMap.put("displayFields", resultFieldMaps);
    }
    
    public void addDisplayFieldsFromTap(final Map<String,TapMeta> tapMap) {

        // Source taps show their source fields; any other tap shows its sink fields, or its source
        // fields when it has no sink fields.
        if (tapMap.containsKey(getId()))
        {
            TapMeta tap = tapMap.get(getId());
            if (tap.isSource())
              addDisplayFieldsFromRefList(tap.getFieldsRefsList("sourceFields"));
            else
              addDisplayFieldsFromRefList(tap.getFieldsRefsList("sinkFields") != null ? tap.getFieldsRefsList("sinkFields") : tap.getFieldsRefsList("sourceFields"));
        }
    }
    
    @SuppressWarnings("unchecked")
    Map<String,Map<String,Object>> makeDisplayFieldsNameMap() {
        Map<String,Map<String,Object>> returnMap = new HashMap<String,Map<String,Object>>();
        List<Map<String,Object>> displayFieldsList = (List<Map<String,Object>>)vertexMap.get("displayFields");

        if (displayFieldsList == null)
          return returnMap;
        
        for (Map<String,Object> displayObj : displayFieldsList)
            returnMap.put((String)displayObj.get("name"), displayObj);
        
        return returnMap;
    }
    
    void addDisplayFieldAnnotations(String fieldsTypeName, Map<String,Object> displayFieldMap, Integer ord)
    {
      // Each field group writes its own ordinal key; an unknown group name adds nothing.
      if (fieldsTypeName.equals("declaredFields"))
        displayFieldMap.put("declaredFieldOrd", ord);
      else if (fieldsTypeName.equals("resultGroupFields"))
        displayFieldMap.put("resultGroupFieldOrd", ord);
      else if (fieldsTypeName.equals("keySelectors"))
        displayFieldMap.put("keySelectorOrd", ord);
      else if (fieldsTypeName.equals("sortingSelectors"))
        displayFieldMap.put("sortingSelectorOrd", ord);
    }
    
    @SuppressWarnings("unchecked")
    Set<String> getFieldsNameSet(final Map<String,Object> fieldsObj)
    {
      Set<String> namesSet = new HashSet<String>();
      // A "kind" entry marks a selector that stands for all fields, so the names come from the
      // current display fields rather than from a "names" list.
      if (fieldsObj.containsKey("kind"))
      {
          List<Map<String,Object>> displayFieldsList = (List<Map<String,Object>>)vertexMap.get("displayFields");
          if (displayFieldsList != null)
            for (int i = 0; i < displayFieldsList.size(); i++)
              if (displayFieldsList.get(i).containsKey("name"))
                namesSet.add((String)displayFieldsList.get(i).get("name"));

      }
      else
      {
        List<String> fieldNames = (List<String>)fieldsObj.get("names");
        for (int i = 0; i < fieldNames.size(); i++)
          namesSet.add(fieldNames.get(i));
      }
      return namesSet;
    }
    
    @SuppressWarnings("unchecked")
    int attachFieldsToDisplayFields(String fieldsTypeName, final Map<String,Object> fieldsObj, int ordOffset, Set<String> skipAnnotateFields)
    {
      //do the all fields case
      if (fieldsObj.containsKey("kind"))
      {
        List<Map<String,Object>> displayFieldsList = (List<Map<String,Object>>)vertexMap.get("displayFields");
        int ord = 0;
        if (displayFieldsList != null)
          for (int i = 0; i < displayFieldsList.size(); i++)
          {
            // In the all-fields case, ordinals follow the order of displayFields and skip any
            // field named in skipAnnotateFields.
            if (skipAnnotateFields == null || !displayFieldsList.get(i).containsKey("name") || !skipAnnotateFields.contains(displayFieldsList.get(i).get("name")))
              addDisplayFieldAnnotations(fieldsTypeName, displayFieldsList.get(i), ordOffset + ord++);
          }
        return ord;
      }
      
      List<String> fieldNames = (List<String>)fieldsObj.get("names");
      List<String> fieldComparators = (List<String>)fieldsObj.get("comparators");
      Map<String,Map<String, Object>> displayFieldsMap = makeDisplayFieldsNameMap();
      int ord = 0;
      
      for (int i = 0; i < fieldNames.size(); i++)
      {
        // Names that have no display field are passed over without using up an ordinal.
        Map<String,Object> displayFieldMap = displayFieldsMap.get(fieldNames.get(i));
        if (displayFieldMap != null)
        {
         
            // The comparator at the same index is recorded even on a field whose ordinal is
            // skipped.
            String comparatorName = fieldComparators != null ? fieldComparators.get(i) : null;
            if (comparatorName != null)
              displayFieldMap.put("comparator", comparatorName);
            if (skipAnnotateFields == null || !skipAnnotateFields.contains(fieldNames.get(i)))
              addDisplayFieldAnnotations(fieldsTypeName, displayFieldMap, ordOffset + ord++);
        }
      }
      
      return ord;
    }
    
    @SuppressWarnings("unchecked")
    private void enrichSplice(final MultivaluedMap<String,String> forwardEdgeMap, final Map<String,Map<String,Object>> vertexById)
    {
      if (!isSplice())
          return;
        Map<String,Object> declaredFieldsObj  = (Map<String,Object>)vertexMap.get("declaredFields");
        if (declaredFieldsObj != null)
          attachFieldsToDisplayFields("declaredFields", declaredFieldsObj, 0, null);
        Map<String,Object> resultGroupFieldsObj = (Map<String,Object>)vertexMap.get("resultGroupFields");
        if (resultGroupFieldsObj != null)
         attachFieldsToDisplayFields("resultGroupFields", resultGroupFieldsObj, 0, null);
        List<Map<String, Object>> keySelectorsMapList = (List<Map<String,Object>>)vertexMap.get("keySelectors");
        int orderingOffset = 0;
        Set<String> keyFieldsSet = new HashSet<String>();
        if (keySelectorsMapList != null)
         for (Map<String,Object> keySelectorObj : keySelectorsMapList)
         {
           // Each key selector restarts its keySelectorOrd at 0, so on a CoGroup every input's
           // keys are numbered from 0.
           attachFieldsToDisplayFields("keySelectors", (Map<String,Object>)keySelectorObj.get("fields"), 0, null);
           // On a GroupBy the grouping keys come first in the sort order. With keys [a,b] they get
           // sort ordinals 0 and 1, and sorting selectors [b,c] then give c ordinal 2 while b,
           // already a key, keeps 1.
           if (isGroupBy())
           {
             keyFieldsSet.addAll(getFieldsNameSet((Map)keySelectorObj.get("fields")));
             orderingOffset += attachFieldsToDisplayFields("sortingSelectors", (Map<String,Object>)keySelectorObj.get("fields"), orderingOffset, null);
           }
         }
        List<Map<String,Object>> sortingSelectorsMapList = (List<Map<String,Object>>)vertexMap.get("sortingSelectors");
        if (sortingSelectorsMapList != null)
          for (Map<String,Object> sortSelectorObj : sortingSelectorsMapList)
            attachFieldsToDisplayFields("sortingSelectors", (Map<String,Object>)sortSelectorObj.get("fields"), orderingOffset, keyFieldsSet);
        //pass grouping field attributes to downstream Aggregators and Buffers; the chain continues only through Aggregators
        if (isGroupBy() || isCoGroup())
        {
          String id = getId();
          // Follows only the first forward edge from each vertex. An Aggregator receives the
          // attributes and the walk continues from it; a Buffer receives them and the walk stops;
          // any other or unknown vertex also stops it.
          while (id != null && forwardEdgeMap.containsKey(id))
          {
            Map<String,Object> nextVertexObj = vertexById.get(forwardEdgeMap.getFirst(id));
            id = null;
            if (nextVertexObj != null)
            {
              Vertex nextVertex = new Vertex(nextVertexObj);
              if (nextVertex.isAggregator())
              {
                nextVertex.propagateDisplayFieldAttributes(this);
                id = nextVertex.getId();
              }
              else if (nextVertex.isBuffer())
                nextVertex.propagateDisplayFieldAttributes(this);
            }
          } 
        } 
    }
    
    public void enrichDisplayFields(final MultivaluedMap<String,String> forwardEdgeMap, final Map<String,Map<String,Object>> vertexById)
    {
        if (isSplice())
          enrichSplice(forwardEdgeMap, vertexById);
    }
    
    private void propagateDisplayFieldAttributes(Vertex sourceVertex)
    {
      Map<String,Map<String, Object>> myFieldMap = makeDisplayFieldsNameMap();
      Map<String,Map<String, Object>> propFieldMap = sourceVertex.makeDisplayFieldsNameMap();
      for (Map.Entry<String, Map<String, Object>> entry : myFieldMap.entrySet())
      {
        if (propFieldMap.containsKey(entry.getKey()))
        {
           entry.getValue().putAll(propFieldMap.get(entry.getKey()));
        }
      }
    }
    
    @SuppressWarnings("unchecked")
    public Map<String,Object> checkAndAddTrapInfo(final Map<String,Object> trapNameMap)
    {
        // Trap vertices never receive trap info themselves and return null.
        if (vertexMap.containsKey("kind") && vertexMap.get("kind").equals(TapKind.TRAP.toString()))
            return null;
        if (getName() != null && trapNameMap.containsKey(getName()))
        {
            
            Map<String,Object> trapMap = (Map<String,Object>)trapNameMap.get(getName());
            List<Map<String,Object>> properties = new ArrayList<Map<String,Object>>();
            
            // Keeps only the trap properties named "identifier", matched ignoring case.
            for (Map<String,Object> propEntry : (List<Map<String,Object>> )trapMap.get("properties"))
            {
                
                if ("identifier".equalsIgnoreCase((String)propEntry.get(InfoFields.NAME)))
                    properties.add(propEntry);
            }
            // If any are found, trapInfo is a {properties: [...]} map; otherwise it is the trap's
            // "uri" value.
            if (!properties.isEmpty())
            {
                Map<String, List<Map<String,Object>>> trapInfoProps = new HashMap<String, List<Map<String,Object>>>();
                trapInfoProps.put("properties", properties);
                vertexMap.put("trapInfo", trapInfoProps);
            }
            else
              vertexMap.put("trapInfo", trapMap.get("uri"));
            // Returns the matching trap map, or null when the vertex's name has no trap.
            return trapMap;
        }
        return null;
        
    } 
    
    public void addTapMeta(final Map<String,TapMeta> tapMap) {
        // Only tap vertices are filled in. The tap's name and properties overwrite the vertex's
        // own, and only when the tap has them.
        if (!isTap())
            return;
        
        if (tapMap.containsKey(getId()))
        {
            TapMeta meta = tapMap.get(getId());
           
            String name = meta.getName();
            if (name != null)
                vertexMap.put("name", name);
            if (meta.getProperties() != null)
                vertexMap.put("properties", meta.getProperties());
        }
    }
}
