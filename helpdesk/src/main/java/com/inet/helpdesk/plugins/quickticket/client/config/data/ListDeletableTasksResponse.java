/*
 * JSON response with three String-keyed maps: integers for deleted and corrupted tasks, and names
 * for deleted tasks. The constructor stores the given maps as they are, without copying them.
 */
package com.inet.helpdesk.plugins.quickticket.client.config.data;

import com.inet.annotations.JsonData;

import java.util.Map;

@JsonData
public class ListDeletableTasksResponse {

    private Map<String, Integer> deletedTasks;
    private Map<String, Integer> corruptedTasks;
    Map<String, String> deletedTaskNames;

    public ListDeletableTasksResponse(Map<String, Integer> deletedTasks, Map<String, Integer> corruptedTasks, Map<String, String> deletedTaskNames) {
        this.deletedTasks = deletedTasks;
        this.corruptedTasks = corruptedTasks;
        this.deletedTaskNames = deletedTaskNames;
    }
}
