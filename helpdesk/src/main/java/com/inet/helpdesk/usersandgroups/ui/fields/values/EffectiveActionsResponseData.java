package com.inet.helpdesk.usersandgroups.ui.fields.values;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.inet.annotations.JsonData;

/**
 * The effective allowed actions of a user: all actions in their groups, and for each action id that the user may
 * apply where it comes from.
 */
@JsonData
public class EffectiveActionsResponseData {

    private List<AllowedActionsItemGroup>                     allActions;

    private HashMap<Integer, ArrayList<EffectiveActionSource>> effectiveActions;

    /**
     * @param allActions all actions in their groups
     * @param effectiveActions the sources of each allowed action by action id
     */
    public EffectiveActionsResponseData( List<AllowedActionsItemGroup> allActions, HashMap<Integer, ArrayList<EffectiveActionSource>> effectiveActions ) {
        this.allActions = allActions;
        this.effectiveActions = effectiveActions;
    }
}
