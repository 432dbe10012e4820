package com.inet.helpdesk.components.auftrag;

import java.awt.Component;

import javax.swing.JTable;

import com.inet.helpdesk.components.table.CopyStringRenderer;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.provider.HelpdeskConfigurationProvider;
import com.inet.looks.common.PlasticTableCellRenderer;

/**
 * Shows the action of a processing step by the image of its resulting status, with the action's name as tool
 * tip. Copying the cell yields the action's name.
 */
public class HelpdeskActionRenderer extends PlasticTableCellRenderer implements CopyStringRenderer {

    private static final long serialVersionUID = 1L;

    private HelpdeskConfigurationProvider imageProvider;

    /**
     * @param imageProvider the source of the images
     */
    public void setImageProvider( HelpdeskConfigurationProvider imageProvider ) {
        this.imageProvider = imageProvider;
    }

    @Override
    public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column ) {
        super.getTableCellRendererComponent( table, null, isSelected, hasFocus, row, column );
        setIcon( null );
        setToolTipText( null );
        if( value instanceof ActionModel ) {
            ActionModel action = (ActionModel)value;
            if( imageProvider != null ) {
                setIcon( imageProvider.getImage( action.getImageName() ) );
            }
            setToolTipText( action.getName() );
        }
        return this;
    }

    /**
     * Never sets a text; the cell only shows the icon.
     */
    @Override
    protected void setValue( Object value ) {
    }

    @Override
    public String getSimpleFormattedValue( Object value ) {
        return value instanceof ActionModel ? ((ActionModel)value).getName() : "";
    }
}
