package com.inet.helpdesk.usersandgroups.ui.fields.values;

import java.util.List;

import com.inet.annotations.JsonData;

/**
 * A group of actions, e.g. the general ones, in the panel of the allowed actions.
 */
@JsonData
public class AllowedActionsItemGroup {

    private List<AllowedActionsItem> items;

    private String                   name;

    /**
     * @param items the actions of the group; the list is kept, not copied
     * @param name the display name of the group
     */
    public AllowedActionsItemGroup( List<AllowedActionsItem> items, String name ) {
        this.items = items;
        this.name = name;
    }

    /**
     * @return the actions of the group
     */
    public List<AllowedActionsItem> getItems() {
        return items;
    }

    /**
     * @return the display name of the group
     */
    public String getName() {
        return name;
    }
}
