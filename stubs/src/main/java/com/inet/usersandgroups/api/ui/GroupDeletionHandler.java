// Stand-in for the platform's handler of a group deletion, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.ui;

import java.util.HashMap;

import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

/**
 * Deletes the groups of one type in its own way; plugins register it.
 */
public interface GroupDeletionHandler {

    /**
     * Thrown if the group can not be deleted as asked; the message is shown to the user.
     */
    class DeletionConflictException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        /**
         * @param message the message for the user
         */
        public DeletionConflictException( String message ) {
            super( message );
        }
    }

    /**
     * @return the group type it handles
     */
    GroupType getGroupType();

    /**
     * @param group the group
     * @param data the data of the request
     */
    void performDeletion( UserGroupInfo group, HashMap<String, String> data );
}
