/*
 * Lays out a history table by adding each expanded ReaStep's editor as a child of the table and
 * making that row taller by the editor's height. Collapsed rows go back to the base height and
 * lose their editor. An editor that gains focus selects its row. The layout computes no sizes of
 * its own.
 */
package com.inet.helpdesk.components.auftrag;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTable;

/**
 * Layout Manager für die HistorienTabelle
 */
class HistorieTableLayoutManager implements LayoutManager {
	private final JTable table;
	private final FocusListener focusListener = new EditorFocusListener();

	HistorieTableLayoutManager( JTable table ) {
		this.table = table;
	}

	@Override
	public void addLayoutComponent( String name, Component comp ) {
	}

	/**
	 * setzt die Höhe der Tabellenzeilen entsprechend der Editor Komponenten Höhe
	 * 
	 * @see java.awt.LayoutManager#layoutContainer(java.awt.Container)
	 */
	@Override
	public void layoutContainer( Container parent ) {
		// The base height is the default row height. An expanded row gets base plus editor height,
		// for example 20 + 80 = 100.
		int rowHeight = table.getRowHeight();
		HistorieTableModel tableModel = (HistorieTableModel)table.getModel();
		int rows = tableModel.getRowCount();
		int width = table.getVisibleRect().width;
		boolean needLayout = false;
		boolean tableIsShowing = parent.isShowing();
		for( int r = 0; r < rows; r++ ) {
			// The ReaStep of a row is read from model column 20.
			ReaStep step = (ReaStep)tableModel.getValueAt( r, 20 );
			int currentRowHeight = table.getRowHeight( r );
			HistorieEditor editor = step.getEditor();
			// Rows are expanded only while the parent is showing; when it is hidden every row
			// falls back to the base height.
			if( step.isExpand() && tableIsShowing ) {
				if( editor.getParent() != table ) {
					table.add( editor );
					editor.addFocusListener( focusListener );
					Rectangle cellRect = table.getCellRect( r, 0, false );
					// The editor starts one base row below the top of its cell, with the full
					// table width and zero height.
					editor.setBounds( 0, cellRect.y + table.getRowHeight(), table.getWidth(), 0 );
				}
				int editorHeight = step.getEditorHeight();
				if( currentRowHeight != rowHeight + editorHeight ) {
					table.setRowHeight( r, rowHeight + editorHeight );
					needLayout = true;
				}
				// in HTML zeilen wird nur bei einer Breitenänderung ein neuer Umbruch errechnet
				editor.setTextWidth( width );
			} else {
				// Only this branch checks for a null editor; a hidden table keeps the editors of
				// expanded steps attached.
				if( editor != null && !step.isExpand() ) {
					table.remove( editor );
					editor.removeFocusListener( focusListener );
				}
				if( currentRowHeight != rowHeight ) {
					table.setRowHeight( r, rowHeight );
					needLayout = true;
				}
			}
		}
		// The parent is laid out again only if at least one row height changed.
		if( needLayout ) {
			table.getParent().doLayout();
		}
	}

	@Override
	public Dimension minimumLayoutSize( Container parent ) {
		return null;
	}

	@Override
	public Dimension preferredLayoutSize( Container parent ) {
		return null;
	}

	@Override
	public void removeLayoutComponent( Component comp ) {
	}

	private class EditorFocusListener implements FocusListener {

		@Override
		public void focusGained( FocusEvent ev ) {
			HistorieEditor editor = (HistorieEditor)ev.getSource();
			// The editor lies inside its own row, so its location finds that row, which is then
			// selected on its own without toggling or extending the selection.
			int row = table.rowAtPoint( editor.getLocation() );
			table.changeSelection( row, 0, false, false );
		}

		@Override
		public void focusLost( FocusEvent ev ) {
		}
	}
}
