/*
 * Turns add-on properties into the settings of the inherited configuration definition for a
 * hierarchical list. It follows the same steps as the tree field definition but has no help desk
 * reference field and no updateable flag. The type code starts at 5. Data source, selection
 * structure, type code, link column, numbered display columns, relations and help file are set in
 * that order.
 */
package addons;

import com.inet.helpdesk.util.ConfigurationDefinition;

import java.util.Properties;

/**
 * Definierung des Anzeigebereich Hierachischer Combobox mit Referenz auf anderen Tabellen oder Feldern
 */
public class TreeList extends ConfigurationDefinition{

	/**
	 * Standarkonstruktor
	 */
	public TreeList(){
		setHelpFile("HDS_Addon");
	}
	
   /**
    * Übernimmt die Definition des Anzeigebereichs aus den übergebenen Eigenschaften.
    * @param props Eigenschaften ist nicht null
    */
   public void setProperties(Properties props) {
   		setDatasourceName(props.getProperty("DatasourceName"));
   		
   		
   		// The type code starts at 5: 5+24=29 for a two-table tree, 5+8=13 for a single table with
   		// grouping, and it stays 5 otherwise.
   		int typInfo=5;
   		
		String[] selectionRefFeld=crack(props.getProperty("SelectionColumn"));
		
		String[] treeGrouping=crack(props.getProperty("ForeignTableGrouping"));
		if(treeGrouping!=null){
			typInfo+=24;
			
			String[] selectionForeignKey=crack(props.getProperty("SelectionGrouping"));
			
			// Only element 1 of the SelectionGrouping entry is used, as the foreign key to the
			// grouping table.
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
		// The loop ends at the first missing ShowColumn number. An empty table part takes the
		// linked table, and an empty label takes the column name.
		while((spalte=crack(props.getProperty("ShowColumn"+(count++))))!=null){
			if(spalte[0]==null)spalte[0]=tableRefFeld[0];
			if(spalte[2]==null)spalte[2]=spalte[1];
			addDisplayColumn(spalte[0],spalte[1],spalte[2]);
		}
		
		count=1;
		// Relations are read as TableReferenz1, TableReferenz2 and so on until twoFieldCrack
		// returns null.
		while((spalte=twoFieldCrack(props.getProperty("TableReferenz"+(count++))))!=null){
			setRelation(spalte[0],spalte[1],spalte[2],spalte[3]);
		}
		
		// A HelpFile property replaces the default help file set in the constructor.
		String hilfe= props.getProperty("HelpFile");
		if(hilfe!=null)setHelpFile(hilfe);
		
   }
   

}
