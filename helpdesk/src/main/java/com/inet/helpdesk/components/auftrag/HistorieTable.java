/*
 * A table that accepts only HistorieTableUI delegates; any other UI, such as one from a
 * look-and-feel update, is ignored, and setting the current UI again does nothing.
 */
package com.inet.helpdesk.components.auftrag;

import javax.swing.JTable;
import javax.swing.plaf.TableUI;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class HistorieTable extends JTable {

	public HistorieTable( TableModel dm, TableColumnModel cm ) {
		super( dm, cm );
	}

	@Override
	public void setUI( TableUI ui ) {
		if( this.ui != ui && ui instanceof HistorieTableUI ) {
			super.setUI( ui );
			repaint();
		}
	}
	
}
