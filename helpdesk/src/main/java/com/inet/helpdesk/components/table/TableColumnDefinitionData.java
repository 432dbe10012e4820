/*
 * Holds one search column of a table filter: a data object whose third element gives the search
 * index key, a label, and a value component that setData builds either as a combo box from a
 * Vector or as a tree-based field editor from a SorterTreeNode. addSQL and reset read or clear
 * whichever of the two exists, telling them apart by whether the field value provider was created,
 * so setData must run before either. The static helpers getVisibleColumns and writeInBuffer build
 * tab-separated clipboard text: first a header line, then one line per row, both using the same
 * column list.
 */
package com.inet.helpdesk.components.table;

import com.inet.helpdesk.components.tree.SorterTreeNode;
import com.inet.helpdesk.db.DataHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.DbFieldValuesFactory;
import com.inet.helpdesk.db.FieldValueProvider;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.dialogs.orderdata.displaycomponents.OrderListCellRenderer;

import inet.HelpDeskClient;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;

/**
 * Datenstruktur fuer eine Tabellenspalte mit sortierbaren und suchbaren Daten
 * sowie deren Listendarstellung fuer die Sortierung nach
 */
public class TableColumnDefinitionData implements ItemListener
{
      private static final long serialVersionUID = 1L;

      /**
       * Column descriptor; its toString gives the label text, and its value string is compared
       * with Status in setData.
       */
      private DataObject dao;
      /**
       * Only stored and returned here; it is filled from outside through setColumnDH.
       */
      private DataHandler columnDH;
      private int searchIndexKey;

      // suchfeld
      private JLabel lab;
      /**
       * Either a JComboBox or the right-hand component of a DbFieldValues editor, depending on the
       * type passed to setData.
       */
      private JComponent valueComponente;
      /**
       * Non-null only after setData received a SorterTreeNode; addSQL and reset use it to decide
       * which kind of component they handle.
       */
      private FieldValueProvider fvp;

      /**
       * Konstruktor.
       * 
       * @param dao DataObject
       */
      public TableColumnDefinitionData( DataObject dao )
      {
            this.dao = dao;
            // The third element of the data object's array must be a Number, otherwise the cast
            // throws.
            searchIndexKey = ((Number) dao.getObjects()[2]).intValue();
      }

      /**
       * liefere das Label fuer die Kriterien ( Spaltenueberschrift )
       * 
       * @return JLabel
       */
      public JLabel getLabel()
      {
            // Built lazily from the data object's text plus a colon; setData replaces it when a
            // tree node is passed, so call order decides which label is returned.
            if( lab == null ) lab = new JLabel( dao.toString() + ':' );
            return lab;
      }

      @Override
      public void itemStateChanged( ItemEvent evt )
      {
            // Only selections count; the deselect event for the previously chosen item is ignored.
            if( evt.getStateChange() == ItemEvent.SELECTED )
            {
                  DataObject item = ((DataObject)((JComboBox)valueComponente).getSelectedItem());
                  // An item whose key is -333 is not kept selected; the combo falls back to its
                  // first entry.
                  if( item.key == -333 )
                  {
                        ((JComboBox)valueComponente).setSelectedIndex( 0 );
                  }
            }
      }

      /**
       * innerer Wert
       * 
       * @param availableSearchedData Object
       * @param instanz HelpDeskClient
       */
      public void setData( Object availableSearchedData, HelpDeskClient instanz )
      {
            // Any other argument type leaves the value component as it was.
            if( availableSearchedData instanceof Vector ) // JComboBox
            {
                  JComboBox combo = new JComboBox( (Vector)availableSearchedData );
                  // Only the column whose value string is exactly Status gets the listener that
                  // rejects key -333 entries.
                  if( "Status".equals( dao.getValueString() ) ) combo.addItemListener( this );
                  this.valueComponente = combo;
            }
            else if( availableSearchedData instanceof SorterTreeNode ) // FieldValueProvider
            {
                  SorterTreeNode root = (SorterTreeNode)availableSearchedData;
                  fvp = new FieldValueProvider( root, false );
                  // The editor is built around the provider and supplies both the label and the
                  // component that is shown.
                  DbFieldValues dfv = DbFieldValuesFactory.createDbFieldValues( 16, HelpDeskDialog.TBLAUF_KATEG, instanz, null, 32, fvp );

                  lab = dfv.getJLabel();
                  this.valueComponente = dfv.getRightComponent();
                  fvp.setValueTyp( 1 );
                  // Starts with the root's first child selected, so the root needs at least one
                  // child or getChildAt throws.
                  fvp.setSelection( ((SorterTreeNode)root.getChildAt( 0 )).getDataObject() );
            }
      }

      /**
       * liefere die Wertkomponente
       * 
       * @return JComponent
       */
      public JComponent getValueComponent()
      {
            return valueComponente;
      }

