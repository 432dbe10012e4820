/*
 * Builds and sends one automatic notification mail for a ticket, driven by a shared key/value
 * table. The constructor stores recipient kind, template name and description for the given type
 * code, plus the server URL. run() then loads ticket, user, resource and dispatcher columns into
 * the same table, unless the caller marked it "ready". It picks a sender, parses the template into
 * literal texts and <% %> placeholders and fills them from the table, optionally with a rendered
 * list of ticket steps. It splits subject from body, lets plugins extend the body and attachments,
 * sends the mail and records the outcome as a ticket step; loadData must run before setParam and
 * loadSubtemplateData because it sets bunID, datepattern and extensions.
 */
package srv.mail;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.components.MinutenFeld;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.EmailAccountList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.MailResourceToAbsenderAndAliasMap;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.mail.MailAttachment;
import com.inet.helpdesk.core.mail.MailMetaData;
import com.inet.helpdesk.core.mail.MailUtilities;
import com.inet.helpdesk.core.mail.SendAutoMailExtension;
import com.inet.helpdesk.core.model.ticket.TableColumnDatabaseFieldModificationProvider;
import com.inet.helpdesk.search.user.tokenmatchers.SupporterUserConditionTokenMatcher;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.logging.Logger;
import com.inet.mail.BaseEmail;
import com.inet.mail.EmailAddressUtils;
import com.inet.mail.MailDataSource;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import srv.ServerUtilities;
import srv.automatic.trigger.Trigger;
import srv.automatic.trigger.TriggerHandler;
import srv.controller.ticket.timeline.ResourceTimeline;

/**
 * Versenden von Mails
 */
public class AutoMail implements Runnable {

  /**
   * Dieser Key enthaelt die Absenderadresse.
   */
  public static final ConfigValue<String> MAIL_FROM = new ConfigValue<>(ConfigKey.MAIL_SENDER);

  /**
   * Eine Mailadresse eingeben, die bei zu versendenen Mails im From Header benutzt wird. Wenn die Adresse
   * leer bleibt wird die Support Adresse verwendet.
   */
  static final ConfigValue<String> MAIL_USERS_DEF_ABSENDER = new ConfigValue<>( HDConfigKeys.MAIL_USERS_DEF_ABSENDER );

  /**
   * Ein Alias wenn die obere Adresse verwendet wird. Wenn die Adresse leer bleibt wird der Support Name verwendet.
   */
  static final ConfigValue<String> MAIL_USERS_DEF_ABSENDER_NAME = new ConfigValue<>( HDConfigKeys.MAIL_USERS_DEF_ABSENDER_NAME );

  /**
   * Eine Mailadresse eingeben, die bei zu versendenen Mails im From Header benutzt wird. Wenn die Adresse
   * leer bleibt wird die Support Adresse verwendet.
   * Diese Adresse wird nur für Mails zu Ressourcen verwendet, wenn die Ressource nicht in
   * MAIL_RESOURCE_TO_ABSENDER_AND_ALIAS_MAP zugeordnet ist bzw. wenn in MAIL_RESOURCE_TO_ABSENDER_AND_ALIAS_MAP
   * unter der zu sendenden Adresse kein Wert steht.
   */
  static final ConfigValue<String> MAIL_RESOURCES_DEF_ABSENDER = new ConfigValue<>( HDConfigKeys.MAIL_RESOURCES_DEF_ABSENDER );

  /**
   * Ein Alias wenn die obere Adresse verwendet wird. Wenn die Adresse leer bleibt wird der Support Name verwendet.
   * siehe MAIL_RESOURCES_DEF_ABSENDER
   */
  static final ConfigValue<String> MAIL_RESOURCES_DEF_ABSENDER_NAME = new ConfigValue<>( HDConfigKeys.MAIL_RESOURCES_DEF_ABSENDER_NAME );

  /**
   * Mapping von der Resourcen zur Absender Mailadressen und deren Alias.
   */
  static final ConfigValue<MailResourceToAbsenderAndAliasMap> MAIL_RESOURCE_TO_ABSENDER_AND_ALIAS_MAP = new ConfigValue<>( HDConfigKeys.MAIL_RESOURCE_TO_ABSENDER_AND_ALIAS_MAP );

  /**
   * Address list that getDispatcherEmails returns as is when non-empty, instead of collecting the
   * addresses of all active dispatchers.
   */
  private static final ConfigValue<String> MAILTO_DISPATCHER = new ConfigValue<>( HDConfigKeys.MAILTO_DISPATCHER );

  /**
   * Das Format der Mail. Zur Auswahl stehen "text" und "html"
   */
  private static final ConfigValue<String> MAIL_FORMAT = new ConfigValue<>( HDConfigKeys.MAIL_FORMAT );

  /**
   * Logo location copied into the table by loadData; addLogoFile treats it as an absolute file
   * path or as a path relative to the persistence, and replaces it with an inline image tag.
   */
  private static final ConfigValue<String> MAIL_LOGO_FILE = new ConfigValue<>( ConfigKey.IMPRINT_LOGO_URL );

  /**
   * "LastTop","FirstTop","LastOnly" um die Schrittreihenfolge in Antwortmails anzupassen.
   * LastTop -> Aenderungen werden ganz oben stehen (absteigend)
   * FirstTop -> Aenderungen werden nach unten angefuegt (aufsteigend)
   * LastOnly -> nur der letzte Schritt wird angezeigt
   */
  private static final ConfigValue<String> SUBTEMPLATE_ORDER = new ConfigValue<>( HDConfigKeys.SUBTEMPLATE_ORDER );

  /**
   * Name des Datenfeldes, dessen Wert als Fremdschluessel in den Mail Headern gesetzt wird.
   */
  private static final ConfigValue<String> FOREIGN_KEY_COLUMN = new ConfigValue<>( HDConfigKeys.FOREIGN_KEY_COLUMN );

  /**
   * Fetches everything the templates can show for one ticket id, bound as the only parameter.
   * tblOptionen is listed without a join condition, so each of its rows pairs with the ticket row,
   * and loadData reads only the first row. User, user group and building columns come through a
   * left outer join and are null when the ticket has no user, or the user lacks a matching group
   * or building row.
   */
  private static final String DATA_QUERY = "SELECT tblAuftraege.EmailEingang, tblAuftraege.Betreff, tblAuftraege.Auftrag, tblAuftraege.ishtml, tblAuftraege.DerBetreff, tblAuftraege.DeadlineZeit, tblAuftraege.PriID, tblAuftraege.spezFeld, tblAuftraege.WFID, tblPrioritaeten.PriBezeichnung, tblRessourcen.ResID, tblRessourcen.ResBezeichnung, tblRessourcen.Email, tblRessourcen.MsgText, tblRessourcen.MsgVon, tblRessourcen.MsgBis, tblRessourcen.Rechte, tblRessourcen.Stundensatz, tblBenutzerGruppe.GroupName, tblKlasse.KlassenName, tblKlasse.KlasseInfo, tblUser.UsrID, tblUser.Nachname, tblUser.Vorname, tblUser.Telefon, tblUser.Email AS UserEmail, tblUser.Zimmer, tblUser.Computername, tblUser.Abteilung, tblUser.Kostenstelle, tblUser.SprID, tblUser.Frei1, tblUser.Frei2, tblUser.Frei3, tblUser.Frei4, tblUser.Frei5, tblGebaeude.GebBezeichnung, tblGebaeude.Adresse, tblOptionen.Firma, tblBuendel.BunID, tblBuendel.Status, tblBuendel.DisID, tblBuendel.Wissensbasis, tblBuendel.DeadLine, tblBuendel.Bearbeiter, tblBuendel.AnfrageDatum, tblBuendel.BearbeitungsDatum, tblBuendel.WiedervorlageDatum, tblBuendel.Anlagen, tblBuendel.BunFeld1, tblBuendel.BunFeld2, tblBuendel.BunFeld3, tblBuendel.BunFeld4, tblBuendel.BunFeld5, tblBuendel.subAuftraege, tblBuendel.Indiziert, tblBuendel.SperrListe, tblBuendel.BunFeld6, tblBuendel.BunFeld7, tblBuendel.Anmerkung, tblBuendel.SollZeit, tblBuendel.SummeZeit, tblBuendel.ProID, tblBuendel.Task, tblStatus.StatusBezeichnung, tblItil.ItilBezeichnung, tblItil.MsgTyp, tblItil.MsgEmail FROM tblOptionen, tblBuendel INNER JOIN tblAuftraege ON tblBuendel.BunID = tblAuftraege.BunID INNER JOIN tblItil ON tblAuftraege.ItiID = tblItil.ItiID INNER JOIN tblKlasse ON tblAuftraege.KlaID = tblKlasse.KlaID INNER JOIN tblRessourcen ON tblAuftraege.ResID = tblRessourcen.ResID INNER JOIN tblPrioritaeten ON tblAuftraege.PriID = tblPrioritaeten.PriID INNER JOIN tblStatus ON tblBuendel.Status = tblStatus.Status LEFT OUTER JOIN tblUser INNER JOIN tblBenutzerGruppe ON tblUser.BgrID = tblBenutzerGruppe.BgrID INNER JOIN tblGebaeude ON tblUser.GebID = tblGebaeude.GebID ON tblAuftraege.UsrID = tblUser.UsrID WHERE tblAuftraege.AufID = ?";

  /**
   * Mail type codes passed to the constructor; putValues maps each to a recipient kind, a template
   * name and a description, and codes it does not list add nothing to the table.
   */
  public static final int ANFRAGE_USER = 1; // Auto
  public static final int ANFRAGE_DISP = 2; // Auto
  public static final int AUTORISIEREN_USER = 3; // Auto
  public static final int AUTORISIEREN_RES = 4; // Auto
  public static final int MAILEINGANG_RES = 5; // Auto
  public static final int WIEDERVORLAGE = 6; // Aus Mails klicken
  public static final int MANU_ESCALATION_DISP = 7; // Aus Mails klicken
  public static final int MANU_ESCALATION_RES = 8; // Aus Mails klicken
  public static final int AUTO_ESCALATION_DISP = 9; // Auto
  public static final int AUTO_ESCALATION_RES = 10; // Auto
  public static final int AUTO_MAHNUNG_DISP = 11; // Auto
  public static final int AUTO_MAHNUNG_RES = 12; // Auto
  public static final int BEENDEN = 13; // Auto
  public static final int ERROR = 14; // Auto
  public static final int NEW_INCIDENT = 15; // Auto
  public static final int LOOP_ERROR = 16; // Auto

  /**
   * The four warning types share the warning template and differ only in the description and the
   * msgkey text taken from the language bundle.
   */
  public static final int ESCA_WARN_YELLOW = 17; // Auto
  public static final int ESCA_WARN_RED = 18; // Auto
  public static final int DEAD_WARN_YELLOW = 19; // Auto
  public static final int DEAD_WARN_RED = 20; // Auto

  /**
   * Used for trigger mails, which must bring their own template name in the table because
   * putValues does not set one for this type.
   */
  public static final int TRIGGER_MAIL = 666; // triggered mail

