/*
 * Builds the field value for an account's allowed actions. The raw value is the JSON of the
 * directly selected action ids, and the actions are also grouped into named item groups for
 * display. createModelList always produces a general group first. When showSupporterActions is
 * set, it adds supporter, supporter organisation and fields groups in that order. The constructor
 * splits this list into generalGroup and actionGroups. Each item records whether its action is
 * selected directly and whether it is inherited from a role. Ids the ActionManager does not return
 * are left out, and every group is sorted by display name.
 */
package com.inet.helpdesk.usersandgroups.ui.fields.values;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Container for a list of all actions where each action is checked if it is 
 * set/unset by the user account or its roles 
 */
@JsonData
public class AllowedActionsFieldValue extends FieldValue
{
    /**
     * Holds every group after the first. It is a subList view of the list built by
     * createModelList, and it is empty when supporter actions are hidden.
     */
    private List<AllowedActionsItemGroup> actionGroups;

    /**
     * Always the first group that createModelList adds.
     */
    private AllowedActionsItemGroup generalGroup;

    /**
     * @param selectedActions the actions which are selected by the user account itself
     * @param inheritActions the actions which are inherited from at least one role
     * @param showSupporterActions - true when the extended actions should be shown
     */
    public AllowedActionsFieldValue( Set<Integer> selectedActions, Set<Integer> inheritActions, boolean showSupporterActions )
    {
        // The selected ids serialized as JSON become the base field value, separate from the
        // grouped model.
        super( new Json().toJson( selectedActions ) );
        List<AllowedActionsItemGroup> modelList = createModelList( selectedActions, inheritActions, showSupporterActions );
        // Index 0 always exists because createModelList adds the general group before anything
        // else.
        generalGroup = modelList.get( 0 );
        // subList returns a view backed by modelList, not a copy.
        actionGroups = modelList.subList( 1, modelList.size() );
    }

