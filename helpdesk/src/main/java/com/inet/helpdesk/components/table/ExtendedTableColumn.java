/*
 * Extends a Swing table column with a visibility flag, a fixed flag, a menu label, a comparator
 * and a dao key. While the column is hidden, every width getter reports zero and the real width is
 * kept in internal, so show or restSize can bring it back. saveUserTableDefinition writes the
 * model index, "t" or "f", and the width for each column in view order. loadUserTableDefinition
 * reads that text back into a MoveControlTableColumnModel and appends any columns the text did not
 * mention.
 */
package com.inet.helpdesk.components.table;

import inet.HelpDeskClient;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.StringTokenizer;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * With ExtendedTableColumn we can give a column any 
 * extra information that we want to give it.
 *
 */
public class ExtendedTableColumn extends TableColumn {
	
		public final static int ICON_COLUMN_WIDTH=22;
		private static final long serialVersionUID = 1L;

		
		
		/**
		 * Bitmask to save some special information for the column
		 */		
		private int marker = 0x00;
		/**
		 * internal is the width to restore when the column is shown, and internalMin is the
		 * minimum width to restore. currentColumnIndex is set by the constructor and
		 * setColumnIndex, separately from the model index.
		 */
		private int internal,internalMin,currentColumnIndex;
		private boolean invisible=false;
		private boolean fixed=false;
		private String colDisplayName;
		private Comparator<Object> comparator;
		private int daoKey;
		
		public ExtendedTableColumn(int col){
			super(col);
			currentColumnIndex=col;
		}
		
		
		public int getMarker() {
			return marker;
		}
		public void setMarker(int marker) {
			this.marker = marker;
		}
		
		/**
		 * Returns the Comparator to sort values from the table-model. This
		 * Comparator is normaly for compare two strings that are formatted as
		 * the keys are used to sort data-rows of data-models
		 * 
		 * @return Comparator
		 */
		
		 public Comparator<Object> getComparator() {
		        return comparator;
		    }


		 public void setComparator(Comparator<Object> comparator) {
		        this.comparator = comparator;
		    }
		 
		
		public int getColumnIndex() {
			return currentColumnIndex;
		}
		public void setColumnIndex(int index) {
			currentColumnIndex=index;
		}
		
		
		
		public boolean isInvisible() {
			return invisible;
		}
		
		
		
		public boolean getResizable() {
			// This reads the isResizable field directly. It also requires the column not to be
			// fixed and min width to differ from max width, so invisible columns, which report
			// zero for both, are never resizable.
			return super.isResizable && !fixed && getMinWidth()!=getMaxWidth();
		}
		
		public void setLabels(String headerAndMenu){
			setLabels(headerAndMenu,headerAndMenu);
		}
		public void setLabels(Object header, String menu){
			super.setHeaderValue(header);
			this.colDisplayName=menu;
		}
		
		public String getMenuLabel() {
			return colDisplayName;			
		}
		
		public String getToolTip() {
			return colDisplayName;			
		}
		
		
		/**
		 * The live width is captured only while the column is visible, so saving a hidden column
		 * writes its remembered width instead of zero.
		 */
		private int getInternalWidth(){
			if(!invisible)
				internal=super.getWidth();
			return internal;
		}
		
		public int getWidth() {
			if(invisible) return 0;
			return super.getWidth();
		}
		public int getPreferredWidth(){
			if(invisible) return 0;
			return super.getPreferredWidth();
		}
		public int getMinWidth(){
			if(invisible) return 0;
			return super.getMinWidth();
		}
		public int getMaxWidth(){
			if(invisible) return 0;
			return super.getMaxWidth();
		}

		public void setFixed(boolean fixed) {
			this.fixed = fixed;
		}


		public boolean getFixed() {
			return fixed;
		}

		/**
		 * This only flips the flag; the actual widths change when hide, show or restSize runs.
		 */
		public void setVisible(boolean visible) {
			invisible=!visible;			
		}


		public boolean getVisible() {
			return !invisible;

		}

		/**
		 * internal is also the width that restSize applies, so loaded widths take effect when the
		 * model is built.
		 */
		public void setInitialWidth(int initialWidth) {
			internal=initialWidth;
			super.setPreferredWidth(internal);
		}
		
		
	
		/**
		 * The minWidth field is written directly instead of through setMinWidth, so internalMin
		 * keeps the value that show restores.
		 */
		public void hide(){
			invisible=true;		
			super.minWidth=0;
			internal=super.width;
			super.setWidth(0);		
		}
		
		public void show(){
			invisible=false;
			super.minWidth=internalMin;
			super.setWidth(internal);
		}
		
		
		
		public void setMinWidth(int minWidth){
			internalMin=minWidth;	
			super.setMinWidth(minWidth);		
		}
		
		
		/**
		 * This is called for every column while a model is built, so hidden columns get width 0
		 * and visible ones get their remembered width.
		 */
		public void restSize() {
			super.setWidth(invisible?0:internal);			
		}
		
