// Stand-in for the platform's users-or-groups selection, written from the program's calls; not the maker's code.
package com.inet.remote.gui.angular.usersorgroupsselection;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.ui.Type;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A selection of users and groups, as the browser's selection dialog sends and shows it.
 */
public class UsersOrGroupsSelection {

    private List<SelectedMember> selectedMembers;
    private String preselection;

    /**
     * For JSON.
     */
    public UsersOrGroupsSelection() {
        this.selectedMembers = new ArrayList<>();
    }

    /**
     * @param selectedMembers the selected users and groups, may be null
     */
    public UsersOrGroupsSelection( List<SelectedMember> selectedMembers ) {
        this.selectedMembers = selectedMembers == null ? new ArrayList<>() : new ArrayList<>( selectedMembers );
    }

    /**
     * @return the selected users and groups
     */
    public List<SelectedMember> getSelectedMembers() {
        return selectedMembers;
    }

    /**
     * @param preselection the choice the dialog shows first, for example "public", "private" or "custom"
     */
    public void setPreselection( String preselection ) {
        this.preselection = preselection;
    }

    /**
     * @return the choice the dialog shows first, or null
     */
    public String getPreselection() {
        return preselection;
    }

    /**
     * One selected user or group.
     */
    public static class SelectedMember {

        private Type type;
        private GUID id;

        /**
         * For JSON.
         */
        public SelectedMember() {
        }

        /**
         * @param type user or group
         * @param id the ID of the user or group
         */
        public SelectedMember( Type type, GUID id ) {
            this.type = type;
            this.id = id;
        }

        /**
         * @return user or group
         */
        public Type getType() {
            return type;
        }

        /**
         * @return the ID of the user or group
         */
        public GUID getId() {
            return id;
        }

        @Override
        public boolean equals( Object obj ) {
            if( !(obj instanceof SelectedMember) ) {
                return false;
            }
            SelectedMember other = (SelectedMember)obj;
            return type == other.type && Objects.equals( id, other.id );
        }

        @Override
        public int hashCode() {
            return Objects.hash( type, id );
        }
    }
}
