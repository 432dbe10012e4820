package com.inet.helpdesk.plugins.attachments.shared;

import java.util.HashMap;
import java.util.Map;

/**
 * Shared constants for attachment handling.
 */
public interface Constants {
  	
	//access rights for attachment files: save, open, edit
	public enum FILE_ACCESS_TYPE {
        /**
         * The flags are given in the order save, open, edit. Each level adds one permission to the
         * one before it, from none (nothing) to full (all three).
         */
        none(false, false, false),
        read(true, false, false),
        open(true, true, false),
        full(true, true, true);
        
        /**
         * These are final, so a constant's permissions cannot change at runtime.
         */
        private final boolean allowSave, allowOpen, allowEdit;
        
        private FILE_ACCESS_TYPE(boolean allowSave, boolean allowOpen, boolean allowEdit) {
            this.allowSave = allowSave;
            this.allowOpen = allowOpen;
            this.allowEdit = allowEdit;
        }
        
        public boolean isAllowSave() {
        	return allowSave;
        }
        
        public boolean isAllowOpen() {
        	return allowOpen;
        }
        
        public boolean isAllowEdit() {
        	return allowEdit;
        }
        
    }
	
	
	int INSET_GAP = 10;
	
	String RENAME_ATT = "Umbenennen";
	String DELETE_ONE = "Entfernen";
	String DELETE_ALL = "AlleLoeschen";
	
	String OPEN_ATT = "AnlageOpen";
	
	String ADD_ALL = "Alle";
	String ADD_FROM_CLIPBOARD = "AddFromClipboard";
	
	String OPEN_ATT_SIMPLE = "Open";
	String DELETE = "Delete";
	String SAVE_ON_DISK = "SaveAs";

	//default access type per file extension
	Map<String, FILE_ACCESS_TYPE> DEFAULT_FILE_FILTER_SETTINGS = new HashMap<String, FILE_ACCESS_TYPE>(){
		// The anonymous subclass inherits Serializable from HashMap, so it declares its own
		// serialVersionUID.
		private static final long serialVersionUID = 1L;		
		{
			put("", FILE_ACCESS_TYPE.open); //files without extension

			// Keys are extensions without the leading dot. Each value is the default access level
			// for files with that extension.
			put("7z", FILE_ACCESS_TYPE.open);  //compressed
			put("bmp", FILE_ACCESS_TYPE.open); //picture
			put("c", FILE_ACCESS_TYPE.full); //development

			put("csv", FILE_ACCESS_TYPE.full); //spreadsheet
			put("conf", FILE_ACCESS_TYPE.full); //ASCII 
			put("doc", FILE_ACCESS_TYPE.full); //Word
			put("docx", FILE_ACCESS_TYPE.full); //Word
			put("dot", FILE_ACCESS_TYPE.full); //Word
			put("dot", FILE_ACCESS_TYPE.full); //Word (Template)
			put("eml", FILE_ACCESS_TYPE.open); //e-mail
			put("emf", FILE_ACCESS_TYPE.open); //picture
			put("gif", FILE_ACCESS_TYPE.open); //picture
			put("gz", FILE_ACCESS_TYPE.open);  //compressed
			put("html", FILE_ACCESS_TYPE.open); //html
			put("htm", FILE_ACCESS_TYPE.open); //html
			put("h", FILE_ACCESS_TYPE.full); //development
			put("ics", FILE_ACCESS_TYPE.open); //calendar
			put("ini", FILE_ACCESS_TYPE.full); //ASCII 
			put("java", FILE_ACCESS_TYPE.full); //development
			put("jpg", FILE_ACCESS_TYPE.open); //picture
			put("jpeg", FILE_ACCESS_TYPE.open); //picture
			put("log", FILE_ACCESS_TYPE.full); //ASCII 
			put("mim", FILE_ACCESS_TYPE.open); //e-mail
			put("calendar", FILE_ACCESS_TYPE.open); //calendar
			put("mime", FILE_ACCESS_TYPE.open); //e-mail
			put("msg", FILE_ACCESS_TYPE.open); //e-mail
			put("ods", FILE_ACCESS_TYPE.full); //OpenDocument spreadsheet
			put("odt", FILE_ACCESS_TYPE.full); //OpenDocument text
			put("odp", FILE_ACCESS_TYPE.full); //OpenDocument presentation
			put("odb", FILE_ACCESS_TYPE.full); //OpenDocument database
			put("odg", FILE_ACCESS_TYPE.full); //OpenDocument drawing
			put("odf", FILE_ACCESS_TYPE.full); //OpenDocument formula
			put("log", FILE_ACCESS_TYPE.full); //ASCII 
			put("pcx", FILE_ACCESS_TYPE.open); //picture
			put("pdf", FILE_ACCESS_TYPE.open); //portable document format
			put("png", FILE_ACCESS_TYPE.open); //picture
			put("ppt", FILE_ACCESS_TYPE.full); //PowerPoint
			put("pptx", FILE_ACCESS_TYPE.full);
			put("properties", FILE_ACCESS_TYPE.full); //ASCII
			put("rar", FILE_ACCESS_TYPE.open); //compressed
			put("rpt", FILE_ACCESS_TYPE.full); //report
			put("rtf", FILE_ACCESS_TYPE.full); //rich text format
			put("sql", FILE_ACCESS_TYPE.full); //ASCII
			put("svg", FILE_ACCESS_TYPE.open); //ASCII
			put("tar", FILE_ACCESS_TYPE.open);  //compressed
			put("tif", FILE_ACCESS_TYPE.open); //picture
			put("tiff", FILE_ACCESS_TYPE.open); //picture			
			put("txt", FILE_ACCESS_TYPE.full); //ASCII
			put("vsd", FILE_ACCESS_TYPE.open); //Visio drawing
			put("wmf", FILE_ACCESS_TYPE.open); //picture
			put("xls", FILE_ACCESS_TYPE.full); //spreadsheet (Excel)
			put("xlsx", FILE_ACCESS_TYPE.full); //spreadsheet (Excel)
			put("xlt", FILE_ACCESS_TYPE.full); //spreadsheet (Excel)
			put("xml", FILE_ACCESS_TYPE.open); //ASCII
			put("zip", FILE_ACCESS_TYPE.open);	//compressed
		}};
}
