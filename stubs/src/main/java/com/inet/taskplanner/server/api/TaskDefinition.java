// Stand-in for the platform's task planner task definition, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;

/**
 * A task: its triggers, an optional series, its jobs and its result actions.
 */
public class TaskDefinition implements Serializable {

    private String name;
    private String description;
    private String group;
    private boolean activated = true;
    private final List<TriggerDefinition> triggers = new ArrayList<>();
    private SeriesDefinition series;
    private final List<JobDefinition> jobs = new ArrayList<>();
    private final List<ResultActionDefinition> resultActions = new ArrayList<>();

    /**
     * @param name the name of the task
     */
    public TaskDefinition( String name ) {
        this.name = name;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name
     */
    public void setName( String name ) {
        this.name = name;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the group (folder) of the task or null
     */
    public String getGroup() {
        return group;
    }

    /**
     * @param group the group (folder) of the task or null
     */
    public void setGroup( String group ) {
        this.group = group;
    }

    /**
     * @return whether the triggers of the task are active
     */
    public boolean isActivated() {
        return activated;
    }

    /**
     * @param activated whether the triggers of the task are active
     */
    public void setActivated( boolean activated ) {
        this.activated = activated;
    }

    /**
     * @return true if the task belongs to the system (its name starts with an underscore)
     */
    public boolean isSystemTask() {
        return name != null && name.startsWith( "_" );
    }

    /**
     * @return the triggers, modifiable
     */
    public List<TriggerDefinition> getTriggers() {
        return triggers;
    }

    /**
     * @param trigger the trigger to add
     */
    public void addTrigger( TriggerDefinition trigger ) {
        triggers.add( trigger );
    }

    /**
     * @return the series or null
     */
    @Nullable
    public SeriesDefinition getSeries() {
        return series;
    }

    /**
     * @param series the series or null
     */
    public void setSeries( @Nullable SeriesDefinition series ) {
        this.series = series;
    }

    /**
     * @return the jobs, modifiable
     */
    public List<JobDefinition> getJobs() {
        return jobs;
    }

    /**
     * @param job the job to add
     */
    public void addJob( JobDefinition job ) {
        jobs.add( job );
    }

    /**
     * @param job the job to remove
     */
    public void removeJob( JobDefinition job ) {
        jobs.remove( job );
    }

    /**
     * @return the result actions, modifiable
     */
    public List<ResultActionDefinition> getResultActions() {
        return resultActions;
    }

    /**
     * @param action the result action to add
     */
    public void addResultAction( ResultActionDefinition action ) {
        resultActions.add( action );
    }

    /**
     * @param action the result action to remove
     */
    public void removeResultAction( ResultActionDefinition action ) {
        resultActions.remove( action );
    }

    @Override
    public String toString() {
        return "TaskDefinition[" + name + ", triggers=" + triggers + ", series=" + series + ", jobs=" + jobs + ", actions=" + resultActions + "]";
    }
}
