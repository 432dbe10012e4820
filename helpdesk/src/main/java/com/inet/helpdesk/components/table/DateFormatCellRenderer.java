/*
 * Renders Date cells as text, choosing between two formats from HelpDeskClient depending on
 * whether the date falls in the current year. Copied text always uses the other-dates format.
 */
package com.inet.helpdesk.components.table;

import com.inet.looks.common.PlasticTableCellRenderer;

import inet.HelpDeskClient;

import java.awt.Component;
import java.text.Format;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JTable;

/**
 * Renderer for Dates
 */
public class DateFormatCellRenderer extends PlasticTableCellRenderer implements CopyStringRenderer{
	
    private Format thisYearFormatter = HelpDeskClient.getFormatInstance(11);
    private Format otherDatesFormat=HelpDeskClient.getFormatInstance(10);

    /* (non-Javadoc)
     * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// The current year is read from a new Calendar on each render, and a non-null value is
		// cast to Date. Null passes to the superclass unformatted.
		if(value!=null){
			Calendar calendar=Calendar.getInstance();
			int thisYear=calendar.get(Calendar.YEAR);
			calendar.setTime((Date)value);
			if(thisYear==calendar.get(Calendar.YEAR)){
				value=thisYearFormatter.format(value);
			}else{				
				value=otherDatesFormat.format(value);
			}
		}        
        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }
	
	/**
	 * Copied text ignores the current-year distinction, so clipboard values always carry the full
	 * format.
	 */
	public String getSimpleFormattedValue(Object value) {
		if(value!=null)
		return otherDatesFormat.format(value);
		return "";
	}
    
}
