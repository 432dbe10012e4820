/*
 * Renders a table cell as an icon alone. The icon is looked up by the image name of an
 * ImageDisplayables value, through the provider set with setImageProvider. For copying,
 * getSimpleFormattedValue returns that image name instead of the picture.
 */
package com.inet.helpdesk.dialogs.orderdata.displaycomponents;

import com.inet.helpdesk.components.table.CopyStringRenderer;
import com.inet.helpdesk.core.model.ImageDisplayables;
import com.inet.helpdesk.core.provider.HelpdeskConfigurationProvider;
import com.inet.looks.common.PlasticTableCellRenderer;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;

public class ImageDisplayablesRenderer extends PlasticTableCellRenderer implements CopyStringRenderer {

    private HelpdeskConfigurationProvider imageProvider;

    /* (non-Javadoc)
     * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
     */
    public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column ) {
        if( value == null )
        {
            // A null value renders an empty cell without an icon.
            this.setIcon( null );
            // Passing null to the super call clears the text and the state from the previous cell;
            // the icon is reset first, just above.
            return super.getTableCellRendererComponent( table, null, isSelected, hasFocus, row, column );
        }
        // The super call is still needed here for the selection and focus styling, but it gets
        // null so that no text is derived from the value.
        super.getTableCellRendererComponent( table, null, isSelected, hasFocus, row, column );

        if( imageProvider != null )
        {
            // Any non-null value must be an ImageDisplayables, or this cast throws a
            // ClassCastException.
            String imageName = ( (ImageDisplayables)value ).getImageName();
            Icon icon = imageProvider.getImage( imageName );

            this.setIcon( icon );
        }
        return this;
    }

    /**
     * @param imageProvider the imageProvider to set
     */
    public void setImageProvider( HelpdeskConfigurationProvider imageProvider ) {
        this.imageProvider = imageProvider;
    }

    /*
     * Never sets a text; the cell only shows the icon.
     */
    protected void setValue( Object value ) {
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.components.table.CopyStringRenderer#getSimpleFormattedValue(java.lang.Object)
     */
    public String getSimpleFormattedValue( Object value ) {
        if( value != null )
        {
            return ( (ImageDisplayables)value ).getImageName();
        }
        // An empty string for null means a copied empty cell stays empty.
        return ""; //$NON-NLS-1$
    }

}
