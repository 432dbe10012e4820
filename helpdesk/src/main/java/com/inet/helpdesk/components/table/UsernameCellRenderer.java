/*
 * Renders user names without their domain prefix and supplies the stripping that the username
 * comparator in TableUtlities uses.
 */
package com.inet.helpdesk.components.table;

import com.inet.looks.common.PlasticTableCellRenderer;

import java.awt.Component;

import javax.swing.JTable;

public class UsernameCellRenderer extends PlasticTableCellRenderer
{
      @Override
      public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
      {
            return super.getTableCellRendererComponent( table, getUserNameWithOutDomain( value ), isSelected, hasFocus, row, column );
      }

      public static String getUserNameWithOutDomain( Object value )
      {
            if( value != null )
            {
                  String uName = value.toString();

                  int pos = uName.indexOf( '/' );
                  if( pos == -1 ) pos = uName.indexOf( '\\' );

                  if( pos > -1 ) uName = uName.substring( pos + 1 );
                  return uName;
            }
            else
            {
                  return "";
            }
      }
}
