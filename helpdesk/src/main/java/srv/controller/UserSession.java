package srv.controller;

import com.inet.usersandgroups.api.user.UserAccount;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Properties;

import javax.annotation.Nonnull;

import srv.ServerUtilities;

public class UserSession extends ClientSession
{
	
	private final static String MESSAGE_TO_DELIVER = "MESSAGE_TO_DELIVER";
	
	private final static String AUTO_PROCESS_ERROR_MESSAGE = "AUTO_PROCESS_ERROR_MESSAGE";
	
	private final static String SESSION_CLOSE_COMMAND = "SESSION_CLOSE_COMMAND";
	
	private final static String IGNOREABLE_VERSION_CHANGE = "IGNOREABLE_VERSION_CHANGE";
	
	/**
	 * Equality of sessions rests on this id alone.
	 */
	private final int sessionID; //Bei Neuanmeldung muss eine neue bezeichung her.
	
	private UserAccount owner;
	
	private int deviceInfoVersion;
	
	private int countOfOpenOrders; //Momentan geoeffnete Tickets
	
	private long lastContact; //letzte Kommunikation der Session
	
	private Properties properties; //Properties fuer Filter des Users bzw die in der momentanen Session gefahrene Spaltenanordnung.
	
	private ArrayList<UserMessage> messagesToDeliver; //Nachrichten von anderen Usern
	
	private boolean closed; //Ob abgemeldet
	
	private Path tempAttachmentsDir; //Verzeichnis fuer temporaere Anhaenge
	
	private int checkedVersion; //Beim letzte Zugriff abgefragte Userversion
	
	private UserSession nextSession; //Nachfolgende Session
	
	private MetaController.NichtAutorisierteAnfrage lockedRequest; //Erfuellungsrequest welches auf das Sperren von Dateien angewiesen ist, und dazu erst durch den Client freigegeben werden muss
	
	private boolean hdMobile; //Ob der Client ein mobiles Endgeraet ist
	
	private boolean deliverAutoProcessError;
	
	private boolean clientClose;
	
	private String ignoreVersions;
	
	public UserSession(@Nonnull UserAccount owner, int key)
	{
		super(owner, key);
		this.owner = owner;
		sessionID = key;
		deviceInfoVersion = -1;
		countOfOpenOrders = 0;
		checkedVersion = 0;
		nextSession = null;
		hdMobile = false;
		closed = false;
		deliverAutoProcessError = false;
		// Contact time starts at creation.
		lastContact = System.currentTimeMillis();
	}
	
