/*
 * Static table helpers: a comparator that sorts user names while ignoring any domain prefix, a
 * switch that sets a column's renderer and width limits by a type code and returns the comparator
 * for sorting that column, and a lookup of a view column by its model index.
 */
package com.inet.helpdesk.components.table;

import com.inet.helpdesk.components.MinutenFormat;
import com.inet.helpdesk.util.ComponentAdjustment;

import inet.HelpDeskClient;

import java.text.Format;
import java.util.Comparator;

import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * static Hilfsmethoden fuer Tabellen-Implementierungen
 */
public class TableUtlities
{
      /**
       * Both values are reduced to the part after the domain separator before the lexical
       * comparison, e.g. DOMAIN\bob and alice compare as bob and alice; null values compare as
       * empty strings.
       */
      public static final Comparator<Object> USERNAME_COMAPRATOR = new Comparator<Object>()
      {
            @Override
            public int compare( Object o1, Object o2 )
            {
                  String name1 = UsernameCellRenderer.getUserNameWithOutDomain( o1 ).toString();
                  String name2 = UsernameCellRenderer.getUserNameWithOutDomain( o2 ).toString();
                  return TableSortModel.LEXICAL_COMPARATOR.compare( name1, name2 );
            }
      };

      /**
       * verallgemeinerter Aufruf zum setzen der spalten-spezifischen Initialisierungen
       * 
       * @param typ int
       * @param column TableColumn
       */
      public static Comparator<Object> setColumnSpecificValues( int typ, TableColumn column )
      {
        // Types 1 to 5 sort with the comparable comparator; any other type returns null and gets a
        // wider minimum of 40.
        Comparator<Object> comper = TableSortModel.COMPARABLE_COMAPRATOR;
        int minwidth = 5;
            switch( typ )
            {
            case 1: // Datum/Zeit
            {
                  // Two formats feed one renderer, and the width is capped at the widest date the
                  // long format produces.
                  Format format = HelpDeskClient.getFormatInstance( 11 );
                  Format longFormat = HelpDeskClient.getFormatInstance( 10 );
                  column.setCellRenderer( new FormatTableCellRenderer( longFormat, format ) );
                  column.setMaxWidth( ComponentAdjustment.getMaxDateLength( null, longFormat ) );
                  minwidth = 30;
            }
                  break;
            case 2: // Zahl
            {
                  Format format = HelpDeskClient.getFormatInstance( 12 );
                  column.setCellRenderer( new FormatTableCellRenderer( format, null ) );

                  column.setMaxWidth( ComponentAdjustment.getMaxNumberLength( null, format ) );
                  minwidth=30;
            }
                  break;
            case 3: // Bild
            {
                  // Image columns are pinned to 22 pixels: minimum and maximum match and resizing
                  // is turned off.
                  column.setCellRenderer( new FormatTableCellRenderer( null, null ) );
                  column.setMaxWidth(22);
                  minwidth=22;
                  column.setResizable( false );
            }
                  break;
            case 4:
            {
                  Format format = HelpDeskClient.getFormatInstance( 13 );
                  column.setCellRenderer( new FormatTableCellRenderer( format, null ) );
                  minwidth = 30;
            }
                  break;
            case 5: // Minuten
            {
                  Format format = new MinutenFormat();
                  column.setCellRenderer( new FormatTableCellRenderer( format, null ) );
                  // The maximum width is the measured width of the sample text 9999:00 h.
                  column.setMaxWidth( ComponentAdjustment.calcTableColumnWidth( "9999:00 h" ) );
                  minwidth = 30;
            }
                  break;
            default:
                  comper = null;
                  minwidth = 40;
                  break;
            }
            // Applied after the switch, so every type gets a minimum, e.g. type 2 gets 30 and an
            // unknown type gets 40.
            column.setMinWidth( minwidth );
            return comper;
      }

      /**
       * suche die erste Spalte, deren Datenmodell mit dem uebergebenen uebereinstimmt
       * 
       * @param model TableColumnModel
       * @param index int
       * @return TableColumn
       */
      public static TableColumn getColumnWithModelIndex( TableColumnModel model, int index )
      {
            // Returns the first view column whose model index matches, or null when none does, for
            // example when that column is not in the view.
            for( int i = 0; i < model.getColumnCount(); i++ )
            {
                  TableColumn col = model.getColumn( i );
                  if( col.getModelIndex() == index ) return col;
            }
            return null;
      }
}
