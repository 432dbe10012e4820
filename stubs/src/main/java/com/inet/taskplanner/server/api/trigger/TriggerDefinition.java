// Stand-in for the platform's task planner trigger definition, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.trigger;

import java.util.Map;

import com.inet.taskplanner.server.api.common.AbstractDefinition;

/**
 * The stored form of a trigger.
 */
public class TriggerDefinition extends AbstractDefinition<TriggerDefinition> {

    /**
     * @param extensionName the name of the trigger factory
     */
    public TriggerDefinition( String extensionName ) {
        super( extensionName, null );
    }

    /**
     * @param extensionName the name of the trigger factory
     * @param properties the properties
     */
    public TriggerDefinition( String extensionName, Map<String, String> properties ) {
        super( extensionName, properties );
    }

    @Override
    protected TriggerDefinition create( String extensionName, Map<String, String> properties ) {
        return new TriggerDefinition( extensionName, properties );
    }
}
