/*
 * Wraps a tap description map and reads its name, kind, id, properties and scheme field names.
 * fromMapList indexes such maps by id, and Vertex uses that index to copy tap names, properties
 * and display fields onto graph vertices.
 */
package driven.management.graph;

import driven.management.meta.InfoFields;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TapMeta {
    final Map<String,Object> tapMap;
    public TapMeta(final Map<String,Object> tapMap)
    {
        this.tapMap = tapMap;
    }
    
    public String getName() {
        return (String)tapMap.get("name");
    }
    
    public boolean isSource() {
        return tapMap.get("kind").equals("SOURCE");
        
    }
    
    public boolean isSink() {
        return tapMap.get("kind").equals("SINK");
        
    }
    
    public String getId() {
        return (String)tapMap.get(InfoFields.ID);
    }
    
    public List getProperties() {
        return (List)tapMap.get("properties");
    }
    
    /**
     * Keys are the ids; when two maps share an id, the one later in the list replaces the earlier.
     */
    static public Map<String,TapMeta> fromMapList(List<Map<String,Object>> tapMaps) {
        Map<String,TapMeta> tapById = new HashMap<String,TapMeta>();
        for (Map<String,Object> map : tapMaps) {
            TapMeta meta = new TapMeta(map);
            tapById.put(meta.getId(), meta);
        }
        return tapById;
    }   
    
    /**
     * type is a key inside the scheme, such as "sourceFields" or "sinkFields"; the result is that
     * entry's "names" list.
     */
    public List<Object> getFieldsRefsList(String type) {
        @SuppressWarnings("unchecked")
        Map<String,Object> schemeMap = (Map<String,Object>)tapMap.get("scheme");
        if (schemeMap == null)
        {
            //first look for tap in children
            Collection children = (Collection)tapMap.get("children");
            // With no scheme of its own, the tap uses the scheme of its first child; null means
            // neither has one.
            if (children == null || children.isEmpty())
              return null;
            
            Map childMap = (Map)children.iterator().next();
            schemeMap = (Map)childMap.get("scheme");
            if (schemeMap == null)
              return null;
        }
        
        Map fieldsMap = (Map)schemeMap.get(type);
        return (List)fieldsMap.get("names");
    }

}
