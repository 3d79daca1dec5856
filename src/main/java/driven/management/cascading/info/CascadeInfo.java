/*
 * Describes a cascade for reporting, using the name, id, tags and member flows given to the
 * constructor. Its document parent is the application ID, which the InfoFactory derives from the
 * flows. Flow IDs are listed in the same order as the flow list.
 */
package driven.management.cascading.info;

import cascading.flow.Flow;
import cascading.property.AppProps;

import java.util.ArrayList;
import java.util.List;

public class CascadeInfo extends Info {
    final String name;
    final String id;
    final String tags;
    final List<Flow> flows;

    public CascadeInfo( InfoFactory infoFactory, String name, String id, String tags, List<Flow> flows ) {
        super( infoFactory );
        this.name = name;
        this.id = id;
        this.tags = tags;
        this.flows = flows;
    }

    @Override
    public String getID() {
        return this.id;
    }

    @Override
    public String getDocumentParentID() {
        return getAppID();
    }

    @Override
    public String getName() {
        return name;
    }

    public String getTags() {
        return tags;
    }

    public String getAppID() {
        if( flows.isEmpty() ) {
            // With no flows there is no flow configuration to read, so AppProps is asked with a
            // null map.
            return AppProps.getApplicationID( null );
        }
        else {
            // the app id is taken from the first flow
            return getInfoFactory().createFlowInfo( flows.get( 0 ) ).getAppInfo().getID();
        }
    }

    public List<String> getFlowIDs() {
        List<String> flowIDs = new ArrayList<String>( flows.size() );

        for( Flow flow : flows ) {
            flowIDs.add( flow.getID() );
        }

        return flowIDs;
    }
}
