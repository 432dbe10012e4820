/*
 * Shows and copies an inquiry cell as its inquiry id formatted by a shared NumberFormat; any other
 * value gives an empty cell.
 */
package com.inet.helpdesk.dialogs.orderdata.inquiry;

import com.inet.helpdesk.components.table.CopyStringRenderer;
import com.inet.looks.common.PlasticTableCellRenderer;

import inet.HelpDeskClient;

import java.awt.Component;
import java.text.NumberFormat;

import javax.swing.JTable;

/**
 * Renders the formatted inquiry number for the inquiry table on the order data dialog
 */
public class InquiryRenderer extends PlasticTableCellRenderer implements CopyStringRenderer {

    /**
     * Created once per class from the client's format instance and used by every renderer.
     */
    private static NumberFormat zahlFormat = (NumberFormat)HelpDeskClient.getFormatInstance(12);

    /**
     * {@inheritDoc}
     */
    @Override
    public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column ) {
        // Rendering and copying use the same string, so copied text matches what is shown.
        return super.getTableCellRendererComponent(table, getSimpleFormattedValue(value), isSelected, hasFocus, row, column);
    }

    /**
     * {@inheritDoc}
     */
    public String getSimpleFormattedValue( Object value ) {
        String display = "";
        // Null and non-Inquiry values fall through to the empty string.
        if (value instanceof Inquiry) {
            display = zahlFormat.format(((Inquiry)value).getInquiryID());
        }
        return display;
    }
}
