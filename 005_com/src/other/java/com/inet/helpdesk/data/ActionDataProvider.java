package com.inet.helpdesk.data;

import com.inet.helpdesk.core.model.ticket.Action;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This class manages the access to the datastorage for an {@link Action}.
 */
public class ActionDataProvider {
    // IDs of the actions whose target states count as unseen
    private static final Set<Integer> UNSEEN_ACTIONS = new HashSet<Integer>() {
        {
            // These ids are matched against ActionVO.getId(), not against status ids.
            add(5);
            add(-9);
            add(-12);
            add(8);
        }
    };

    private ActionDataProvider() {
    }

    private static Action toAction(ActionVO vo) {
        // An id with no action yields null.
        return vo != null
                ? new Action(vo.getId(), vo.getDisplayValue(), vo.getStatusID(), vo.isHidden(), vo.isInternal(),
                vo.isDeleted(), vo.getSpecial())
                : null;
    }

    /**
     * Delivers the action with the given ID
     *
     * @param aktID The ID of the wanted action
     * @return The action with the given ID
     */
    public static Action getAction(int aktID) {
        return toAction(ActionManager.getInstance().get(aktID));
    }

    /**
     * Delivers all available Actions as ArrayList
     *
     * @return Returns all Actions as ArrayList
     */
    public static ArrayList<Action> getAllActions() {
        // Passes false to getAll, while getUnseenStates passes true.
        return new ArrayList<>(ActionManager.getInstance().getAll(false).stream().map(
                ActionDataProvider::toAction).collect(Collectors.toList()));
    }

    public static int[] getUnseenStates() {
        // Several listed actions may lead to the same status, so distinct keeps each status id
        // once. Ids missing from the manager add nothing.
        return ActionManager.getInstance().getAll(true).stream().filter(
                a -> UNSEEN_ACTIONS.contains(a.getId())).mapToInt(a -> a.getStatusID()).distinct().toArray();
    }
}
