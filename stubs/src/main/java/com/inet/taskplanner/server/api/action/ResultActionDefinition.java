// Stand-in for the platform's task planner result action definition, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.action;

import java.util.Map;

import com.inet.taskplanner.server.api.common.AbstractDefinition;

/**
 * The stored form of a result action.
 */
public class ResultActionDefinition extends AbstractDefinition<ResultActionDefinition> {

    /** When the action runs. */
    public enum ExecutionQualification {
        /** After every run. */
        ALWAYS,
        /** Only if no job failed. */
        SUCCESS,
        /** Only if a job failed. */
        ERROR
    }

    private ExecutionQualification executionQualification = ExecutionQualification.ALWAYS;

    /**
     * @param extensionName the name of the action factory
     */
    public ResultActionDefinition( String extensionName ) {
        super( extensionName, null );
    }

    /**
     * @param extensionName the name of the action factory
     * @param properties the properties
     */
    public ResultActionDefinition( String extensionName, Map<String, String> properties ) {
        super( extensionName, properties );
    }

    /**
     * @return when the action runs
     */
    public ExecutionQualification getExecutionQualification() {
        return executionQualification;
    }

    /**
     * @param executionQualification when the action runs
     */
    public void setExecutionQualification( ExecutionQualification executionQualification ) {
        this.executionQualification = executionQualification == null ? ExecutionQualification.ALWAYS : executionQualification;
    }

    @Override
    public ResultActionDefinition copyDefinition() {
        ResultActionDefinition copy = super.copyDefinition();
        copy.executionQualification = executionQualification;
        return copy;
    }

    @Override
    protected ResultActionDefinition create( String extensionName, Map<String, String> properties ) {
        return new ResultActionDefinition( extensionName, properties );
    }
}
