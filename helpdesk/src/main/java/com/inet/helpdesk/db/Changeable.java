/*
 * Declares what a changeable field reports: whether it changed, its table, column, value and
 * database field.
 */
package com.inet.helpdesk.db;

public interface Changeable
{
    boolean isDataChanged();
    
    String getTableName();
    
    DbFieldValues getField();
    
    Object getValue();
    
    String getColumnName();
    
    boolean isDbField(String[] dbColumn);
}
