// Stand-in for the platform's task planner task template, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.template;

import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.common.AbstractDefinition;

/**
 * A template from which a user creates a task; registered as extension.
 */
public interface TaskTemplateDefinition {

    /**
     * @return the key of the template
     */
    String getKey();

    /**
     * @return the title
     */
    String getTitle();

    /**
     * @return the description
     */
    String getDescription();

    /**
     * @return the task that the template creates
     */
    TaskDefinition getTaskDefinition();

    /**
     * @param <T> the type of the part
     * @param part a copy of a part of the template's task that becomes a part of a new task
     * @return the part, its values that the template names as message keys translated
     */
    default <T extends AbstractDefinition<T>> T localize( T part ) {
        return part;
    }

    /**
     * @return a new task with the template's title and copies of its parts, their values that the template names as
     *         message keys translated
     */
    default TaskDefinition createTask() {
        TaskDefinition parts = getTaskDefinition();
        TaskDefinition task = new TaskDefinition( getTitle() );
        parts.getTriggers().forEach( trigger -> task.addTrigger( localize( trigger.copyDefinition() ) ) );
        task.setSeries( parts.getSeries() == null ? null : localize( parts.getSeries().copyDefinition() ) );
        parts.getJobs().forEach( job -> task.addJob( localize( job.copyDefinition() ) ) );
        parts.getResultActions().forEach( action -> task.addResultAction( localize( action.copyDefinition() ) ) );
        return task;
    }

    /**
     * @return whether the current user may use the template
     */
    default boolean isAvailable() {
        return true;
    }
}
