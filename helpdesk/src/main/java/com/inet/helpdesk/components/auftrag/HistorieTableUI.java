package com.inet.helpdesk.components.auftrag;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.plaf.basic.BasicTableUI;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * UI for the {@link JHistorieTable}
 */
class HistorieTableUI extends BasicTableUI {

	/**
	 * mouse listener for the {@link JHistorieTable}
	 */
	private HistorieTableMouseListener mouseListener;
	
	/* (non-Javadoc)
	 * @see javax.swing.plaf.basic.BasicTableUI#installUI(javax.swing.JComponent)
	 */
	@SuppressWarnings("serial")
	public void installUI(JComponent c) {
		super.installUI(c);
		// The base row height is the font height plus 4 pixels, e.g. 16 gives 20. Rows with an
		// open editor are taller than this.
		this.table.setRowHeight(this.table.getFontMetrics(this.table.getFont()).getHeight()+4);
		this.mouseListener = new HistorieTableMouseListener();
		this.table.addMouseListener(this.mouseListener);
		this.table.setLayout(new HistorieTableLayoutManager(this.table));
    
		// link keyboard with expanding and collapsing editors 
		InputMap inputMap = this.table.getInputMap();
		// These bindings go into the WHEN_FOCUSED map, which is checked before the table's own
		// arrow bindings, so left and right expand or collapse instead of moving between cells.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "expandSelectedRow"); //$NON-NLS-1$
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "collapseSelectedRow"); //$NON-NLS-1$
		ActionMap actionMap = this.table.getActionMap();
		actionMap.put("expandSelectedRow", new AbstractAction() { //$NON-NLS-1$
			public void actionPerformed(ActionEvent e) {
				// Only the lead selected row is toggled, even when several rows are selected.
				if (HistorieTableUI.this.table.getSelectedRowCount() == 0)
					return;
				TableModel tableModel = HistorieTableUI.this.table.getModel();
				int row = HistorieTableUI.this.table.getSelectedRow();
				// REA_SCHRITT lies outside the column count, but the model returns the step itself
				// for it.
				ReaStep step = (ReaStep)tableModel.getValueAt(row, HistorieTableModel.REA_SCHRITT);
				if (step.isExpandable() && !step.isExpand()) {
					step.setExpand(true);
					// revalidate lets the table lay out again with the row's new height.
					table.revalidate();
				};
			}
		});
		actionMap.put("collapseSelectedRow", new AbstractAction() { //$NON-NLS-1$
			public void actionPerformed(ActionEvent e) {
				if (HistorieTableUI.this.table.getSelectedRowCount() == 0)
					return;
				TableModel tableModel = HistorieTableUI.this.table.getModel();
				int row = HistorieTableUI.this.table.getSelectedRow();
				ReaStep step = (ReaStep)tableModel.getValueAt(row, HistorieTableModel.REA_SCHRITT);
				if (step.isExpandable() && step.isExpand()) {
					step.setExpand(false);
					table.revalidate();
				};
			}
		});
	}

	/* (non-Javadoc)
	 * @see javax.swing.plaf.basic.BasicTableUI#uninstallUI(javax.swing.JComponent)
	 */
	public void uninstallUI(JComponent c) {
		this.table.removeMouseListener(this.mouseListener);
		super.uninstallUI(c);
	}
    
	/* (non-Javadoc)
	 * @see javax.swing.plaf.basic.BasicTableUI#paint(java.awt.Graphics, javax.swing.JComponent)
	 */
	public void paint(Graphics g, JComponent c) {
		// check preconditions
		if ((this.table.getRowCount() <= 0) || (this.table.getColumnCount() <= 0))
			return;

    	// determine cliping area        
        Rectangle clip = g.getClipBounds();

        Point upperLeft = clip.getLocation();
        Point lowerRight = new Point(clip.x + clip.width - 1, clip.y + clip.height - 1);
        // rowAtPoint returns -1 outside the rows, so firstRow falls back to 0 and lastRow to the
        // last row.
        int firstRow = Math.max(0, this.table.rowAtPoint(upperLeft));
        int lastRow = this.table.rowAtPoint(lowerRight);
        if (lastRow == -1) {
            lastRow = this.table.getRowCount() -1;
        }
        int firstColumn = Math.max(0, this.table.columnAtPoint(upperLeft));
        int lastColumn = this.table.columnAtPoint(lowerRight);
        if (lastColumn == -1) {
            lastColumn = this.table.getColumnCount() - 1;
        }

        // prepare cached values for painting
        JTableHeader header = this.table.getTableHeader();
        TableColumn draggedColumn = header.getDraggedColumn();
        int draggedDistance = header.getDraggedDistance();
        TableColumnModel columnModel = this.table.getColumnModel();
        TableModel tableModel = this.table.getModel();
        int rowMargin = this.table.getRowMargin();
        int columnMargin = columnModel.getColumnMargin();
        
        // paint the rows which need painting
        for (int row = firstRow; row < this.table.getRowCount(); row++) {
        	// prepare rectangle for the actual row
        	Rectangle cellRect = this.table.getCellRect(row, firstColumn, false);
            
        	// take note, that the editor may need more space
        	int totalRowHeight = cellRect.height;
        	// Cells are painted only in the top strip of one base row height; the rest of a taller
        	// row belongs to the editor. Example: row height 120, base 20, margin 1 gives cells 19
        	// high and an editor strip 100 high.
        	cellRect.height = this.table.getRowHeight() - rowMargin;

        	// paint all affected cells of the actual row
        	if (row <= lastRow) {
        		// paint cells as needed
                Rectangle draggedRect = null;
                int draggedColumnIdx = -1;
                for (int column = firstColumn; column <= lastColumn; column++) {
                    TableColumn aColumn = columnModel.getColumn(column);
                    int columnWidth = aColumn.getWidth();
                    // Zero-width columns such as DUMMY are skipped and do not move x.
                    if (columnWidth > 0) {
                        // compute the rectangle for the actual cell
                        cellRect.width = columnWidth - columnMargin;

                        // if not the dragging cell, paint that one
                        if (aColumn != draggedColumn) {
                            paintCell(g, cellRect, row, column);
                        }
                        // otherwise take note of it
                        else {
                            draggedRect = new Rectangle(cellRect);
                            draggedRect.x += draggedDistance;
                            draggedColumnIdx = column;
                        }
                        // x moves by the full width, including the margin, while the painted cell
                        // excludes it.
                        cellRect.x += columnWidth;
                    }
                }

                // Paint the (lifted) dragged cell.
                if (draggedRect != null) {
                	// The dragged cell is painted last, over a background fill and shifted by
                	// draggedDistance, so it appears lifted above its neighbours.
                	g.setColor(this.table.getBackground());
                	((Graphics2D)g).fill(draggedRect);
                    paintCell( g, draggedRect, row, draggedColumnIdx);
                }
        	}
        	
        	// paint the editor if larger than a row
        	if (totalRowHeight > cellRect.height) {
        		// The editor strip spans the full table width, starting at x = 0.
        		cellRect.x = 0;
          		cellRect.y += cellRect.height;
        		cellRect.height = totalRowHeight - cellRect.height;
        		cellRect.width = this.table.getWidth() - cellRect.x;
				// Every row taller than the base height must have a HistorieEditor, or this
				// throws.
				final HistorieEditor editor = (HistorieEditor)tableModel.getValueAt(row, HistorieTableModel.EDITOR);
				editor.setBounds(cellRect);
        	}
        }
	}

	/**
	 * paints the content of one cell of the table
	 * @param g graphics context
	 * @param cellRect rectangle of the cell to be painted
	 * @param row row position
	 * @param column column position
	 */
	private void paintCell(Graphics g, Rectangle cellRect, int row, int column) {
        // The cell being edited gets the editor component's bounds instead of a rendered image.
        if (this.table.isEditing() && this.table.getEditingRow() == row && this.table.getEditingColumn() == column) {
            Component component = this.table.getEditorComponent();
            component.setBounds(cellRect);
            component.validate();
        } else {
            TableCellRenderer renderer = this.table.getCellRenderer(row, column);
            Component component = this.table.prepareRenderer(renderer, row, column);
            this.rendererPane.paintComponent(g, component, this.table, cellRect.x, cellRect.y, cellRect.width, cellRect.height, true);
        }
	}
	
	/**
	 * mouse listener for the {@link JHistorieTable}
	 */
	class HistorieTableMouseListener extends MouseAdapter {
		/* (non-Javadoc)
		 * @see java.awt.event.MouseAdapter#mousePressed(java.awt.event.MouseEvent)
		 */
		public void mousePressed(MouseEvent ev) {
			Point point = ev.getPoint();
			int row = HistorieTableUI.this.table.rowAtPoint(point);
			if (row < 0)
				return;
			// The column is converted to the model index, so the tree column is recognised even
			// after the user reorders columns.
			final int column = HistorieTableUI.this.table.convertColumnIndexToModel(
				HistorieTableUI.this.table.columnAtPoint(point));
			
			// only the expand/collapse button handles the toogle
			if (column == HistorieTableModel.TREE) {
				// compute the maximum pixel position for using the + or - button
				int height = 0;
				// The hit area is every row above plus one base row height. With rows of 20 and
				// 120, a click in row 1 toggles only for y < 40, so clicks in the editor strip do
				// not.
				for (int r=0; r<row; r++)
					height += HistorieTableUI.this.table.getRowHeight(r);
				height += HistorieTableUI.this.table.getRowHeight();
				
				// if within the y position, then call toggleRow without any other risk
				if (point.y < height)
					toggleRow(row);
				return;
			}

			// anywhere else the clickCount determines, if the expand/collapse is handled 
			if (ev.getClickCount() > 1)
				toggleRow(row);
		}

		/**
		 * tooggles one Row to be expanded or collapsed
		 * @param row position of the row to be toggled
		 */
		private void toggleRow(int row) {
			// Assumes the model returns a non-null step for every row that rowAtPoint reports.
			TableModel tableModel = HistorieTableUI.this.table.getModel();
			ReaStep step = (ReaStep)tableModel.getValueAt(
				row, HistorieTableModel.REA_SCHRITT);
			if (step.isExpandable()) {
				step.setExpand(!step.isExpand());
				HistorieTableUI.this.table.revalidate();
			};
		}
	}
    	
}
