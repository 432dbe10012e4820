package com.inet.helpdesk.usersearch;

import com.inet.helpdesk.shared.search.rpc.UserListEntry;
import com.inet.helpdesk.shared.search.rpc.UserListEntry2;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractListModel;

/**
 * Simple list model which is used to exchange contents in the user search list.
 */
public class FastListModel extends AbstractListModel {

    /** Internal list with the elements which this list is supposed to display */
    private List<UserListEntry2> internalModel = new ArrayList<UserListEntry2>();

    /**
     * Parameterised constructor which fills a <em>&quot;Searching&quot;</em> caption
     * into the list once. The caption gets overwritten when a new model is set.
     *
     * @param bundle ResourceBundle for translations
     */
    public FastListModel(ResourceBundle bundle) {
        // Placeholder entry of type Information showing the translated "Searching" caption in
        // bold. The bundle must contain the key "Searching", or getString throws
        // MissingResourceException.
        internalModel.add(new UserListEntry2(null, "", "<b>" + bundle.getString("Searching") + "</b>", "",
                                             UserListEntry.UserListEntryType.Information));
    }

    @Override
    public Object getElementAt(int index) {
        return internalModel.get(index);
    }

    @Override
    public int getSize() {
        return internalModel.size();
    }

    /**
     * Replace {@link #internalModel} with given input
     * and trigger a redrawal of the list.
     *
     * @param model the new list entries
     */
    void setNewModel(List<UserListEntry2> model) {
        // The given list is used directly, not copied. Later changes to it reach this model
        // without any event.
        internalModel = model;
        // getSize already reads the new list here, so the event covers the new size.
        fireContentsChanged(this, 0, getSize());
    }

    /**
     * @return <code>true</code>, if the list contains no elements
     */
    boolean isEmpty() {
        // Never true after construction, because of the placeholder entry.
        return internalModel.size() == 0;
    }
}
