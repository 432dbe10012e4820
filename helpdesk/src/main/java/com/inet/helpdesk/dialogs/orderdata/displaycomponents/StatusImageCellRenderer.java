/*
 * Draws the status column as an icon only: the StatusModel's image name is looked up in the
 * configured provider, then passed through each status image modifier together with the row's
 * ticket from the TicketTableModel before it is set. For copying, the cell gives the numeric
 * status id.
 */
package com.inet.helpdesk.dialogs.orderdata.displaycomponents;

import com.inet.helpdesk.components.table.CopyStringRenderer;
import com.inet.helpdesk.core.StatusImageModifier;
import com.inet.helpdesk.core.model.StatusModel;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.core.provider.HelpdeskConfigurationProvider;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.TicketTableModel;
import com.inet.looks.common.PlasticTableCellRenderer;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JTable;

/**
 * Renderer for the status column
 */
public class StatusImageCellRenderer extends PlasticTableCellRenderer implements CopyStringRenderer {

    private List<StatusImageModifier> imageModifiers = new ArrayList<StatusImageModifier>();
    private HelpdeskConfigurationProvider imageProvider;

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.looks.common.PlasticTableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean,
     * int, int)
     */
    @Override
    public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column ) {
        // Prepares colours and focus with a null value; the real value is used only for the icon
        // below.
        super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
        // Without a provider the icon is left untouched and the renderer returns as prepared
        // above.
        if (imageProvider != null) {
            if (value == null) {
                setIcon(null);
                return super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
            }
            String imageName = ((StatusModel)value).getImageName();
            Icon icon = imageProvider.getImage(imageName);
            TicketTableModel tableModel = (TicketTableModel)table.getModel();

            TicketViewModel ticket = tableModel.getTicketAtRow(row);
            // Modifiers chain in list order: with two, the second receives the icon already
            // changed by the first, and the last result is shown.
            for( int i = 0; i < imageModifiers.size(); i++ ) {
                icon = imageModifiers.get(i).getStatusOverlayImage(ticket, icon);
            }
            setIcon(icon);
        }
        return this;
    }

    /**
     * Set image modifier list for updating the status icon
     * 
     * @param imageModifiers the modifiers, must not be null
     */
    public void setImageModifier( List<StatusImageModifier> imageModifiers ) {
        if (imageModifiers == null) {
            throw new IllegalArgumentException("null values not supported");
        }
        this.imageModifiers = imageModifiers;
    }

    /**
     * @param imageProvider the imageProvider to set
     */
    public void setImageProvider( HelpdeskConfigurationProvider imageProvider ) {
        this.imageProvider = imageProvider;
    }

    /**
     * Left empty, so a value the base renderer passes in never becomes cell text.
     */
    protected void setValue( Object value ) {
    }

    public String getSimpleFormattedValue( Object value ) {
        if (value == null) {
            throw new IllegalArgumentException("Null value for status is not allowed");
        }
        // A status id of 7 copies as "7"; a null value throws rather than giving empty text.
        return String.valueOf(((StatusModel)value).getStatusId());
    }
}
