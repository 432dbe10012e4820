package com.inet.helpdesk.dialogs.orderdata.displaycomponents;

import com.inet.helpdesk.components.table.CopyStringRenderer;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.dialogs.orderdata.model.TicketProcessingModelImpl;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderDataTableModel;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.looks.common.PlasticTableCellRenderer;

import inet.HelpDeskClient;

import java.awt.Component;
import java.text.Format;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;

/**
 * This class may be used to draw a small triangle into the corner
 * of a annotated order.
 * 
 */
public class OrderNumberCellRenderer extends PlasticTableCellRenderer implements CopyStringRenderer {

    /**
     * icon to be displayed in the corner to mark the
     * displayed order as annotated.
     */
    private Icon annotationMarker;
    
    /**
     * A shared format from HelpDeskClient. getSimpleFormattedValue uses it for both the displayed
     * and the copied text.
     */
    private Format numberFormat = HelpDeskClient.getFormatInstance( 12 );

    /**
     * make annotation marker icon and set the alignment.
     */
    public OrderNumberCellRenderer() {

		annotationMarker = ResourceCache.getResourceImage("ecke.gif"); //$NON-NLS-1$

        // The icon sits left of the right-aligned number with no gap, so the annotation marker
        // stays at the cell's edge.
        super.setHorizontalTextPosition( SwingConstants.LEFT );
        super.setHorizontalAlignment( SwingConstants.RIGHT );
        super.setIconTextGap( 0 );
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
     */
    public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column ) {
        // Formatting before delegating makes the displayed text identical to the copy string.
        value = getSimpleFormattedValue( value );
        super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );

        // defines icon, which is drawn for the current order entry
        Icon iconToDisplay = null;
        String tooltipText = null;

        // The table model must be an OrderDataTableModel, or the cast fails.
        OrderDataTableModel tableModel = (OrderDataTableModel)table.getModel();
        TicketProcessingModelImpl ticket = tableModel.getTicketAtRow( row );
        if( ticket == null )
        {
            return this;
        }

        tooltipText = ticket.getData().getAnnotation();

        // Only a non-empty annotation gets the marker. An empty one produces neither icon nor
        // tooltip.
        if( tooltipText != null && tooltipText.length() > 0 )
        {
            iconToDisplay = annotationMarker;

            // Single-line annotations stay plain tooltip text. Only multi-line ones are wrapped in
            // HTML.
            if( tooltipText.indexOf( '\n' ) > -1 )
            {
                // multi-line annotations are shown as HTML tooltip
                StringBuilder buf = new StringBuilder( "<html>" ); //$NON-NLS-1$

                // eliminate any characters that may be interpreted as HTML code.
                UtilFunctions.convertNonHtmlSigns( tooltipText, buf );

                // append finishing tag
                buf.append( "</html>" ); //$NON-NLS-1$

                tooltipText = buf.toString();
            }
        }
        else if( tooltipText != null )
        {
            // An empty annotation becomes null, so the cell has no tooltip.
            tooltipText = null;
        }

        setIcon( iconToDisplay );
        setToolTipText( tooltipText );

        return this;
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.components.table.CopyStringRenderer#getSimpleFormattedValue(java.lang.Object)
     */
    public String getSimpleFormattedValue( Object value ) {
        if( value != null )
        {
            // A null value renders and copies as an empty string.
            return numberFormat.format( value );
        }
        return ""; //$NON-NLS-1$
    }
	
}
