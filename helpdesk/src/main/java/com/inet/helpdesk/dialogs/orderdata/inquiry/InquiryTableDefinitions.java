/*
 * Builds the Swing column model for an inquiry list and keeps the user's column layout.
 * getTableColumnModel reads the server's visible-column list and maps each entry to a definition
 * from InquiryColumnDefinitions. It can also add a creator last-name column and a trailing memo
 * column. It then sets a comparator, label and width for each definition key and orders the
 * columns by the layout saved in the user options. That call also fills the definition array and
 * loads the saved layout string, so it must run before getColumnDefinitions returns data and
 * before saveCurrentTableConfig compares against that string.
 */
package com.inet.helpdesk.dialogs.orderdata.inquiry;

import com.inet.helpdesk.components.table.ExtendedTableColumn;
import com.inet.helpdesk.components.table.MoveControlTableColumnModel;
import com.inet.helpdesk.components.table.TableColumnDefinitionData;
import com.inet.helpdesk.components.table.TableSortModel;
import com.inet.helpdesk.components.table.TableUtlities;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.util.ComponentAdjustment;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.StringTokenizer;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumnModel;

public class InquiryTableDefinitions {
  /**
   * The user option key is this prefix followed by the constructor's name, so each list variant
   * keeps its own saved layout.
   */
  private static final String LIST_COLUMN_CONFIG = "AList";

  private final HelpDeskClient instanz;

  private final String name;

  /**
   * Rebuilt on every getTableColumnModel call; slot i describes the column whose model index is i.
   */
  private TableColumnDefinitionData[] allColumns;

  /**
   * Layout string last loaded from or written to the user options; saveCurrentTableConfig writes
   * only when the new string differs.
   */
  private String currentConfigData;

  /**
   * Konstruktor.
   * 
   * @param client Helpdeskserver Instanz.
   * @param name Zusatz des gespeicherten Option Namen.
   */
  public InquiryTableDefinitions( HelpDeskClient client, String name ) {
    instanz = client;
    this.name = name;
  }

  public TableColumnDefinitionData[] getColumnDefinitions() {
    return allColumns;
  }

