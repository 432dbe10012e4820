package com.inet.helpdesk.core.components;

import javax.swing.AbstractListModel;

/**
 * Make it simpler to notify a list model of a changed element
 */
public abstract class UpdateableListModel
    extends AbstractListModel {

    /**
     * Public wrappers around the protected fire methods, with this model as the event source.
     */
    public void intervalRemoved( int index0, int index1 ) {
        fireIntervalRemoved( this, index0, index1 );
    }

    public void intervalAdded( int index0, int index1 ) {
        fireIntervalAdded( this, index0, index1 );
    }

    public void contentsChanged( int index0, int index1 ) {
        fireContentsChanged( this, index0, index1 );
    }
}