	@Nonnull
	public UserAccount getOwner()
	{
		return owner;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof UserSession)
		{
			// Two objects with the same id are equal even if owner or state differ.
			return sessionID == ((UserSession)obj).sessionID;
		}
		else
			return false;
	}
	
	public boolean isHdMobile()
	{
		return hdMobile;
	}
	
	public void setHdMobile(boolean hdMobile)
	{
		this.hdMobile = hdMobile;
	}
	
	/**
	 * Prueft auf wartende Nachrichten und traegt diese in die Properties ein.
	 * @param data Properties mit deren Hilfe die Nachrichten aus dem Server an den wartenden Client uebertragen werden.
	 */
	public void checkForMessage(Properties data)
	{
		if(clientClose)
		{
			// A close command replaces all other content; pending messages, error flag and version
			// info stay queued.
			data.setProperty(SESSION_CLOSE_COMMAND, SESSION_CLOSE_COMMAND);
		}
		else
		{
			if(deliverAutoProcessError)
			{
				// The error flag is not reset here, so it is sent on every check until
				// setDeliverAutoProcessError(false).
				data.setProperty(AUTO_PROCESS_ERROR_MESSAGE, AUTO_PROCESS_ERROR_MESSAGE);
			}
			
			if(messagesToDeliver != null &&  messagesToDeliver.size() > 0)
			{
				// Messages are removed from the end, so each one is delivered once. They get the
				// keys MESSAGE_TO_DELIVER0 to MESSAGE_TO_DELIVERn-1, with the oldest at index 0.
				for(int n = messagesToDeliver.size() - 1; n >= 0; n--)
				{
					UserMessage message = messagesToDeliver.remove(n);
					data.setProperty(MESSAGE_TO_DELIVER + n, message.toString());
				}
			}
			
			if(ignoreVersions != null)
			{
				data.setProperty(IGNOREABLE_VERSION_CHANGE, ignoreVersions);
				// Version info is sent only once; a later ignoreTicketChange replaces an
				// undelivered one.
				ignoreVersions = null;
			}
		}
	}
	
	/**
	 * Setzt nachdem die Benutzersession erzeugt wurde, den Anlaufort anhaengiger Anhaenge eines Auftrags.
	 * @param tempAttachmentsDir ein Pfad in einem temporaeren Verzeichnes, sind keine Anhaenge verfuegbar null.
	 */
	public void setTempAttachmentsDir(Path tempAttachmentsDir)
	{
		this.tempAttachmentsDir = tempAttachmentsDir;
	}
	
	/**
	 * erzeugen einer User Nachricht
	 * @param orderReferenz betroffenes Ticket
	 * @param senderSession Sessionkey des Senders
	 * @param msgTyp TYP_ der Nachricht
	 * @param activationTime Sendezeit (Tick) der Nachricht
	 * @param orginator Displayname des Senders
	 * @param message nachricht
	 */
	public void setMessage(int orderReferenz, int senderSession, int msgTyp, long activationTime, String orginator, String message)
	{
		if(messagesToDeliver == null)
		{
			messagesToDeliver = new ArrayList<UserMessage>();
		}
		// The constructor of UserMessage rejects a null sender name and replaces ';' in it.
		messagesToDeliver.add(new UserMessage(senderSession, orderReferenz, msgTyp, activationTime, orginator, message));
	}
	
	/**
	 * Liefert die SessionID
	 * @return ID der aktuellen Session
	 */
	public int getSessionID()
	{
		return sessionID;
	}
	
	/**
	 *
	 * @return true wenn SessionOwner sich abgemeldet hat. false loggedin
	 */
	public boolean isClosed()
	{
		return closed;
	}
	
	/**
	 * Beim beenden einer Session erfolgt das Loeschen der temporaeren Dateien.
	 */
	public void setClosed()
	{
		// The temporary attachments are deleted before the session is marked closed.
		if(tempAttachmentsDir != null)
		{
			File file = tempAttachmentsDir.toFile();
			if(file.exists())
			{
				ServerUtilities.deleteDir(file);
			}
		}
		// Closed sessions are pruned from ticket bundles by TicketAccessController.
		closed = true;
	}
	
	/**
	 * User bezogene Einstellungen fuer die aktuelle Session
	 * @param properties nicht null Einstellungen
	 */
	public void setProperties(Properties properties)
	{
		this.properties = properties;
	}
	
	/**
	 * Liefert die im Login oder spaeter eingeschickten Einstellungen des Clients/ Users
	 */
	public Properties getProperties()
	{
		return properties;
	}
	
	/**
	 * Ob Session bei allen Zugriffen auf einen Serverfehler im Hintergrund hinzuweisen hat.
	 * @param deliverServerErrorMessage
	 */
	public void setDeliverAutoProcessError(boolean deliverServerErrorMessage)
	{
		this.deliverAutoProcessError = deliverServerErrorMessage;
	}
	
	/**
	 * Liefert den letzten Zeitstempel des Agierens dieser Session
	 * @return Zeitstempler Diese Session
	 */
	public long getLastContact()
	{
		return lastContact;
	}
	
	/**
	 * Setzt neue Zugriffszeit
	 * @param lastContact Zeitstempel
	 */
	protected void setLastContact(long lastContact)
	{
		this.lastContact = lastContact;
	}
	
	/**
	 * Liefert die anschliessende Session.
	 * @return null oder eine Session
	 */
	public UserSession getNextSession()
	{
		return nextSession;
	}
	
	/**
	 * Ergaenzt diese Session mit einer neuen Session.
	 * @param nextSession
	 */
	public void setNextSession(UserSession nextSession)
	{
		this.nextSession = nextSession;
	}
	
	/**
	 * Liefert den Auftrag, dessen Bearbeitung die zuvor im Client eingetroffenen Dateien erfordern.
	 * @return Null oder der Auftrag, welcher zuvor nicht authorisierten worden ist.
	 */
	public MetaController.NichtAutorisierteAnfrage getLockedRequest()
	{
		return lockedRequest;
	}
	
	/**
	 * Setzt einen Auftrag , welcher zuvor nicht autorisiert worden ist.
	 * @param lockedRequest gesetzte Auftrages oder null
	 */
	public void setLockedRequest(MetaController.NichtAutorisierteAnfrage lockedRequest)
	{
		this.lockedRequest = lockedRequest;
	}
	
	protected int getDeviceInfoVersion()
	{
		return deviceInfoVersion;
	}
	
	protected void setDeviceInfoVersion(int deviceInfoVersion)
	{
		this.deviceInfoVersion = deviceInfoVersion;
	}
	
	/**
	 * Liefert die zuletzt der Session mitgeteilte Versionsnummer
	 * @return ob verwendet oder groessere null
	 */
	public int getCheckedVersion()
	{
		return checkedVersion;
	}
	
	/**
	 * Setzt die beim User verwendete Version nachdem diese durch den Request an den Client gereicht wurde.
	 * @param checkedVersion verwendete User Version im Client
	 */
	public void setCheckedVersion(int checkedVersion)
	{
		this.checkedVersion = checkedVersion;
	}
	
	/**
	 * Liefert die aktuelle Anzahl der offenen Tickets.
	 * @return ob Informationen hat oder groesser null
	 */
	public int getCountOfOpenOrders()
	{
		return countOfOpenOrders;
	}
	
	/**
	 * Setzt die aktuelle Anzahl der offenen Tickets.
	 * @param countOfOpenOrders Anzahl der offenen Tickets
	 */
	protected void setCountOfOpenOrders(int countOfOpenOrders)
	{
		this.countOfOpenOrders = countOfOpenOrders;
	}
	
	protected void setClientClose(boolean clientClose)
	{
		this.clientClose = clientClose;
	}
	
	/**
	 * Setzt eine den Client direkt erreichenden und dort abzuspeichernde Versionsinformation
	 * @param ticket betrifft dieses Ticket
	 * @param priviousVersion Vorhergehende Eintrag dieser Version des Tickets
	 * @param currentVersion aktuelle Version des Tickets
	 */
	protected void ignoreTicketChange(int ticket, int priviousVersion, int currentVersion)
	{
		// Only the latest change is kept, as "ticket,previous,current", for example "42,3,4".
		ignoreVersions = ticket + "," +priviousVersion + ","+currentVersion;
	}
}
