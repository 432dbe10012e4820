/*
 * Parses a server string "version;writeAccess;occupantCount;" followed by newline-separated user
 * names into fields, keeping the names and a comma-joined display string.
 */
package com.inet.helpdesk.dialogs.orderdata.processing;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class TicketAccessInfo
{
	private int ticketVersion, occupantCount;
	private boolean writeAccess;
	ArrayList<String> users = new ArrayList<String> ();
	private String displayString;



	/**
	 * Needs at least three ';' and numeric version and count, otherwise substring or parseInt
	 * throws; "3;true;2;<b>me</b>\nbob" gives version 3, write access, count 2, display
	 * "<b>me</b>, bob".
	 */
	public TicketAccessInfo( String infoFromServer )
	{
		int start = 0, end = infoFromServer.indexOf(';');
		this.ticketVersion = Integer.parseInt( infoFromServer.substring(start, end) );
		start = end + 1;
		end = infoFromServer.indexOf( ';', start );
		// parseBoolean yields true only for "true", ignoring case.
		this.writeAccess = Boolean.parseBoolean(infoFromServer.substring(start, end));
		start = end + 1;
		end = infoFromServer.indexOf( ';', start );

		this.occupantCount = Integer.parseInt( infoFromServer.substring(start, end) );

		// StringTokenizer skips empty lines, so blank names are never added.
		StringTokenizer tok = new StringTokenizer( infoFromServer.substring( end+1 ), "\n");
		StringBuilder buf = new StringBuilder();
		while( tok.hasMoreTokens() )
		{
		    String entry = tok.nextToken();
			if( buf.length() > 0)
				buf.append( ", ");
			buf.append(entry);
            users.add(entry);
		}
		displayString = buf.toString();
	}



	public int getTicketVersion() {
		return ticketVersion;
	}

	public int getOccupantCount() {
		return occupantCount;
	}

	public String getDisplayString() {
		return displayString;
	}



	public boolean gotWriteAccess()
	{
		return writeAccess;
	}


	// returns a comma separated list of the names of the other users
	public String getOtherOccupants()
	{
		StringBuilder buf = new StringBuilder();
		for( String user:users )
		{
			// Names wrapped in <b>…</b> are left out, so the example above gives "bob".
			if( user.startsWith("<b>") && user.endsWith("</b>") ) continue;
			if( buf.length() > 0)
				buf.append( ", ");
			buf.append( user );
		}
		return buf.toString();
	}


	@Override
	public String toString()
	{
		return "### Version: " + ticketVersion + " im ticket sind " + occupantCount + " clients dieser client hat Schreibrecht " + writeAccess +
			" anzeige: " + displayString; 
	}
}