  /**
   * Keys of the data table. getTemplate lowercases every placeholder name before the lookup, so a
   * key only reaches a template if it is written in lower case, as all of these are.
   */
  public static final String KEY_ABTEILUNG = "abteilung";
  public static final String KEY_ADRESSE = "adresse";
  public static final String KEY_ANFRAGEDATUM = "anfragedatum";
  public static final String KEY_ANFRAGEDATUMGMT = "anfragedatumgmt";
  public static final String KEY_AUFID = "aufid";
  // this one has the beautified version of the AufID 0000000001
  public static final String KEY_AUFIDXXX = "aufidxxx";
  public static final String KEY_AUFTRAG = "auftrag";
  public static final String KEY_AUFTRAGFREI1 = "auftragfrei1";
  public static final String KEY_AUFTRAGFREI2 = "auftragfrei2";
  public static final String KEY_AUFTRAGFREI3 = "auftragfrei3";
  public static final String KEY_AUFTRAGFREI4 = "auftragfrei4";
  public static final String KEY_AUFTRAGFREI5 = "auftragfrei5";
  public static final String KEY_AUFTRAGFREI6 = "auftragfrei6";
  public static final String KEY_AUFTRAGFREI7 = "auftragfrei7";
  public static final String KEY_BEARBEITUNGSDATUM = "bearbeitungsdatum";
  public static final String KEY_BENUTZERFREI5 = "benutzerfrei5";
  public static final String KEY_BENUTZERFREI4 = "benutzerfrei4";
  public static final String KEY_BENUTZERFREI3 = "benutzerfrei3";
  public static final String KEY_BENUTZERFREI2 = "benutzerfrei2";
  public static final String KEY_BENUTZERFREI1 = "benutzerfrei1";
  public static final String KEY_BENUTZERGRUPPE = "benutzergruppe";
  public static final String KEY_BETREFF = "derbetreff";
  public static final String KEY_COMPUTERNAME = "computername";
  public static final String KEY_DATE = "date";
  public static final String KEY_DEADLINEZEIT = "deadlinezeit";
  public static final String KEY_DISPATCHER = "dispatcher";
  public static final String KEY_DISPATCHERUSR = "dispatcherusr";
  public static final String KEY_DISID = "disid";
  public static final String KEY_EMAIL = "email";
  public static final String KEY_EMAILEINGANG = "emaileingang";
  public static final String KEY_EMAIL_DISP = "e-mail disp";
  public static final String KEY_EMAIL_EMPF = "e-mail empfaenger";
  public static final String KEY_EMAIL_EMPF_CC = "e-mail cc";
  public static final String KEY_EMAIL_EMPF_BCC = "e-mail bcc";
  public static final String KEY_EMAIL_SEND = "e-mail absender";
  public static final String KEY_EMAIL_SEND_DISP_NAME = "name absender";
  public static final String KEY_FIRMA = "firma";
  public static final String KEY_GEBBEZEICHNUNG = "gebbezeichnung";
  public static final String KEY_INFO = "info";
  public static final String KEY_ISHTML = "ishtml";
  public static final String KEY_ITILBEZEICHNUNG = "itilbezeichnung";
  public static final String KEY_KATEGORIE = "betreff";
  public static final String KEY_KENNUNG = "kennung";
  public static final String KEY_KLASSIFIZIERUNG = "klassifizierung";
  public static final String KEY_KLASSIFIZIERUNGINFO = "klassifizierunginfo";
  public static final String KEY_KOSTENSTELLE = "kostenstelle";
  public static final String KEY_LETZTERBEARBEITER = "letzterbearbeiter";
  public static final String KEY_LOCALE = "locale";
  public static final String KEY_LOGO_FILE_KEY = "logo";
  public static final String KEY_MAILTODISPATCHER = "mailtodispatcher";
  public static final String KEY_NACHNAME = "nachname";
  public static final String KEY_PRIBEZEICHNUNG = "pribezeichnung";
  public static final String KEY_PRIID = "priid";
  public static final String KEY_PRODUCER = "producer";
  public static final String KEY_RESANWESEND = "resanwesend";
  public static final String KEY_RESBEZEICHNUNG = "resbezeichnung";
  public static final String KEY_RESMSGTEXT = "resmsgtext";
  public static final String KEY_RESSOURCESTUNDENSATZ = "ressourcestundensatz";
  public static final String KEY_SENDATTACHMENTS = "sendattachments";
  public static final String KEY_SERVERURL = "serverurl";
  public static final String KEY_SOLLZEITVALUE = "sollzeitvalue";
  public static final String KEY_SOLLZEIT = "sollzeit";
  public static final String KEY_STATUS = "status";
  public static final String KEY_STATUSBEZEICHNUNG = "statusbezeichnung";
  public static final String KEY_STEPPRODUCER = "stepproducer";
  public static final String KEY_SUBTEMPLATE = "subtemplate";
  public static final String KEY_SUBTEMPLATEFILE = "subtemplatefile";
  public static final String KEY_SUBTEMPLATELASTSTEP = "subtemplatelaststep";
  public static final String KEY_SUBTEMPLATESORTORDER = "subtemplatesortorder";
  public static final String KEY_SUMMEZEITVALUE = "summezeitvalue";
  public static final String KEY_SUMMEZEIT = "summezeit";
  public static final String KEY_TELEFON = "telefon";
  public static final String KEY_TEMPLATE_NAME = "templatename";
  public static final String KEY_THE_MESSAGE = "the message";
  public static final String KEY_TIME = "time";
  public static final String KEY_TO_TYP = "totyp";
  public static final String KEY_TYP_DESCRIPTION = "typdescription";
  public static final String KEY_USEREMAIL = "useremail";
  public static final String KEY_USERNAME = "username";
  public static final String KEY_VORNAME = "vorname";
  public static final String KEY_WARNING_MSG_KEY = "msgkey";
  public static final String KEY_WORKFLOW = "workflow";
  public static final String KEY_WVZEIT = "wvzeit";
  public static final String KEY_ZEIT_MAL_RESSOURCESTUNDENSATZ = "zeit_mal_ressourcestundensatz";
  public static final String KEY_ZIMMER = "zimmer";

  /**
   * Recipient kinds stored under KEY_TO_TYP; loadData uses them to decide which column or
   * configuration supplies the recipient and the sender, and "others" matches none of those
   * branches.
   */
  private static final String TO_TYP_UNKNOWN = "others";
  private static final String TO_TYP_ALL_DISP = "alldispatchers";
  private static final String TO_TYP_DISP = "dispatcher";
  private static final String TO_TYP_RES = "resource";
  private static final String TO_TYP_USER = "user";

  /**
   * loadData uses the English patterns only for the locale "en" and the German ones for every
   * other locale.
   */
  private static final String DATE_TIME_DEUTSCH = "EE, d. MMMM yyyy H:mm"; // deutsche
  // und
  // uebliche
  // Langschreibweise
  private static final String DATE_TIME_ENGLISH = "EEE, MMMM d. yyyy H:mm";

  private static final String DATE_DEUTSCH = "EE, d. MMMM yyyy";
  private static final String DATE_ENGLISH = "EEE, MMMM d. yyyy";

  /**
   * Description text that loadData compares against to recognise a loop error mail and add the
   * resource address to the recipients.
   */
  private static final String TYP_DESCRIPTION_LOOP = "Loop Error Message";

  /**
   * Placeholders whose values getPlatzhalter converts with text2html in HTML mails; any other
   * value, except auftrag and subtemplate values, only has its line breaks turned into <BR>.
   */
  private static final ArrayList<String> SIMPLE_TEXT_FIELDS = new ArrayList<String>()
  {
    {
      add( KEY_ABTEILUNG );
      add( KEY_BETREFF );
      add( KEY_AUFTRAGFREI1 );
      add( KEY_AUFTRAGFREI2 );
      add( KEY_AUFTRAGFREI3 );
      add( KEY_AUFTRAGFREI4 );
      add( KEY_STATUSBEZEICHNUNG );
      add( KEY_STEPPRODUCER );
      add( KEY_TELEFON );
      add( KEY_THE_MESSAGE );
      add( KEY_USERNAME );
      add( KEY_VORNAME );
      add( KEY_KOSTENSTELLE );
      add( KEY_LETZTERBEARBEITER );
      add( KEY_NACHNAME );
      add( KEY_PRIBEZEICHNUNG );
      add( KEY_PRODUCER );
      add( KEY_RESBEZEICHNUNG );
      add( KEY_BENUTZERFREI2 );
      add( KEY_BENUTZERFREI1 );
      add( KEY_BENUTZERGRUPPE );
      add( KEY_COMPUTERNAME );
      add( KEY_DISPATCHER );
      add( KEY_ZIMMER );
      add( KEY_EMAIL_SEND_DISP_NAME );
      add( KEY_GEBBEZEICHNUNG );
      add( KEY_ITILBEZEICHNUNG );
      add( KEY_KATEGORIE );
      add( KEY_KENNUNG );
      add( KEY_KLASSIFIZIERUNG );
      add( KEY_AUFTRAGFREI5 );
      add( KEY_AUFTRAGFREI6 );
      add( KEY_AUFTRAGFREI7 );
      add( KEY_BENUTZERFREI5 );
      add( KEY_BENUTZERFREI4 );
      add( KEY_BENUTZERFREI3 );
    }
  };

  /**
   * Static, so it is shared by all instances and reloaded with the server locale by every
   * constructor call.
   */
  static private ListResourceBundle emailsLangRess;

  /**
   * The caller's table is kept by reference, so every value added here is also visible to the
   * caller.
   */
  private Hashtable<String, String> data;
  /**
   * Type code from the constructor; loadData checks it for NEW_INCIDENT.
   */
  private int myTyp;
  /**
   * Ticket id as text, read from KEY_AUFID in run() and bound into the queries; an empty string
   * means no ticket data is loaded.
   */
  private String aufID;
  /**
   * Set from the query row in loadData and used by the user-facing step query in
   * loadSubtemplateData.
   */
  private String bunID;
  /**
   * Date pattern for step dates in loadSubtemplateData; loadData switches it to the English form
   * for locale "en".
   */
  private String datepattern = DATE_DEUTSCH;
  private SimpleDateFormat dateFormatter;
  /**
   * Collects the ticket id, attachment and HTML flags and the size blacklist mark, and is passed
   * to every SendAutoMailExtension.
   */
  private MailMetaData mailMetaData = new MailMetaData();
  private TemplatePlaceholderReplacementFinder replacementFinder = new TemplatePlaceholderReplacementFinder();

  /**
   * Field display plugins, fetched in loadData before the first three-argument setParam call,
   * which iterates over them.
   */
  private List<TableColumnDatabaseFieldModificationProvider> extensions;

  /**
   * The bundle is loaded before putValues because the warning cases read their message text from
   * it.
   */
  public AutoMail(Hashtable<String, String> table, int typ, String producer) {
    emailsLangRess = (ListResourceBundle) ListResourceBundle.getBundle("lang.EMailMsg", ServerUtilities.serverLocale);
    data = table;
    myTyp = typ;
    putValues(data, typ, producer);
    putServerURLValue(data);
  }

  /**
   * Makes sure the server URL ends with a slash, so templates can append paths directly; a value
   * "host:9000" becomes "host:9000/".
   */
  private void putServerURLValue(Hashtable<String, String> table) {
    String replacement = this.replacementFinder.getReplacementForPlaceholderServerURL();

    if (!replacement.endsWith("/")) {
      replacement = replacement + "/";
    }

    table.put(KEY_SERVERURL, replacement);
  }