    /**
     * @param selectedActions the actions which are selected by the user account
     * @param inheritActions the actions which are inherited from at least one role
     * @param showSupporterActions - true when the extended actions should be shown
     * @return all actions where each action is checked if it is set/unset by the user account or its roles
     */
    public static List<AllowedActionsItemGroup> createModelList( Set<Integer> selectedActions, Set<Integer> inheritActions, boolean showSupporterActions )
    {
        List<AllowedActionsItemGroup> result = new ArrayList<>();

        // Each group is added to result before it is filled. The order of the result is therefore
        // fixed by the add calls, while the order within a group comes only from the sort at its
        // end.
        List<AllowedActionsItem> allgemein = new ArrayList<>();
        result.add( new AllowedActionsItemGroup( allgemein, HDFieldDisplayNameProvider.MSG
            .getMsg( "usersandgroupsmanager.fieldPanelDefinition.actions.group.general" ) ) );
        // The order of these calls does not matter, because sort reorders the group by name
        // afterwards.
        addItemIfPresent( allgemein, 4, selectedActions, inheritActions );
        addItemIfPresent( allgemein, -12, selectedActions, inheritActions );
        addItemIfPresent( allgemein, 2, selectedActions, inheritActions );
        addItemIfPresent( allgemein, 7, selectedActions, inheritActions );
        addItemIfPresent( allgemein, -2, selectedActions, inheritActions );
        addItemIfPresent( allgemein, -6, selectedActions, inheritActions );
        addItemIfPresent( allgemein, -39, selectedActions, inheritActions );
        sort( allgemein );

        if (showSupporterActions) {
            List<AllowedActionsItem> supporter = new ArrayList<>();
            result.add( new AllowedActionsItemGroup( supporter, HDFieldDisplayNameProvider.MSG
                .getMsg( "usersandgroupsmanager.fieldPanelDefinition.actions.group.supporter" ) ) );
            addItemIfPresent( supporter, 1, selectedActions, inheritActions );
            addItemIfPresent( supporter, -7, selectedActions, inheritActions );
            addItemIfPresent( supporter, -3, selectedActions, inheritActions );
            addItemIfPresent( supporter, 10, selectedActions, inheritActions );
            addItemIfPresent( supporter, -25, selectedActions, inheritActions );
            addItemIfPresent( supporter, 5, selectedActions, inheritActions );
            addItemIfPresent( supporter, 8, selectedActions, inheritActions );
            addItemIfPresent( supporter, -22, selectedActions, inheritActions );

            // Adds every remaining action whose id is below -39, above 10 or exactly 9, skipping
            // those with bit 4 set in getSpecial(). For example, id 15 without that bit lands
            // here, while id -5 does not. No id in the fixed lists of any group meets this range
            // test, so the loop adds no id twice.
            List<ActionVO> all = ActionManager.getInstance().getAll( true );
            for( ActionVO actionVO : all ) {
                if ((actionVO.getSpecial() & 4) > 0) {
                    continue;
                } else if (actionVO.getId() < -39 || actionVO.getId() > 10 || actionVO.getId() == 9) {
                    addItemIfPresent( supporter, actionVO.getId(), selectedActions, inheritActions );
                }
            }
            sort( supporter );

            List<AllowedActionsItem> supporter_organisation = new ArrayList<>();
            result.add( new AllowedActionsItemGroup( supporter_organisation,
                HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.actions.group.supporter_organization" ) ) );
            // These ids go only to the organisation group. An unknown id simply leaves the group
            // shorter.
            addItemIfPresent( supporter_organisation, -1, selectedActions, inheritActions );
            addItemIfPresent( supporter_organisation, -13, selectedActions, inheritActions );
            addItemIfPresent( supporter_organisation, -19, selectedActions, inheritActions );
            addItemIfPresent( supporter_organisation, -34, selectedActions, inheritActions );
            addItemIfPresent( supporter_organisation, -33, selectedActions, inheritActions );
            addItemIfPresent( supporter_organisation, -35, selectedActions, inheritActions );
            addItemIfPresent( supporter_organisation, -37, selectedActions, inheritActions );
            addItemIfPresent( supporter_organisation, -38, selectedActions, inheritActions );
            sort( supporter_organisation );

            // The fields group is built only when supporter actions are shown, like the two groups
            // before it.
            List<AllowedActionsItem> felder = new ArrayList<>();
            result.add( new AllowedActionsItemGroup( felder, HDFieldDisplayNameProvider.MSG
                .getMsg( "usersandgroupsmanager.fieldPanelDefinition.actions.group.fields" ) ) );
            addItemIfPresent( felder, -31, selectedActions, inheritActions );
            addItemIfPresent( felder, -30, selectedActions, inheritActions );
            addItemIfPresent( felder, -29, selectedActions, inheritActions );
            addItemIfPresent( felder, -26, selectedActions, inheritActions );
            addItemIfPresent( felder, -28, selectedActions, inheritActions );
            addItemIfPresent( felder, -27, selectedActions, inheritActions );
            addItemIfPresent( felder, 3, selectedActions, inheritActions );
            addItemIfPresent( felder, -10, selectedActions, inheritActions );
            addItemIfPresent( felder, -17, selectedActions, inheritActions );
            addItemIfPresent( felder, -15, selectedActions, inheritActions );
            sort( felder );
        }

        return result;
    }

    /**
     * Skips an action id silently when the manager returns null for it. Both sets must be
     * non-null, because contains is called on them for every present action.
     */
    private static void addItemIfPresent( List<AllowedActionsItem> list, int actionId, Set<Integer> selectedActions, Set<Integer> inheritActions )
    {
        ActionManager manager = ActionManager.getInstance();
        ActionVO actionVO = manager.get( actionId );
        if (actionVO != null) {
            AllowedActionsItem allowedActionsItem = new AllowedActionsItem( actionVO, selectedActions.contains( actionId ), inheritActions.contains( actionId ) );
            list.add( allowedActionsItem );
        }
    }

    private static void sort( List<AllowedActionsItem> group )
    {
        // Sorts by display name using String.compareTo, which is case-sensitive, so uppercase
        // names sort before lowercase ones. Collections.sort is stable, so equal names keep their
        // insertion order.
        Collections.sort( group, ( item1, item2 ) -> item1.getName().compareTo( item2.getName() ) );
    }
}
