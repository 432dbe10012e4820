/*
 * Wraps an icon together with an int key, taken either from a DataObject's key field and icon or
 * from an explicit icon and value. compareTo, equals, hashCode and toString all use that key, so
 * images sort by key and images with equal keys are equal. JTableImplementierung's zoom dialog
 * skips these values.
 */
package com.inet.helpdesk.components.table;

import com.inet.helpdesk.db.DataObject;

import javax.swing.Icon;

/**********************************************************************************************************************
 * Helper Class to Sort Images by Values
 */
public class SortableImage implements TableImageDisplay, Comparable<SortableImage>
{
  private static final long serialVersionUID = 1L;
  private DataObject dao;
  private int comparationsWert;
  private Icon imageIco;

  public SortableImage(DataObject val)
  {
    dao = val;
  }
  public SortableImage(Icon img, int val)
  {
    imageIco = img;
    comparationsWert = val;
  }
  public int getCompareValue()
  {
    // The DataObject takes precedence when one was given.
    if( dao == null )
      return comparationsWert;
    return dao.key;
  }
  public Icon getImage()
  {
    if( dao == null )
      return imageIco;
    return dao.getIcon();
  }
  public int compareTo( SortableImage o )
  {
    // Keys 3 and 7 give 3 - 7 = -4; a null argument fails the instanceof test and gives -1.
    if( o instanceof SortableImage )
      return getCompareValue() - o.getCompareValue();
    else
      return -1;
  }
  
  public String toString() {
   return String.valueOf( getCompareValue() ); 
  }
  /**
   * Compares the compare value, consistent with compareTo.
   */
  public boolean equals( Object obj ) {
      if( obj instanceof SortableImage )
          return getCompareValue() == ((SortableImage)obj).getCompareValue();
      else
          return false;
  }

  public int hashCode() {
      // Returns the key itself, so it is consistent with equals.
      return getCompareValue();
  }

}