  private void putValues(Hashtable<String, String> table, int typ, String producer) {
    // Only the exact value "html" selects the .html template variants; any other value, including
    // null, selects .txt.
    boolean htmlMail = "html".equals(MAIL_FORMAT.get());

    switch (typ) {
      // No template name is set for this type, so run() sends nothing unless the caller already
      // put one into the table.
      case ANFRAGE_USER:

        table.put(KEY_TO_TYP, TO_TYP_USER);
        table.put(KEY_TYP_DESCRIPTION, "IMAP new Order");
        break;

      case ANFRAGE_DISP:

        table.put(KEY_TO_TYP, TO_TYP_ALL_DISP);
        table.put(KEY_TEMPLATE_NAME, htmlMail ? "anfrage.html" : "anfrage.txt");
        table.put(KEY_TYP_DESCRIPTION, "New Request Dispatcher");

        // The producer is stored only when longer than six characters; a stored producer is later
        // removed from every recipient list by isAddressValid.
        if (producer != null && producer.length() > 6) {
          table.put(KEY_PRODUCER, producer);
        }
        break;

      case AUTORISIEREN_USER:

        table.put(KEY_TO_TYP, TO_TYP_USER);
        table.put(KEY_TEMPLATE_NAME, htmlMail ? "autorisierenuser.html" : "autorisierenuser.txt");
        table.put(KEY_TYP_DESCRIPTION, "New Order User");

        if (producer != null && producer.length() > 6) {
          table.put(KEY_PRODUCER, producer);
        }
        break;

      case AUTORISIEREN_RES:

        table.put(KEY_TO_TYP, TO_TYP_RES);
        table.put(KEY_TEMPLATE_NAME, htmlMail ? "autorisierenres.html" : "autorisierenres.txt");
        table.put(KEY_TYP_DESCRIPTION, "New Order Resource");

        if (producer != null && producer.length() > 6) {
          table.put(KEY_PRODUCER, producer);
        }
        break;

      case MAILEINGANG_RES:

        table.put(KEY_TO_TYP, TO_TYP_RES);
        table.put(KEY_TEMPLATE_NAME, htmlMail ? "maileingangres.html" : "maileingangres.txt");
        table.put(KEY_TYP_DESCRIPTION, "New Mail");

        if (producer != null && producer.length() > 6) {
          table.put(KEY_PRODUCER, producer);
        }
        break;

      case WIEDERVORLAGE:

        table.put(KEY_TO_TYP, TO_TYP_RES);
        table.put(KEY_TEMPLATE_NAME, htmlMail ? "vorlage.html" : "vorlage.txt");
        table.put(KEY_TYP_DESCRIPTION, "Reminder");
        break;

      case MANU_ESCALATION_DISP:

        table.put(KEY_TO_TYP, TO_TYP_DISP);
        table.put(KEY_TEMPLATE_NAME, htmlMail ? "manueskadisp.html" : "manueskadisp.txt");
        table.put(KEY_TYP_DESCRIPTION, "Manual Escalation");

        if (producer != null && producer.length() > 6) {
          table.put(KEY_PRODUCER, producer);
        }
        break;

      case MANU_ESCALATION_RES:

        table.put(KEY_TO_TYP, TO_TYP_RES);
        table.put(KEY_TEMPLATE_NAME, htmlMail ? "manueskares.html" : "manueskares.txt");
        table.put(KEY_TYP_DESCRIPTION, "Manual Escalation");

        if (producer != null && producer.length() > 6) {
          table.put(KEY_PRODUCER, producer);
        }
        break;

      case AUTO_ESCALATION_DISP:

        table.put(KEY_TO_TYP, TO_TYP_DISP);
        table.put(KEY_TEMPLATE_NAME, htmlMail ? "autoeskadisp.html" : "autoeskadisp.txt");
        table.put(KEY_TYP_DESCRIPTION, "Automatic Escalation");
        break;

      case AUTO_ESCALATION_RES:

        table.put(KEY_TO_TYP, TO_TYP_RES);
        table.put(KEY_TEMPLATE_NAME, htmlMail ? "autoeskares.html" : "autoeskares.txt");
        table.put(KEY_TYP_DESCRIPTION, "Automatic Escalation");
        break;

      case AUTO_MAHNUNG_DISP:

        table.put(KEY_TO_TYP, TO_TYP_DISP);
        table.put(KEY_TEMPLATE_NAME, htmlMail ? "automahn.html" : "automahn.txt");
        table.put(KEY_TYP_DESCRIPTION, "Deadline expired");
        break;

      case AUTO_MAHNUNG_RES:

        table.put(KEY_TO_TYP, TO_TYP_RES);
        table.put(KEY_TEMPLATE_NAME, htmlMail ? "automahn.html" : "automahn.txt");
        table.put(KEY_TYP_DESCRIPTION, "Deadline expired");
        break;

      case BEENDEN:

        table.put(KEY_TO_TYP, TO_TYP_USER);
        table.put(KEY_TEMPLATE_NAME, htmlMail ? "beenden.html" : "beenden.txt");
        table.put(KEY_TYP_DESCRIPTION, "Order finished");

        if (producer != null && producer.length() > 6) {
          table.put(KEY_PRODUCER, producer);
        }
        break;

      case ERROR:

        table.put(KEY_TO_TYP, TO_TYP_USER);
        table.put(KEY_TEMPLATE_NAME, htmlMail ? "error.html" : "error.txt");
        table.put(KEY_TYP_DESCRIPTION, "Error Message");
        break;

      case NEW_INCIDENT:

        // "others" is replaced in loadData according to the ITIL class's MsgTyp, or the mail is
        // dropped.
        table.put(KEY_TO_TYP, TO_TYP_UNKNOWN);
        table.put(KEY_TEMPLATE_NAME, htmlMail ? "newincident.html" : "newincident.txt");
        table.put(KEY_TYP_DESCRIPTION, "New Problem Link");
        break;

      case LOOP_ERROR:

        table.put(KEY_TO_TYP, TO_TYP_ALL_DISP);
        table.put(KEY_TEMPLATE_NAME, htmlMail ? "loop-error.html" : "loop-error.txt");
        table.put(KEY_TYP_DESCRIPTION, TYP_DESCRIPTION_LOOP);
        break;

      case ESCA_WARN_YELLOW:

        table.put(KEY_TO_TYP, TO_TYP_RES);
        table.put(KEY_TEMPLATE_NAME, htmlMail ? "warning.html" : "warning.txt");
        table.put(KEY_TYP_DESCRIPTION, "Escalation threshold yellow");
        // The warning text comes from the language bundle in the server locale, not in the
        // recipient's language.
        table.put(KEY_WARNING_MSG_KEY, emailsLangRess.getString("Esca_Gelb"));
        break;

      case ESCA_WARN_RED:

        table.put(KEY_TO_TYP, TO_TYP_RES);
        table.put(KEY_TEMPLATE_NAME, htmlMail ? "warning.html" : "warning.txt");
        table.put(KEY_TYP_DESCRIPTION, "Escalation threshold red");
        table.put(KEY_WARNING_MSG_KEY, emailsLangRess.getString("Esca_Rot"));
        break;

      case DEAD_WARN_YELLOW:

        table.put(KEY_TO_TYP, TO_TYP_RES);
        table.put(KEY_TEMPLATE_NAME, htmlMail ? "warning.html" : "warning.txt");
        table.put(KEY_TYP_DESCRIPTION, "Deadline threshold yellow");
        table.put(KEY_WARNING_MSG_KEY, emailsLangRess.getString("Dead_Gelb"));
        break;

      case DEAD_WARN_RED:

        table.put(KEY_TO_TYP, TO_TYP_RES);
        table.put(KEY_TEMPLATE_NAME, htmlMail ? "warning.html" : "warning.txt");
        table.put(KEY_TYP_DESCRIPTION, "Deadline threshold red");
        table.put(KEY_WARNING_MSG_KEY, emailsLangRess.getString("Dead_Rot"));
        break;

      case TRIGGER_MAIL:

        // A recipient kind supplied by the trigger is kept; only a missing one defaults to the
        // ticket's user.
        if (table.get(KEY_TO_TYP) == null) {
          // if not already set
          table.put(KEY_TO_TYP, TO_TYP_USER);
        }

        table.put(KEY_TYP_DESCRIPTION, "Triggered Mail");
        // the template name is not set here, it must already be in the table
        break;
    }

  }

