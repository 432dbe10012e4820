// Stand-in for the platform's task planner job definition, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.job;

import java.util.Map;

import com.inet.taskplanner.server.api.common.AbstractDefinition;

/**
 * The stored form of a job, with its optional condition.
 */
public class JobDefinition extends AbstractDefinition<JobDefinition> {

    private ConditionDefinition condition;

    /**
     * @param extensionName the name of the job factory
     */
    public JobDefinition( String extensionName ) {
        super( extensionName, null );
    }

    /**
     * @param extensionName the name of the job factory
     * @param properties the properties
     */
    public JobDefinition( String extensionName, Map<String, String> properties ) {
        super( extensionName, properties );
    }

    /**
     * @return the condition or null
     */
    public ConditionDefinition getCondition() {
        return condition;
    }

    /**
     * @param condition the condition or null
     */
    public void setCondition( ConditionDefinition condition ) {
        this.condition = condition;
    }

    @Override
    public JobDefinition copyDefinition() {
        JobDefinition copy = super.copyDefinition();
        if( condition != null ) {
            copy.condition = condition.copyDefinition();
        }
        return copy;
    }

    @Override
    protected JobDefinition create( String extensionName, Map<String, String> properties ) {
        return new JobDefinition( extensionName, properties );
    }
}
