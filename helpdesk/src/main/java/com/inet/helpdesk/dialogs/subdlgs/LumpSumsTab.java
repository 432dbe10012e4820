/*
 * Builds a panel with a titled border that edits three lump-sum database fields, each limited to
 * the range 0 to 1000. Each field comes from DbFieldValuesFactory bound to the given edit handler.
 * Its label component goes in column 1 and its editor in column 2 of its own row. An example text
 * spans both columns below the three fields.
 */
package com.inet.helpdesk.dialogs.subdlgs;

import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.DbFieldValuesFactory;
import com.inet.helpdesk.dialogs.HelpDeskDialog;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class LumpSumsTab extends JPanel
{
  /**
   * A fixed 10-pixel indent column comes first, then the label column, then the editor column.
   */
  static final double[] COLUMNS_LUMP_SUM = new double[]{ 10, TableLayout.PREFERRED,
                                                         TableLayout.PREFERRED};

  /**
   * Six rows are declared, but only rows 0 to 3 receive components.
   */
  static final double[] ROWS_LUMP_SUM = new double[]{ TableLayout.PREFERRED,
                                                      TableLayout.PREFERRED,
                                                      TableLayout.PREFERRED,
                                                      TableLayout.PREFERRED,
                                                      TableLayout.PREFERRED,
                                                      TableLayout.PREFERRED};

  public LumpSumsTab( HelpDeskClient instance, DataEditHandler handler )
  {
    TableLayout tl = new TableLayout( COLUMNS_LUMP_SUM, ROWS_LUMP_SUM );
    tl.setVGap( 10 );
    tl.setHGap( 10 );
    JPanel lumpSums = new JPanel( tl );

    DbFieldValues pauschale1 = DbFieldValuesFactory.createDbFieldValues(
                                               HelpDeskDialog.TBLUSER_PAUSCH1, instance,
                                               handler,
                                               14 );
    // Values are limited to the range 0 to 1000. The same range is applied to all three fields.
    pauschale1.setRange( 0, 1000 );
    lumpSums.add( pauschale1.getLeftComponent(), "1,0" );
    lumpSums.add( pauschale1.getRightComponent(), "2,0" );

    DbFieldValues pauschale2 = DbFieldValuesFactory.createDbFieldValues(
                                               HelpDeskDialog.TBLUSER_PAUSCH2, instance,
                                               handler,
                                               14 );
    pauschale2.setRange( 0, 1000 );
    lumpSums.add( pauschale2.getLeftComponent(), "1,1" );
    lumpSums.add( pauschale2.getRightComponent(), "2,1" );

    DbFieldValues pauschale3 = DbFieldValuesFactory.createDbFieldValues(
                                               HelpDeskDialog.TBLUSER_PAUSCH3, instance,
                                               handler,
                                               14 );
    pauschale3.setRange( 0, 1000 );
    lumpSums.add( pauschale3.getLeftComponent(), "1,2" );
    lumpSums.add( pauschale3.getRightComponent(), "2,2" );

    // The example label spans columns 1 and 2 of row 3, under the three fields.
    lumpSums.add( new JLabel( HelpDeskClient.getTranslation( "Rechte_Pauschalen_Bsp" ) ),
                  "1,3,2,3" );

    lumpSums.setBorder( new TitledBorder( HelpDeskClient.getTranslation( "Rechte_Pauschalen" ) ) );

    // The bordered inner panel is added to this panel, so the border wraps only the field grid.
    add( lumpSums );

  }

}