  /**
   * Loads the ticket data from the database into the data table and determines recipient and sender.
   *
   * @return false if the mail should not be sent
   * @throws Exception
   *           if the ticket data could not be loaded
   */
  private boolean loadData() throws Exception {
    /* Lade Daten aus der DB */
    Exception loadException = null;
    Connection con = null;
    PreparedStatement pr = null;
    ResultSet rs = null;
    String account = null;
    boolean dropTheMail = false;

    // Copied into the table so loadSubtemplateData reads the order from there; run() may overwrite
    // it with LastOnly for the last-step subtemplate.
    data.put(KEY_SUBTEMPLATESORTORDER, SUBTEMPLATE_ORDER.get());

    String dummy = MAIL_LOGO_FILE.get();
    // The key is only set when a logo is configured, so run() attaches a logo only in that case.
    if (dummy != null && dummy.length() > 0) {
      data.put(KEY_LOGO_FILE_KEY, dummy);
    }

    try {
      // Connection, statement and result set are closed in the finally block below, whether
      // loading succeeds or not.
      con = ServerUtilities.getJJServer().getConnection("HDS");
      pr = con.prepareStatement(DATA_QUERY);
      // A non-numeric ticket id throws here; the exception is caught below and rethrown after the
      // resources are closed.
      pr.setInt(1, Integer.parseInt(aufID));
      rs = pr.executeQuery();

      if (rs.next()) {
        // Kept for the step query in loadSubtemplateData, which uses both ids.
        bunID = rs.getString("BunID");

        // wenn bei Mails ein msgTyp definiert und das Template ist
        // New Problem Link
        if (myTyp == NEW_INCIDENT) {
          // check the target email address if the itil class has an email
          // adresse defined
          int msgTyp = rs.getInt("MsgTyp");
          // MsgTyp 0 drops the mail, 1 and 2 pick the user or the resource, and 3 uses the class's
          // own address. Any other value leaves "others", so only a recipient the caller supplied
          // can be used.
          if (msgTyp == 0) { // no mail
            dropTheMail = true;
          } else if (msgTyp == 1) { // user
            data.put(KEY_TO_TYP, TO_TYP_USER);
          } else if (msgTyp == 2) {
            // resource
            data.put(KEY_TO_TYP, TO_TYP_RES);
          } else if (msgTyp == 3) { // enter email address
            String str = rs.getString("MsgEmail");
            // The fixed address must have at least eight characters; a shorter or missing one
            // drops the mail.
            if (str != null && str.length() >= 8) {
              data.put(AutoMail.KEY_EMAIL_EMPF, str);
            } else {
              dropTheMail = true;
            }
          }
        }

        if (!dropTheMail) {
          // try to get ResID
          boolean resAvailable = false;
          // Any failure while asking for the resource's timeline is logged and treated as not
          // available, so loading continues.
          try {
            int resId = rs.getInt("ResID");
            if (resId > 0) {
              ResourceTimeline resourceTimes = (ResourceTimeline) ServerUtilities.getOpenOrderController().getResourceTimeline(resId);
              resAvailable = resourceTimes.isResourceAccessibleNow();
            }
          } catch (Exception ex) {
            HDLogger.error(ex);
          }

          data.put(KEY_RESANWESEND, String.valueOf(resAvailable));

          // Ressource Anhang recht Auftrag aktivieren
          boolean sendAttachments = (rs.getInt("Rechte") & 4) != 0;
          if (sendAttachments && TO_TYP_RES.equals(data.get(KEY_TO_TYP))) {
            data.put(KEY_SENDATTACHMENTS, "true");
          } else {
            data.put(KEY_SENDATTACHMENTS, "false");
          }

          // Must be assigned before the first three-argument setParam call below, which loops over
          // this list.
          extensions = ServerPluginManager.getInstance().get(TableColumnDatabaseFieldModificationProvider.class);

          setParam(rs, "Firma", KEY_FIRMA);
          setParam(rs, "Betreff", KEY_KATEGORIE);
          setParam(rs, "Auftrag", KEY_AUFTRAG);
          // Stored as "true" or "false"; getPlatzhalter compares it with the mail format to decide
          // whether the ticket text needs conversion.
          data.put(KEY_ISHTML, String.valueOf(rs.getInt("ishtml") != 0));
          setParam(rs, "DerBetreff", KEY_BETREFF);
          setParam(rs, "spezFeld", KEY_KENNUNG);
          setParam(rs, "PriID", KEY_PRIID);
          setParam(rs, "WFID", KEY_WORKFLOW);
          setParam(rs, "PriBezeichnung", KEY_PRIBEZEICHNUNG);
          setParam(rs, "ResBezeichnung", KEY_RESBEZEICHNUNG);
          data.put(KEY_INFO, "");
          setParam(rs, "Email", KEY_EMAIL);
          // A missing bound counts as open. With MsgVon null and MsgBis later than now, the text
          // is shown; once MsgBis is at or before now, it is replaced by an empty string.
          Timestamp tstart = rs.getTimestamp("MsgVon");
          Timestamp tend = rs.getTimestamp("MsgBis");

          // the resource message text is only used within its time range
          if ((tstart != null && tstart.getTime() >= System.currentTimeMillis())
              || (tend != null && tend.getTime() <= System.currentTimeMillis())) {
            data.put(KEY_RESMSGTEXT, "");
          } else {
            setParam(rs, "MsgText", KEY_RESMSGTEXT);
          }
          setParam(rs, "GebBezeichnung", KEY_GEBBEZEICHNUNG);
          setParam(rs, "Adresse", KEY_ADRESSE);
          setParam(rs, "GroupName", KEY_BENUTZERGRUPPE);
          // Stays empty when the ticket has no user or the user has no login from the "system"
          // source.
          data.put(KEY_USERNAME, "");
          // account of the ticket's user
          UserAccount ua = rs.getObject("UsrID") != null
              ? HDUsersAndGroups.getUserAccount(rs.getInt("UsrID"))
              : null;
          if (ua != null) {
            data.put(KEY_DISPATCHER, ua.getDisplayName());
            List<LoginSettings> logins = ua.getLoginSettings();
            for (LoginSettings login : logins) {
              // Only the first login whose source is "system" supplies the user name.
              if ("system".equals(login.getLoginSource())) {
                data.put(KEY_USERNAME, login.getLoginID());
                break;
              }
            }
          }
          // User Data
          setParam(rs, "Nachname", KEY_NACHNAME);
          setParam(rs, "Vorname", KEY_VORNAME);
          setParam(rs, "Telefon", KEY_TELEFON);
          setParam(rs, "UserEmail", KEY_USEREMAIL);
          setParam(rs, "Zimmer", KEY_ZIMMER);
          setParam(rs, "Computername", KEY_COMPUTERNAME);
          setParam(rs, "Abteilung", KEY_ABTEILUNG);
          setParam(rs, "Kostenstelle", KEY_KOSTENSTELLE);
          setParam(rs, "Frei1", KEY_BENUTZERFREI1);
          setParam(rs, "Frei2", KEY_BENUTZERFREI2);
          setParam(rs, "Frei3", KEY_BENUTZERFREI3);
          setParam(rs, "Frei4", KEY_BENUTZERFREI4);
          setParam(rs, "Frei5", KEY_BENUTZERFREI5);
          // KlasseName, KlasseInfo
          setParam(rs, "KlassenName", KEY_KLASSIFIZIERUNG);
          setParam(rs, "KlasseInfo", KEY_KLASSIFIZIERUNGINFO);
          // Buendel: Status, DisID, Anfrage, Bearbeitung,
          // Wiedervorlage,
          // Status Bezeichnung
          setParam(rs, "Status", KEY_STATUS);
          setParam(rs, "StatusBezeichnung", KEY_STATUSBEZEICHNUNG);
          setParam(rs, "Bearbeiter", KEY_LETZTERBEARBEITER);
          setParam(rs, "BunFeld1", KEY_AUFTRAGFREI1);
          setParam(rs, "BunFeld2", KEY_AUFTRAGFREI2);
          setParam(rs, "BunFeld3", KEY_AUFTRAGFREI3);
          setParam(rs, "BunFeld4", KEY_AUFTRAGFREI4);
          setParam(rs, "BunFeld5", KEY_AUFTRAGFREI5);
          setParam(rs, "BunFeld6", KEY_AUFTRAGFREI6);
          setParam(rs, "BunFeld7", KEY_AUFTRAGFREI7);
          setParam(rs, "ItilBezeichnung", KEY_ITILBEZEICHNUNG);

          // Setzen der Lokalen Einstellung
          String lokaleWert = rs.getString("SprID");

          // "xx" means "use the server default", which the bundle supplies as its LOKALE entry.
          if ("xx".equals(lokaleWert)) {
            lokaleWert = emailsLangRess.getString("LOKALE");
          }

          // Datums Format berechnen
          String dateTimePattern;
          // Every locale other than "en" is normalised to "de", so KEY_LOCALE only ever holds "en"
          // or "de".
          if ("en".equals(lokaleWert)) {
            dateTimePattern = DATE_TIME_ENGLISH;
            datepattern = DATE_ENGLISH;
          } else {
            dateTimePattern = DATE_TIME_DEUTSCH;
            datepattern = DATE_DEUTSCH;
            lokaleWert = "de";
          }
          data.put(KEY_LOCALE, lokaleWert);

          // The pattern is applied with the JVM default locale, so day and month names follow the
          // server, not the recipient's language.
          dateFormatter = new SimpleDateFormat(dateTimePattern);

          setParam(rs, "DeadlineZeit", KEY_DEADLINEZEIT, dateFormatter);
          setParam(rs, "AnfrageDatum", KEY_ANFRAGEDATUM, dateFormatter);

          // Bedeutung Summe und Sollzeiten werden in Stunden und Minuten
          // angegeben. (Uebergabe als Minuten)
          Format minutenUmrechnung = new MinutenFeld();

          setParam(rs, "SummeZeit", KEY_SUMMEZEIT, minutenUmrechnung);
          // The raw minutes go under a separate key with "0" when null, next to the formatted
          // value above.
          setParam(rs, "SummeZeit", KEY_SUMMEZEITVALUE, "0");

          setParam(rs, "SollZeit", KEY_SOLLZEIT, minutenUmrechnung);
          setParam(rs, "SollZeit", KEY_SOLLZEITVALUE, "0");

          // A null AnfrageDatum throws inside this try, and the GMT key is then simply not set.
          try {
            Timestamp date = rs.getTimestamp("AnfrageDatum");
            data.put(KEY_ANFRAGEDATUMGMT, date.toGMTString());
          } catch (Throwable e) {
            // Dann eben nicht! Was solls!
          }

          setParam(rs, "BearbeitungsDatum", KEY_BEARBEITUNGSDATUM, dateFormatter);
          setParam(rs, "WiedervorlageDatum", KEY_WVZEIT, dateFormatter);

          // Fakturierung
          Locale loc = getFormatingLocale(lokaleWert);
          DateFormat dF = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, loc);
          NumberFormat numFormatter = NumberFormat.getCurrencyInstance(loc);

          double std = rs.getDouble("Stundensatz");
          int minuten = rs.getInt("SummeZeit");

          // Billing amount = hourly rate × minutes / 60. A rate of 60 with 90 minutes gives 60 ×
          // 90 / 60 = 90, formatted as currency. Both keys are empty when either value is not
          // positive.
          if (std > 0 && minuten > 0) {
            data.put(KEY_RESSOURCESTUNDENSATZ, numFormatter.format(std));
            data.put(KEY_ZEIT_MAL_RESSOURCESTUNDENSATZ, numFormatter.format((std * minuten) / 60d));
          } else {
            data.put(KEY_RESSOURCESTUNDENSATZ, "");
            data.put(KEY_ZEIT_MAL_RESSOURCESTUNDENSATZ, "");
          }
          // Rechnungsfeld Ende

          // Aktuelles Datum
          String zeit = dF.format(ServerUtilities.now());
          // Splits the formatted timestamp into date and time. The search goes back five
          // characters from the first ':' and then finds the next space, which is the one right
          // before the hour. For a text ending in "… 14:05", the date part ends with that space
          // and the time part is "14:05".
          int posTrennen = zeit.indexOf(':') - 5;
          posTrennen = zeit.indexOf(' ', posTrennen) + 1;

          data.put(KEY_DATE, zeit.substring(0, posTrennen));
          data.put(KEY_TIME, zeit.substring(posTrennen));

          // Needs the still open connection, which is why it runs inside this try before the
          // finally block closes it.
          readDispatcherData(con, rs.getInt("DisID"));

          account = rs.getString("EmailEingang");
        } // if!dropTheMail for NewIncident

      } else {
        // A missing ticket row becomes an exception that run() logs and records.
        throw new Exception("Keine Daten " + data.get(KEY_TYP_DESCRIPTION) + " " + aufID);
      }

      if (!dropTheMail) {
        // Computed for every kept mail, because the dispatcher branches below and the templates
        // may use it.
        data.put(KEY_MAILTODISPATCHER, getDispatcherEmails());

        // Only values prefixed with "er_" name an incoming mail account; "er_support" becomes
        // "support", and anything else becomes empty.
        if (account != null && account.startsWith("er_")) {
          account = account.substring(3);
        } else {
          account = "";
        }
        data.put(KEY_EMAILEINGANG, account);

        // Absender erzeugen
        dummy = data.get(KEY_EMAIL_SEND);
        // A sender or recipient the caller already put into the table takes precedence over
        // everything chosen below.
        boolean foundSender = dummy != null && dummy.length() > 0;
        dummy = data.get(KEY_EMAIL_EMPF);
        boolean foundEmf = dummy != null && dummy.length() > 0;

        if (!foundSender && account.length() > 0) {
          // The account that received the ticket's mail supplies the first sender candidate.
          EmailAccount emailAccount = (EmailAccount) EmailListener.MAIL_ACCOUNTS.get().get(account);
          if (emailAccount != null) {
            foundSender = putAbsenderFrom(data, emailAccount.getFrom(), emailAccount.getFromName());
          }
        }

        // User mails go to the user's address and, when no sender is set yet, use the configured
        // user default sender.
        if (TO_TYP_USER.equals(data.get(KEY_TO_TYP))) {
          if (!foundEmf) {
            data.put(KEY_EMAIL_EMPF, data.get(KEY_USEREMAIL));
          }
          if (!foundSender) {
            foundSender = putAbsenderFrom(data, MAIL_USERS_DEF_ABSENDER.get(), MAIL_USERS_DEF_ABSENDER_NAME.get());
          }
        } else if (TO_TYP_RES.equals(data.get(KEY_TO_TYP))) {
          if (!foundEmf) {
            data.put(KEY_EMAIL_EMPF, data.get(KEY_EMAIL));
          }

          // A sender mapped to this resource replaces any sender found earlier; the resource
          // default sender applies only when nothing was found at all.
          MailResourceToAbsenderAndAliasMap mailAbsenderResourceMap = MAIL_RESOURCE_TO_ABSENDER_AND_ALIAS_MAP.get();

          String resourceBezeichnung = data.get(KEY_RESBEZEICHNUNG);

          String alias = mailAbsenderResourceMap.getAlias(resourceBezeichnung);
          String absender = mailAbsenderResourceMap.getAbsender(resourceBezeichnung);

          if (putAbsenderFrom(data, absender, alias)) {
            foundSender = true;
          }

          if (!foundSender) {
            foundSender = putAbsenderFrom(data, MAIL_RESOURCES_DEF_ABSENDER.get(), MAIL_RESOURCES_DEF_ABSENDER_NAME.get());
          }
        } else if (TO_TYP_ALL_DISP.equals(data.get(KEY_TO_TYP)) || TO_TYP_DISP.equals(data.get(KEY_TO_TYP))) {
          // All-dispatcher mails use the collected dispatcher list; single-dispatcher mails fall
          // back to that list when the assigned dispatcher has no usable address.
          if (!foundEmf && TO_TYP_ALL_DISP.equals(data.get(KEY_TO_TYP))) {
            data.put(KEY_EMAIL_EMPF, data.get(KEY_MAILTODISPATCHER));
          } else if (!foundEmf && TO_TYP_DISP.equals(data.get(KEY_TO_TYP))) {

            String addr = data.get(KEY_EMAIL_DISP);
            if (Mail.getEmailAddress(addr) == null) {
              data.put(KEY_EMAIL_EMPF, data.get(KEY_MAILTODISPATCHER));
            } else {
              data.put(KEY_EMAIL_EMPF, addr);
            }
          }

          // Loop error mails also go to the resource, appended with ';' or used alone when no
          // dispatcher address exists.
          if (TYP_DESCRIPTION_LOOP.equals(data.get(KEY_TYP_DESCRIPTION))) {

            // if the ressource has a email address
            // add this to the adresses
            // which receive a mail
            String resourceAddress = data.get(KEY_EMAIL);
            if (resourceAddress != null && resourceAddress.length() > 0) {

              String dispatcherAdresses = data.get(KEY_EMAIL_EMPF);

              if (dispatcherAdresses != null && dispatcherAdresses.length() > 0) {
                // append
                data.put(KEY_EMAIL_EMPF, dispatcherAdresses + ';' + resourceAddress);
              } else {
                // ressource only
                data.put(KEY_EMAIL_EMPF, resourceAddress);
              }

            }
          }

        }

      }

    } catch (Exception e) {
      // The exception is held back so the resources are closed first; it is rethrown after the
      // finally block.
      HDLogger.debug("Fehler in " + "NewMail" + ".loadData");
      loadException = e;
    } finally {
      // Each close is guarded separately, so a resource that was never opened (still null) or a
      // failing close does not stop the others from being closed.
      try {
        rs.close();
      } catch (Throwable e) {
      }

      try {
        pr.close();
      } catch (Throwable e) {
      }

      try {
        con.close();
      } catch (Throwable e) {
      }
    }

