/*
 * Formats cell values for display and copying with a main Format and an optional current-year
 * Format. The choice compares a value's year with a year captured once when the class loads. Image
 * values skip formatting, and values with no formatter fall back to MarkedCellRenderer. All
 * renderers share one static Calendar for the year check.
 */
package com.inet.helpdesk.components.table;

import java.text.Format;
import java.util.Calendar;
import java.util.Date;

/**
 * Delivers to a table our own cell renderer
 */
public class FormatTableCellRenderer extends MarkedCellRenderer implements CopyStringRenderer {

    private static final long serialVersionUID = 1L;
    private Format formatter, thisYearFormatter;
    /**
     * Both fields are static: year is fixed when the class loads, and cal is changed by every
     * check in every instance.
     */
    private static int year;
    private static Calendar cal = Calendar.getInstance();
    static{
        year=cal.get(Calendar.YEAR);
    }
    
    
    /**
     * Creates a renderer with an Object to format
     * @param format a Format
     */
    public FormatTableCellRenderer(Format format,Format thisYearFormat) {
        super();
        setFormatter(format);
        this.thisYearFormatter=thisYearFormat;
    }
    
    public FormatTableCellRenderer(Format format) {
        this(format,null);
    }
    
    

    /**
     * Method to set the Value of the Cell
     * @param value the new TableValue
     */
    protected void setValue(Object value) {       
        // When a current-year format is set, any non-null value that is not an image is cast to
        // Date.
        if(value instanceof TableImageDisplay)
            setIcon(((TableImageDisplay)value).getImage());
       else if (formatter != null && value!=null) {
           if(thisYearFormatter!=null){
               cal.setTime((Date) value);
               if(year==cal.get(Calendar.YEAR)){
                   setText(thisYearFormatter.format(value));
               }else{
                   setText(formatter.format(value));
               }
           }else{
               setText(formatter.format(value));
           }
        }else{
            super.setValue(value);        
        }
    }
    
    /**
     * Returns the formatted value of the Cell
     * @param value the TableValue
     */
    public String getFormatedValue(Object value) {
        if (value == null) return "";
        
        // A sortable image copies as its compare value. A value with no formatter uses toString,
        // and null gives "".
        if (value instanceof SortableImage) {
            return String.valueOf(((SortableImage)value).getCompareValue());
        } else {
            if (formatter != null) {
                if(thisYearFormatter!=null){
                    cal.setTime((Date) value);
                    if(year==cal.get(Calendar.YEAR)){
                        return thisYearFormatter.format(value);
                    }
                    return formatter.format(value);
                } else {
                    return formatter.format(value);
                }
            }
        }
        return value.toString();

    }

	/**
	 * When a current-year format exists, copies always use the main format so the clipboard text
	 * is complete. Otherwise the result matches getFormatedValue.
	 */
	public String getSimpleFormattedValue(Object value) {
		if(thisYearFormatter!=null && value!=null){
			return formatter.format(value);
		}
		return getFormatedValue(value);
		
	}

    
    public void setFormatter(Format format) {
        formatter = format;
    }

    
    public Format getFormatter() {
        return formatter;
    }
}
