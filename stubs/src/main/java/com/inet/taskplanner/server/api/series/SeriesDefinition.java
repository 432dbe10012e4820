// Stand-in for the platform's task planner series definition, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.series;

import java.util.Map;

import com.inet.taskplanner.server.api.common.AbstractDefinition;

/**
 * The stored form of a series.
 */
public class SeriesDefinition extends AbstractDefinition<SeriesDefinition> {

    /**
     * @param extensionName the name of the series factory
     */
    public SeriesDefinition( String extensionName ) {
        super( extensionName, null );
    }

    /**
     * @param extensionName the name of the series factory
     * @param properties the properties
     */
    public SeriesDefinition( String extensionName, Map<String, String> properties ) {
        super( extensionName, properties );
    }

    @Override
    protected SeriesDefinition create( String extensionName, Map<String, String> properties ) {
        return new SeriesDefinition( extensionName, properties );
    }
}
