/*
 * Holds the German counterparts of the mail message texts under the same keys as the base table,
 * so callers look up identical keys whatever the language. ResourceBundle.getBundle picks this
 * class for a German locale because of the _de suffix, and links EMailMsg as its parent. A key
 * missing here would therefore be answered from the English table instead of failing. Values
 * containing {0} expect one argument, such as the subject keyword in err0, and the LOKALE entry
 * reports "de".
 */
package lang;

import java.util.ListResourceBundle;

/**
 * Must remain public with its implicit no-argument constructor, because ResourceBundle
 * instantiates it by reflection from the base name plus the _de suffix.
 */
public class EMailMsg_de extends ListResourceBundle
{
	/**
	 * Hands ListResourceBundle the static table on the first lookup. The array itself is returned,
	 * and a null key or value in it makes the map build throw NullPointerException.
	 */
	public Object[][] getContents() { return contents; }
  /**
   * Key spelling and case must match the base table exactly, since lookup is case-sensitive, while
   * the text for a key may be worded differently. For example, Auto4 reads as forwarding to the
   * dispatcher. \n sequences break a value into lines wherever it is shown.
   */
  static final Object[][] contents = {

	 {"Abs", "Absender: " },

	 {"AttachmentSee","Vollständige Nachricht siehe Anlage "},

		{"Auto0","Automatische Eskalation Dispatcher"},

	     {"Auto1","Automatische Eskalation Ressource"},

	     {"Auto2","Autorisieren Ressource"},

	     {"Auto3","Autorisieren Benutzer"},

	     {"Auto4","Weiterleitung an Dispatcher"},

	     {"Auto5","Weiterleitung an Ressource"},

	     {"Auto6","Beenden Benutzer"},

	     {"Auto7","Wiedervorlage Ressource"},

	     {"Auto8","Anfrage Dispatcher"},

	     {"Auto9","Client Mail"},

	     {"Auto10","Deadline Dispatcher"},

	     {"Auto11","Email Eingang Ressource"},

	     {"Auto12","Deadline Überschreitung Ressource"},

	     {"AutoTemp","Anfragetemplate Benutzer"},

       {"Betreff", "Betreff: "},

	       {"err0", "Betreff enthält den reservierten Begriff \"{0}\" ohne eine anschließende gültige Zahlen- und Buchstabenkombination.\n"},


			 {"err1", "Die {0} im Betreff Ihrer Email konnte keinem gültigen Auftrag zugeordnet werden!"},

			{"err3", "Ihr Auftrag ist nicht mehr in Bearbeitung!\nBitte senden Sie eine neue Email ohne {0} im Betreff"},

			{"err4", "Ihr Auftrag wurde gelöscht!\nBitte senden Sie eine neue Email ohne {0} im Betreff"},

	    {"IMAPtitel1","Angaben können nicht abgespeichert werden!"},

	    {"IMAPtitel2","Speichern?"},

	    {"IMAP_F1","Bitte geben Sie ein IMAP-Konto an!"},

	    {"IMAP_F2","Es wurde noch kein IMAP Server eingetragen\n"},

	      {"IMAP_F3","Der Default Absender ist dieses IMAP Konto ein Email Rückläufer \nmit dem Default Absender wird vom Helpdesk als neuer Auftrag eingelesen!\n"},

			{"IMAP_F4","Es konnte keine Verbindung zu diesem IMAP-Konto aufgebaut werden!\n"},

	    {"IMAP_F5","Möchten Sie trotzdem speichern?"},

			{"IMAP_F6","Die Absenderangabe ist fehlerhaft!"},

	    {"IMAP_F7","Für den Client-Absender ist kein Email angegeben!"},

	    {"IMAP_F8","Testen sie die Verbindung ohne \"{0}\" im Account-Namen.\n"},

	    {"IMAP_F9","Das Postfach ist nicht verfügbar!\n"},

	    {"MAILtitel1","Angaben können nicht gespeichert werden!"},

	    {"MAILtitel2","Speichern?"},


		{"MAIL_F1","Der Default Absenders ist fehlerhaft!"},


	    {"MAIL_F2","Sie haben eine E-Mail Aktion gewählt.\nGeben Sie den Namen des SMTP Servers an!"},

	   {"MAIL_F3","Da der Default Absender einem IMAP-Konto entspricht werden Email Rückläufer\nmit diesem Absender vom Helpdesk als neue Aufträge eingelesen!\n"},

	    {"MAIL_F4","Es konnte keine Verbindung zum SMTP Server aufgebaut werden!\n"},

			{"MAIL_F5","Es konnte keine Verbindung zum {0} Server aufgebaut werden!\n"},

			{"MAIL_F6","Möchten Sie trotzdem speichern?"},

			{"MAIL_F7","Fehlendes Konto oder Passwort!"},

			{"MAILerr1","Die folgende Adresse kann nicht als Empfänger einer Email akzeptiert werden: "},

			{"MAILerr2","Technischer Fehler bei Versendung einer E-Mail!"},

			{"NewUser","Der Benutzer wurde mit Username \"{0}\" neu angelegt."},

	    {"LOKALE","de"},

	    {"Esca_Gelb","Gelb für Eskalation"},

		  {"Esca_Rot","Rot für Eskalation"},

		  {"Dead_Gelb","Gelb für Deadline"},

	    {"Dead_Rot","Rot für Deadline"}

	  };


}
