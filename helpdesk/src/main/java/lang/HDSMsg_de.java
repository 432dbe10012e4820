/*
 * Provides the German server messages for the bundle name lang.HDSMsg. ResourceBundle.getBundle
 * chooses this class for a German locale through the _de suffix and sets HDSMsg as its parent. It
 * carries every key of the English table and eight more, all about indexing progress and failures,
 * such as FullIndexStart, ErrRunningIndex and IndexCorruptedMsg. Those eight are found only when
 * this class is the selected bundle. With the English base alone, getString on them throws
 * MissingResourceException, because the parent has no entry to fall back to.
 */
package lang;

import java.util.ListResourceBundle;

/**
 * Has to stay public with its implicit no-argument constructor so that ResourceBundle can create
 * it reflectively from the name lang.HDSMsg_de.
 */
public class HDSMsg_de extends ListResourceBundle {
	/**
	 * Returns the static table itself, not a copy. ListResourceBundle copies its pairs into a map
	 * on the first lookup, and a later duplicate key would overwrite an earlier one.
	 */
	public Object[][] getContents() { return contents; }
	/**
	 * The same key in both tables expects the same positional arguments. AufbauServerSocketMsg
	 * again uses {0} and then {1} for the port number, ErrParam fills {0} and {1}, and
	 * IndizFehlerAnzahl puts its count in {0}. Some entries, such as DienstNotInitMsg or
	 * NoSrvNameMsg, spread their value over two source lines, but each is still a single
	 * two-element row. The text in WillBeDownloadedShortly contains an HTML anchor whose href is
	 * filled from {0}.
	 */
	static final Object[][] contents = {

		{"AufbauServerSocketMsg", "Fehler bei Aufbau des ServerSocket\n\n{0}\n Port Nr.: {1} ist voraussichtlich belegt.\n\nBitte stellen Sie in der i-net HelpDesk Management-Konsole eine neue Portnummer ein und starten den Dienst \"i-net HelpDesk Server\" neu."},

		{"DB", "Datenbank: " },

		{"DienstNotInitMsgHost",
		"i-net HelpDesk Dienst konnte sich nicht initialisieren.\nKein HelpDesk Datenbank-URL verfügbar!"},

		{"DienstNotInitMsg",
		"i-net HelpDesk Dienst konnte sich nicht initialisieren.\nVerbindungsaufbau zur Datenbank fehlgeschlagen."},

		{"DienstNotInitDBMsg", "i-net HelpDesk Dienst konnte nicht gestartet werden.\nFalsche Datenbankversion."},

		{"ErrBunIndex", "Indizierung abgebrochen: BunIDs können nicht geladen werden"},

		{"ErrDelBunId", "Löschen BunIDs {0} fehlgeschlagen"},

		{"ErrDBTyp", "Indizierung abgebrochen: Der Datenbanktyp kann nicht ermittelt werden"},

		{"ErrDuringIndexing", "Fehler während Indizierung!"},

		{"ErrIndexAuftrag", "Fehler beim Ermitteln der Auftragsdaten."},

		{"ErrIndexRealisierung", "Fehler beim Ermitteln der Realisierungsdaten."},

		{"ErrIndiz1", "Indizierung abgebrochen: Es wurde keine gültige BunID übergeben."},

		{"ErrIndiz2", "Indizierung abgebrochen: Leere Bündelliste wurde übergeben."},

		{"ErrIndexTab", "Indizierung abgebrochen: Fehler beim Löschen  der Indextabelle"},

		{"ErrIndexW", "Suche abgebrochen: Indexwörter können nicht geladen werden"},

		{"ErrIndexWIndiz", "Indizierung : Indexwörter können nicht geladen werden"},

		{"ErrIndexWIndiz1", "Indizierung abgebrochen: Indexwörter können  nicht geladen werden"},

		{"ErrNoOpenConnection", "Keine offene Verbindung zur HelpDesk Datenbank." },

		{"ErrNoSearchQuery", "Keine Suchanfrage." },

		{"ErrParam", "Suche abgebrochen : Falscher Wert des Parameters {0} : {1}"},

		{"ErrRunningIndex", "Fehler während der Ausführung des Indexers"},

		{"ErrSearch", "Suche fehlgeschlagen!"},

		{"FalscheDB", "Falsche i-net HelpDesk Datenbank Version!"},

		{"FullIndexEnd", "Vollständige Indizierung beendet!"},

		{"FullIndexStart", "Start der vollständigen Indizierung"},

		{"HDSgestartet","HDS gestartet"},

		{"IndexCorruptedCreateNew","Der Index ist Corrupted. Ein neuer wird erstellt. Dies kann einige Minuten dauern."},
		
		{"IndexCorruptedMsg","Der Index ist beschädigt und muss neu erstellt werden. Dies kann einige Minuten dauern. Bitte führen sie die Suche später erneut aus."},

		{"IndizFehlerAnzahl", "Indizierung abgebrochen: {0} Bündel konnten nicht indiziert werden."},

		{"IndizNotSetFalse", "Eigenschaft indizieren konnte nicht in false geändert werden"},

		{"IndizSetFalse", "Eigenschaft: indizieren in false geändert."},

		{"InvalidAuthorization","Zugriff verweigert: Benutzername/Passwort inkorrekt"},

		{"InvalidAuthorizationDb","Zugriff verweigert: Datenbank/Passwort inkorrekt"},

		{"NoConnYet","Datenbankverbindung noch nicht initialisiert!"},

		{"ServerStopped","Server wurde angehalten. Versuchen Sie es später erneut."},

		{"LadenServerPropsMsg",
		"Laden der ServerProperties\n\nKonnte die Datei ServerProperties nicht öffnen.\n Prüfen Sie, ob die Datei im Verzeichnis Server vorhanden ist und starten Sie den Dienst \"i-net HelpDesk Server\" neu."},

		{"NoSrvNameMsg",
		"Fehler bei Ermittlung Servername\n\n{0}\n Der Computername des Servers, auf dem der i-net HelpDesk installiert wurde, konnte nicht ermittelt oder gespeichert werden."},

	    {"NotSetPriorityName", "Name oder Priorität des Indexers konnten nicht gesetzt werden." },

		{"PropSaved", "ServerProperties gespeichert"},

		{"PropNotSaved", "ServerProperties nicht gespeichert"},

		{"SearchClauseCountMsg","Der Suchtext ist zu allgemein und würde zu viele Ergebnisse liefern.\nBitte schränken Sie den Suchtext weiter ein!"},

		{"SearchTimeoutMsg","Anscheinend hat die Suchanfrage zu lange gedauert.\nSchränken sie ihre Anfrage bitte stärker ein, oder versuchen sie es noch einmal."},

		{"Starten", "Starten"},

		{"TextLength", "Die Länge des gesuchten Textes = 0"},

		{"Treib", "Treiber: " },

		{"UnknownHost", "Konnte keine Verbindung mit dem Server herstellen."},

		{"VerbM", "Verbunden mit:\n"},

		{"WenigParam", "Suche abgebrochen : Anzahl der Parameter {0}"},

		{"WillBeDownloadedShortly","Die i-net HelpDesk Startdatei wird gleich heruntergeladen. Falls der Download nicht automatisch startet, können Sie die JNLP Datei <a href=\"{0}\">erneut herunterladen</a>."}
		};
}
