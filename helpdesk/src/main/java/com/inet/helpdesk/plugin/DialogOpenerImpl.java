/*
 * Opens a multi-user selection dialog for the client and returns the users picked in it, and
 * subclasses can swap the dialog by overriding createSelectionDialog.
 */
package com.inet.helpdesk.plugin;

import com.inet.helpdesk.core.control.DialogOpener;
import com.inet.helpdesk.core.model.User;
import com.inet.helpdesk.dialogs.subdlgs.MultiUserSelection;
import com.inet.helpdesk.shared.search.rpc.UserListFilterCondition;

import inet.HelpDeskClient;

import java.util.List;

import javax.swing.JComponent;

/**
 * Implementation of a dialog opener.
 *
 */
public class DialogOpenerImpl implements DialogOpener {

    /**
     * Given to every selection dialog this opener creates.
     */
    private HelpDeskClient client;

    /**
     * Create the dialog opener instance.
     * @param instance the client
     */
    public DialogOpenerImpl( HelpDeskClient instance) {
        client = instance;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<User> openMultiUserDialog( JComponent owner, List<User> preChosen, UserListFilterCondition filterCondition ) {
        // A new dialog is created on each call, so no selection state is kept between calls.
        MultiUserSelection selectionDialog = createSelectionDialog();
        selectionDialog.showUsersDialog( owner, preChosen, filterCondition );
        // Read only after showUsersDialog has returned, so the selection comes from this call's
        // dialog.
        return selectionDialog.getSelectedUsers();
    }

    /**
     * Return the dialog.
     * 
     * @return the dialog
     */
    protected MultiUserSelection createSelectionDialog() {
        return new MultiUserSelection( client );
    }

}
