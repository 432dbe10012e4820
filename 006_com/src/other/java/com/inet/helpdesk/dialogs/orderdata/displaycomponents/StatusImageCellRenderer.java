package com.inet.helpdesk.dialogs.orderdata.displaycomponents;

import com.inet.helpdesk.components.table.CopyStringRenderer;
import com.inet.helpdesk.core.StatusImageModifier;
import com.inet.helpdesk.core.model.StatusModel;
import com.inet.helpdesk.core.provider.HelpdeskConfigurationProvider;
import com.inet.helpdesk.dialogs.orderdata.model.TicketProcessingModelImpl;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.TicketTableModel;
import com.inet.looks.common.PlasticTableCellRenderer;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JTable;

/**
 * This renderer is responsible for drawing the status icon of a ticket and
 * applying optional overlay image modifiers if defined via {@link #setImageModifier(List)}. On
 * default no modifiers are defined.
 * 
 */
public class StatusImageCellRenderer extends PlasticTableCellRenderer implements CopyStringRenderer {

    private HelpdeskConfigurationProvider imageProvider;
    private List<StatusImageModifier> imageModifiers = new ArrayList<StatusImageModifier>();

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // Passes null as the value because setValue ignores it; the call only sets up selection
        // and focus colors.
        super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
        // do the call first for the correct background color
        if (imageProvider != null) {
            // A null status returns the renderer without an icon.
            if (value == null) {
                setIcon(null);
                return this;
            }
            String imageName = ((StatusModel)value).getImageName();
            Icon icon = imageProvider.getImage(imageName);
            // The table model must be a TicketTableModel, otherwise the cast throws.
            TicketTableModel tableModel= (TicketTableModel) table.getModel();
            TicketProcessingModelImpl ticket = tableModel.getTicketAtRow(row);
            // Modifiers run in list order, and each one receives the icon returned by the previous
            // one.
            for (int i = 0; i < imageModifiers.size(); i++) {
                icon = imageModifiers.get(i).getStatusOverlayImage(ticket, icon);
            }
            setIcon(icon);
        }
        return this;
    }
    
    /**
     * Sets the modifier that can add an image to the status image.
     * 
     * @param imageModifiers the modifiers
     */
    public void setImageModifier(List<StatusImageModifier> imageModifiers) {
        // need at least empty list
        if (imageModifiers == null) {
            // Rejecting null keeps the modifier loop from dereferencing it. Pass an empty list
            // when there are no modifiers.
            throw new IllegalArgumentException("null values not supported");
        }
        this.imageModifiers = imageModifiers;
    }
    
    /**
     * Sets the provider for loading image resources.
     * 
     * @param imageProvider the provider
     */
    public void setImageProvider(HelpdeskConfigurationProvider imageProvider) {
        this.imageProvider = imageProvider;
    }
    
    /** (non-Javadoc)
     * @see javax.swing.table.DefaultTableCellRenderer#setValue(java.lang.Object)
     */
    @Override
    protected void setValue(Object value) {
        // keep icon
    }
    
    /** (non-Javadoc)
     * @see com.inet.helpdesk.components.table.CopyStringRenderer#getSimpleFormattedValue(java.lang.Object)
     */
    @Override
    public String getSimpleFormattedValue(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("Null value for status is not allowed");
        }
        // Copied text is the numeric status id, not the image.
        return String.valueOf(((StatusModel)value).getStatusId());
    }


}
