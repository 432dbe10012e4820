package com.inet.helpdesk.core.control;

import com.inet.helpdesk.core.model.User;
import com.inet.helpdesk.shared.search.rpc.UserListFilterCondition;

import java.util.List;

import javax.swing.JComponent;

/** interface to open dialogs in a parent component.
 *
 *
 */
public interface DialogOpener {

    /**
     * Opens a dialog over parent to choose several users, limited by filter, and returns the
     * chosen users.
     */
    public List<User> openMultiUserDialog(JComponent parent, List<User> oUser, UserListFilterCondition filter);

}
