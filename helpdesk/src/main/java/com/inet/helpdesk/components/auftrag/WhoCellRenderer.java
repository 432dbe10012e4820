/*
 * Renders the history "who" column. A null or blank name becomes the translated "automated" label,
 * drawn italic and disabled; any other name is drawn plain and enabled.
 */
package com.inet.helpdesk.components.auftrag;

import com.inet.looks.common.PlasticTableCellRenderer;

import inet.HelpDeskClient;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;

/**
 * TableCellRenderer for who in History. 
 *
 */
public class WhoCellRenderer extends PlasticTableCellRenderer {

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// A non-null value must be a String, or this cast throws.
		boolean automated = value == null || ((String)value).trim().isEmpty();
		if (automated) {
			value = HelpDeskClient.getTranslation("automated");
		}
		Component cmp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// Both branches reset the font and enabled state, because one renderer is reused across
		// cells.
		if ( automated ) {
			setFont( getFont().deriveFont( Font.ITALIC) );
			setEnabled(false);
		} else {
			setFont( getFont().deriveFont( Font.PLAIN) );
			setEnabled(true);
		}
		return cmp;
	}
}
