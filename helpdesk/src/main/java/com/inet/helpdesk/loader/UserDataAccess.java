package com.inet.helpdesk.loader;

import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.databuilder.UserDataBuilder;
import com.inet.helpdesk.dialogs.orderdata.model.CustomerModel;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.dialogs.orderdata.model.UsergroupModel;
import com.inet.helpdesk.dialogs.subdlgs.UserSelection;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.UserUpdateHandler;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.jj.cli.JJResultSet;

import inet.HelpDeskClient;

import java.sql.SQLException;

/**
 * Klasse die die Funktionen des User-Bereichs der Anwendung realisiert.
 * 
 */
public class UserDataAccess 
{
	/**
	 * Die Userauswahl.
	 */
	private UserSelection userAuswahl;
	
	/**
	 * Referenz auf die Anwendungsinstanz.
	 */
	private HelpDeskClient instanz;
	
	/**
	 * Erzaegt eine neue Instanz dieser Klasse, der muss also bekannt sein,
	 * welche Main-Instance verwendet wird.
	 * @param instanz Die Main-Instance.
	 */
	public UserDataAccess(HelpDeskClient instanz)
	{
		this.instanz = instanz;
	}
	
	/**
	 * Liefert alle Userdaten.
	 * @return Die Userauswahl.
	 */
	public UserSelection getUsers()
	{
		if(userAuswahl == null) userAuswahl = new UserSelection(instanz);
		return userAuswahl;
	}

	/**
	 * Ueberprueft, ob das Userbaum-Panel schon komplett geladen wurde.
	 * @return TRUE, wurde schon geladen.
	 */
	public boolean userDataLoaded()
	{
		// False until getUsers has created the selection and its tree is initialized; this never
		// creates it.
		return (userAuswahl != null && userAuswahl.isTreeStrukturInitialized());
	}
	
	/**
	 * Wenn Info ueber Serveranderungen an Usern eintrifft, wird hier die Selection
	 * aktualisiert.
	 * @param changed Die zu ueberpruefenden User, als kommagetrennte Liste der IDs.
	 */
	public void checkUserChanges(String changed)
	{
		CachedDataDisposer cache = instanz.getDataCache();
		// A null list leaves the cache and the selection untouched.
		if(changed != null) 
		{
			JJResultSet rs = null;
			CommandHandler.PreparedStatementWrapper pst = null;
			try
			{
				instanz.getMainTabPanel();
				pst = instanz.getCommandHandler().getPreparedStatement("HDS", "UserSearch", 1, false);
				// Only integer tokens reach the where clause, so " 3, x,7 " becomes "UsrID IN
				// (3,7)".
				pst.setObject("where", "UsrID IN ("+toIdList(changed)+')');

				rs = pst.executeQuery();

				while(rs.next())
				{
					int usrid = rs.getInt("UsrID");
					UserModel user = cache.getUser(usrid);
					// Snapshot the cached values before UserDataBuilder overwrites the same model,
					// so getChanges can compare old against new.
					UserData buf = getBaseData(user);
					user = UserDataBuilder.getUserData(rs, user, cache, true);
					user.setDeleted(rs.getInt("geloescht") != 0);
					int changes = getChanges(buf, user);
					// The selection is created lazily by getUsers, so there is nothing to notify
					// before that first call.
					if(userAuswahl != null) userAuswahl.noticeChange(usrid, changes, null);
					UserUpdateHandler.getInstance(instanz).userDataChanged(user);
				}
			}
			catch(SQLException e)
			{
				HelpDeskClient.stacktraceOut(e, "Aktualisierung", instanz);
			}
			finally
			{
				try
				{
					// rs or pst may still be null if an earlier step threw; that exception is
					// swallowed here along with any close failure.
					rs.close();
				}
				catch(Throwable e2)
				{
				}
				try
				{
					pst.close();
				}
				catch(Throwable e3)
				{
				}
			}
		}
	}
	
	/**
	 * Liefert die numerischen IDs einer kommagetrennten Liste wieder als kommagetrennte Liste.
	 * @param changed Die kommagetrennte Liste der IDs.
	 * @return Die Liste der IDs als Zahlen.
	 */
	private static String toIdList(String changed)
	{
		StringBuilder ids = new StringBuilder();
		for(String token : changed.split(","))
		{
			token = token.trim();
			// Blank and non-numeric tokens are dropped, so no input here throws.
			if(token.isEmpty()) continue;
			try
			{
				int id = Integer.parseInt(token);
				if(ids.length() > 0) ids.append(',');
				ids.append(id);
			}
			catch(NumberFormatException e)
			{
			}
		}
		return ids.toString();
	}
	
	/**
	 * Hilfsstruktur um Infos ueber User zwischen zu speichern.
	 * 
	 *
	 */
	private static class UserData
	{
		private String name, surname, firstname, email;
		private CustomerModel customer;
		private UsergroupModel group;
	}
	
	/**
	 * Liefert die aktellen Userdaten als Hilfsstruktur.
	 * @param user Der User.
	 * @return Die Daten.
	 */
	private UserData getBaseData(UserModel user)
	{
		if(user != null)
		{
			UserData data = new UserData();
			data.name = user.getName();
			data.surname = user.getSurname();
			data.firstname = user.getFirstname();
			data.email = user.getEmail();
			data.customer = user.getCustomer();
			data.group = user.getUsergroup();
			return data;
		}
		return null;
	}
	
	/**
	 * Vergleicht alte und neue Userdaten und liefert die Flags der geaenderten Daten zurueck.
	 * @param buffer Die Hilfsstruktur mit den alten Userdaten.
	 * @param user Die neuen Daten als Userdatensatz.
	 * @return Die geaenderten Daten als Flag-Kombination.
	 */
	private int getChanges(UserData buffer, UserModel user)
	{
		// Yields 0 if there was no cached user before, or if the user is now deleted.
		if(buffer != null && user != null && !user.isDeleted())
		{
			// Bit flags: 1 name, 2 surname, 4 firstname, 8 email, 16 customer, 32 group; a changed
			// surname and email give 10.
			int changes = 0;
			if(!UtilFunctions.objectsEqual(user.getName(), buffer.name)) changes = 1;
			if(!UtilFunctions.objectsEqual(user.getSurname(), buffer.surname)) changes += 2;
			if(!UtilFunctions.objectsEqual(user.getFirstname(), buffer.firstname)) changes += 4;
			if(!UtilFunctions.objectsEqual(user.getEmail(), buffer.email)) changes += 8;
			if(!UtilFunctions.objectsEqual(user.getCustomer(), buffer.customer)) changes += 16;
			if(!UtilFunctions.objectsEqual(user.getUsergroup(), buffer.group)) changes += 32;
			return changes;
		}
		return 0;
	}
}
