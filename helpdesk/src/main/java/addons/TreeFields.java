/*
 * Turns the add-on properties into the settings of the inherited configuration definition for a
 * hierarchical combo box, and can mark the result updateable. It sets the data source and an
 * optional help desk reference field. It then chooses between a two-table tree and a single
 * selection table, and records a type code for that choice. Next come the link column, the
 * numbered display columns and the relations. The help file comes last.
 */
package addons;

import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.util.ConfigurationDefinition;

import java.util.Properties;

/**
 * Definierung des Anzeigebereich Hierachischer Combobox mit Referenz auf anderen Tabellen oder Feldern
 */
public class TreeFields extends ConfigurationDefinition {
	
	/**
	 * Standarkonstruktor
	 */
	public TreeFields() {
		setHelpFile("HDS_Addon");
	}
	
   /**
    * Übernimmt die Definition des Anzeigebereichs aus den übergebenen Eigenschaften.
    * @param props Eigenschaften ist nicht null
    */
   public void setProperties(Properties props) {
   		setDatasourceName(props.getProperty("DatasourceName"));
   		String hd=props.getProperty("HelpDeskReferenzField");
   		if(hd!=null){
   			// If the name gives no identifier, it is retried through getRealName; if both lookups
   			// fail, no reference field is set.
   			String[] hdFeld=HelpDeskDialog.getDBFieldIdentifier(props.getProperty("HelpDeskReferenzField"));
   			if(hdFeld==null)hdFeld=HelpDeskDialog.getDBFieldIdentifier(HelpDeskDialog.getRealName(props.getProperty("HelpDeskReferenzField")));
   			if(hdFeld!=null)setHelpDeskReferenzField(hdFeld[0],hdFeld[1]);
   		}
   		
   		
   		// The type code starts at 6 and grows with the structure: 6+24=30 for a two-table tree,
   		// 6+8=14 for a single table with grouping, and it stays 6 otherwise.
   		int typInfo=6;
   		
		String[] selectionRefFeld=crack(props.getProperty("SelectionColumn"));
		
		String[] treeGrouping=crack(props.getProperty("ForeignTableGrouping"));
		// A ForeignTableGrouping entry selects the two-table tree; only element 1 of
		// SelectionGrouping is passed on, as the foreign key.
		if(treeGrouping!=null){
			typInfo+=24;
			
			String[] selectionForeignKey=crack(props.getProperty("SelectionGrouping"));
			
			setTwoTableTreeStructur(	
					treeGrouping[0],
					treeGrouping[1],
					treeGrouping[2],
					props.getProperty("ForeignTableGroupingFilter"),
					selectionRefFeld[0],
					selectionRefFeld[1],
					selectionRefFeld[2],
					selectionForeignKey[1],
					props.getProperty("SelectionFilter"));
		}
		else{
			// Gegebenfalls eine Summauswahl einbinden
			String[] selectionGrouping=crack(props.getProperty("SelectionGrouping"));
			if(selectionGrouping!=null)typInfo+=8;
			
			setSimpleSelectionStructur(
					selectionRefFeld[0],
					selectionRefFeld[1],
					selectionRefFeld[2],							
					selectionGrouping!=null?selectionGrouping[1]:null,
					props.getProperty("SelectionFilter"));
		}
		setDisplayComponentTyp(typInfo);
		
		String[] tableRefFeld=crack(props.getProperty("TableLinkedColumn"));
		setTableReferenzField(tableRefFeld[0],tableRefFeld[1]);
		
		int count=1;
		String[] spalte;
		// Reads ShowColumn1, ShowColumn2 and so on until crack returns null, so a gap in the
		// numbering ends the list. A missing table falls back to the linked table, and a missing
		// label falls back to the column name.
		while((spalte=crack(props.getProperty("ShowColumn"+(count++))))!=null){
			if(spalte[0]==null)spalte[0]=tableRefFeld[0];
			if(spalte[2]==null)spalte[2]=spalte[1];
			addDisplayColumn(spalte[0],spalte[1],spalte[2]);
		}
		
		count=1;
		// Reads TableReferenz1, TableReferenz2 and so on in the same way. Each entry gives four
		// parts to setRelation.
		while((spalte=twoFieldCrack(props.getProperty("TableReferenz"+(count++))))!=null){
			setRelation(spalte[0],spalte[1],spalte[2],spalte[3]);
		}
		
		// Only the exact text "true" enables updating; any other value leaves the inherited
		// setting as it is.
		if("true".equals(props.getProperty("Updateable")))setUpdateable(true);
		
		String hilfe= props.getProperty("HelpFile");
		if(hilfe!=null)setHelpFile(hilfe);
		
		
   }
}
