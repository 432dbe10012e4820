/*
 * A column model in which setEnabled(false) blocks every move, and in which no column may be moved
 * onto the position of a fixed ExtendedTableColumn. After each move that is allowed, every
 * column's stored index is reset to its position. Every column must be an ExtendedTableColumn.
 */
package com.inet.helpdesk.components.table;

import javax.swing.table.DefaultTableColumnModel;

/***************************************************************************************************
 * Ein TableColumnModel, das kein Verschieben einzelner Spalten zulässt.
 */
public class MoveControlTableColumnModel extends DefaultTableColumnModel
{
    private static final long serialVersionUID = 1L;

    private boolean isEnabled = true;

    public void moveColumn( int columnIndex, int newIndex )
    {
        if( !isEnabled )
            return;
        // The range check keeps elementAt valid; other requests go straight to the superclass.
        if( columnIndex != newIndex && columnIndex > -1 && newIndex > -1
            && columnIndex < getColumnCount() && newIndex < getColumnCount() )
        {
            ExtendedTableColumn aColumn = (ExtendedTableColumn)tableColumns.elementAt( newIndex );
            if( aColumn.getFixed() )
                return;
        }
        super.moveColumn( columnIndex, newIndex );
        // Setze Column Indices neu
        for( int i = 0; i < tableColumns.size(); i++ )
        {
            // Keeps each column's stored index equal to its current position, starting at 0.
            ExtendedTableColumn aColumn = (ExtendedTableColumn)tableColumns.elementAt( i );
            aColumn.setColumnIndex( i );
        }
    }

    public void setEnabled( boolean b )
    {
        isEnabled = b;
    }

} // MoveControlTableColumnModel
