package com.inet.helpdesk.core.definitions;

/**
 *  Implement this interface to define a table column
 *	
 *  
 */
public interface ColumnDefinition {
	
	public int getColumnType();
	
	public String getColumnName();
	
	/**
	 * Kept apart from getColumnName, so the shown label can differ from the column's name.
	 */
	public String getDisplayName();
	
}
