/*
 * Builds the Swing column model for the inquiry list and saves the user's column layout.
 * getTableColumnModel takes the columns listed in the "UserColumns" addon property from the 22
 * defaults of InquiryColumnDefinitions, can add an owner-name column and a memo column, and sets
 * up comparators, labels and widths for each. It then reorders the columns and resets their widths
 * from a per-table user option. It must run before getColumnDefinitions or saveCurrentTableConfig,
 * because it fills allColumns and currentConfigData. Each column's model index is its position in
 * allColumns, and the saved layout refers to that index.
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

/**
 * InquiryTableDefinitions
 */
public class InquiryTableDefinitions {

	/**
	 * Prefix of the user option key. The table name is appended, so each table keeps its own
	 * layout; for example, name "Main" gives the key "AListMain".
	 */
	private static final String LIST_COLUMN_CONFIG="AList";

	private final HelpDeskClient instanz;

	private final String name;

	/**
	 * Null until getTableColumnModel runs. The array position of each entry equals the model index
	 * of its table column.
	 */
	private TableColumnDefinitionData[] allColumns;
	/**
	 * Layout string last loaded or saved. saveCurrentTableConfig compares against it so that it
	 * writes only on a change.
	 */
	private String currentConfigData;

	/**
	 * Sorts by DataObject key rather than by the shown text; any pair that is not two DataObjects
	 * compares as equal (0).
	 */
	private Comparator<Object> dataObjectComparator=new Comparator<Object>() {
		public int compare(Object obj1, Object obj2) {
			int result=0;
			if (obj1 instanceof DataObject && obj2 instanceof DataObject) {
				return ((DataObject) obj1).key-((DataObject) obj2).key;
			}
			return result;
		}
	};

	/**
	 * Constructor.
	 * 
	 * @param instanz
	 *            the client instance.
	 * @param name
	 *            the name of the table.
	 */
	public InquiryTableDefinitions(HelpDeskClient instanz, String name) {
		this.instanz=instanz;
		this.name=name;
	}

	public TableColumnDefinitionData[] getColumnDefinitions() {
		return allColumns;
	}

