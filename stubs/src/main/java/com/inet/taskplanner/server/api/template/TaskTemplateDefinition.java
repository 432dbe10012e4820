// Stand-in for the platform's task planner task template, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.template;

import com.inet.taskplanner.server.api.TaskDefinition;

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
     * @return whether the current user may use the template
     */
    default boolean isAvailable() {
        return true;
    }
}
