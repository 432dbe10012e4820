package srv.automatic.userimport;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class is a "struct" for TableMappings and knows how to create them from
 * the corresponding Text-String.
 * 
 */
public class FieldMapping {

	public static final String USERNAME = "Username";
	public static final String SURNAME = "Nachname";
	public static final String GIVENNAME = "Vorname";
	public static final String SUPERVISOR = "Supervisor";
	public static final String EMAIL = "Email";
	public static final String LOCATION = "GebID";
	public static final String USERGROUP = "BgrID";
	/**
	 * The order of this array fixes which column each position in createFieldList's input maps to,
	 * so reordering changes every mapping.
	 */
	public static final String[] DB_COLUMNS = {USERNAME, SURNAME, GIVENNAME, LOCATION, USERGROUP, "Telefon", "Zimmer", "Abteilung", EMAIL, "Kostenstelle", "Frei1", "Frei2", "Frei3", "Frei4", "Frei5", "Frei6"};

	private HashMap<String, FieldMappingEntry> fieldMappingEntries = new HashMap<String, FieldMappingEntry>();

	public FieldMappingEntry get(String hdFieldName) {
		return fieldMappingEntries.get(hdFieldName);
	}

	public FieldMappingEntry add(String hdFieldName, String foreignName) {
		// The size lookup uses the name as passed, not trimmed, so any name outside the switch
		// gets -1.
		FieldMappingEntry fm = new FieldMappingEntry(hdFieldName.trim(), foreignName.trim(), FieldMapping.getColumnSize(hdFieldName));
		// A second add for the same name replaces the earlier entry in the map.
		fieldMappingEntries.put(hdFieldName, fm);
		return fm;
	}

	/**
	 * Extrahiert eine Liste der Mappingeintraege die nacheinander im in-String
	 * codiert sind, führt mit jedem eine Plausibilitaetspruefung durch und wirft im
	 * Falle eines Fehlers eine Exception, sonst eine Liste.
	 * 
	 * @param in Markiert Felder mit '<>'. Jedes Feld steht für den ersten, danach folgt der nächste usw
	 */
	public ArrayList<FieldMappingEntry> createFieldList(String in) {

		ArrayList<FieldMappingEntry> fieldList = new ArrayList<FieldMappingEntry>();
		int start = 0;
		int end;
		int writepos = 0;

		// The n-th field goes to DB_COLUMNS[n]. "a<>b" gives Username=a, Nachname=b. More than 16
		// fields run past the array and throw. Empty input still yields one Username entry with an
		// empty name.
		while ((end = in.indexOf("<>", start)) > -1) {
			fieldList.add(add(DB_COLUMNS[writepos++], in.substring(start, end)));
			start = end + "<>".length();
		}

		// Line tail
		fieldList.add(add(DB_COLUMNS[writepos], in.substring(start)));

		return fieldList;
	}

	private final static int getColumnSize(String columnName) {
		switch (columnName) {
		case USERNAME:
		case "Abteilung":
		case EMAIL:
		case "Frei6":
			return 100;
		case SURNAME:
		case GIVENNAME:
		case LOCATION:
		case USERGROUP:
		case "Telefon":
		case "Zimmer":
		case "Kostenstelle":
			return 50;
		case "Frei1":
		case "Frei2":
		case "Frei3":
		case "Frei4":
		case "Frei5":
			return 255;
		}
		// -1 marks a name without a known column size.
		return -1;
	}

	public class FieldMappingEntry {

		private String ldapAttributeOrDbColumn;
		private String hdField;
		private int dbColumnSize;

		private FieldMappingEntry(String hdField, String ldapAttributeOrDbColumn, int dbColumnSize) {
			// The check runs after trimming, so a whitespace-only key is rejected too.
			if (hdField.length() == 0)
				throw new IllegalArgumentException("No empty field keys!");
			this.hdField = hdField;
			this.ldapAttributeOrDbColumn = ldapAttributeOrDbColumn;
			this.dbColumnSize = dbColumnSize;
		}

		public String getHdField() {
			return hdField;
		}

		public String getLdapAttributeOrDbColumn() {
			return ldapAttributeOrDbColumn;
		}

		public int getDbColumnSize() {
			return dbColumnSize;
		}

	}
}
