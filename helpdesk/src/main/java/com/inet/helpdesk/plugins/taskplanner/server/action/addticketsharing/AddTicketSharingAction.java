package com.inet.helpdesk.plugins.taskplanner.server.action.addticketsharing;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketManipulator;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.WithAdditionalReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.tickets.additionalaccess.TicketAdditionalAccessValue;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholderUtils;
import com.inet.helpdesk.plugins.taskplanner.server.HDTaskPlannerUtils;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.error.TaskPlannerCodes;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.usersandgroups.api.Hash;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Task action that adds or updates additional ticket access permissions (read or write) for one or more tickets.
 * <p>
 * Receivers are specified as a JSON structure with {@code user} and {@code group} lists of GUIDs. The action determines
 * the appropriate {@code Hash} and updates the ticket's additional access data accordingly.
 * </p>
 */
public class AddTicketSharingAction extends ResultAction {
    /**
     * Parsed once in the constructor from the raw ticket ID text, which may contain placeholders.
     */
    private final List<Integer> ticketIds;
    private final String accessType; // "read" or "write"
    private final String receiverJson; // JSON: {user:[guidStr,...],group:[guidStr,...]}
    private final GUID taskID;

    /**
     * Creates a new instance of the AddTicketSharingAction.
     *
     * @param ticketIds the ticket IDs as raw string
     * @param accessType the access type to grant, either "read" or "write"
     * @param receiver the receiver specification as JSON string
     * @param taskID the task identifier recorded with the ticket changes
     */
    public AddTicketSharingAction(String ticketIds, String accessType, String receiver, @Nullable GUID taskID) {
        this.ticketIds = HDPlaceholderUtils.getTicketIds(ticketIds);
        this.accessType = accessType;
        this.receiverJson = receiver;
        this.taskID = taskID;
    }

    protected void handle(List<JobResultContainer> allResults) throws TaskExecutionException {
        setProgress(0);
        List<Exception> es = new ArrayList<>();
        for (Integer ticketId : ticketIds) {
            // Each ticket gets its own scope, so the task ID is recorded with that ticket's change
            // and released before the next ticket.
            try (WithAdditionalReaStepData reaStep = WithAdditionalReaStepData.create(ReaStepVO.FIELD_TASKPLANNER_TASKID, taskID)) {
                MutableTicketData data = new MutableTicketData();
                TicketAdditionalAccessValue value = new TicketAdditionalAccessValue();

                Map<String, List<String>> receivers;
                try {
                    // The receiver JSON is parsed again for every ticket. A parse error is
                    // recorded for this ticket by the outer catch, and the loop moves on to the
                    // next ticket.
                    receivers = (Map<String, List<String>>) (Map) new Json().fromJson(receiverJson, new JsonParameterizedType(HashMap.class, new Type[]{String.class, ArrayList.class}));
                } catch (JsonException e) {
                    throw new TaskExecutionException(e, TaskPlannerCodes.GenericExecutionError);
                }

                // users
                if (receivers.get("user") != null) {
                    for (String userIdStr : receivers.get("user")) {
                        // A malformed GUID string throws here, and this ticket is not updated.
                        GUID userId = GUID.valueOf(userIdStr);
                        Hash hash = Hash.forUser(userId);
                        // Any accessType other than exactly "write", including null, grants read
                        // access.
                        if ("write".equals(accessType)) {
                            value.setWriteAccessFor(hash);
                        } else {
                            value.setReadAccessFor(hash);
                        }
                    }
                }

                // groups
                if (receivers.get("group") != null) {
                    for (String groupIdStr : receivers.get("group")) {
                        GUID groupId = GUID.valueOf(groupIdStr);
                        Hash hash = Hash.forGroup(groupId);
                        if ("write".equals(accessType)) {
                            value.setWriteAccessFor(hash);
                        } else {
                            value.setReadAccessFor(hash);
                        }
                    }
                }

                data.put("additionalticketaccess", value);
                TicketManipulator tm = TicketManager.getManipulator();
                tm.updateTicketData(ticketId, data);
            } catch (Exception e) {
                // Failures are collected instead of thrown, so the remaining tickets are still
                // processed. They are combined and thrown after the loop.
                es.add(new TaskExecutionException(e, TaskPlannerCodes.GenericExecutionError));
            }
        }
        if (es.size() > 0) throw HDTaskPlannerUtils.combinedException(es);
        // Progress reaches 100 only when every ticket succeeded.
        setProgress(100);
    }

}