      /**
       * haengt den gewaehlten Suchwert an die Bedingung an
       * 
       * @param where StringBuffer
       */
      public void addSQL( StringBuffer where )
      {
            String sqlValue = "";
            // The provider's presence decides where the value comes from, matching the branch
            // taken in setData.
            if( fvp != null )
            {
                  final DataObject value = (DataObject)fvp.getLastSelection();
                  // For the tree editor, the first element of the last selected data object
                  // becomes the SQL text.
                  sqlValue = value.getObjects()[0].toString();
            }
            else
            {
                  final DataObject searchValue = ((DataObject)(((JComboBox)valueComponente).getSelectedItem()));
                  sqlValue = searchValue.getValueString();
            }
            // Empty values add nothing; otherwise the value and a separating space are appended,
            // e.g. the value abc appends "abc ".
            if( sqlValue.length() > 0 ) where.append( sqlValue ).append( ' ' );
      }

      /**
       * Standard-Werte
       * 
       * @param daoNoFilter DataObject
       */
      public void reset( DataObject daoNoFilter )
      {
            // Tree editors get the given no-filter object selected; combo boxes go back to their
            // first entry.
            if( fvp != null )
                  fvp.setSelection( daoNoFilter );
            else
                  ((JComboBox)valueComponente).setSelectedIndex( 0 );
      }

      /**
       * @return Returns the columnDH.
       */
      public DataHandler getColumnDH()
      {
            return columnDH;
      }

      /**
       * liefere das Spaltendatenobjekt
       * 
       * @return DataObject
       */
      public DataObject getDao()
      {
            return dao;
      }

      /**
       * liefere den Suchschluessel im Namen der Attribute
       * 
       * @return int
       */
      public int getSearchIndexKey()
      {
            return searchIndexKey;
      }

      /**
       * @param dh DataHandler der Spalte
       */
      public void setColumnDH( DataHandler dh )
      {
            columnDH = dh;
      }

      /**
       * liefere alle Spalten in Textfassung, die sichtbar sind
       * 
       * @return ArrayList
       */
      public static ArrayList<ExtendedTableColumn> getVisibleColumns( StringBuffer buf, DefaultTableColumnModel dtcm )
      {
            // Writes the header line into buf and returns the matching columns in view order; the
            // caller passes the same list to writeInBuffer so cells line up with the headers.
            ArrayList<ExtendedTableColumn> columns = new ArrayList<ExtendedTableColumn>();

            for( int i = 0; i < dtcm.getColumnCount(); i++ )
            {
                  ExtendedTableColumn col = (ExtendedTableColumn)dtcm.getColumn( i );

                  // Hidden and fixed columns are left out of the header and of every data row.
                  if( !col.getVisible() || col.getFixed() ) continue;

                  // A tab goes only between entries: for visible columns A and B the header
                  // becomes A, tab, B, newline.
                  if( columns.size() > 0 ) buf.append( '\t' );
                  // Non-string headers fall back to the column's menu label.
                  Object header = col.getHeaderValue();
                  if( header instanceof String )
                        buf.append( header );
                  else
                        buf.append( col.getMenuLabel() );

                  columns.add( col );
            }
            // The newline is written even when no column qualifies, which gives an empty header
            // line.
            buf.append( '\n' );

            return columns;
      }

      /**
       * Einlesen einer Zeile in die Kopierdatenstruktur
       * 
       * @param rowData Object[]
       * @param columns ArrayList
       * @param buf StringBuffer
       */
      public static void writeInBuffer( Object[] rowData, ArrayList<ExtendedTableColumn> columns, StringBuffer buf )
      {
            // Each value is looked up by the column's model index, not its view position, so
            // rowData must be in model order.
            for( int i = 0; i < columns.size(); i++ )
            {
                  ExtendedTableColumn col = columns.get( i );
                  if( i > 0 ) buf.append( '\t' );
                  Object obj = rowData[col.getModelIndex()];
                  // A null cell appends nothing, leaving adjacent tabs so the following cells stay
                  // in their columns.
                  if( obj != null )
                  {

                        TableCellRenderer tcr = col.getCellRenderer();
                        // The wrapping renderer is unwrapped first, so the check below sees the
                        // renderer that actually formats the column.
                        if( tcr instanceof OrderListCellRenderer )
                              tcr = ((OrderListCellRenderer)tcr).getGenuineRenderer();

                        // Renderers that can produce a plain copy string format the value; all
                        // others fall back to toString.
                        if( tcr != null && tcr instanceof CopyStringRenderer )
                        {
                              buf.append( ((CopyStringRenderer)tcr).getSimpleFormattedValue( obj ) );
                        }
                        else
                        {
                              buf.append( obj.toString() );
                        }
                  }
            }
            buf.append( '\n' );
      }
}