  /**
   * Erstellt ein Standard TableColumnModel gem&auml;&szlig; der Server
   * Einstellungen.
   * 
   * @param showUserColumn Flag, das bestimmt, ob die Nutzer Spalte eingef&uuml;gt
   *          werden soll.
   * @param showMemo Flag, das bestimmt, ob die BunFeld Memo Spalte am Ende
   *          eingef&uuml;gt werden soll.
   * @return das fertige Column Model.
   */
  public DefaultTableColumnModel getTableColumnModel( boolean showUserColumn,
                                                      boolean showMemo ) {
    String configString;
    int userColPosition = 0;

    configString = instanz.getSystemProperties().getProperty( "UserColumns",
                                                              "0,1,3,2,5,4" );

    // With the default "0,1,3,2,5,4" there are six visible columns. With both flags set the array
    // gets eight slots: the last-name column goes to position 6 and the memo column to position 7.
    int[] columnConfig = UtilFunctions.konvertKommaSeperatedStringToIntArray( configString );

    int sichtbareSpalten = columnConfig.length;

    if ( showUserColumn ) {
      userColPosition = sichtbareSpalten;
      sichtbareSpalten++;
    }

    if ( showMemo ) {
      // BunFeld 5 Spalte wird am Ende angef&uuml;gt.
      sichtbareSpalten++;
    }

    allColumns = new TableColumnDefinitionData[sichtbareSpalten];

    DataObject[] allColumnDefinitions;
    allColumnDefinitions = InquiryColumnDefinitions.getUserOrdersDefinitionColumns( instanz );

    // Each config entry is an index into the full definition list, so config "0,1,3" puts
    // definition 3 into slot 2; an index past that list throws ArrayIndexOutOfBoundsException.
    for ( int i = 0; i < columnConfig.length; i++ ) {
      int index = columnConfig[i];

      allColumns[i] = new TableColumnDefinitionData( allColumnDefinitions[index] );
    }

    if ( showUserColumn ) {
      // Eine Spalte f&uuml;r die Nachnamen des Ersteller anf&uuml;gen.
      DataObject ticketOwner = new DataObject( 100,
                                               HelpDeskClient.getTranslation( "Nachname" ),
                                               3,
                                               null );
      ticketOwner.setValueString( "Nachname" );
      // Slot 1 set to -1 keeps the loop below from attaching cached data. Key 100 matches none of
      // the special key branches, so the column gets its comparator from slot 0 and a plain text
      // label.
      ticketOwner.getObjects()[0] = Integer.valueOf( 0 );
      ticketOwner.getObjects()[1] = Integer.valueOf( -1 );
      ticketOwner.getObjects()[2] = Integer.valueOf( 0 );

      allColumns[userColPosition] = new TableColumnDefinitionData( ticketOwner );
    }

    if ( showMemo ) {
      // Eine letzte Spalte f&uuml;r BunFeld5 anf&uuml;gen.
      DataObject memoField = new DataObject( 99, instanz.getDisplayNameForColumn( "xSetx21" ), 3, null );
      memoField.setValueString( "BunFeld5" );
      // Same layout as the last-name column: -1 in slot 1 skips the cache lookup, and key 99 takes
      // the generic branches.
      memoField.getObjects()[0] = Integer.valueOf( 0 );
      memoField.getObjects()[1] = Integer.valueOf( -1 );
      memoField.getObjects()[2] = Integer.valueOf( 1024 );

      allColumns[allColumns.length - 1] = new TableColumnDefinitionData( memoField );
    }

    DefaultTableColumnModel dtcm = new MoveControlTableColumnModel();

    ArrayList<ExtendedTableColumn> availableColumns = new ArrayList<ExtendedTableColumn>();

    for ( int i = 0; i < allColumns.length; i++ ) {
      DataObject dao = allColumns[i].getDao();
      // A non-negative slot 1 is passed to the data cache, and the result is attached to the
      // definition before the column is built.
      if ( ( ( Number )dao.getObjects()[1] ).intValue() > -1 ) {
        CachedDataDisposer cache = instanz.getDataCache();
        allColumns[i].setColumnDH( cache.getData( ( (Number) dao.getObjects()[1] ).intValue(), false ) );
      }
      
      ExtendedTableColumn col = new ExtendedTableColumn( i );

      // Key 0 gets a width cap and natural ordering. Other keys get a type-specific comparator
      // from slot 0, which keys 7 and 3 replace with key-based DataObject ordering.
      if ( dao.key == 0 ) {
        int maxZahl = ComponentAdjustment.getMaxNumberLength( null, HelpDeskClient.getFormatInstance( 12 ) );
        int minLabel = ComponentAdjustment.calcTableColumnWidth( dao.toString() );
        // The cap is the larger of the formatted number width and the header label width, e.g. 60
        // for a number width of 60 and a label width of 40.
        col.setMaxWidth( minLabel < maxZahl ? maxZahl : minLabel );
        col.setComparator( TableSortModel.COMPARABLE_COMAPRATOR );
      }
      else {
        col.setComparator( TableUtlities.setColumnSpecificValues( ( (Number)dao.getObjects()[0] ).intValue(), col ) );
        if ( dao.key == 7 || dao.key == 3 ) {
          col.setComparator( dataObjectComparator );
        }
      }
      // Key 1 shows an icon with a translated text instead of its definition name; key 2 starts
      // 300 wide.
      if ( dao.key == 1 ) {
        col.setLabels( ResourceCache.getResourceImage( "bueroklammer_16.gif" ),
                       HelpDeskClient.getTranslation( "Men3" ) );
      }
      else {
        col.setLabels( dao.toString() );
        if ( dao.key == 2 ) {
          col.setInitialWidth( 300 );
        }
      }
      
      col.setDaoKey( dao.key );

      availableColumns.add( col );
    }

    ExtendedTableColumn[] columns = new ExtendedTableColumn[availableColumns.size()];

    // The saved layout is a ';'-separated list of triples: model index, visibility flag and width.
    // For "2;t;300;0;t;50", column 2 comes first at width 300 and column 0 second at width 50, and
    // the rest follow in build order.
    currentConfigData = instanz.getUserOption( LIST_COLUMN_CONFIG + name, "" );

    if ( currentConfigData.length() > 0 ) {
      int writePos = 0;
      try {
        StringTokenizer st = new StringTokenizer( currentConfigData, ";" );
        while ( st.hasMoreTokens() ) {
          int indexPos = Integer.parseInt( st.nextToken() );
          String visible = st.nextToken();
          int width = Integer.parseInt( st.nextToken() );

          // Matching columns are removed from the pool, so a repeated or unknown index in the
          // saved layout places nothing.
          for ( int n = 0; n < availableColumns.size(); n++ ) {
            ExtendedTableColumn col = availableColumns.get( n );

            if ( col.getModelIndex() == indexPos ) {
              columns[writePos++] = availableColumns.remove( n );
              col.setInitialWidth( width );
              if ( !"t".equals( visible ) ) {
              }
              break;
            }
          }
        }
      }
      catch ( Exception er ) {
        // A non-numeric or missing token stops reading the layout; columns placed up to then keep
        // their positions.
        HelpDeskClient.stacktraceOut( er, "AnfragenListe", instanz );
      }
      // Appends every column the saved layout did not name, in build order, so each slot of the
      // array is filled.
      while ( availableColumns.size() > 0 ) {
        columns[writePos++] = availableColumns.remove( 0 );
      }
    }
    else {
      for ( int i = 0; i < availableColumns.size(); i++ ) {
        columns[i] = availableColumns.get( i );
      }
    }

    for ( ExtendedTableColumn column : columns ) {
      dtcm.addColumn( column );
    }

    return dtcm;
  }

  /**
   * Comparator f&uuml;r DataObjects.
   */
  private Comparator<Object> dataObjectComparator = new Comparator<Object>() {
    @Override
    public int compare( Object obj1, Object obj2 ) {
      // Orders by ascending DataObject key; any pair where either value is not a DataObject
      // compares as equal.
      int result = 0;
      if ( obj1 instanceof DataObject && obj2 instanceof DataObject ) {
        result = ( (DataObject)obj1 ).key - ( (DataObject)obj2 ).key;
      }
      return result;
    }
  };

  /**
   * Speichert die aktuele Spaltenreihenfolge, Auswahl und Breite.
   */
  public void saveCurrentTableConfig( TableColumnModel model ) {
    // Relies on currentConfigData having been loaded by getTableColumnModel; the option is written
    // only when the layout string has changed.
    String currentConfigTest = ExtendedTableColumn.saveUserTableDefinition( model,
                                                                                                              true );
    if ( !currentConfigData.equals( currentConfigTest ) ) {
      currentConfigData = currentConfigTest;
      instanz.setUserOption( LIST_COLUMN_CONFIG + name, currentConfigData );
    }
  }
}
