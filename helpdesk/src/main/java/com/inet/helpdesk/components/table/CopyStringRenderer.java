package com.inet.helpdesk.components.table;

/**
 * This Interface provides the information for the tables on what
 * should happen with the <code>TableModel.getValueAt(int row, int columnIndex)</code> Objects. 
 * This interface is used for copy functions only!
 */
public interface CopyStringRenderer {

	/**
	 * returns a simple readable value use for clipboard operations 
	 * @param value the value of a data table cell
	 * @return String the simple readable String value
	 */
	public String getSimpleFormattedValue(Object value);
		
	
	
}
