package com.inet.helpdesk.components.editablelist;

import java.util.Comparator;

import javax.swing.ListModel;

/**
 * A list model whose entries a {@link JListMutable} can edit, add, remove and sort.
 */
public interface MutableListModel extends ListModel {

    /**
     * @param anObject an entry
     * @return its index, or -1
     */
    int getIndexOf( Object anObject );

    /**
     * @param index an index
     * @return the entry at the index
     */
    Object get( int index );

    /**
     * @param index an index
     * @return whether the entry at the index can be edited
     */
    boolean isCellEditable( int index );

    /**
     * @param value the new value
     * @param index the index of the entry
     * @return whether the value was taken
     */
    boolean setValueAt( Object value, int index );

    /**
     * @param anObject the entry to append
     */
    void addElement( Object anObject );

    /**
     * @param index the index of the entry to remove
     * @return the removed entry
     */
    Object remove( int index );

    /**
     * @param comper the order of the entries
     */
    void sort( Comparator<Object> comper );
}
