/*
 * JSON response holding the id of a created task and its overview. Both are set only by the
 * constructor and have no getters.
 */
package com.inet.helpdesk.plugins.quickticket.client.config.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.quickticket.taskplanner.TaskOverview;
import com.inet.id.GUID;

@JsonData
public class CreateTaskResponse {

    private GUID taskId;
    private TaskOverview task;

    /**
     * @noinspection unused
     */
    public CreateTaskResponse(GUID taskId, TaskOverview task){
        this.taskId = taskId;
        this.task = task;
    }
}
