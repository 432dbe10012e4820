package com.inet.helpdesk.config;

import java.util.ArrayList;

/**
 * Mapping between Datebase fields und imported Fields
 */
public class FieldMapping {
    
    /** username is the main key to user, that cannot be changed */
    public static final String USERNAME         = "Username";
    
    /** username is the fallback key if no user can be found with Username*/
    public static final String ALTERNATIVE_USERNAME = "SecondUsername";
    
    /** name of column Nachname in database */
    private static final String SURNAME         = "Nachname";
    
    /** name of column Vorname in database */
    private static final String GIVENNAME       = "Vorname";
    
    /** username of Supervisor */
    public static final String SUPERVISOR      = "Supervisor";
    
    /** email of user */
    private static final String EMAIL           = "Email";
    
    /** name of column GebID in database */
    private static final String LOCATION        = "GebID";
    
    /** name of column BgrID in database */
    private static final String USERGROUP      = "BgrID";
        
    /** all db columns */
    @Deprecated
    public static final String[] DB_COLUMNS = new String[] { USERNAME, SURNAME, GIVENNAME, LOCATION, USERGROUP, "Telefon", "Zimmer", "Abteilung", EMAIL, "Kostenstelle", "Frei1", "Frei2", "Frei3", "Frei4", "Frei5", "Frei6" };

    /**
     * Builds a list with coherent entries between selected databasecolumn and imported data.
     * 
     * @param in the import configuration property value
     * @return the list of mapping entries
     */
    @Deprecated
    public static ArrayList<FieldMappingEntry> createFieldList(String in) {
        ArrayList<FieldMappingEntry> fieldList = new ArrayList<FieldMappingEntry>();
        int start = 0;
        int end;
        int writepos = 0;
        // Each '<>' separated piece maps to DB_COLUMNS in order, trimmed. More than 16 pieces run
        // past the array and throw ArrayIndexOutOfBoundsException.
        while ((end = in.indexOf("<>", start)) > -1) {
            fieldList.add(new FieldMappingEntry(DB_COLUMNS[(writepos++)], in.substring(start, end).trim()));
            start = end + 2;
        }
        // The text after the last separator is always added, so an empty input still yields a
        // Username entry with "".
        fieldList.add( new FieldMappingEntry(DB_COLUMNS[writepos], in.substring(start).trim()));

        // SecondUsername is inserted right after Username, so the other entries shift by one. For
        // example, "a<>b" gives Username=a, SecondUsername="", Nachname=b.
        fieldList.add(1, new FieldMappingEntry(ALTERNATIVE_USERNAME, ""));

        return fieldList;
    }

    /**
     * Get the size of database column
     * 
     * @param columnName the column name
     * @return the size or -1 if the size is unknown
     */
    public static int getColumnSize(String columnName) {
        // A null name throws NullPointerException. Username, Supervisor and any unlisted name
        // return -1.
        switch (columnName) {
            case SURNAME:
            case GIVENNAME:
            case "Telefon":
            case "Zimmer":
            case "Kostenstelle": {
                return 50;
            }
            case "Abteilung":
            case EMAIL:
            case "Frei6": {
                return 100;
            }
            case LOCATION:
            case USERGROUP:
            case "Frei1":
            case "Frei2":
            case "Frei3":
            case "Frei4":
            case "Frei5": {
                return 255;
            }
            default:
                return -1;
        }
    }
}
