/*
 * Shows duration cells as text through a shared MinutenFormat instance, using the same string for
 * display and for clipboard copies.
 */
package com.inet.helpdesk.components.table;

import com.inet.helpdesk.components.MinutenFormat;
import com.inet.looks.common.PlasticTableCellRenderer;

import java.text.Format;

/**
 * A class for rendering of durations in the HelpDeskClient
 */
public class DurationRenderer extends PlasticTableCellRenderer implements CopyStringRenderer {
	
	private static final Format DURATION_FORMATER=new MinutenFormat();
	
	/* (non-Javadoc)
	 * @see javax.swing.table.DefaultTableCellRenderer#setValue(java.lang.Object)
	 */
	protected void setValue(Object value) {
	
		// Going through getSimpleFormattedValue keeps displayed and copied text identical; null
		// shows as empty.
		setText(getSimpleFormattedValue(value));
	}

	public String getSimpleFormattedValue(Object value) {
		if(value!=null)
			return DURATION_FORMATER.format(value);
		return "";
	}
	
	
	
}
