/*
 * Parses one server string on construction into ticket version, write access, occupant count, the
 * id of the last changer and a user list, then serves these values read-only. The string holds
 * four semicolon-terminated fields followed by user entries separated by newlines.
 */
package com.inet.helpdesk.dialogs.orderdata.processing;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Container to collect the information about ticket-occupants
 *  
  */
public class TicketAccessInfo {
	private int ticketVersion;
	private boolean writeAccess;
	private int occupantCount;
	private int lastChangedById;
	
	ArrayList<String>users = new ArrayList<String>();
	private String displayString;
	public TicketAccessInfo(String infoFromServer){
		// For "7;true;2;15;userA\n<b>userB</b>" the result is version 7, write access true, 2
		// occupants, last changer 15 and two user entries. A missing ';' makes indexOf return -1
		// and substring throw, and non-numeric text throws NumberFormatException.
		int start = 0, end = infoFromServer.indexOf(';');
		
		//Version as Text
		ticketVersion = Integer.parseInt(infoFromServer.substring(start, end));;
		start = end+1;
		end = infoFromServer.indexOf(';', start);
		
		//Writeaccess as String
		writeAccess = Boolean.parseBoolean(infoFromServer.substring(start, end));
		
		start = end+1;
		end = infoFromServer.indexOf(';', start);
		occupantCount = Integer.parseInt(infoFromServer.substring(start, end));
				
		start = end+1;
		end = infoFromServer.indexOf(';', start);
		lastChangedById = Integer.parseInt(infoFromServer.substring(start, end));
		
		// StringTokenizer skips empty tokens, so consecutive or trailing newlines add no entries.
		StringTokenizer tok = new StringTokenizer(infoFromServer.substring(end+1),"\n");
		StringBuilder buf = new StringBuilder();
		while(tok.hasMoreTokens()){
			String entry = tok.nextToken();
			if(buf.length()>0)buf.append(", ");
			buf.append(entry);
			users.add(entry);
		}
		
		// The display string joins all entries with ", ", including the bold-tagged one.
		displayString = buf.toString();
	}

	public int getTicketVersion() {
		return ticketVersion;
	}
	public int getOccupantCount() {
		return occupantCount;
	}
	public int getLastChangedById() {
		return lastChangedById;
	}
	public String getDisplayString() {
		return displayString;
	}
	public boolean gotWriteAccess(){
		return writeAccess;
	}
	
	
	/** Returns a String with all users which has this ticket opened, beside the client's user itself
		  (the entry enclosed in bold tags).
	 * @return String with all other  users
	 */
	public String getOtherOccupants(){
		StringBuilder buf = new StringBuilder();
		String user;
		for(Iterator<String> usersIt = users.iterator(); usersIt.hasNext();){
			user = usersIt.next();
			// Entries wrapped in <b> and </b> count as the client's own user and are skipped.
			if(user.startsWith("<b>") && user.endsWith("</b>"))
				continue;
			if(buf.length()>0)buf.append(", ");
			buf.append(user);
		}
		return buf.toString();
	}
	
	@Override
	public String toString() {
		return "### Version: " + ticketVersion + " im ticket sind " + occupantCount + " clients dieser client hat Schreibrecht " + writeAccess + " anzeige: " +displayString;
	}
	
}
