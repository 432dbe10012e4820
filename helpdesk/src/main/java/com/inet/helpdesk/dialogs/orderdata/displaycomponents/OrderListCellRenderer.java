/*
 * Wraps another table cell renderer and changes only the background of the component it returns. A
 * selected cell in the bundle master row gets the look-and-feel color "MarkColor.color1". Other
 * selected cells keep the wrapped renderer's selection background, and unselected cells get the
 * table background.
 */
package com.inet.helpdesk.dialogs.orderdata.displaycomponents;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

public class OrderListCellRenderer implements TableCellRenderer {

    private TableCellRenderer genuineRenderer;

    private GeneralFormattingInformation generalInformations;

    public OrderListCellRenderer( GeneralFormattingInformation generalInformations ) {
        // The default wrapped renderer is the shared instance from the formatting information;
        // setGenuineRenderer can replace it.
        genuineRenderer = generalInformations.getDefaultTableCellRenderer();
        this.generalInformations = generalInformations;
    }

    public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column ) {
        Component cellRendererComponent =  genuineRenderer.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
        
        if( isSelected && generalInformations.isSpecialBackgroundRow( row ) )
        {
            cellRendererComponent.setBackground( UIManager.getColor( "MarkColor.color1" ) ); //$NON-NLS-1$
        }
        else if( !isSelected )
        {
            // The wrapped renderer returns the same component for many cells, so the background
            // must be reset here. Otherwise the mark color from an earlier cell would carry over
            // to unselected rows.
            cellRendererComponent.setBackground( table.getBackground() );
        }
        return cellRendererComponent;
    }

    /**
     * @param genuineRenderer the genuineRenderer to set
     */
    public void setGenuineRenderer( TableCellRenderer genuineRenderer ) {
        this.genuineRenderer = genuineRenderer;
    }

    /**
     * @return the genuineRenderer
     */
    public TableCellRenderer getGenuineRenderer() {
        return genuineRenderer;
    }

}
