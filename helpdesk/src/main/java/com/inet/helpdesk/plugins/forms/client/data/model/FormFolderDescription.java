package com.inet.helpdesk.plugins.forms.client.data.model;

import com.inet.annotations.JsonData;
import com.inet.remote.gui.angular.usersorgroupsselection.UsersOrGroupsSelection;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The description that provides the data of a {@link FormFolder}.
 */
@JsonData
public class FormFolderDescription {

    private String id;

    private String name;

    private boolean hasSubFolders;

    private boolean hasForms;

    private UsersOrGroupsSelection sharings;

    private FormFolderDescription() {
    }

    public FormFolderDescription(String id, String name, boolean hasSubFolders, boolean hasForms, List<UsersOrGroupsSelection.SelectedMember> sharings) {
        this.id = id;
        this.name = name;
        this.hasSubFolders = hasSubFolders;
        this.hasForms = hasForms;
        this.sharings = new UsersOrGroupsSelection(sharings);
        // A null sharings list gives the preselection "private" and an empty list gives "custom".
        // Any other list sets no preselection here.
        if (sharings == null) {
            this.sharings.setPreselection("private");
        } else if (sharings.isEmpty()) {
            this.sharings.setPreselection("custom");
        }

    }

    /**
     * @return id of the folder
     * @see FormFolder#getId()
     */
    public String getId() {
        return id;
    }

    /**
     * @return the proper name of the folder
     * @see FormFolder#getName()
     */
    public String getName() {
        return name;
    }

    /**
     * @return the sharings of this folder (null: private, public without members: the all users group)
     * @see FormFolder#getSharings()
     */
    @Nullable
    public List<UsersOrGroupsSelection.SelectedMember> getSharings() {
        // A missing selection, as after the no-argument constructor, gives an empty list, not
        // null.
        if (sharings == null) {
            return List.of();
        }

        List<UsersOrGroupsSelection.SelectedMember> selectedMembers = sharings.getSelectedMembers() == null ?
                List.of() :
                sharings.getSelectedMembers();

        // Public with no members stands for the all-users group.
        if ("public".equals(sharings.getPreselection()) && selectedMembers.isEmpty()) {
            return List.of(new UsersOrGroupsSelection.SelectedMember(Type.group, UsersAndGroups.GROUPID_ALLUSERS));
        }
        // Private returns null even if members are selected. It is checked after the public case,
        // which applies only to empty members.
        if ("private".equals(sharings.getPreselection())) {
            return null;
        }
        return selectedMembers;
    }
}