		public static DefaultTableColumnModel loadUserTableDefinition(HelpDeskClient startClass,String config,ExtendedTableColumn[] defaultcols){
		    final String option = startClass.getUserOption(config);
			return loadUserTableDefinition(option,defaultcols,true);
		}

		/**
		 * Tokens are read in groups: model index, "t" for visible, then a width when with is true.
		 * With three default columns, "2;f;80;0;t;120;" yields column 2 hidden at width 80, then
		 * column 0 visible at 120, then the untouched column 1 appended. Used entries in
		 * defaultcols are set to null, so the caller's array is modified. Indexes past the array
		 * end are skipped. A parse error stops reading but keeps the columns read so far.
		 */
		public static DefaultTableColumnModel loadUserTableDefinition(String option, ExtendedTableColumn[] defaultcols,boolean with){
			
			StringTokenizer st;
			ExtendedTableColumn currentColumn;
			int i=0;
			ArrayList<ExtendedTableColumn> columns=new ArrayList<ExtendedTableColumn>();
			if (option != null) {
				try {
					st = new StringTokenizer(option, ";");
					while (st.hasMoreTokens()) {
						int modelIndex = Integer.parseInt(st.nextToken());
						boolean visibility = "t".equals(st.nextToken());
						int width = with?Integer.parseInt(st.nextToken()):0;
						if (modelIndex < defaultcols.length) {
								currentColumn = defaultcols[modelIndex];
								defaultcols[modelIndex]=null;								
								currentColumn.setVisible(visibility);
								if(with)
								currentColumn.setInitialWidth(width);
								columns.add(currentColumn);
						}				
					}
				}catch (Exception er) {
					HelpDeskClient.stacktraceOut(er, null,null);
				}
			}
			for (i = 0; i < defaultcols.length; i++) {
				if (defaultcols[i] != null) {
						columns.add(defaultcols[i]);	
				}
			}
			DefaultTableColumnModel dtcm = new MoveControlTableColumnModel();
			for (i = 0; i < columns.size(); i++) {
				columns.get(i).restSize();
				dtcm.addColumn(columns.get(i));
			}
			return dtcm;
		}
		
		/**
		 * Visibility is always written, and columnWidths decides whether the width follows. For
		 * example, "0;t;120;3;f;80;" is written with widths on.
		 */
		public static String saveUserTableDefinition(TableColumnModel columnModel,boolean columnWidths)
		{	
			StringBuffer buf=new StringBuffer();
			for (int i = 0; i < columnModel.getColumnCount(); i++) {
				writeColumnProps(buf, (ExtendedTableColumn)columnModel.getColumn(i),columnWidths,true);
			}
			return buf.toString();
		}
		
		private static void writeColumnProps(StringBuffer buf,ExtendedTableColumn etc,boolean width,boolean visibility){
			buf.append(etc.getModelIndex()).append(';');
			if(visibility)
				buf.append(etc.invisible?"f;":"t;");
			if(width)
				buf.append(etc.getInternalWidth()).append(';');
			
		}
		
		/**
		 * Only the model index and width are written for each column, for example "0;120;3;80;".
		 */
		public static String saveUserTableDefinition(TableColumnModel columnModel)
		{	
			StringBuffer buf=new StringBuffer();
			for (int i = 0; i < columnModel.getColumnCount(); i++) {
				writeColumnProps(buf, (ExtendedTableColumn)columnModel.getColumn(i),true,false);
			}
			return buf.toString();
		}
		
		/**
		 * Maps a JDBC type to a code for TableUtlities: integer types give 2, NUMERIC, DECIMAL and
		 * DOUBLE give 4, date and time types give 1, and all others give 0. The returned
		 * comparator is stored. Code 1 columns start 150 wide with a max of 200. Code 2 columns
		 * start at their current max width, which is then capped at 200.
		 */
		public static void setColSpecificValues(int rsMetaColumtype, ExtendedTableColumn col) {
	        // column type passed on to TableUtlities.setColumnSpecificValues
	        int typ;
	        switch(rsMetaColumtype){	       
	        case Types.TINYINT:
	        case Types.INTEGER:
	        case Types.SMALLINT:
	            typ=2;
	            break;
	        case Types.NUMERIC:	        
	        case Types.DECIMAL:
	        case Types.DOUBLE:
	            typ=4;
	            break;
	        case Types.DATE:
	        case Types.TIME:
	        case Types.TIMESTAMP:
	            typ=1;
	            break;
	        default:
	            typ=0;
	            break;
	        }
	        col.comparator = TableUtlities.setColumnSpecificValues(typ,col);
	        if(typ==1) {
	            col.setInitialWidth(150);
	            col.setMaxWidth(200);
	        }else if(typ==2) {
	            col.setInitialWidth(col.getMaxWidth());
	            col.setMaxWidth(200);
	        }
	        
		}

		public void setDaoKey(int headerID) {
			daoKey=headerID;			
		}
		public int getDaoKey() {
			return daoKey;
		}
	}
