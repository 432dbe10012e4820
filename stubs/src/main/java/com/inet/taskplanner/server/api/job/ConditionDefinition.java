// Stand-in for the platform's task planner job condition definition, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.job;

import java.util.Map;

import com.inet.taskplanner.server.api.common.AbstractDefinition;

/**
 * The stored form of the condition of a job: its properties.
 */
public class ConditionDefinition extends AbstractDefinition<ConditionDefinition> {

    /**
     * Creates an empty condition.
     */
    public ConditionDefinition() {
        super( "condition", null );
    }

    /**
     * @param properties the properties
     */
    public ConditionDefinition( Map<String, String> properties ) {
        super( "condition", properties );
    }

    @Override
    protected ConditionDefinition create( String extensionName, Map<String, String> properties ) {
        return new ConditionDefinition( properties );
    }
}
