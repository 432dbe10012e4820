package com.inet.helpdesk.dialogs.userselection;

import com.inet.helpdesk.core.model.ModelObject;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;

/**
 * One entry for a pickpanel list model. Such a list contains an object and a
 * display name, since some "selectable" objects give a different name than they
 * themself displayed (like user names, or units).
 */
public class ListModelEntry {

    /**
     * The display string of this entry.
     */
    private String displayString;
    /**
     * The object and entry are related to.
     */
    private ModelObject obj;

    /**
     * Creates a new entry.
     *
     * @param entry the entry to create one for.
     */
    public ListModelEntry(ModelObject entry) {
        obj = entry;
    }

    /**
     * Sets the display string.
     *
     * @param display the text to show instead of the object's name
     */
    public void setDisplayString(String display) {
        displayString  = display;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // A display string set through setDisplayString takes precedence. While it is null, the
        // wrapped object's own name is shown, so the object must be non-null by the time the entry
        // is rendered.
        return displayString != null ? displayString : obj.getName();
    }

    /**
     *
     * @return the user correlated to this entry.
     */
    public UserModel getUser() {
        // Returns null instead of throwing when the entry wraps a non-user object such as a unit.
        return (obj instanceof UserModel) ? (UserModel)obj:null;
    }

    /**
     * @return the model object of this entry.
     */
    public ModelObject getModelObject() {
        return obj;
    }

}
