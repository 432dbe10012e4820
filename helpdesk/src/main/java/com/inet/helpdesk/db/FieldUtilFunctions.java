package com.inet.helpdesk.db;

import inet.HelpDeskClient;

import java.awt.Window;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class FieldUtilFunctions {
    
    private static final String EMPTY = "";
    
    /**
     * The array index is the number appended to "xSetx". Index 0 is null and the lookup starts at
     * 1. For example, KaufDatum is at 41 and maps to "xSetx41".
     */
    private static String[] dbColNames = {null,
            "GebID", "Frei1","Frei2","Frei3","Frei4","Frei5","Frei6",
            "GerFeld1","GerFeld2","GerFeld3","GerFeld4","GerFeld5",
            "spezFeld", "PriID", "BetID","BgrID",
            "BunFeld1","BunFeld2","BunFeld3","BunFeld4","BunFeld5",
            "Pauschale1","Pauschale2","Pauschale3",
            "KlaID","BunFeld6","BunFeld7",
            "Textbausteine","ItiID","",
            "",
            "GerBezeichnung",
            "GTyID",
            "Anlagennummer","LizID","Kostenstelle","Zimmer",
            "Computername","Seriennummer","Rechnungsnummer","KaufDatum","Gewaehrleistung",
            "","","","",
            "GerFeld6","GerFeld7","GerFeld8","GerFeld9",
            "SollZeit","Preis"};

  
    /**
     * Returns the code name for the given database column.
     * @param table Database table name, may be null
     * @param column Database column name
     * @return the code name, or the column name if no mapping exists
     */
    public static String getCodeNameFor(String table, String column) {
        // The special cases are checked before the table lookup, and their order matters.
        // ErwerbsDatum is only renamed, then falls through to the lookup, giving "xSetx41" except
        // for tblUser.
        if( column.equals( "SLA_PriID")) {
            return "xSetx" + 14;    //Column in cases priority
        }
    	
    	if(column.equals("VerkID")){
    		return "Bezeichnung";	//Is the saleperson of the ticket
    	}
    	
    	if(column.equals("SlaID")){
    		return "Bezeichnung";
    	}
    	
       	if(column.equals("ErwerbsDatum")){
    		column = "KaufDatum";	//Changed name for acquisition date in the HD
    	}
    	
    	if(column.equals("EMail")){
    		return "Email";
    	}
    	
       	// These tblUser cases must come before the loop, which does not reach their indices for
       	// tblUser.
       	if(column.equals("Zimmer") && (table != null) && (table.equals( "tblUser"))) {
    		return "xSetx" + 43;	//Room Number of the User: Internal custom field for users
    	}
    	if(column.equals("Computername") && (table != null) && (table.equals( "tblUser"))) {
    		return "xSetx" + 44;	//Computername of the User: Internal custom field for users
    	}
    	
       	if(column.equals("Abteilung") && (table != null) && (table.equals( "tblUser"))) {
    		return "xSetx" + 45;	//Department of the User: Internal custom field for users
    	}
    	
       	if(column.equals("Kostenstelle") && (table != null) && (table.equals( "tblUser"))) {
    		return "xSetx" + 46;	//Cost center of the User: Internal custom field for users
    	}
    	
    	if(column.equals("UsrID")){
    		return "Username";
    	}

    	if(column.equals("Kategorie")){
    		return "xSetx" + 15;	//Category
    	}

    	//Changed name for tblQuickTicket
    	if(column.equals( "Betreff") && (table != null) && (table.equals( "tblQuickTicket"))) {
    		return "DerBetreff";
    	}
    	
    	
    	// Returns the first match, so the lowest index wins if a name appears twice.
    	for(int i = 1; i < dbColNames.length; i++){
            // For tblUser only indices 1 to 25 are searched. For example, ("tblUser",
            // "Seriennummer") returns "Seriennummer" unchanged.
            if((i > 25) && ("tblUser".equals( table))) {
                return column;
            }
            
            if(column.equals(dbColNames[i])) {
    			return "xSetx" + i;
            }
        }
        
        return column;
    }
    
    /**
     * Hilfsfunktion, um Vorname und Nachname aus einem kombinierten String
     * zu ziehen.
     * 
     * @return Array der Größe 2, Index 0 hat den Vorname, 1 den Nachname
     */
    public static String[] getNames(String fullName) {
    	// Splits at the first dot only: "a.b.c" gives ["a", "b.c"]. Without a dot, index 0 stays
    	// null and index 1 holds the whole string. A null input leaves both entries null.
    	String names[] = new String[2];
    	if(fullName != null) {
	    	int idx = fullName.indexOf('.');
	    	
	    	if(idx > -1) {
	    		names[0] = fullName.substring(0, idx);
	    	} 
	    	
	    	names[1] = fullName.substring(idx + 1);
    	}
    	
    	return names;
    }
    
    
    /**
     * Checks, if the category has a resource defined and the resource is empty or another 
     * resource, if yes, ask the user to change it.
     * 
     * @param categoryField
     * @param resourceField
     */
    public static void checkResourceForCategory( DbFieldValues categoryField, DbFieldValues resourceField) {
        // Changes the resource only when the category carries a resource key in objects[2] and
        // that key is greater than 0.
        if( categoryField != null && resourceField != null && resourceField.isEditable() ) {    //The last check skips resource fields which can not be changed
            Object categoryObj = categoryField.getValue();
            DataObject resource = null;
            
            if( categoryObj instanceof DataObject) {
                DataObject category = (DataObject) categoryObj;
                Object[] objects = category.getObjects();
                if( objects == null) return;
                
                Number resVal = (Number) objects[2];
                if( resVal != null && resVal.intValue()> 0) {
                    resource = resourceField.getDataObjectValue( resVal.intValue());
                }
                
                if(resource != null){
                    // With no resource set (id ≤ 0), the category's resource is applied without
                    // asking. Otherwise the user must confirm, and 0 is JOptionPane.YES_OPTION.
                    int id = resourceField.getIntValue();
                    
                    //Only when the id is changed:
                    if( id != resource.getKeyValue()) {
                        //Ask the user?
                        boolean execute = id <= 0;
                        if( !execute) {
                            Window parent = SwingUtilities.getWindowAncestor( categoryField.getRightComponent());
                            execute = 0 ==
                                JOptionPane.showConfirmDialog( parent, 
                                        HelpDeskClient.getCombinedTranslation( "msgCommitCategoryResource", categoryObj.toString(), resource.getDisplayString()),
                                        HelpDeskClient.getTranslation( "Uebernehmen") + "?",
                                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                        }
                        
                        if( execute ) {
                            resourceField.setInternValue( resource, true);
                        }
                    }
                }
            }
        }
    }

}