	/**
	 * Build the columnmodel.
	 * 
	 * @param showUserColumn
	 *            show the user column if true.
	 * @param showMemo
	 *            show the memo column if true.
	 * @return the column model.
	 */
	public DefaultTableColumnModel getTableColumnModel(boolean showUserColumn, boolean showMemo) {
		// Each number indexes the array from getUserOrdersDefinitionColumns, so it must lie in
		// 0..21. The default picks order number, attachment, status, subject, date and resource,
		// in that order.
		String configString=instanz.getAddonConfig().getProperty("UserColumns", "0,1,3,2,5,4");
		int[] columnConfig=UtilFunctions.konvertKommaSeperatedStringToIntArray(configString);

		int sichtbareSpalten=columnConfig.length;

		// Userspalte berücksichtigen??
		int userColPosition=0;
		// The owner column goes right after the configured ones. With the default six entries it
		// lands at position 6, and the memo column, if shown, is last at position 7 of 8.
		if (showUserColumn) {
			userColPosition=sichtbareSpalten;
			sichtbareSpalten++;
		}

		// Interne Freitextfelder berüksichtigen??
		if (showMemo) {
			sichtbareSpalten++;
		}
		allColumns=new TableColumnDefinitionData[sichtbareSpalten];

		// Returns fresh DataObjects on every call.
		DataObject[] allColumnDefinitions=InquiryColumnDefinitions.getUserOrdersDefinitionColumns(instanz);

		for (int i=0;i<columnConfig.length;++i) {
			int index=columnConfig[i];
			allColumns[i]=new TableColumnDefinitionData(allColumnDefinitions[index]);
		}

		if (showUserColumn) {
			// Keys 100 here and 99 for the memo column lie outside 0..21, so none of the
			// key-specific branches below apply to these two columns.
			DataObject ticketOwner=new DataObject(100, HelpDeskClient.getTranslation("Nachname"), 3, null);
			ticketOwner.setValueString("Nachname");
			ticketOwner.getObjects()[InquiryColumnDefinitions.DATATYPE]=0;
			ticketOwner.getObjects()[InquiryColumnDefinitions.DATA_REFERENCE]=InquiryColumnDefinitions.NO_REFERENCE;
			ticketOwner.getObjects()[InquiryColumnDefinitions.INDEX_BIT]=0;
			allColumns[userColPosition]=new TableColumnDefinitionData(ticketOwner);
		}
		if (showMemo) {
			DataObject memoField=new DataObject(99, instanz.getDisplayNameForColumn("xSetx21"), 3, null);
			memoField.setValueString("BunFeld5");
			memoField.getObjects()[InquiryColumnDefinitions.DATATYPE]=0;
			memoField.getObjects()[InquiryColumnDefinitions.DATA_REFERENCE]=InquiryColumnDefinitions.NO_REFERENCE;
			// Same index bit as the identifier column in InquiryColumnDefinitions.
			memoField.getObjects()[InquiryColumnDefinitions.INDEX_BIT]=1024;
			allColumns[allColumns.length-1]=new TableColumnDefinitionData(memoField);
		}

		DefaultTableColumnModel dtcm=new MoveControlTableColumnModel();

		ArrayList<ExtendedTableColumn> availableColumns=new ArrayList<ExtendedTableColumn>();
		for (int i=0;i<allColumns.length;++i) {
			DataObject dao=allColumns[i].getDao();
			// Only columns with a reference of 0 or more (status, resource, priority,
			// classification, ITIL) get cached lookup data. Inquiry.readDataFromResultSet later
			// uses it to turn a row's integer into a DataObject.
			if (((Number) dao.getObjects()[InquiryColumnDefinitions.DATA_REFERENCE]).intValue()>InquiryColumnDefinitions.NO_REFERENCE) {
				CachedDataDisposer cache=instanz.getDataCache();
				allColumns[i].setColumnDH(cache.getData(((Number) dao.getObjects()[InquiryColumnDefinitions.DATA_REFERENCE]).intValue(), false));
			}
			// The model index is i, which links this column to allColumns[i] and to the index
			// stored in the saved layout.
			ExtendedTableColumn col=new ExtendedTableColumn(i);
			if ((dao.key==InquiryColumnDefinitions.INQUIRYLIST_ORDERNUMBER_COLUMN)) {
				// The width cap is the larger of the widest formatted number and the header label
				// width, so neither is cut off.
				int maxZahl=ComponentAdjustment.getMaxNumberLength(null, HelpDeskClient.getFormatInstance(12));
				int minLabel=ComponentAdjustment.calcTableColumnWidth(dao.toString());
				col.setMaxWidth(minLabel<maxZahl ? maxZahl : minLabel);
				col.setComparator(TableSortModel.COMPARABLE_COMAPRATOR);
			} else {
				// TableUtlities chooses the comparator from the column's data type and also
				// configures col. Priority and status then get the key-based comparator instead.
				col.setComparator(TableUtlities.setColumnSpecificValues(((Number) dao.getObjects()[InquiryColumnDefinitions.DATATYPE]).intValue(), col));
				if ((dao.key==InquiryColumnDefinitions.INQUIRYLIST_PRIORITY_COLUMN) || (dao.key==InquiryColumnDefinitions.INQUIRYLIST_STATUS_COLUMN)) { //damit zwischen Nummer und Optionstxt verglichen wird
					col.setComparator(dataObjectComparator);
				}
			}
			if (dao.key==InquiryColumnDefinitions.INQUIRYLIST_ATTACHMENT_COLUMN) {
				// The attachment column shows an icon in its header in place of text.
				col.setLabels(ResourceCache.getResourceImage("bueroklammer_16.gif"), HelpDeskClient.getTranslation("Men3"));
			} else {
				col.setLabels(dao.toString());
				if (dao.key==InquiryColumnDefinitions.INQUIRYLIST_SUBJECT_COLUMN) {
					col.setInitialWidth(300);
				}
			}
			col.setDaoKey(dao.key);
			availableColumns.add(col);
		}

		ExtendedTableColumn[] columns=new ExtendedTableColumn[availableColumns.size()];
		// The saved string holds ';'-separated triples of model index, visible flag and width. For
		// example, "2;t;300;0;t;80" places column 2 first at width 300, then column 0 at width 80.
		currentConfigData=instanz.getUserOption(LIST_COLUMN_CONFIG+name, "");
		if (currentConfigData.length()>0) {
			int writePos=0;
			try {
				StringTokenizer st=new StringTokenizer(currentConfigData, ";");
				while (st.hasMoreTokens()) {
					int indexPos=Integer.parseInt(st.nextToken());
					String visible=st.nextToken();
					int width=Integer.parseInt(st.nextToken());
					// A matched column is removed from the list, so a duplicate index in the saved
					// string finds nothing the second time and no column is placed twice.
					for (int n=0;n<availableColumns.size();n++) {
						ExtendedTableColumn col=availableColumns.get(n);
						if (col.getModelIndex()==indexPos) {
							columns[writePos++]=availableColumns.remove(n);
							col.setInitialWidth(width);
							if (!"t".equals(visible)) {}
							break;
						}
					}
				}
			} catch (Exception er) {
				// On a non-numeric token or a missing token, the columns placed so far keep their
				// positions and the loop below appends the rest.
				HelpDeskClient.stacktraceOut(er, "AnfragenListe", instanz);
			}
			// Columns not named in the saved string are appended in their original order, so every
			// slot of columns is filled.
			while (availableColumns.size()>0) {
				columns[writePos++]=availableColumns.remove(0);
			}
		} else {
			// With no saved layout, columns keep their allColumns order.
			for (int i=0;i<availableColumns.size();++i) {
				columns[i]=availableColumns.get(i);
			}
		}

		for (int i=0;i<columns.length;++i) {
			dtcm.addColumn(columns[i]);
		}
		return dtcm;
	}

	/**
	 * Save current configuration of the given columnmodel for later use.
	 * 
	 * @param model
	 *            the tablecolumnmodel.
	 */
	public void saveCurrentTableConfig(TableColumnModel model) {
		String currentConfigTest=ExtendedTableColumn.saveUserTableDefinition(model, true);
		// currentConfigData is set by getTableColumnModel, which must have run first. The user
		// option is written only when the serialized model differs.
		if (!currentConfigData.equals(currentConfigTest)) {
			currentConfigData=currentConfigTest;
			instanz.setUserOption(LIST_COLUMN_CONFIG+name, currentConfigData);
		}
	}
}