    if (loadException != null) {
      throw loadException;
    }

    // false only when the ITIL settings of a new incident mail say no mail should be sent.
    return !dropTheMail;
  } // getData();

  /**
   * Does nothing when a sender is already set. It first looks for an account whose category equals
   * the ticket category exactly. Next comes an account whose address equals MAIL_FROM or whose
   * category is a parent of the ticket category, and the last such account wins. Then the first
   * account with any sender address is used, and last the configured MAIL_FROM with the name
   * "HelpDesk".
   */
  private void setSender() {

    String sender = data.get(KEY_EMAIL_SEND);
    if (sender != null && sender.length() > 0) {
      return;
    }

    // search account with same category
    EmailAccountList accounts = (EmailAccountList) EmailListener.MAIL_ACCOUNTS.get();
    EmailAccount emailAccount;

    String kategorie = data.get(KEY_KATEGORIE);

    kategorie = kategorie != null ? kategorie : "";

    EmailAccount defaultAccount = null;
    for (int i = 0; i < accounts.size(); i++) {
      emailAccount = accounts.get(i);

      String accKat = emailAccount.getCategory();
      String accEm = emailAccount.getFrom();

      // Don't look for Email Accounts w/o sender address
      if (accEm == null || accEm.length() <= 0) {
        continue;
      }

      if (kategorie.length() > 0 && kategorie.equals(accKat)) {
        if (putAbsenderFrom(data, accEm, emailAccount.getFromName())) {
          return;
        }
      } else if (accEm.equalsIgnoreCase(MAIL_FROM.get()) || kategorie.length() > 0 && kategorie.startsWith(accKat + '\\')) {
        defaultAccount = emailAccount;
      }
    }

    if (defaultAccount != null && putAbsenderFrom(data, defaultAccount.getFrom(), defaultAccount.getFromName())) {
      return;
    }

    // then use the Support Adresse
    for (int i = 0; i < accounts.size(); i++) {
      emailAccount = accounts.get(i);

      if (putAbsenderFrom(data, emailAccount.getFrom(), emailAccount.getFromName())) {
        return;
      }
    }

    // Fallback to the sender defined in the configuration
    String email = MAIL_FROM.get();
    if (email.length() > 0) {
      putAbsenderFrom(data, email, "HelpDesk");
    }
  }

  /**
   * set the sender address.
   *
   * @param email
   * @param displayName
   * @return false if no data availiable
   */
  protected static boolean putAbsenderFrom(Hashtable<String, String> dat, String email, String displayName) {
    if (email == null || email.length() <= 0) {
      return false;
    }

    dat.put(KEY_EMAIL_SEND, email);

    if (displayName == null || displayName.length() == 0) {
      dat.put(KEY_EMAIL_SEND_DISP_NAME, email);
    } else {
      dat.put(KEY_EMAIL_SEND_DISP_NAME, displayName);
    }

    return true;
  }

  /**
   * Formatter variant: a null column becomes an empty string, any other value is passed to the
   * given format, such as a date or minutes format.
   */
  private void setParam(ResultSet rs, String colName, String paramName, Format formatter) throws SQLException {
    Object value = rs.getObject(colName);

    if (value == null) {
      data.put(paramName, "");
    } else {
      data.put(paramName, formatter.format(value));
    }
  }

  /**
   * Default variant: a null column is stored as the given default instead of an empty string.
   */
  private void setParam(ResultSet rs, String colName, String paramName, String defaultValue) throws SQLException {

    Object val = rs.getString(colName);

    if (val == null) {
      data.put(paramName, defaultValue);
    } else {
      data.put(paramName, val.toString());
    }

  }

  /**
   * Plain variant: a null column becomes an empty string. A non-null value goes to the first
   * plugin that claims the column, and that plugin's result is stored.
   */
  private void setParam(ResultSet rs, String colName, String paramName) throws SQLException {
    String val = rs.getString(colName);

    if (val == null) {
      data.put(paramName, "");
      return;
    }

    // let a plugin convert the column value into its display string
    for (TableColumnDatabaseFieldModificationProvider extension : extensions) {
      // Only the first matching plugin converts the value; the loop stops after it.
      if (extension.providesFor(null, colName)) {
        val = extension.getDisplayStringFor(val, "addresses");
        break;
      }
    }
    data.put(paramName, val);
  }

  /**
   * Put inside data table. KEY_DISP, KeyDispUs, KeyDispMail
   *
   * @param con
   * @param disID
   *          Buendel.DisID --> the id which can be used with HdUsersAndGroups.
   */
  private void readDispatcherData(Connection con, int disID) {
    /* Dispatcher Daten über ID einlesen */
    Statement st = null;
    ResultSet rs = null;

    try {
      st = con.createStatement();
      rs = st.executeQuery("Select Email From tblUser Where geloescht = 0 AND UsrID = " + disID);

      if (rs.next()) {
        data.put(KEY_DISID, Integer.toString(disID));

        UserAccount ua = HDUsersAndGroups.getUserAccount(disID);
        if (ua != null) {
          data.put(KEY_DISPATCHER, ua.getDisplayName());
          List<LoginSettings> logins = ua.getLoginSettings();
          for (LoginSettings login : logins) {
            if ("system".equals(login.getLoginSource())) {
              // The literal is the same text as KEY_DISPATCHERUSR.
              data.put("dispatcherusr", login.getLoginID());
              break;
            }
          }
        }

        String em = rs.getString("Email");
        if (em == null) {
          data.put(KEY_EMAIL_DISP, "");
        } else {
          data.put(KEY_EMAIL_DISP, em);
        }
      }
    } catch (Exception e) {
      // Errors are only logged, so a missing dispatcher never stops the mail.
      HDLogger.error(e);
    } finally {
      try {
        rs.close();
      } catch (Throwable e) {
      }

      try {
        st.close();
      } catch (Throwable e) {
      }
    }

  } // Ende readDispatcherData

  /**
   * @return the configured dispatcher addresses or the addresses of all active dispatchers separated by ';'
   */
  private String getDispatcherEmails() {
    String dummy = MAILTO_DISPATCHER.get();
    if (dummy != null && dummy.length() > 0) {
      return dummy;
    }
    Set<GUID> dispatcherIDs = SupporterUserConditionTokenMatcher.getDispatcherIDs();
    if (dispatcherIDs == null) {
      return "";
    }
    UserManager manager = UserManager.getInstance();

    HashSet<String> addresses = new HashSet<>();
    StringBuilder buf = null;

    for (GUID guid : dispatcherIDs) {
      UserAccount account = manager.getUserAccount(guid);
      if (account == null || !account.isActive()) {
        continue;
      }
      String firstEmailAddress = EmailAddressUtils.getFirstEmailAddress(account.getValue(UsersAndGroups.FIELD_EMAIL));

      if (firstEmailAddress == null) {
        continue;
      }

      firstEmailAddress = firstEmailAddress.trim().toLowerCase();
      buf = addAddress(firstEmailAddress, buf, addresses);
    }
    return buf == null ? "" : buf.toString();
  }

  /**
   * @param address
   * @param buf
   * @param addresses
   * @return
   */
  private StringBuilder addAddress(String address, StringBuilder buf, HashSet<String> addresses) {
    if (!addresses.contains(address)) {
      addresses.add(address);
      if (buf == null) {
        buf = new StringBuilder(address);
      } else {
        buf.append(';').append(address);
      }
    }
    return buf;
  }

  /**
   * @param lang
   * @return
   */
  private Locale getFormatingLocale(String lang) {
    Configuration configuration = ConfigurationManager.getInstance().getCurrent();
    String country = configuration.get("vm.user.country");
    if (country == null || country.length() != 2) {
      country = Locale.getDefault().getCountry();
    }
    if ("de".equals(data.get(KEY_LOCALE))) { // Comparison with "de" is OK. data.put(KEY_LOCALE, x) sets the value on the fly.
      return new Locale("de", country);
    } else {
      return new Locale("en", country);
    }
  }

  /**
   * Lade die Kommentare der Aktionen ein, sofern erwuenscht (InVis)
   *
   * @return der eigentliche Textepuffer
   */
  private String loadSubtemplateData(boolean html, Template subTemplate) {
    // No subtemplate (for example a missing file) yields an empty step list.
    if (subTemplate == null) {
      return "";
    }

    Connection con = null;
    Statement st = null;
    ResultSet rs = null;

    String order = "";
    // LastTop and LastOnly read the steps newest first (descending ReaID); FirstTop or any other
    // value reads them oldest first.
    boolean lastOnly = "LastOnly".equals(data.get(KEY_SUBTEMPLATESORTORDER));

    if ("LastTop".equals(data.get(KEY_SUBTEMPLATESORTORDER)) || lastOnly) {
      order = " DESC";
    }

    Vector<String[]> templData = new Vector<>();

    try {
      con = ServerUtilities.getJJServer().getConnection("HDS");
      st = con.createStatement();

      // Mails to users list only actions with UserInVis 0, restricted by action status or by
      // OrgBunID. All other recipients see every step of the ticket with action status at least
      // 100, plus steps whose OrgBunID is this ticket.
      if (TO_TYP_USER.equals(data.get(KEY_TO_TYP))) {
        rs = st.executeQuery("SELECT tblRealisierung.StartZeit, tblRealisierung.EndZeit, tblRealisierung.was, tblRealisierung.ishtml, tblRealisierung.UserID, tblRealisierung.DisplayName, tblRealisierung.Stundensatz, tblRealisierung.EmailIn, tblRealisierung.EmailAn, tblRealisierung.EmailCC, tblAktionen.AktID, tblAktionen.AktBezeichnung as Aktion FROM tblRealisierung, tblAktionen WHERE tblRealisierung.AktID = tblAktionen.AktID AND tblAktionen.UserInVis = 0 AND ( (tblRealisierung.BunID = "
            + aufID + " AND tblAktionen.Status > 100) OR (tblRealisierung.OrgBunID = " + aufID
            + ") OR (tblRealisierung.BunID = " + bunID
            + " AND tblAktionen.Status >= 300 AND tblAktionen.Status <> 400)) ORDER BY tblRealisierung.ReaID"
            + order);

      } else {
        rs = st.executeQuery("SELECT tblRealisierung.StartZeit, tblRealisierung.EndZeit, tblRealisierung.was, tblRealisierung.ishtml, tblRealisierung.UserID, tblRealisierung.DisplayName, tblRealisierung.Stundensatz, tblRealisierung.EmailIn, tblRealisierung.EmailAn, tblRealisierung.EmailCC, tblAktionen.AktID, tblAktionen.AktBezeichnung as Aktion FROM tblRealisierung, tblAktionen WHERE tblRealisierung.AktID = tblAktionen.AktID AND ((tblRealisierung.BunID = "
            + aufID + " AND tblAktionen.Status >= 100) OR tblRealisierung.OrgBunID = " + aufID
            + ") ORDER BY tblRealisierung.ReaID" + order);
      }

      // Step dates use datepattern, which loadData set for the recipient's language; times and
      // hourly rates follow the formatting locale.
      Locale loc = getFormatingLocale(data.get(KEY_LOCALE));
      DateFormat dateFormatter = new SimpleDateFormat(datepattern);
      DateFormat timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT, loc);
      NumberFormat numFormatter = NumberFormat.getCurrencyInstance(loc);

      while (rs.next()) {
        boolean stepTextIsHtml = rs.getInt("ishtml") != 0;
        boolean foundText = false;
        // Slot layout read by getString: 0 date, 1 start time, 2 end time, 3 step text, 4 rate, 5
        // display name, 6 action, 7 login or display name, 8 EmailIn, 9 EmailAn, 10 EmailCC.
        String[] singleData = new String[11];
        singleData[0] = dateFormatter.format(rs.getDate("StartZeit"));
        singleData[1] = timeFormatter.format(rs.getTime("StartZeit"));
        singleData[2] = timeFormatter.format(rs.getTime("EndZeit"));

        // set aktid
        int aktID = rs.getInt("AktID");

        singleData[3] = rs.getString("was");

        if (singleData[3] == null) {
          singleData[3] = "";
        } else if (stepTextIsHtml && html) {
          // HTML step text in an HTML mail is reduced to its body content so it can be embedded in
          // the surrounding template.
          singleData[3] = removeHtmlTags(singleData[3]);
        }

        if (stepTextIsHtml) { // check if Step text is empty
          // HTML text counts as present when it has visible text or contains an inline ticket
          // attachment image.
          foundText = HtmlConverter.html2text(singleData[3]).trim().length() > 0 || singleData[3].contains("src=\"/Attachments/ticket/");
        } else {
          foundText = singleData[3].trim().length() > 0;
        }

        // Texts of five characters or fewer are not converted between formats.
        if (html != stepTextIsHtml && singleData[3].length() > 5) {
          if (html) { // Plain text to html
            singleData[3] = HtmlConverter.text2html(singleData[3], null);
          } else { // from html to plain text
            singleData[3] = HtmlConverter.html2text(singleData[3]);
          }
        }

        singleData[4] = numFormatter.format(rs.getDouble("Stundensatz"));
        singleData[5] = rs.getString("DisplayName");
        singleData[6] = rs.getString("Aktion");
        // get the login name if possible
        int userId = rs.getInt("UserID");
        UserAccount ua = HDUsersAndGroups.getUserAccount(userId);

        if (ua != null) {
          List<LoginSettings> logins = ua.getLoginSettings();
          for (LoginSettings login : logins) {
            if ("system".equals(login.getLoginSource())) {
              singleData[7] = login.getLoginID();
              break;
            }
          }
        }

        if (singleData[7] == null) {
          // Without a "system" login, the display name stands in for the user name.
          singleData[7] = singleData[5];
        }
        singleData[8] = rs.getString("EmailIn");
        singleData[9] = rs.getString("EmailAn");
        singleData[10] = rs.getString("EmailCC");

        // add elements to vector
        templData.addElement(singleData);

        // check next step
        if (lastOnly) {
          // only the last step
          if (foundText || aktID == -2) {
            // this step contains text (or is the new order),
            // then take this and end the loop
            break;
          } else {
            // proceed to previous step, so from back to front
            templData.clear();
            continue;
          }
        }
      }
    } catch (Throwable er) {
      // Errors are logged and the rows collected so far are still rendered.
      HDLogger.error(er);
    } finally {
      try {
        rs.close();
      } catch (Throwable e) {
      }

      try {
        st.close();
      } catch (Throwable e) {
      }

      try {
        con.close();
      } catch (Throwable e) {
      }
    }

    StringBuffer buf = new StringBuffer();

    // Each step renders the subtemplate once: texte[0], then each placeholder value followed by
    // the next text. For "Step <%wann%>: <%was%>" the texts are "Step ", ": " and "" with the
    // placeholders "wann" and "was".
    for (int n = 0; n < templData.size(); n++) {
      String[] singleData = (String[]) templData.elementAt(n);
      buf.append(subTemplate.texte[0]);

      for (int m = 0; m < subTemplate.texte.length - 1; m++) {
        buf.append(getString(singleData, subTemplate.vars[m], html));
        buf.append(subTemplate.texte[m + 1]);
      }
    }

    return buf.toString();
  }

  /**
   * get the string, and if the location is a mail address which have sufficient length add mailto command (if html)
   *
   * @param data
   * @param name
   * @param asHtml
   * @return
   */
  private String getString(String[] data, String name, boolean asHtml) {
    boolean addressParam = false;
    if (name.startsWith("mailto:")) {
      name = name.substring(7);
      addressParam = true;
    }
    String str;
    if (name.equals("aktion")) {
      str = data[6];
    } else if (name.equals("wann")) {
      str = data[0];
    } else if (name.equals("von")) {
      str = data[1];
    } else if (name.equals("bis")) {
      str = data[2];
    } else if (name.equals("was")) {
      str = data[3];
    } else if (name.equals("wer")) {
      str = data[5];
    } else if (name.equals("stundensatz")) {
      str = data[4];
    } else if (name.equals("username")) {
      str = data[7];
    } else if (name.equals("absender")) {
      str = data[8];
    } else if (name.equals("empfaenger")) {
      str = data[9];
    } else if (name.equals("cc")) {
      str = data[10];
    } else {
      str = "fehlerhafter Platzhalter!!!";
    }

    if (str == null) {
      return " ";
    }

    // Only values longer than nine characters become mailto links; shorter ones fall through and
    // are returned as plain text.
    if (addressParam && str.length() > 9) {
      if (asHtml) {
        String escaped = escapeHtml(str);
        return "<a href=\"mailto:" + escaped + "\">" + escaped + "</a>";
      } else {
        return "[mailto:" + str + ']';
      }
    }
    // Address columns are escaped in HTML mails even without the mailto prefix; other step values
    // are inserted unchanged.
    if (asHtml && (name.equals("absender") || name.equals("empfaenger") || name.equals("cc"))) {
      return escapeHtml(str);
    }
    return str;
  }

  /**
   * Encodes the HTML special characters of a plain text value.
   *
   * @param str the plain text
   * @return the text encoded for use in HTML content and attribute values
   */
  private static String escapeHtml(String str) {
    StringBuilder sb = new StringBuilder(str.length() + 16);
    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      // Quotes are encoded too, so the result can be placed inside the double-quoted href
      // attribute built by the callers.
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Returns {subject, body}. HTML templates take the subject from the <title> element and keep the
   * whole document as body; text templates use the first line as subject and the rest as body.
   * Without a title or a newline, the subject (and for text also the body) stays null.
   */
  private String[] zusammensetzen(Template template) {
    StringBuffer buf = new StringBuffer();

    for (int i = 0; i < template.texte.length - 1; i++) {
      buf.append(template.texte[i]).append(getPlatzhalter(template.vars[i], template.isHtml));
    }
    buf.append(template.texte[template.texte.length - 1]);

    String[] result = new String[2];

    if (template.isHtml) {
      // search the title
      for (int i = 0; i < buf.length(); i++) {
        // OR-ing with 32 lowercases ASCII letters, so 'T' (84) becomes 't' (116) and the title tag
        // matches in any case.
        if (buf.charAt(i) == '<' && (buf.charAt(i + 1) | 32) == 't' && (buf.charAt(i + 2) | 32) == 'i' && (buf.charAt(i + 3) | 32) == 't' && (buf.charAt(i + 4) | 32) == 'l'
            && (buf.charAt(i + 5) | 32) == 'e' && buf.charAt(i + 6) == '>') {
          for (int n = i; n < buf.length(); n++) {
            if (buf.charAt(n) == '<' && buf.charAt(n + 1) == '/' && (buf.charAt(n + 2) | 32) == 't' && (buf.charAt(n + 3) | 32) == 'i' && (buf.charAt(n + 4) | 32) == 't'
                && (buf.charAt(n + 5) | 32) == 'l' && (buf.charAt(n + 6) | 32) == 'e' && buf.charAt(n + 7) == '>') {
              // The subject is the text between "<title>" (7 characters, starting at i) and the
              // closing tag at n.
              char[] emailBetreff = new char[n - i - 7];
              buf.getChars(i + 7, n, emailBetreff, 0);
              result[0] = new String(emailBetreff);
              result[1] = buf.toString();
              return result;
            }
          }
        }
      }

      // title not found in html mail
      result[1] = buf.toString();
      return result;
    }

    for (int i = 0; i < buf.length(); i++) {
      if (buf.charAt(i) == '\n') {
        char[] emalibetreff = new char[i];
        buf.getChars(0, i, emalibetreff, 0);
        result[0] = new String(emalibetreff);
        // A CRLF line end leaves '\r' at the end of the subject; it is turned into a space and
        // trimmed away.
        if (result[0].indexOf('\r') > -1) {
          result[0] = result[0].replace('\r', ' ').trim();
        }
        char[] content = new char[buf.length() - (i + 1)];
        buf.getChars(i + 1, buf.length(), content, 0);
        result[1] = new String(content);
        break;
      }
    }

    return result;
  }

  /**
   * Compare tag char with start and end char. If the all match return true
   *
   * @param caseInSensitiv
   * @param tag
   * @param start
   * @param end
   * @return
   */
  private boolean compareChars(boolean caseInSensitiv, char tag, char start, char end) {
    if (tag == start && tag == end) {
      return true;
    }
    if (caseInSensitiv) {
      if (start < '[') {
        start += 32;
      }
      if (end < '[') {
        end += 32;
      }

      if (tag == start && tag == end) {
        return true;
      }
    }
    return false;
  }

  /**
   * Remove first and last tag e.g. &lt;tag attribute&gt;&lt;/tag&gt; or &lt;tag&gt;&lt;/tag&gt;.
   *
   * @param in
   * @param tag
   * @return
   */
  private String removeTag(String in, String tag) {
    int startOffset = 0;
    int endOffset = 0;
    int length = in.length();
    int tagLen = tag.length();

    while (startOffset < length && in.charAt(startOffset) < '!') {
      startOffset++;
    }

    while (endOffset < length && in.charAt(length - 1 - endOffset) < '!') {
      endOffset++;
    }

    // "<tag>" plus "</tag>" take 2 × tagLen + 5 characters; for "body" that is 13, so at least one
    // character of content is required.
    if (length - startOffset - endOffset <= tagLen * 2 + 5) {
      return in;
    }

    if (!compareChars(false, '<', in.charAt(0 + startOffset), in.charAt(length - endOffset - tagLen - 3))) {
      return in;
    }

    if (!compareChars(false, '>', in.charAt(tagLen + startOffset + 1), in.charAt(length - endOffset - 1))) {
      return in;
    }

    for (int i = 0; i < tag.length(); i++) {
      if (!compareChars(true, tag.charAt(i), in.charAt(i + startOffset + 1), in.charAt(length - endOffset - tagLen - 1 + i))) {
        return in;
      }
    }

    // all match tag found. so remove it
    int cutStart = tagLen + startOffset + 2;

    int cutEnd = length - tagLen - endOffset - 3;

    return in.substring(cutStart, cutEnd);
  }

  /**
   * Remove something like &lt;tag&gt; &lt;/xyz
   *
   * @param in
   * @return
   */
  private String removeStartPart(String in, String startTag, String partEndTag) {
    if (in.startsWith(startTag)) {
      int index = in.indexOf(partEndTag);
      if (index > -1) {
        return in.substring(index + partEndTag.length());
      }
    }
    startTag = startTag.toUpperCase();
    partEndTag = partEndTag.toUpperCase();

    if (in.startsWith(startTag)) {
      int index = in.indexOf(partEndTag);
      if (index > -1) {
        int cut = index + partEndTag.length();
        while (cut < in.length() && in.charAt(cut) < '!') {
          cut++;
        }
        return in.substring(cut);
      }
    }
    return in;
  }

  /**
   * Remove header, footer and body tags;
   *
   * @param in
   * @return
   */
  private String removeHtmlTags(String in) {
    in = HtmlConverter.html2inlinedHtml(in, false, true, null);

    in = removeTag(in, "html");
    in = removeStartPart(in, "<head>", "</head>");
    in = removeTag(in, "body");

    return in;
  }

  /**
   * @param name
   *          of the keys used in data to get for a term such as 'wann'
   * @return a placeholder if html mode convert to html text mailto-link
   */
  private String getPlatzhalter(String name, boolean html) {
    String str = data.get(name);

    if (str == null) {

      if (name.startsWith("mailto:")) {
        name = name.substring(7);
        str = data.get(name);
        // if small then ignore address
        if (str != null && str.length() >= 9) {
          if (html) {
            String escaped = escapeHtml(str);
            return "<a href=\"mailto:" + escaped + "\">" + escaped + "</a>";
          } else {
            return "[mailto:" + str + ']';
          }
        } else {
          return "";
        }
      }

      // try to fetch the data from the straight forward approach via
      // the configuration
      Configuration configuration = ConfigurationManager.getInstance().getCurrent();
      String value = configuration.get(name);
      return value != null ? value : "";
    }

    if (name.equals(KEY_AUFTRAG)) {
      boolean htmlAuftrag = "true".equals(data.get(KEY_ISHTML));
      // When the formats match, an HTML ticket text is only inlined for the HTML mail and a text
      // ticket text stays as is.
      if (htmlAuftrag == html) {
        // forms equal --> nothing changes, try minor formations
        if (html) {
          // the ticket text was HTML and the mail will also be html
          str = HtmlConverter.html2inlinedHtml(str, false, true, null);
        } else {
          // document was text and mail will also be text
        }

      } else {
        // form differs --> convert
        if (html) { // Plain text to html
          str = HtmlConverter.text2html(str, null);
        } else { // from html to plain text
          str = HtmlConverter.html2text(str);
        }
      }

    } else if (html && !name.startsWith("subtemplate")) {
      if (SIMPLE_TEXT_FIELDS.contains(name)) {
        str = HtmlConverter.text2html(str, null);
      } else {
        int index = str.indexOf('\n');
        if (index > -1) {
          // Only line breaks from the first one on are replaced, which covers all of them because
          // the search starts at the first.
          str = ServerUtilities.replaceSubString(str, '\n', "<BR>", index);
        }
      }

    }

    return str;
  }

  @Override
  public void run() {
    InternetAddress[] to = null, cc = null, bcc = null;
    InternetAddress from = null;

    try {
      aufID = data.get(KEY_AUFID);

      // Without a ticket id no data is loaded and idInt stays -1, so the caller's table must
      // already hold everything.
      if (aufID == null) {
        aufID = "";
      }

      int idInt = -1;
      if (aufID.length() > 0) {
        data.put(KEY_AUFIDXXX, Mail.getTicketID(aufID.getBytes()));

        // A "ready" entry means the caller filled the table; otherwise loadData returning false
        // drops the mail.
        if (data.get("ready") == null && !loadData()) {
          return;
        }

        idInt = Integer.parseInt(aufID);
      }

      // Runs after loadData because the category search needs the ticket's category.
      setSender();

      // check for trigger
      Trigger tr = TriggerHandler.getTrigger(2);
      // The trigger may change the table, so template name and addresses are read only afterwards.
      if (tr != null) {
        tr.checkData(data, false);
      }

      String templateName = data.get(KEY_TEMPLATE_NAME);
      String empf = data.get(KEY_EMAIL_EMPF);
      String abs = data.get(KEY_EMAIL_SEND);

      // Template name, recipient and sender are all required; a missing one ends the run silently.
      if (templateName == null || templateName.length() <= 0 || empf == null || empf.length() <= 0 || abs == null
          || abs.length() <= 0) {
        return;
      }

      Template thisTemplate = getTemplate(templateName);

      if (thisTemplate == null) {
        return;
      }

      from = getfrom(abs, data.get(KEY_EMAIL_SEND_DISP_NAME));

      if (from == null) {
        return;
      }

      // To must yield at least one valid address; cc and bcc may end up null.
      to = getrecipients(empf, (String) data.get(AutoMail.KEY_PRODUCER), idInt, data.get(AutoMail.KEY_TYP_DESCRIPTION));

      if (to == null) {
        return;
      }
      cc = getrecipients(data.get(AutoMail.KEY_EMAIL_EMPF_CC), (String) data.get(AutoMail.KEY_PRODUCER), idInt, data.get(AutoMail.KEY_TYP_DESCRIPTION));
      bcc = getrecipients(data.get(AutoMail.KEY_EMAIL_EMPF_BCC), (String) data.get(AutoMail.KEY_PRODUCER), idInt, data.get(AutoMail.KEY_TYP_DESCRIPTION));
      ArrayList<MailAttachment> toAttach = new ArrayList<>();

      // The logo is attached only for HTML templates that contain the logo placeholder.
      if (thisTemplate.isHtml && thisTemplate.logo && data.get(KEY_LOGO_FILE_KEY) != null) {
        addLogoFile(data, toAttach);
      }

      if (thisTemplate.containsSubtemplates()) {
        String paramName = KEY_SUBTEMPLATE;
        String subTempName;

        // An explicit subtemplate file wins. The last-step placeholder loads its own file and
        // forces LastOnly order, and otherwise the full step list file is used.
        if (data.get(KEY_SUBTEMPLATEFILE) != null) {
          subTempName = data.get(KEY_SUBTEMPLATEFILE).toString();
        } else if (thisTemplate.subtemplateLast) {
          // if subtemplatelaststep is used replace the subtemplate name
          subTempName = thisTemplate.isHtml ? "subtemplatelaststep_html.txt" : "subtemplatelaststep_text.txt";
          paramName = KEY_SUBTEMPLATELASTSTEP;
          data.put(KEY_SUBTEMPLATESORTORDER, "LastOnly");
        } else {
          subTempName = (thisTemplate.isHtml) ? "subtemplate_html.txt" : "subtemplate_text.txt";
        }

        // Stored before zusammensetzen so the subtemplate placeholder is filled from the table.
        data.put(paramName, loadSubtemplateData(thisTemplate.isHtml, getTemplate(subTempName)));
      }

      final String[] result = zusammensetzen(thisTemplate);

      mailMetaData.setTicketId(idInt);
      mailMetaData.setSendAttachments("true".equals(data.get(KEY_SENDATTACHMENTS)));
      mailMetaData.setSendMailAsHtml("html".equals(MAIL_FORMAT.get()));
      Iterable<SendAutoMailExtension> allExtensions = ServerPluginManager.getInstance().get(SendAutoMailExtension.class);
      // Plugins are chained: each receives the body as the previous one returned it and may add
      // attachments.
      for (SendAutoMailExtension extension : allExtensions) {
        result[1] = extension.extendEmail(result[1], toAttach, mailMetaData);
      }

      final boolean html = thisTemplate.isHtml;
      MailDataSource[] allAttachments = toAttach.toArray( new MailDataSource[ 0 ] );

      // Final copies so the anonymous mail class can read them.
      final InternetAddress[] toAddresses = to;
      final InternetAddress[] ccAddresses = cc;
      final InternetAddress[] bccAddresses = bcc;
      final InternetAddress fromAddress = from;
      BaseEmail email = new HelpDeskBaseEmail(){
        @Override
        protected String getSubject() throws MessagingException
        {
          if( html )
          {
            // An HTML title can contain entities or markup, so the subject is converted to plain
            // text.
            return HtmlConverter.html2text( result[0] );
          }
          else
          {
            return result[0];
          }
        }

        /** Real recipients of this mail. */
        @Override
        protected InternetAddress[] getTo() throws MessagingException
        {
          return toAddresses;
        }

        /** Real cc of this mail. */
        @Override
        protected @Nullable InternetAddress[] getCc() throws MessagingException
        {
          return ccAddresses;
        }

        /** Real bcc of this mail. */
        @Override
        protected @Nullable InternetAddress[] getBcc() throws MessagingException
        {
          return bccAddresses;
        }

        /** Content of the email. */
        @Override
        protected String getMessage() throws MessagingException
        {
          return result[1];
        }

        @Override
        protected @Nonnull Logger getLogger()
        {
          return HDLogger.LOG;
        }

        /** Mime type of the message: HTML or plain text. */
        @Override
        protected String getMessageMime() throws MessagingException
        {
          return html ? "HTML" : "plain";
        }

        /** Attachments */
        @Override
        protected @Nullable MailDataSource[] getFiles() throws MessagingException
        {
          return allAttachments;
        }

        @Override
        public void send() throws MessagingException
        {
          super.send(fromAddress);
        }

        @Override
        protected Properties getHeaders()
        {
          // The foreign key header takes its value from the configured table key, or from the
          // "foreignkey" entry when none is configured.
          String foreignKeyColumn = FOREIGN_KEY_COLUMN.get();
          String forkKey = foreignKeyColumn != null && foreignKeyColumn.length() > 0
                                                                                     ? data.get(foreignKeyColumn)
                                                                                     : data.get("foreignkey");

          return Mail.getHeaders( Mail.getTicketID( aufID.getBytes() ), forkKey );
        }
      };

      email.send();

      // A successful send is recorded as a step with action -14 naming the template.
      if (aufID != null && aufID.length() > 0) {
        Mail.addRealisierung(Integer.parseInt(aufID), null, -14, from.getAddress(), Mail.getAddressString(to), Mail.getAddressString(cc), Mail.getAddressString(bcc),
            "Template: " + templateName);
      }

    } catch (Exception trErr) {
      // Failures are logged and, when a sender was already resolved, recorded as an error step; a
      // failure while recording is only logged.
      HDLogger.error(trErr);

      try {
        // Fehler in Realisierungsschritt speichern
        if (aufID != null && from != null) {
          Mail.addRealisierung(Integer.parseInt(aufID), null, -14, from.getAddress(), Mail.getAddressString(to), Mail.getAddressString(cc), Mail.getAddressString(bcc),
              "Error: " + trErr.getMessage());
        }
      } catch (Exception other) {
        HDLogger.error(other);
      }
    }

  }

  /**
   * Absolute paths must name an existing regular file; relative paths are looked up through
   * getLogoFileFromPersistence. On success, the table value becomes an image tag pointing at the
   * content id returned by addToList.
   */
  private void addLogoFile(Hashtable<String, String> data, ArrayList<MailAttachment> toAttach) {
    String logoPath = data.get(KEY_LOGO_FILE_KEY);

    if (logoPath == null || logoPath.trim().isEmpty()) {
      return;
    }

    Path filePath;
    try {
      filePath = Paths.get(logoPath);
    } catch (InvalidPathException ex) {
      // An unparsable path leaves the logo out.
      return;
    }

    if (filePath.isAbsolute()) {
      File file = filePath.toFile();

      if (!file.exists() || file.isDirectory()) {
        return;
      }

      String result = MailUtilities.addToList(file.getAbsolutePath(), file.getName(), true, toAttach);
      data.put(KEY_LOGO_FILE_KEY, '<' + "img src=\"cid:" + result + "\">");

    } else {
      PersistenceEntry file = getLogoFileFromPersistence(logoPath);
      if (file != null) {
        String result = MailUtilities.addToList(file, file.getName(), true, toAttach);
        data.put(KEY_LOGO_FILE_KEY, '<' + "img src=\"cid:" + result + "\">");
      }
    }
  }

  /**
   * Return the file source or null if the file does not exist
   *
   * @param filePath
   *          file path from the persistence
   * @return The file source or null if the file does not exist
   */
  private PersistenceEntry getLogoFileFromPersistence(@Nonnull String filePath) {
    // The client image directory is searched before the persistence root, so a file there takes
    // precedence.
    PersistenceEntry file;
    // first search on the client image
    file = AppDataLocation.getClientImageDirectory().resolve(filePath);

    if (file.exists()) {
      return file;
    } else {
      // search in the persistence root
      file = Persistence.getInstance().resolve(filePath);

      if (file.exists()) {
        return file;
      }
    }

    return null;
  }

  /**
   * @param addr
   * @param producer
   * @return null if the address is invalid or must not receive this mail
   */
  private InternetAddress isAddressValid(String addr, String producer, HashSet<String> filter, int ticketId, String mailType) {
    InternetAddress address = Mail.getEmailAddress(addr);

    if (address == null) {
      return null;
    }

    // check with black list
    BlackListHandler.BlackListEntry entry = BlackListHandler.checkForBlackListEntry(addr, ticketId);
    if (entry != null) {
      if (!entry.isSizeProblem()) {

        if (entry.isSuppressAutomailing()) {
          HDLogger.info("Black list: #" + ticketId + ' ' + entry.getBlackListInformation() + ' ' + mailType);
          return null;
        }

        HDLogger.info("Black list: " + addr + ' ' + entry.getBlackListInformation() + ' ' + mailType);

        return null;
      } else {
        // set info in meta data
        mailMetaData.setBlackListedBecauseofSize(true);
      }
    }

    // Addresses whose local part and domain are both in the mail filter set are rejected.
    int addpos = addr.indexOf('@');
    String vorn = addr.substring(0, addpos).toLowerCase();
    String hinten = addr.substring(addpos + 1).toLowerCase();

    if (filter.contains(vorn) && filter.contains(hinten)) {
      HDLogger.info("No automail to internal account: " + addr);
      return null; // never send to mail accounts user:name
    }

    // don't send Mails to the producer
    if (producer != null && producer.equalsIgnoreCase(addr)) {
      HDLogger.info("No Auto-Mail (" + mailType + ") to originator: " + producer);
      return null; // never automail to originator
    }

    // at this point the address is OK
    return address;
  }

  /**
   * Input shorter than seven characters yields null. Commas are treated like ';', and invalid or
   * filtered entries are dropped; null is returned when none remain.
   */
  private InternetAddress[] getrecipients(String addresses, String producer, int ticketId, String mailType) {
    if (addresses == null || addresses.length() < 7) {
      return null;
    }
    HashSet<String> hm = Mail.generateMailFilter();

    InternetAddress[] allMails = null;

    if (addresses.indexOf(',') > -1) {
      addresses = addresses.replace(',', ';');
    }
    if (addresses.indexOf(';') > -1) { // multiple addresses

      Vector<InternetAddress> vec = null;
      StringTokenizer eimailTokens = new StringTokenizer(addresses, ";");

      while (eimailTokens.hasMoreTokens()) {
        String test = eimailTokens.nextToken().trim();

        InternetAddress address = isAddressValid(test, producer, hm, ticketId, mailType);

        if (address != null) {
          if (vec == null) {
            vec = new Vector<>();
          }
          vec.addElement(address);
        }
      }

      if (vec != null) {
        allMails = new InternetAddress[vec.size()];
        for (int i = 0; i < vec.size(); i++) {
          allMails[i] = (InternetAddress) vec.elementAt(i);
        }
      }
    } else {

      // single address
      InternetAddress address = isAddressValid(addresses, producer, hm, ticketId, mailType);

      if (address == null) {
        return null;
      }

      allMails = new InternetAddress[1];
      allMails[0] = address;
    }

    return allMails;

  }

  /**
   * The display name is set as the personal part, encoded as UTF-8; a blank name leaves the bare
   * address.
   */
  private InternetAddress getfrom(String em, String dispName) {

    InternetAddress address = Mail.getEmailAddress(em);

    if (address != null && dispName != null && dispName.trim().length() > 0) {
      try {
        address.setPersonal(dispName, "UTF-8");
      } catch (UnsupportedEncodingException ex) {
        HDLogger.error(ex);
      }
    }

    return address;
  }

  /**
   * Returns a list of all template names. E.g. for 'anfrage' the filesystem contains anfrage.txt and anfrage.html so
   * this function will only return ["anfrage"].
   *
   * @return array with the filenames of all available templates
   */
  public static String[] availableTemplateNames() {
    // Names without a dot are kept whole; distinct() merges the variants that differ only in
    // extension.
    return AppDataLocation.getAutoMailTemplateDirectory().getChildren() //
        .stream() // convert to stream
        .map(f -> {
          int lastIndex = f.getName().lastIndexOf('.');
          if (lastIndex == -1) {
            lastIndex = f.getName().length();
          }
          return f.getName().substring(0, lastIndex);
        }) // get rid of the file extension
        .distinct() // remove duplicates (txt and html versions)
        .collect(Collectors.toList()) // convert back to list
        .toArray(new String[0]);
  } // availableTemplateNames()

  /**
   * Laedt ein Template und zerlegt es in Texte und Platzhalter
   */
  private Template getTemplate(String templateName) {
    byte[] inputtext = new byte[1];
    int length = 0;
    int anfang = 0;

    Vector<byte[]> emailText = new Vector<>();
    Vector<String> platzhalter = new Vector<>();

    HDLogger.debug("Lade Templates//" + templateName);

    try ( InputStream fs = getTemplateInputStream( templateName ) ) {
      // A missing template is logged with its expected path and yields null, which makes run()
      // stop or the step list stay empty.
      if (fs == null) {
        PersistenceEntry templateEntry = AppDataLocation.getAutoMailTemplate(templateName);
        HDLogger.error(new FileNotFoundException(templateEntry.getPath()));
        return null;
      }
      // The buffer is sized from available() and filled by one read; length holds the bytes
      // actually read.
      inputtext = new byte[fs.available()];
      length = fs.read(inputtext);
    } catch (IOException e) {
      HDLogger.error(e);
      return null;
    }

    Template theTemplate = new Template();
    // Any name not ending in ".txt" is handled as an HTML template.
    theTemplate.isHtml = !templateName.toLowerCase().endsWith(".txt");

    // if utf 8 encoding then skip the 3 header bytes

    int start = 0;

    if (length > 3 && inputtext[0] == -17 && inputtext[1] == -69 && inputtext[2] == -65) {
      start = 3;
      // anfang moves too, so the first literal piece starts after the skipped header bytes.
      anfang = 3;
    }

    for (int i = start; i < length; i++) { // durchlaufe Textfile

      // Dies ist der Platzhalter
      if (inputtext[i] == '<' && i + 1 < length && inputtext[i + 1] == '%') {

        // speichere String vom Anfang bis vor Platzhalter
        byte[] stueck = new byte[i - anfang];
        System.arraycopy(inputtext, anfang, stueck, 0, i - anfang);
        emailText.addElement(stueck);

        // Literal text resumes after "<%" until the closing "%>" is found.
        anfang = i + 2;

        for (int n = i + 1; n < length; n++) {
          // finde den Platzhalter Zusatz
          if (inputtext[n] == '%' && inputtext[n + 1] == '>') {
            String pStueck;
            try {
              pStueck = new String(inputtext, anfang, n - anfang, "UTF-8").toLowerCase();
            } catch (Exception ex) {
              HDLogger.error(ex);
              pStueck = "Encoding Exception";
              // Encoding not supported!!
            }

            anfang = n + 2; // nun ist der speicher fertig_
            platzhalter.addElement(pStueck);

            // Jumps past "%>" so the outer loop continues with the next literal text.
            i = n + 1;
            break;
          }
        }
      }
    }

    // speichere den Endtext
    byte[] stueck = new byte[length - anfang];
    System.arraycopy(inputtext, anfang, stueck, 0, length - anfang);
    emailText.addElement(stueck);

    // Flags are set from the parsed placeholder names, so the placeholders must be spelled exactly
    // so (case ignored).
    theTemplate.subtemplate = platzhalter.indexOf("subtemplate") > -1;
    theTemplate.subtemplateLast = platzhalter.indexOf("subtemplatelaststep") > -1;
    theTemplate.logo = platzhalter.indexOf(KEY_LOGO_FILE_KEY) > -1;
    theTemplate.texte = new String[emailText.size()];

    try {
      for (int i = 0; i < emailText.size(); i++) {
        theTemplate.texte[i] = new String( (byte[]) emailText.elementAt(i), "UTF-8");
      }
    } catch (Throwable er) {
      HDLogger.error(er);
    }

    theTemplate.vars = new String[platzhalter.size()];

    for (int i = 0; i < platzhalter.size(); i++) {
      theTemplate.vars[i] = platzhalter.elementAt(i).toString();
    }
    return theTemplate;
  }

  /**
   * @param templateName
   * @return the content stream of the template
   */
  protected InputStream getTemplateInputStream(String templateName) {
    // finde das richtige template

    PersistenceEntry template = AppDataLocation.getAutoMailTemplate(templateName);
    // Subclasses can override getTemplateInputStream to supply templates from another source; a
    // null stream is handled in getTemplate.
    HDLogger.debug("File: " + template);
    return template.getInputStream();
  }

  /**
   * Parsed template; texte and vars alternate, starting and ending with texte.
   */
  private class Template {

    /** Use html */
    private boolean isHtml;

    /** Use logo */
    private boolean logo;

    /**
     * Template enthaelt den Platzhalter subtemplate (alle Schritte)
     */
    private boolean subtemplate;

    /**
     * Template enthaelt den Platzhalter subtemplatelaststep (nur der letzte Schritt)
     */
    private boolean subtemplateLast;

    /**
     * Texte zwischen den Platzhalter
     */
    private String[] texte;

    /**
     * Variablennamen der Platzhalter
     */
    private String[] vars;

    /**
     * @return true if a subtemplate is requested
     */
    private boolean containsSubtemplates() {
      // Either placeholder makes run() render a step list.
      return subtemplate || subtemplateLast;
    }

  }

}
