/*
 * Builds and sends one automatic ticket notification mail from a placeholder map. The constructor
 * seeds the map with type-specific values, and run then drives everything else. First loadData
 * fills the same map with ticket, owner, resource and dispatcher data. Then setSender picks the
 * sender, the outgoing-mail trigger may change the map and the ticket, and getTemplate splits the
 * template into literal texts and placeholders. getPlatzhalter and loadSubtemplateData fill those
 * placeholders, and the result is sent through an anonymous HelpDeskBaseEmail. The map is shared
 * mutable state across all of these steps, so call order matters: each step reads keys that
 * earlier steps wrote.
 */
package srv.mail;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.editor.HtmlConverter;
import com.inet.field.Field;
import com.inet.helpdesk.components.MinutenFormat;
import com.inet.helpdesk.config.AliasMapper;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.EmailAccountList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.MailResourceToAbsenderAndAliasMap;
import com.inet.helpdesk.config.autotext.data.AutoTextPlaceholderProvider;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.error.HelpDeskServerException;
import com.inet.helpdesk.core.mail.MailAttachment;
import com.inet.helpdesk.core.mail.MailMetaData;
import com.inet.helpdesk.core.mail.MailUtilities;
import com.inet.helpdesk.core.mail.SendAutoMailExtension;
import com.inet.helpdesk.core.mailtemplates.DefaultMailTemplates;
import com.inet.helpdesk.core.mailtemplates.MailTemplate;
import com.inet.helpdesk.core.mailtemplates.MailTemplateData;
import com.inet.helpdesk.core.mailtemplates.MailTemplatesManager;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationManager;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationVO;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldClassificationId;
import com.inet.helpdesk.mail.reader.EmailReader_HDProcessing;
import com.inet.helpdesk.mail.reader.EmailReader_Main;
import com.inet.helpdesk.search.user.tokenmatchers.SupporterUserConditionTokenMatcher;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.logging.Logger;
import com.inet.mail.api.BaseEmail;
import com.inet.mail.api.MailDataSource;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.EmailAddressHelper;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.InternetAddress;

import java.awt.Font;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import srv.automatic.trigger.Trigger;
import srv.automatic.trigger.TriggerFieldsHelper;
import srv.automatic.trigger.TriggerHandler;
import srv.controller.ticket.timeline.ResourceTimelineManager;

/**
 *
 * Sendet Mail Benachrichtigungen bei verschiedenen Anlässen via Template an definierte Personen mit definiertem Template
 *
 */
public class AutoMail implements Runnable {

  /**
   * Global sender address. setSender uses it as its last fallback and to choose a default mail
   * account. getrecipients' caller does not read it directly.
   */
  public static final ConfigValue<String> MAIL_FROM = new ConfigValue<>(ConfigKey.MAIL_SENDER);
  /**
   * Sender address used when the mail goes to the ticket owner and neither the caller nor the
   * inbox account supplied one.
   */
  static final ConfigValue<String> MAIL_USERS_DEF_ABSENDER = new ConfigValue<>(HDConfigKeys.MAIL_USERS_DEF_ABSENDER);
  static final ConfigValue<String> MAIL_USERS_DEF_ABSENDER_NAME =
      new ConfigValue<>(HDConfigKeys.MAIL_USERS_DEF_ABSENDER_NAME);
  /**
   * Sender address used for resource mails when the per-resource map gives none.
   */
  static final ConfigValue<String> MAIL_RESOURCES_DEF_ABSENDER =
      new ConfigValue<>(HDConfigKeys.MAIL_RESOURCES_DEF_ABSENDER);
  static final ConfigValue<String> MAIL_RESOURCES_DEF_ABSENDER_NAME =
      new ConfigValue<>(HDConfigKeys.MAIL_RESOURCES_DEF_ABSENDER_NAME);
  /**
   * Map keyed by the resource display name (KEY_RESBEZEICHNUNG). It gives a sender address and an
   * alias for mails sent to that resource.
   */
  static final ConfigValue<MailResourceToAbsenderAndAliasMap> MAIL_RESOURCE_TO_ABSENDER_AND_ALIAS_MAP =
      new ConfigValue<>(HDConfigKeys.MAIL_RESOURCE_TO_ABSENDER_AND_ALIAS_MAP);
  /**
   * When this holds a non-empty value, getDispatcherEmails returns it unchanged and skips the
   * lookup of dispatcher accounts.
   */
  private static final ConfigValue<String> MAILTO_DISPATCHER =
      new ConfigValue<>(HDConfigKeys.MAILTO_DISPATCHER);
  /**
   * The value "html" selects the .html template extension in putValues and sets the send-as-HTML
   * flag in run; any other value means text.
   */
  private static final ConfigValue<String> MAIL_FORMAT = new ConfigValue<>(HDConfigKeys.MAIL_FORMAT);
  /**
   * Logo location. It can be an http(s) URL, an absolute file path or a relative name; addLogoFile
   * handles each form.
   */
  private static final ConfigValue<String> MAIL_LOGO_FILE = new ConfigValue<>(ConfigKey.IMPRINT_LOGO_URL);
  /**
   * Step order for the subtemplate. "LastTop" and "LastOnly" keep the order in which the reader
   * returns the steps; any other value reverses it. "LastOnly" also keeps a single step.
   */
  private static final ConfigValue<String> SUBTEMPLATE_ORDER =
          new ConfigValue<>(HDConfigKeys.SUBTEMPLATE_ORDER);
  /**
   * Names a custom field. run's getHeaders reverse-maps it to a data key for the foreign key
   * header, and falls back to the "foreignkey" entry when this is empty.
   */
  private static final ConfigValue<String> FOREIGN_KEY_COLUMN =
          new ConfigValue<>(HDConfigKeys.FOREIGN_KEY_COLUMN);
  private static final ConfigValue<String> COMPANY_ADDRESS = new ConfigValue<>(HDConfigKeys.DEFAULT_COMPANY_ADDRESS);
  /**
   * When true, isAddressValid lets a mail go to the address that produced the ticket; otherwise
   * that address is dropped.
   */
  private static final ConfigValue<Boolean> SEND_TO_ORIGINATOR = new ConfigValue<>(HDConfigKeys.AUTOMAIL_SEND_TO_ORIGINATOR);

  private static final String DATA_QUERY = "SELECT tblAuf.EmailEingang, tblAuf.BetID, tblAuf.Auftrag, tblAuf.ishtml, " +
          "tblAuf.DerBetreff, tblAuf.DeadlineZeit, tblAuf.PriID, tblAuf.AutorisierenReaID, tblAuf.spezFeld, " +
          "tblAuf.WFID, tblAuf.AnfReaID, tblRealisierung.UserID as DisID, tblPrioritaeten.PriBezeichnung, tblRessourcen.ResID, " +
          "tblRessourcen.ResBezeichnung, tblRessourcen.Email, tblRessourcen.MsgText, tblRessourcen.MsgVon, " +
          "tblRessourcen.MsgBis, tblRessourcen.Rechte, tblRessourcen.Stundensatz, tblBenutzerGruppe.GroupName, tblKlasse.KlassenName, tblKlasse.KlasseInfo, " +
          "tblUser.UsrID, tblUser.Nachname, tblUser.Vorname, tblUser.Telefon, tblUser.Email AS UserEmail, tblUser.Zimmer, " +
          "tblUser.Computername, tblUser.Abteilung, tblUser.Kostenstelle, tblUser.SprID, " +
          "tblUser.Frei1, tblUser.Frei2, tblUser.Frei3, tblUser.Frei4, tblUser.Frei5, tblUser.Frei6, " +
          "tblGebaeude.GebBezeichnung, tblGebaeude.Adresse, tblBuendel.*, tblStatus.StatusBezeichnung, " +
          "tblItil.ItilBezeichnung, tblItil.MsgTyp, tblItil.MsgEmail " +
          "FROM tblBuendel " +
          "INNER JOIN tblAuftraege tblAuf ON tblBuendel.BunID = tblAuf.BunID " +
          "INNER JOIN tblAuftraege tblAuf_master ON tblAuf.BunID = tblAuf_master.AufID " +
          "INNER JOIN tblItil ON tblAuf.ItiID = tblItil.ItiID " +
          "INNER JOIN tblKlasse ON tblAuf.KlaID = tblKlasse.KlaID " +
          "INNER JOIN tblPrioritaeten ON tblAuf.PriID = tblPrioritaeten.PriID " +
          "INNER JOIN tblStatus ON tblBuendel.Status = tblStatus.Status " +
          "INNER JOIN tblRessourcen ON tblAuf_master.ResID = tblRessourcen.ResID " +
          "LEFT OUTER JOIN tblRealisierung ON tblAuf.AutorisierenReaID = tblRealisierung.ReaID " +
          "LEFT OUTER JOIN tblUser INNER JOIN tblBenutzerGruppe ON tblUser.BgrID = tblBenutzerGruppe.BgrID " +
          "INNER JOIN tblGebaeude ON tblUser.GebID = tblGebaeude.GebID ON tblAuf.UsrID = tblUser.UsrID " +
          "WHERE tblAuf.AufID = ?";

  /**
   * Keys of the shared data map. getTemplate lowercases each placeholder, and getPlatzhalter looks
   * it up under that exact string. Several keys also carry values from the caller to loadData and
   * run.
   */
  public static final String KEY_ABTEILUNG = "abteilung";
  public static final String KEY_ADRESSE = "adresse";
  public static final String KEY_ANFRAGEDATUM = "anfragedatum";
  public static final String KEY_ANFRAGEDATUMGMT = "anfragedatumgmt";
  public static final String KEY_AUFID = "aufid";
  public static final String KEY_TICKET_GUID = "ticket.guid";
  public static final String KEY_AUFIDXXX = "aufidxxx";
  public static final String KEY_AUFTRAG = "auftrag";
  public static final String KEY_AUFTRAGFREI1 = "auftragfrei1";
  public static final String KEY_AUFTRAGFREI2 = "auftragfrei2";
  public static final String KEY_AUFTRAGFREI3 = "auftragfrei3";
  public static final String KEY_AUFTRAGFREI4 = "auftragfrei4";
  public static final String KEY_AUFTRAGFREI5 = "auftragfrei5";
  public static final String KEY_AUFTRAGFREI6 = "auftragfrei6";
  public static final String KEY_AUFTRAGFREI7 = "auftragfrei7";
  public static final String KEY_AUTOCC = "autocc";
  public static final String KEY_BEARBEITUNGSDATUM = "bearbeitungsdatum";
  public static final String KEY_BENUTZERFREI6 = "benutzerfrei6";
  public static final String KEY_BENUTZERFREI5 = "benutzerfrei5";
  public static final String KEY_BENUTZERFREI4 = "benutzerfrei4";
  public static final String KEY_BENUTZERFREI3 = "benutzerfrei3";
  public static final String KEY_BENUTZERFREI2 = "benutzerfrei2";
  public static final String KEY_BENUTZERFREI1 = "benutzerfrei1";
  public static final String KEY_USERCLASS = "benutzerklasse";
  public static final String KEY_BETREFF = "derbetreff";
  public static final String KEY_BETREFF_MANUAL = "derbetreff_manual";
  public static final String KEY_COMPUTERNAME = "computername";
  public static final String KEY_DATE = "date";
  public static final String KEY_DEADLINEZEIT = "deadlinezeit";
  public static final String KEY_DISPATCHER = "dispatcher";
  public static final String KEY_DISPATCHERUSR = "dispatcherusr";
  public static final String KEY_DISID = "disid";
  public static final String KEY_EMAIL = "email";
  public static final String KEY_EMAILEINGANG = "emaileingang";
  /**
   * These keys contain spaces, so no template placeholder is meant to use them. They carry the
   * dispatcher address, the recipients and the sender between the caller, loadData, setSender and
   * run.
   */
  public static final String KEY_EMAIL_DISP = "e-mail disp";
  public static final String KEY_EMAIL_EMPF = "e-mail empfaenger";
  public static final String KEY_EMAIL_EMPF_CC = "e-mail cc";
  public static final String KEY_EMAIL_EMPF_BCC = "e-mail bcc";
  public static final String KEY_EMAIL_SEND = "e-mail absender";
  public static final String KEY_EMAIL_SEND_DISP_NAME = "name absender";
  public static final String KEY_FIRMA = "firma";
  public static final String KEY_LOCATIONBEZEICHNUNG = "gebbezeichnung";
  public static final String KEY_INFO = "info";
  public static final String KEY_ISHTML = "ishtml";
  public static final String KEY_ITILBEZEICHNUNG = "itilbezeichnung";
  public static final String KEY_ITIL_MESSAGE_TYPE = "MsgTyp";
  public static final String KEY_ITIL_MESSAGE_ADDRESS = "MsgEmail";
  public static final String KEY_KATEGORIE = "betreff";
  public static final String KEY_KENNUNG = "kennung";
  public static final String KEY_KLASSIFIZIERUNG = "klassifizierung";
  public static final String KEY_KLASSIFIZIERUNGINFO = "klassifizierunginfo";
  public static final String KEY_KOSTENSTELLE = "kostenstelle";
  public static final String KEY_LETZTERBEARBEITER = "letzterbearbeiter";
  public static final String KEY_LETZTERBEARBEITERGUID = "LetzterBearbeiterGUID";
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
  public static final String KEY_TEMPLATE_SET = "templateset";
  public static final String KEY_TEMPLATE_LANGUAGE = "templatelanguage";
  public static final String KEY_THE_MESSAGE = "the message";
  public static final String KEY_TIME = "time";
  public static final String KEY_TO_TYP = "totyp";
  public static final String KEY_TYP_DESCRIPTION = "typdescription";
  public static final String KEY_USEREMAIL = "useremail";
  public static final String KEY_USERNAME = "username";
  public static final String KEY_VORNAME = "vorname";
  public static final String KEY_WARNING_MSG_KEY = "msgkey";
  public static final String KEY_WVZEIT = "wvzeit";
  public static final String KEY_ZEIT_MAL_RESSOURCESTUNDENSATZ = "zeit_mal_ressourcestundensatz";
  public static final String KEY_ZIMMER = "zimmer";
  public static final String KEY_ISDISPATCHED = "isdispatched";
  public static final String KEY_CC = "cc";
  //für subtemplate
  public static final String KEY_EMPFAENGER = "empfaenger";
  /**
   * From here the keys name placeholders inside a step subtemplate. getString maps each one to a
   * slot of the per-step array that loadSubtemplateData builds.
   */
  public static final String KEY_ABSENDER = "absender";
  public static final String KEY_STUNDENSATZ = "stundensatz";
  public static final String KEY_WER = "wer";
  public static final String KEY_WAS = "was";
  public static final String KEY_BIS = "bis";
  public static final String KEY_VON = "von";
  public static final String KEY_WANN = "wann";
  public static final String KEY_AKTION = "aktion";


  /**
   * Values of ItilVO.getMessageType that loadData checks for mail type 15. 0 drops the mail, 1
   * addresses the owner, 2 addresses the resource, and 3 addresses the ITIL entry's own mail
   * address.
   */
  private static final int ITIL_INCIDENT_NO_MAIL = 0;
  private static final int ITIL_INCIDENT_OWNER_MAIL = 1;
  private static final int ITIL_INCIDENT_RESOURCE_MAIL = 2;
  private static final int ITIL_INCIDENT_ADDRESS_MAIL = 3;

  /**
   * Patterns chosen by loadData. The English pattern is used only when the map's locale is "en";
   * every other locale gets the German pattern.
   */
  private static final String DATE_TIME_DEUTSCH = "EE, d. MMMM yyyy H:mm";
  private static final String DATE_TIME_ENGLISH = "EEE, MMMM d. yyyy H:mm";

  private static final String DATE_DEUTSCH = "EE, d. MMMM yyyy";
  private static final String DATE_ENGLISH = "EEE, MMMM d. yyyy";

  /**
   * Values of these keys go through text2html in HTML mails. Other values that are neither the
   * request text nor a subtemplate only get their newlines turned into <BR>.
   */
  private static final ArrayList<String> SIMPLE_TEXT_FIELDS = new ArrayList<String>() {{
    add(KEY_ABTEILUNG);
    add(KEY_BETREFF);
    add(KEY_AUFTRAGFREI1);
    add(KEY_AUFTRAGFREI2);
    add(KEY_AUFTRAGFREI3);
    add(KEY_AUFTRAGFREI4);
    add(KEY_STATUSBEZEICHNUNG);
    add(KEY_STEPPRODUCER);
    add(KEY_TELEFON);
    add(KEY_THE_MESSAGE);
    add(KEY_USERNAME);
    add(KEY_VORNAME);
    add(KEY_KOSTENSTELLE);
    add(KEY_LETZTERBEARBEITER);
    add(KEY_LETZTERBEARBEITERGUID);
    add(KEY_NACHNAME);
    add(KEY_PRIBEZEICHNUNG);
    add(KEY_PRODUCER);
    add(KEY_RESBEZEICHNUNG);
    add(KEY_BENUTZERFREI2);
    add(KEY_BENUTZERFREI1);
    add(KEY_USERCLASS);
    add(KEY_COMPUTERNAME);
    add(KEY_DISPATCHER);
    add(KEY_ZIMMER);
    add(KEY_EMAIL_SEND_DISP_NAME);
    add(KEY_LOCATIONBEZEICHNUNG);
    add(KEY_ITILBEZEICHNUNG);
    add(KEY_KATEGORIE);
    add(KEY_KENNUNG);
    add(KEY_KLASSIFIZIERUNG);
    add(KEY_AUFTRAGFREI5);
    add(KEY_AUFTRAGFREI6);
    add(KEY_AUFTRAGFREI7);
    add(KEY_BENUTZERFREI5);
    add(KEY_BENUTZERFREI4);
    add(KEY_BENUTZERFREI3);
  }};

  private static final boolean RAW = true;
  /**
   * The caller's map, kept by reference and never copied. Every step writes into it, and the
   * trigger reads it and may change it.
   */
  private Map<String, String> data;
  /**
   * Mail type number. It selects the template defaults and several special cases: ITIL type 15,
   * suppression of types 5 and 21, loop notice 16 and the Auto-Submitted header.
   */
  private int myTyp;
  /**
   * Set in run from KEY_AUFID. It is "" when the map has no ticket id, and all ticket-dependent
   * steps are then skipped.
   */
  private String aufID;
  /**
   * Bundle id written by loadData. run parses it into the id passed to the blacklist check,
   * falling back to the ticket id when it is empty.
   */
  private String bunID;
  /**
   * Id of the ticket's initial step, or -1 until loadData sets it. run adds it to the steps whose
   * text the mail shows when the template uses {auftrag}.
   */
  private int anfReaId = -1;

  /**
   * The ticket as loaded by loadData. It stays null when loadData is skipped by the "ready" key or
   * the mail is dropped. The outgoing-mail trigger uses it for field values.
   */
  @Nullable
  private TicketVO ticketVoForTrigger;
  @Nullable
  private UserAccount ticketOwnerForTrigger;

  /**
   * Date pattern that loadData sets from the locale. loadSubtemplateData reads it later for the
   * date of each step.
   */
  private String datepattern = DATE_DEUTSCH;
  private SimpleDateFormat dateFormatter;
  /**
   * isAddressValid may set the size-blacklist flag on it while recipients are resolved. run fills
   * in the remaining metadata before extensions see it.
   */
  private MailMetaData mailMetaData = new MailMetaData();
  private TemplatePlaceholderReplacementFinder replacementFinder = new TemplatePlaceholderReplacementFinder();

  /**
   * Stores the map by reference, so the caller's map receives every later write. It then adds the
   * type-dependent template values and the server URL before run is called.
   */
  public AutoMail( Map<String, String> table, int typ, String producer ) {
    data = table;
    myTyp = typ;
    putValues( data, typ, producer );
    putServerURLValue( data );
  }

  private void putServerURLValue( Map<String, String> table ) {
    // The URL always gets a trailing '/', so templates can write {serverurl} directly in front of
    // a relative path.
    String replacement = replacementFinder.getReplacementForPlaceholderServerURL();
    if ( !replacement.endsWith( "/" ) ) {
      replacement += "/";
    }
    table.put( KEY_SERVERURL, replacement );
  }

  private void putValues( Map<String, String> table, int typ, String producer ) {
    // Types without a default template get only a recipient kind and a description; this happens
    // for ANFRAGE_USER and TRIGGER_MAIL. For TRIGGER_MAIL, a recipient kind already set by the
    // caller is kept.
    MailTemplate mail = DefaultMailTemplates.getDefaultMailTemplatesMap().get( typ );
    if ( mail == null ) {
      if ( typ == DefaultMailTemplates.ANFRAGE_USER ) {
        table.put( KEY_TO_TYP, "user" );
        table.put( KEY_TYP_DESCRIPTION, "IMAP new Order" );
      }
      if ( typ == DefaultMailTemplates.TRIGGER_MAIL ) {
        if ( table.get( KEY_TO_TYP ) == null ) {
          table.put( KEY_TO_TYP, "user" );
        }
        table.put( KEY_TYP_DESCRIPTION, "Triggered Mail" );
      }
    } else {
      // A producer is stored only when the template asks for it and the string is longer than 6
      // characters.
      if ( mail.isIncludeProducer() && producer != null && producer.length() > 6 ) {
        table.put( KEY_PRODUCER, producer );
      }
      table.put( KEY_TO_TYP, mail.getResponseTo() );
      String filename = mail.getExtensionName();
      if ( filename != null ) {
        // The template name gets an extension that matches the configured format; for example a
        // base name "newticket" becomes "newticket.html" when MAIL_FORMAT is "html".
        boolean htmlMail = "html".equals( MAIL_FORMAT.get() );
        filename += ( htmlMail ? ".html" : ".txt" );
        table.put( KEY_TEMPLATE_NAME, filename );
      }

      String warnKey = null;
      // Types 17 to 20 replace the template's description with a fixed threshold text and pick a
      // message key for the warning text.
      switch ( typ ) {
        case 17: {
          table.put( KEY_TYP_DESCRIPTION, "Escalation threshold yellow" );
          warnKey = "Esca_Gelb";
          break;
        }
        case 18: {
          table.put( KEY_TYP_DESCRIPTION, "Escalation threshold red" );
          warnKey = "Esca_Rot";
          break;
        }
        case 19: {
          table.put( KEY_TYP_DESCRIPTION, "Deadline threshold yellow" );
          warnKey = "Dead_Gelb";
          break;
        }
        case 20: {
          table.put( KEY_TYP_DESCRIPTION, "Deadline threshold red" );
          warnKey = "Dead_Rot";
          break;
        }
      }
      // Threshold types store the localized warning in KEY_WARNING_MSG_KEY. All other types take
      // the template's own description, if it has one.
      if ( warnKey != null ) {
        table.put( KEY_WARNING_MSG_KEY, EmailReader_HDProcessing.EMAIL_MESSAGES.getMsg( warnKey ) );
      } else {
        String typeDescription = mail.getTypeDescription();
        if ( typeDescription != null ) {
          table.put( KEY_TYP_DESCRIPTION, typeDescription );
        }
      }
    }
  }

  /**
   * Fills the map from the ticket and its related data. It returns false when the mail must not be
   * sent: ITIL type 0, or ITIL type 3 without a usable address. Any exception is caught, logged at
   * debug level and rethrown after the try block.
   */
  private boolean loadData() throws Exception {
    Exception loadError = null;
    String account = null;
    boolean dropTheMail = false;

    // These values are set before the ticket is read, so they are present even when loading fails.
    data.put( KEY_SUBTEMPLATESORTORDER, SUBTEMPLATE_ORDER.get() );
    String logofile = MAIL_LOGO_FILE.get();
    if ( logofile != null && logofile.length() > 0 ) {
      data.put( KEY_LOGO_FILE_KEY, logofile );
    }
    try {
      // Reads the ticket with system rights. aufID must parse as an int here; run makes sure it is
      // non-empty first.
      TicketVO ticket = TicketManager.getReaderForSystem().getTicket( Integer.parseInt(aufID) );

      if ( ticket == null ) {
        throw new Exception( "Keine Daten " + data.get( "typdescription" ) + " " + aufID );
      }

      // A slave ticket in a bundle is read again inside a scope of its owner, so the later values
      // reflect what the owner can see.
      if ( ticket.isSlaveInBundle() && ticket.getOwnerID() != null) {
        try ( UserAccountScope scope = UserAccountScope.create( ticket.getOwnerID() ) ) {
          ticket = TicketManager.getReader().getTicket(Integer.parseInt(aufID));
        }
      }

      bunID = "" + ticket.getBundleID();
      // ITIL
      if ( myTyp == 15 ) {
        // Get the ITIL template to check behavior and get the mail address
        ItilVO itil = ItilManager.getInstance().get( ticket.getItilID() );
        // The ITIL entry decides who receives type 15. A fixed address shorter than 8 characters
        // drops the mail instead of sending it.
        int itilWer = itil.getMessageType();
        if ( itilWer == ITIL_INCIDENT_NO_MAIL ) {
          dropTheMail = true;
        } else if ( itilWer == ITIL_INCIDENT_OWNER_MAIL ) {
          data.put( KEY_TO_TYP, "user" );
        } else if ( itilWer == ITIL_INCIDENT_RESOURCE_MAIL ) {
          data.put( KEY_TO_TYP, "resource" );
        } else if ( itilWer == ITIL_INCIDENT_ADDRESS_MAIL ) {
          String str = itil.getMessageEmail();
          if ( str != null && str.length() >= 8 ) {
            data.put( KEY_EMAIL_EMPF, str );
          } else {
            // die ITIL-Email-Adresse sollte eigentlich nie leer sein! Wenn doch, dann sollte diese Mail nicht
            // versendet werden!
            dropTheMail = true;
          }
        }
      }

      if ( !dropTheMail ) {

        Double stundenSatz = null;
        boolean resAvailable = false;
        GUID resId = ticket.getResourceID();
        // Attachments default to off and the resource address defaults to "". Later recipient code
        // therefore finds a non-null value even when the ticket has no resource.
        data.put( KEY_SENDATTACHMENTS, "false" );
        data.put( KEY_EMAIL, "" );
        if ( resId != null ) {
          resAvailable = ResourceTimelineManager.getInstance()
              .isResourceAccessibleNow( HDUsersAndGroups.getResourceId( resId ) );
          UserGroupInfo resource = UserGroupManager.getInstance().getGroup( resId );
          if ( resource != null ) {
            Integer settings = resource.getValue( HDUsersAndGroups.RES_FIELD_SETTINGS );
            // Bit value 4 of the resource settings allows attachments. It takes effect only when
            // this mail goes to the resource.
            boolean sendAttachments = ( settings & 4 ) != 0;
            if ( sendAttachments && "resource".equals( data.get( KEY_TO_TYP ) ) ) {
              data.put( KEY_SENDATTACHMENTS, "true" );
            }
            data.put( KEY_EMAIL, resource.getValue( HDUsersAndGroups.RES_FIELD_EMAIL ) );
            data.put( KEY_RESBEZEICHNUNG, UsersAndGroups.getFullGroupDisplayName( resource ) );
            stundenSatz = resource.getValue( HDUsersAndGroups.RES_FIELD_HOURLY_RATE );
          }
        }
        data.put( KEY_RESANWESEND, String.valueOf( resAvailable ) );

        data.put( KEY_FIRMA, COMPANY_ADDRESS.get() );

        // The category placeholder becomes the full category path. A lookup failure is logged and
        // leaves the key unset; a missing or non-positive id stores "".
        Integer kategoryID = ticket.getCategoryID();
        if ( kategoryID != null && kategoryID > 0 ) {
          try {
            String categoryPathOrThrow = CategoryManager.getInstance().findCategoryPathOrThrow( kategoryID );
            data.put( KEY_KATEGORIE, categoryPathOrThrow );
          } catch ( Exception e ) {
            HDLogger.error( e );
          }
        } else {
          data.put( KEY_KATEGORIE, "" );
        }

        // The text of the ticket's initial step is the request text. Its HTML flag later tells
        // getPlatzhalter whether {auftrag} needs converting.
        ReaStepTextVO text = TicketManager.getReaderForSystem().getReaStepText( ticket.getInitialReaStepID() );
        data.put( KEY_AUFTRAG, text.getText() );
        data.put( KEY_ISHTML, String.valueOf( text.hasHtmlContent() ) );
        setParam( ticket, Tickets.FIELD_SUBJECT, KEY_BETREFF );
        setParam( ticket, Tickets.FIELD_IDENTIFIER, KEY_KENNUNG );
        // The same field is stored twice: as the raw string for KEY_PRIID and as its display value
        // for KEY_PRIBEZEICHNUNG.
        setParam( ticket, Tickets.FIELD_PRIORITY_ID, KEY_PRIID, true );
        setParam( ticket, Tickets.FIELD_PRIORITY_ID, KEY_PRIBEZEICHNUNG );
        data.put( KEY_INFO, "" );
        data.put( KEY_USERNAME, "" );
        GUID ownerID = ticket.getOwnerID();
        // The locale defaults to the mail messages' "LOKALE" value. An owner language other than
        // "xx" overrides it further down.
        data.put( KEY_LOCALE, EmailReader_HDProcessing.EMAIL_MESSAGES.getMsg( "LOKALE" ) );
        if ( ownerID != null ) {
          UserAccount ua = UserManager.getInstance().getUserAccount( ownerID );
          if ( ua != null ) {
            // The username starts as the display name. It is replaced by the login id of the first
            // login whose source is "system", when one exists.
            data.put( KEY_USERNAME, ua.getDisplayName() );
            List<LoginSettings> logins = ua.getLoginSettings();
            for ( LoginSettings login : logins ) {
              if ( "system".equals( login.getLoginSource() ) ) {
                data.put( KEY_USERNAME, login.getLoginID() );
                break;
              }
            }
            setOwnerParam( ua, HDUsersAndGroups.FIELD_LOCATION_ID, KEY_LOCATIONBEZEICHNUNG );
            setOwnerLocationAddress( ua, KEY_ADRESSE );
            setOwnerParam( ua, HDUsersAndGroups.FIELD_CLASS_ID, KEY_USERCLASS );
            setOwnerParam( ua, HDUsersAndGroups.FIELD_CLASS_ID, "benutzergruppe" );
            setOwnerParam( ua, UsersAndGroups.FIELD_LASTNAME, KEY_NACHNAME );
            setOwnerParam( ua, UsersAndGroups.FIELD_FIRSTNAME, KEY_VORNAME );
            setOwnerParam( ua, UsersAndGroups.FIELD_TELEPHONE, KEY_TELEFON );
            setOwnerParam( ua, UsersAndGroups.FIELD_EMAIL, KEY_USEREMAIL );
            setOwnerParam( ua, HDUsersAndGroups.FIELD_ROOM, KEY_ZIMMER );
            setOwnerParam( ua, HDUsersAndGroups.FIELD_COMPUTER_NAME, KEY_COMPUTERNAME );
            setOwnerParam( ua, UsersAndGroups.getFieldByKey( "department" ), KEY_ABTEILUNG );
            setOwnerParam( ua, HDUsersAndGroups.FIELD_COST_CENTRE, KEY_KOSTENSTELLE );
            setOwnerParam( ua, UsersAndGroups.getFieldByKey( "custom1" ), KEY_BENUTZERFREI1 );
            setOwnerParam( ua, UsersAndGroups.getFieldByKey( "custom2" ), KEY_BENUTZERFREI2 );
            setOwnerParam( ua, UsersAndGroups.getFieldByKey( "custom3" ), KEY_BENUTZERFREI3 );
            setOwnerParam( ua, UsersAndGroups.getFieldByKey( "custom4" ), KEY_BENUTZERFREI4 );
            setOwnerParam( ua, UsersAndGroups.getFieldByKey( "custom5" ), KEY_BENUTZERFREI5 );
            setOwnerParam( ua, UsersAndGroups.getFieldByKey( "custom6" ), KEY_BENUTZERFREI6 );

            // Set only when the owner account exists; otherwise the trigger gets null for user
            // fields.
            ticketOwnerForTrigger = ua;

            String lokaleWert = ua.getValue( HDUsersAndGroups.FIELD_LANGUAGE );
            if ( lokaleWert != null && !"xx".equals( lokaleWert ) ) {
              data.put( KEY_LOCALE, lokaleWert );
            }
          }
        }

        String dateTimePattern;
        if ( "en".equals( data.get( "locale" ) ) ) {
          dateTimePattern = DATE_TIME_ENGLISH;
          datepattern = DATE_ENGLISH;
        } else {
          dateTimePattern = DATE_TIME_DEUTSCH;
          datepattern = DATE_DEUTSCH;
        }

        setParam( ticket, Tickets.FIELD_CLASSIFICATION_ID, KEY_KLASSIFIZIERUNG );
        setClassificationInfoParam( ticket, KEY_KLASSIFIZIERUNGINFO );
        // Status is stored raw under KEY_STATUS and as display text under KEY_STATUSBEZEICHNUNG.
        setParam( ticket, Tickets.ATTRIBUTE_STATUS_ID, KEY_STATUS, true );
        setParam( ticket, Tickets.ATTRIBUTE_STATUS_ID, KEY_STATUSBEZEICHNUNG );
        GUID lastEditorID = ticket.getLastEditorID();
        if ( lastEditorID != null ) {
          UserAccount editor = UserManager.getInstance().getUserAccount( lastEditorID );
          if ( editor != null ) {
            data.put( KEY_LETZTERBEARBEITERGUID, editor.getID().toString() );
            data.put( KEY_LETZTERBEARBEITER, editor.getDisplayName() );
          }
        }
        setParam( ticket, Tickets.getFieldByKey( "custom1" ), KEY_AUFTRAGFREI1 );
        setParam( ticket, Tickets.getFieldByKey( "custom2" ), KEY_AUFTRAGFREI2 );
        setParam( ticket, Tickets.getFieldByKey( "custom3" ), KEY_AUFTRAGFREI3 );
        setParam( ticket, Tickets.getFieldByKey( "custom4" ), KEY_AUFTRAGFREI4 );
        setParam( ticket, Tickets.getFieldByKey( "custom5" ), KEY_AUFTRAGFREI5 );
        setParam( ticket, Tickets.getFieldByKey( "custom6" ), KEY_AUFTRAGFREI6 );
        setParam( ticket, Tickets.getFieldByKey( "custom7" ), KEY_AUFTRAGFREI7 );
        setParam( ticket, Tickets.FIELD_ITIL_ID, KEY_ITILBEZEICHNUNG );

        // This formatter uses the date-time pattern chosen above. It serves the deadline, the
        // inquiry date, the last-change date and the resubmission date.
        dateFormatter = new SimpleDateFormat( dateTimePattern );
        setParam( ticket, Tickets.FIELD_DEADLINE, KEY_DEADLINEZEIT, dateFormatter );
        setParam( ticket, Tickets.ATTRIBUTE_INQUIRY_DATE, KEY_ANFRAGEDATUM, dateFormatter );
        Format minutenUmrechnung = new MinutenFormat();
        // Sum time and target time each go in twice: formatted by MinutenFormat for display, and
        // as display value with "0" when the field is empty.
        setParam( ticket, Tickets.ATTRIBUTE_SUM_TIME, KEY_SUMMEZEIT, minutenUmrechnung );
        setParam( ticket, Tickets.ATTRIBUTE_SUM_TIME, KEY_SUMMEZEITVALUE, "0" );
        setParam( ticket, Tickets.FIELD_TARGET_TIME, KEY_SOLLZEIT, minutenUmrechnung );
        setParam( ticket, Tickets.FIELD_TARGET_TIME, KEY_SOLLZEITVALUE, "0" );
        try {
          // Any failure here is ignored and leaves KEY_ANFRAGEDATUMGMT unset.
          long date = ticket.getInquiryDate();
          data.put( KEY_ANFRAGEDATUMGMT, new java.sql.Date( date ).toGMTString() );
        } catch ( Throwable e ) {
        }
        setParam( ticket, Tickets.ATTRIBUTE_LAST_CHANGED, KEY_BEARBEITUNGSDATUM, dateFormatter );
        // A resubmission time given by the caller stays: the reminder's, whose date the reached resubmission has cleared.
        if ( data.get( KEY_WVZEIT ) == null ) {
          setParam( ticket, Tickets.ATTRIBUTE_WIEDERVORLAGEDATE, KEY_WVZEIT, dateFormatter );
        }

        // Locale for currency and the long date and time. Its language follows KEY_LOCALE, and its
        // country follows the configuration.
        Locale loc = getFormatingLocale( data.get( KEY_LOCALE ) );
        DateFormat fo = DateFormat.getDateTimeInstance( DateFormat.LONG, DateFormat.SHORT, loc );
        NumberFormat numFormatter = NumberFormat.getCurrencyInstance( loc );
        int minuten = ticket.getSumTime();
        // Cost is rate times minutes divided by 60. For example, a rate of 60 and 90 minutes gives
        // 60*90/60 = 90, formatted as currency. A zero or missing rate, or zero minutes, stores ""
        // for both keys.
        if ( stundenSatz != null && stundenSatz > 0 && minuten > 0 ) {
          data.put( KEY_RESSOURCESTUNDENSATZ, numFormatter.format( stundenSatz ) );
          data.put( KEY_ZEIT_MAL_RESSOURCESTUNDENSATZ, numFormatter.format( stundenSatz * minuten / 60 ) );
        } else {
          data.put( KEY_RESSOURCESTUNDENSATZ, "" );
          data.put( KEY_ZEIT_MAL_RESSOURCESTUNDENSATZ, "" );
        }

        // The long date-time string is split for KEY_DATE and KEY_TIME. The code goes 5 characters
        // back from the first ':' and then forward to the next space; everything up to and
        // including that space is the date, and the rest is the time.
        String zeit = fo.format( new Timestamp( System.currentTimeMillis() ) );
        int posTrennen = zeit.indexOf( ':' ) - 5;
        posTrennen = zeit.indexOf( ' ', posTrennen ) + 1;
        data.put( KEY_DATE, zeit.substring( 0, posTrennen ) );
        data.put( KEY_TIME, zeit.substring( posTrennen ) );

        GUID dispatcherId = null;
        // The dispatcher is the user of the dispatching step. Without such a step, the dispatcher
        // keys stay unset.
        if ( ticket.getDispatchingReaStepID() != null ) {
          dispatcherId =
              TicketManager.getReaderForSystem().getReaStep( ticket.getDispatchingReaStepID() ).getUserID();
          readDispatcherData( dispatcherId );
        }

        // Name of the inbox that received the ticket. Only values with the "er_" prefix are used
        // further down.
        account = ticket.getEmailEingang();

        // A state given by the caller stays: whether the ticket was dispatched before the step of the mail.
        boolean dispatched = ticket.getDispatchingReaStepID() != null;
        // putIfAbsent keeps a value the caller passed. run later uses this value to suppress types
        // 5 and 21.
        data.putIfAbsent( KEY_ISDISPATCHED, Boolean.toString( dispatched ) );

        String value = ticket.getValue( Tickets.FIELD_AUTO_CC );
        if ( value == null ) {
          value = "";
        }
        data.put( KEY_AUTOCC, value );

        // The ticket GUID is stored as "" when absent, so {ticket.guid} never falls through to the
        // configuration lookup.
        GUID guid = ticket.getAttribute( Tickets.ATTRIBUTE_TICKET_GUID );
        data.put( KEY_TICKET_GUID, guid == null ? "" : guid.toString() );
        ticketVoForTrigger = ticket;
        anfReaId = ticket.getInitialReaStepID();
      }

      if ( !dropTheMail ) {

        // get the dispatcher mail addresses
        data.put( KEY_MAILTODISPATCHER, getDispatcherEmails() );

        // The "er_" prefix is stripped to get the account key. Any other value becomes "" so that
        // no inbox account is looked up.
        if ( account != null && account.startsWith( "er_" ) ) {
          account = account.substring( 3 );
        } else {
          account = "";
        }
        data.put( KEY_EMAILEINGANG, account );

        // set the default receiver and sender
        String valueText = data.get( KEY_EMAIL_SEND );
        boolean foundSender = valueText != null && valueText.length() > 0;

        valueText = data.get( KEY_EMAIL_EMPF );
        boolean foundEmf = valueText != null && valueText.length() > 0;

        // The receiving inbox's sender address is preferred over the per-kind defaults.
        if ( !foundSender && account.length() > 0 ) {
          EmailAccount emailAccount = EmailReader_Main.MAIL_ACCOUNTS.get().get( account );
          if ( emailAccount != null ) {
            foundSender = putAbsenderFrom( data, emailAccount.getFrom(), emailAccount.getFromName() );
          }
        }

        // Owner mails go to the owner's address unless a recipient was given. They fall back to
        // the user default sender.
        if ( "user".equals( data.get( KEY_TO_TYP ) ) ) {
          if ( !foundEmf && data.get( KEY_USEREMAIL ) != null ) {
            data.put( KEY_EMAIL_EMPF, data.get( KEY_USEREMAIL ) );
          }
          if ( !foundSender ) {
            foundSender = putAbsenderFrom( data, MAIL_USERS_DEF_ABSENDER.get(), MAIL_USERS_DEF_ABSENDER_NAME.get() );
          }

        } else if ( "resource".equals( data.get( KEY_TO_TYP ) ) ) {
          if ( !foundEmf && data.get( KEY_EMAIL ) != null ) {
            data.put( KEY_EMAIL_EMPF, data.get( KEY_EMAIL ) );
          }
          // The per-resource sender is applied even when a sender was already found, so it
          // replaces that sender. The resource default only fills a remaining gap.
          MailResourceToAbsenderAndAliasMap mailAbsenderResourceMap =
              MAIL_RESOURCE_TO_ABSENDER_AND_ALIAS_MAP.get();
          String resourceBezeichnung = data.get( KEY_RESBEZEICHNUNG );
          String alias = mailAbsenderResourceMap.getAlias( resourceBezeichnung );
          String absender = mailAbsenderResourceMap.getAbsender( resourceBezeichnung );
          if ( putAbsenderFrom( data, absender, alias ) ) {
            foundSender = true;
          }

          if ( !foundSender ) {
            foundSender =
                putAbsenderFrom( data, MAIL_RESOURCES_DEF_ABSENDER.get(), MAIL_RESOURCES_DEF_ABSENDER_NAME.get() );
          }

        } else if ( "alldispatchers".equals( data.get( KEY_TO_TYP ) ) ||
            "dispatcher".equals( data.get( KEY_TO_TYP ) ) ) {

          // "alldispatchers" uses the joined dispatcher list. "dispatcher" uses the ticket's
          // dispatcher address, or the list when that address does not parse.
          if ( !foundEmf && "alldispatchers".equals( data.get( KEY_TO_TYP ) ) ) {
            data.put( KEY_EMAIL_EMPF, data.get( KEY_MAILTODISPATCHER ) );
          } else if ( !foundEmf && "dispatcher".equals( data.get( KEY_TO_TYP ) ) ) {
            String addr = data.get( KEY_EMAIL_DISP );
            if ( Mail.getEmailAddress( addr ) == null ) {
              data.put( KEY_EMAIL_EMPF, data.get( KEY_MAILTODISPATCHER ) );
            } else {
              data.put( KEY_EMAIL_EMPF, addr );
            }
          }

          // for loop errors, add the resource address to the dispatcher recipients
          MailTemplate mailTemplate = ServerPluginManager.getInstance().getSingleInstanceByName( MailTemplate.class, "loop-error", false );
          // The loop-error template is recognized by its type description matching this mail's
          // description. The resource address is then appended with ';' as separator.
          String description = mailTemplate.getTypeDescription();
          if (description.equals(data.get( KEY_TYP_DESCRIPTION ))) {
            String resourceAddress = data.get( KEY_EMAIL );
            if ( resourceAddress != null && resourceAddress.length() > 0 ) {
              String dispatcherAdresses = data.get( KEY_EMAIL_EMPF );
              if ( dispatcherAdresses != null && dispatcherAdresses.length() > 0 ) {
                data.put( KEY_EMAIL_EMPF, dispatcherAdresses + ";" + resourceAddress );
              } else {
                data.put( KEY_EMAIL_EMPF, resourceAddress );
              }
            }
          }
        }
      }
    } catch ( Exception e ) {
      // Logged at debug level only; the exception itself is kept and rethrown below.
      HDLogger.debug( "Fehler in NewMail.loadData" );
      loadError = e;
    }

    if ( loadError != null ) {
      throw loadError;
    }
    return !dropTheMail;
  }

  /**
   * Applies the ticket field changes that the MAIL_OUT trigger wrote into the given map to the current ticket.
   */
  private void applyMailOutTriggerTicketFieldChanges( Map<String, String> triggerData ) {
    // The provider lets the helper read the current ticket values of changed fields. It is null
    // when no ticket was loaded.
    Function<String, Object> fieldProvider = ticketVoForTrigger != null ? (key -> {
      TicketField<?> field = Tickets.getFieldByKey( key );
      return field != null ? ticketVoForTrigger.getFieldOrAttributeValue( field ) : null;
    } ) : null;

    Map<String, String> changes = TriggerFieldsHelper.readTicketFieldChangesFromMap( triggerData, fieldProvider );
    if ( changes.isEmpty() ) {
      return;
    }
    // Changes can only be applied for a mail bound to a ticket.
    if ( aufID == null || aufID.isEmpty() ) {
      return;
    }

    // Each change is converted into typed ticket data. If no change maps to a field, nothing is
    // written.
    MutableTicketData ticketData = new MutableTicketData();
    for ( Map.Entry<String, String> e : changes.entrySet() ) {
      TriggerFieldsHelper.applyTicketFieldStringValue( ticketData, e.getKey(), e.getValue() );
    }
    if ( ticketData.isEmpty() ) {
      return;
    }

    // Written with privileged rights. A failure is logged as a warning and does not stop the mail.
    try ( UserAccountScope scope = UserAccountScope.createPrivileged() ){
      TicketManager.getManipulator().updateTicketData( Integer.parseInt( aufID ), ticketData );
    } catch ( Exception e ) {
      HDLogger.warn( "MAIL_OUT trigger: failed to apply ticket field changes for ticket " + aufID, e );
    }
  }

  /**
   * Does nothing when a sender is already set. Otherwise it tries, in order: an account whose
   * category equals the ticket's, a default account, any account with a sender address, and
   * finally MAIL_FROM with display name "HelpDesk".
   */
  private void setSender() {
    String sender = data.get( KEY_EMAIL_SEND );
    if ( sender != null && sender.length() > 0 ) {
      return;
    }

    EmailAccountList accounts = EmailReader_Main.MAIL_ACCOUNTS.get();
    String kategorie = data.get( KEY_KATEGORIE );
    kategorie = kategorie != null ? kategorie : "";

    EmailAccount defaultAccount = null;
    // An exact category match returns immediately. Otherwise the last account is remembered that
    // either uses the global sender or whose category is a parent path; for example, account "A"
    // for ticket category "A\B".
    for ( EmailAccount emailAccount : accounts ) {
      String accKat = "";
      try {
        Integer categoryId = emailAccount.getCategoryId();
        // A category lookup failure is logged and leaves the account's category as "", which
        // matches no ticket category.
        accKat = CategoryManager.getInstance().findCategoryPathOrThrow( categoryId );
      } catch ( ServerDataException e ) {
        HDLogger.error( e );
      }
      String accEm = emailAccount.getFrom();
      if ( accEm != null && accEm.length() > 0 ) {
        if ( kategorie.length() > 0 && kategorie.equals( accKat ) ) {
          if ( putAbsenderFrom( data, accEm, emailAccount.getFromName() ) ) {
            return;
          }
        } else if ( accEm.equalsIgnoreCase( MAIL_FROM.get() ) ||
            ( kategorie.length() > 0 && kategorie.startsWith( accKat + "\\" ) ) ) {
          defaultAccount = emailAccount;
        }
      }
    }
    if ( defaultAccount != null ) {
      if ( putAbsenderFrom( data, defaultAccount.getFrom(), defaultAccount.getFromName() ) ) {
        return;
      }
    }

    for ( EmailAccount emailAccount : accounts ) {
      if ( putAbsenderFrom( data, emailAccount.getFrom(), emailAccount.getFromName() ) ) {
        return;
      }
    }
    String email = MAIL_FROM.get();
    if ( email.length() > 0 ) {
      putAbsenderFrom( data, email, "HelpDesk" );
    }
  }

  /**
   * Writes the sender and its display name, using the address itself as the name when none is
   * given. It returns false and writes nothing for a null or empty address, which lets callers
   * chain fallbacks.
   */
  public static boolean putAbsenderFrom( Map<String, String> dat, String email, String displayName ) {
    if ( email != null && email.length() > 0 ) {
      dat.put( KEY_EMAIL_SEND, email );
      if ( displayName == null || displayName.length() == 0 ) {
        dat.put( KEY_EMAIL_SEND_DISP_NAME, email );
      } else {
        dat.put( KEY_EMAIL_SEND_DISP_NAME, displayName );
      }
      return true;
    }
    return false;
  }

  /**
   * A null field value stores "". Any other value is passed through the given formatter, such as
   * the date formatter or MinutenFormat.
   */
  private <T> void setParam( TicketVO ticket, Field<T> field, String paramName, Format formatter )
      throws SQLException {
    Object value = ticket.getFieldOrAttributeValue( field );
    if ( value == null ) {
      data.put( paramName, "" );
    } else {
      data.put( paramName, formatter.format( value ) );
    }
  }

  /**
   * Stores the given default, such as "0", when the field is empty. Otherwise it stores the field
   * type's display value.
   */
  private <T> void setParam( TicketVO ticket, Field<T> field, String paramName, String defaultValue ) {
    T val = ticket.getFieldOrAttributeValue( field );
    if ( val == null ) {
      data.put( paramName, defaultValue );
    } else {
      data.put( paramName, field.getFieldType().getDisplayValue( val ) );
    }
  }

  private <T> void setParam( TicketVO ticket, Field<T> field, String paramName ) {
    setParam( ticket, field, paramName, false );
  }

  /**
   * The raw form uses the field type's asString and the other form uses its display value. A null
   * result is stored as "".
   */
  private <T> void setParam( TicketVO ticket, Field<T> field, String paramName, boolean rawElseDisplayValue ) {
    T value = ticket.getFieldOrAttributeValue( field );
    String val = rawElseDisplayValue ? field.getFieldType().asString( value ) : field.getFieldType().getDisplayValue( value );
    data.put( paramName, val == null ? "" : val );
  }

  /**
   * Stores the display value of an owner field, or "" when it has none.
   */
  private <T> void setOwnerParam( UserAccount owner, UserField<T> field, String paramName ) {
    String val = field.getFieldType().getDisplayValue( owner.getValue( field ) );
    data.put( paramName, val == null ? "" : val );
  }

  /**
   * Resolves the owner's location id to the location's address. With no location set it stores "".
   */
  private void setOwnerLocationAddress( UserAccount owner, String paramName ) {
    String val = null;
    Integer location = owner.getValue( HDUsersAndGroups.FIELD_LOCATION_ID );
    if ( location != null ) {
      val = LocationManager.getInstance().get( location ).getAddress();
    }
    data.put( paramName, val == null ? "" : val );
  }

  private void setClassificationInfoParam( TicketVO ticket, String paramName ) {
    // Only a classification other than the default one yields info. In every other case the key is
    // left unset rather than set to "".
    Integer classificationID = ticket.getClassificationID();
    if ( classificationID != null &&
            classificationID.intValue() !=
            TicketFieldClassificationId.DEFAULT_ID.intValue() ) {
      ClassificationVO vo = ClassificationManager.getInstance().get( classificationID );
      if ( vo != null ) {
        data.put( paramName, vo.getInfo() == null ? "" : vo.getInfo() );
      }
    }
  }

  /**
   * A null id or unknown account writes nothing. Otherwise it stores the numeric user id, the
   * display name, the first "system" login id and the address, with "" when there is no address.
   */
  private void readDispatcherData( @Nullable GUID disID ) {
    if ( disID == null ) {
      return;
    }
    UserAccount ua = UserManager.getInstance().getUserAccount( disID );
    if ( ua != null ) {
      data.put( KEY_DISID, "" + HDUsersAndGroups.getUserID( ua ) );
      data.put( KEY_DISPATCHER, ua.getDisplayName() );
      List<LoginSettings> logins = ua.getLoginSettings();
      for ( LoginSettings login : logins ) {
        if ( "system".equals( login.getLoginSource() ) ) {
          data.put( KEY_DISPATCHERUSR, login.getLoginID() );
          break;
        }
      }
      String em = ua.getValue( UsersAndGroups.FIELD_EMAIL );
      if ( em == null ) {
        data.put( KEY_EMAIL_DISP, "" );
        return;
      }
      data.put( KEY_EMAIL_DISP, em );
    }
  }

  /**
   * @return all dispatcher addresses that can be used to send an email to (empty if there are no dispatchers)
   */
  private String getDispatcherEmails() {
    // The configured dispatcher list wins when it is set. Otherwise each active dispatcher account
    // contributes its first address, trimmed and without duplicates, and the addresses are joined
    // with ';'.
    String valueText = MAILTO_DISPATCHER.get();
    if ( valueText != null && valueText.length() > 0 ) {
      return valueText;
    }
    Set<GUID> dispatcherIDs = SupporterUserConditionTokenMatcher.getDispatcherIDs();
    if ( dispatcherIDs == null ) {
      return "";
    }
    UserManager manager = UserManager.getInstance();
    HashSet<String> addresses = new HashSet<>();
    StringBuilder buf = null;
    for ( GUID guid : dispatcherIDs ) {
      UserAccount account = manager.getUserAccount( guid );

      // do not send to deactivated accounts
      if(account != null && account.isActive()) {
        String firstEmailAddress =
                EmailAddressHelper.get().getFirstEmailAddress( account.getValue( UsersAndGroups.FIELD_EMAIL ) );
        if ( firstEmailAddress == null ) {
          continue;
        }
        firstEmailAddress = firstEmailAddress.trim();
        buf = addAddress( firstEmailAddress, buf, addresses );
      }
    }
    return buf == null ? "" : buf.toString();
  }

  /**
   * Skips addresses already seen, by exact string comparison. For example, adding x then y then x
   * gives "x;y".
   */
  private StringBuilder addAddress( String address, StringBuilder buf, HashSet<String> addresses ) {
    if ( !addresses.contains( address ) ) {
      addresses.add( address );
      if ( buf == null ) {
        buf = new StringBuilder( address );
      } else {
        buf.append( ';' ).append( address );
      }
    }
    return buf;
  }

  private Locale getFormatingLocale( String lang ) {
    // The country comes from the configuration when it is exactly two letters, otherwise from the
    // JVM default. The language is "de" only when the map's locale is "de", and "en" in all other
    // cases.
    Configuration configuration = ConfigurationManager.getInstance().getCurrent();
    String country = configuration.get( "vm.user.country" );
    if ( country == null || country.length() != 2 ) {
      country = Locale.getDefault().getCountry();
    }
    if ( "de".equals( data.get( KEY_LOCALE ) ) ) {
      return new Locale( "de", country );
    } else {
      return new Locale( "en", country );
    }
  }

  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "this is definitely safe because we're only optionally adding DESC to the end")
  private String loadSubtemplateData( boolean html, Template subTemplate, Set<Integer> listOfReasWhoseTextIsUsedInMail ) {

    if ( subTemplate == null ) {
      return "";
    }

    boolean desc = false;
    // "LastOnly" implies the "LastTop" order, and additionally keeps a single step.
    boolean lastOnly = "LastOnly".equals( data.get( KEY_SUBTEMPLATESORTORDER ) );
    if ( "LastTop".equals( data.get( KEY_SUBTEMPLATESORTORDER ) ) || lastOnly ) {
      desc = true;
    }
    //Templatedaten werden aus den Schritten gefuellt
    List<String[]> templData = new ArrayList<>();
    try {
      // Prüfen wer der Gegenüber ist, da je nachdem die Informationen aus den Arbeitsschritten geladen werden.
      // Bei User müssen dann die Bundle Arbeitsschritte zusätzlich geladen werden
      int ticketId = Integer.parseInt( aufID );
      TicketVO ticket = TicketManager.getReaderForSystem().getTicket( ticketId );
      List<ReaStepVO> reaStepsForTicket;
      // Owner mails read the steps in the owner's scope, including bundle steps. Other recipients
      // get every step of the ticket read with system rights.
      if ( "user".equals( data.get( KEY_TO_TYP ) ) ) {
        try ( UserAccountScope ownerScope = UserAccountScope.create( ticket.getOwnerID() )){
          reaStepsForTicket = TicketManager.getReader().getReaStepsForTicket( ticketId, BundleStepsFilter.WITH_BUNDLE_STEPS );
        }
      } else {
        reaStepsForTicket = TicketManager.getReaderForSystem()
                .getReaStepsForTicket( ticketId );
      }
      if ( !desc ) {
        Collections.reverse( reaStepsForTicket );
      }
      Locale loc = getFormatingLocale( data.get( KEY_LOCALE ) );
      DateFormat dateFormatter = new SimpleDateFormat( datepattern );
      DateFormat timeFormatter = DateFormat.getTimeInstance( DateFormat.SHORT, loc );
      NumberFormat numFormatter = NumberFormat.getCurrencyInstance( loc );
      for (ReaStepVO step : reaStepsForTicket){
        // Slots per step: 0 date, 1 start time, 2 end time, 3 text, 4 hourly rate, 5 display name,
        // 6 action, 7 login or name, 8 sender, 9 receivers, 10 CC. getString reads the same slots.
        String[] singleData = new String[11];
        boolean stepTextIsHtml = false;
        boolean foundText = step.hasText();
        if ( foundText ) {
          ReaStepTextVO reaStepText = TicketManager.getReaderForSystem().getReaStepText(step.getID());

          stepTextIsHtml = reaStepText.hasHtmlContent();
          singleData[3] = reaStepText.getText();
        }
        singleData[0] = dateFormatter.format( step.getStartDate() );

        singleData[1] = timeFormatter.format( step.getStartDate() );
        singleData[2] = timeFormatter.format( step.getEndDate() );
        int aktID = step.getActionID();
        // A missing text becomes "". HTML text in an HTML mail is reduced to its body content.
        if(singleData[3]==null){
          singleData[3]="";
        }else if (stepTextIsHtml && html) {
          singleData[3] = removeHtmlTags(singleData[3]);
        }

        if (stepTextIsHtml) {
          // HTML text counts as present when it has visible text or embeds a ticket attachment
          // image.
          foundText = HtmlConverter.html2text( singleData[3] ).trim().length() > 0 || singleData[3].contains( "src=\"Attachments/ticket/" );
        } else {
          foundText = singleData[3].trim().length() > 0;
        }
        // Text is converted only when its format differs from the mail's and it is longer than 5
        // characters.
        if ( html != stepTextIsHtml && singleData[3].length() > 5 ) {
          if ( html ) {
            // convert from Text to HTML
            singleData[3] = HtmlConverter.text2html( singleData[3], null );
          } else {
            // convert from HTML to Text
            singleData[3] = HtmlConverter.html2text( singleData[3] );
          }
        }

        singleData[4] = numFormatter.format( step.getHourlyRate() );
        singleData[5] = step.getDisplayName();
        singleData[6] = ActionManager.getInstance().get( aktID ).getDisplayValue();

        GUID userId = step.getUserID();
        UserAccount ua = userId == null ? null : UserManager.getInstance().getUserAccount(userId);
        if ( ua != null ) {
          List<LoginSettings> logins = ua.getLoginSettings();
          for ( LoginSettings login : logins ) {
            if ( "system".equals( login.getLoginSource() ) ) {
              singleData[7] = login.getLoginID();
              break;
            }
          }
        }
        if ( singleData[7] == null ) {
          // Without a "system" login, the display name stands in as the username.
          singleData[7] = singleData[5];
        }

        singleData[8] = step.getEmailSenderAddress();
        singleData[9] = step.getEmailReceiverAddresses();
        singleData[10] = step.getEmailCCAdresses();

        // When the subtemplate shows step text, every rendered step id is recorded for the mail
        // metadata.
        if ( subTemplate.containsReaStepTextPlaceholder() ) {
          listOfReasWhoseTextIsUsedInMail.add( step.getID() );
        }
        templData.add( singleData );
        // In "LastOnly" mode, steps are cleared until the first one, in list order, that has text
        // or action id -2. That step ends the loop; if none qualifies, the list ends empty.
        if ( lastOnly ) {
          if ( foundText || aktID == -2 ) {
            break;
          }
          templData.clear();
        }
      }

    } catch ( Throwable ex ) {
      // Any failure is logged. The steps collected up to that point are still rendered.
      HDLogger.error( ex );
    }

    //Hier wird die Liste aller Daten des Arbeitschritt bereit gelegt
    StringBuffer buf = new StringBuffer();
    // Each step repeats the full subtemplate: the first text piece, then each placeholder value
    // followed by the next text piece.
    for ( int n = 0; n < templData.size(); n++ ) {
      String[] singleData = templData.get( n );
      buf.append( subTemplate.texte[0] );
      for ( int m = 0; m < subTemplate.texte.length - 1; m++ ) {
        buf.append( getString( singleData, subTemplate.vars[m], html ) );
        buf.append( subTemplate.texte[m + 1] );
      }
    }
    return buf.toString();
  }

  /**
   * Maps a subtemplate placeholder to its step slot. A "mailto:" prefix turns values longer than 9
   * characters into a link (HTML) or "[mailto:…]" (text). A null slot gives a single space, and an
   * unknown name gives a localized message.
   */
  private String getString( String[] data, String name, boolean asHtml ) {
    boolean addressParam = false;

    if ( name.startsWith( "mailto:" ) ) {
      name = name.substring( 7 );
      addressParam = true;
    }

    String str;
    if ( name.equals( KEY_AKTION ) ) {
      str = data[6];
    } else if ( name.equals( KEY_WANN ) ) {
      str = data[0];
    } else if ( name.equals( KEY_VON ) ) {
      str = data[1];
    } else if ( name.equals( KEY_BIS ) ) {
      str = data[2];
    } else if ( name.equals( KEY_WAS ) ) {
      str = data[3];
    } else if ( name.equals( KEY_WER ) ) {
      str = data[5];
    } else if ( name.equals( KEY_STUNDENSATZ ) ) {
      str = data[4];
    } else if ( name.equals( KEY_USERNAME ) ) {
      str = data[7];
    } else if ( name.equals( KEY_ABSENDER ) ) {
      str = data[8];
    } else if ( name.equals( KEY_EMPFAENGER ) ) {
      str = data[9];
    } else if ( name.equals( KEY_CC ) ) {
      str = data[10];
    } else {
      str = EmailReader_HDProcessing.EMAIL_MESSAGES.getMsg( "automail.unknownplaceholder" );
    }

    if ( str == null ) {
      return " ";
    }
    if ( addressParam && str.length() > 9 ) {
      if ( asHtml ) {
        return "<a href=\"mailto:" + str + "\">" + str + "</a>";
      }
      return "[mailto:" + str + "]";
    }
    return str;
  }

  private String[] zusammensetzen( Template template ) {
    // Joins the texts and the filled placeholders, then splits the result into subject and body.
    // HTML takes the subject from <title>…</title> and keeps the whole document as body. Text
    // takes the first line as subject and the rest as body.
    StringBuffer buf = new StringBuffer();
    for ( int i = 0; i < template.texte.length - 1; i++ ) {
      buf.append( template.texte[i] ).append( getPlatzhalter( template.vars[i], template.isHtml ) );
    }
    buf.append( template.texte[template.texte.length - 1] );
    String[] result = new String[2];
    if ( template.isHtml ) {
      for ( int i = 0; i < buf.length(); i++ ) {
        // OR-ing with 0x20 lowercases ASCII letters, so <TITLE> and <title> both match. '<', '/'
        // and '>' are compared exactly.
        if ( buf.charAt( i ) == '<' && ( buf.charAt( i + 1 ) | 0x20 ) == 't' &&
            ( buf.charAt( i + 2 ) | 0x20 ) == 'i' && ( buf.charAt( i + 3 ) | 0x20 ) == 't' &&
            ( buf.charAt( i + 4 ) | 0x20 ) == 'l' && ( buf.charAt( i + 5 ) | 0x20 ) == 'e' &&
            buf.charAt( i + 6 ) == '>' ) {
          for ( int n = i; n < buf.length(); n++ ) {
            if ( buf.charAt( n ) == '<' && buf.charAt( n + 1 ) == '/' &&
                ( buf.charAt( n + 2 ) | 0x20 ) == 't' && ( buf.charAt( n + 3 ) | 0x20 ) == 'i' &&
                ( buf.charAt( n + 4 ) | 0x20 ) == 't' && ( buf.charAt( n + 5 ) | 0x20 ) == 'l' &&
                ( buf.charAt( n + 6 ) | 0x20 ) == 'e' && buf.charAt( n + 7 ) == '>' ) {
              // The subject is the text between the tags: from i+7 up to the start of the closing
              // tag.
              char[] emailBetreff = new char[n - i - 7];
              buf.getChars( i + 7, n, emailBetreff, 0 );
              result[0] = new String( emailBetreff );
              break;
            }
          }
          break;
        }
      }
      result[1] = buf.toString();
    } else {
      // For example, "Hello\r\nBody" gives subject "Hello", because '\r' becomes a space and is
      // trimmed, and body "Body". A text without a newline leaves both parts null.
      for ( int i = 0; i < buf.length(); i++ ) {
        if ( buf.charAt( i ) == '\n' ) {
          char[] emalibetreff = new char[i];
          buf.getChars( 0, i, emalibetreff, 0 );
          result[0] = new String( emalibetreff );
          if ( result[0].indexOf( '\r' ) > -1 ) {
            result[0] = result[0].replace( '\r', ' ' ).trim();
          }
          char[] content = new char[buf.length() - ( i + 1 )];
          buf.getChars( i + 1, buf.length(), content, 0 );
          result[1] = new String( content );
          break;
        }
      }
    }
    // A manual subject given by the caller replaces whatever subject was found.
    String betreff = data.get( KEY_BETREFF_MANUAL );
    if ( betreff != null ) {
      result[0] = betreff;
    }
    return result;
  }

  /**
   * @param caseInSensitiv true damit Gross-Kleinschreibung keine Rolle spielt
   * @return true wenn start und end beide dem tag entsprechen
   */
  private boolean compareChars( boolean caseInSensitiv, char tag, char start, char end ) {
    if ( tag == start && tag == end ) {
      // bei Groß/Kleinschreibung nicht unbedingt notwendig, doch hier Rotoren gespart
      return true;
    }
    // Folding adds 32 to every char below '[', for example 'B' (66) to 'b' (98). This makes the
    // tag match in either case.
    if ( caseInSensitiv ) {
      if ( start < '[' ) {
        start += ( 'a' - 'A' );
      }
      if ( end < '[' ) {
        end += ( 'a' - 'A' );
      }
      return tag == start && tag == end;
    }
    return false;
  }

  private String removeTag( String in, String tag ) {
    // Returns the inside of the string when it is wrapped in <tag>…</tag>, ignoring leading and
    // trailing chars below '!'. For example, "  <body>x</body>\n" gives "x". Otherwise the string
    // is returned unchanged.
    int startOffset = 0;
    int endOffset = 0;
    int length = in.length();
    int tagLen = tag.length();
    while ( startOffset < length && in.charAt( startOffset ) < '!' ) {
      startOffset++;
    }
    while ( endOffset < length && in.charAt( length - 1 - endOffset ) < '!' ) {
      endOffset++;
    }
    // The trimmed length must exceed twice the tag length plus 5, so that both tags fit. It also
    // checks the positions of '<' and '>' on both sides.
    if ( length - startOffset - endOffset > ( tagLen * 2 ) + 5 &&
        // pruefen ob html
        compareChars( false, '<', in.charAt( 0 + startOffset ), in.charAt( length - endOffset - tagLen - 3 ) ) &&
        compareChars( false, '>', in.charAt( tagLen + startOffset + 1 ), in.charAt( length - endOffset - 1 ) ) ) {
      // Tag pruefen
      for ( int i = 0; i < tag.length(); i++ ) {
        if ( !compareChars( true,
            tag.charAt( i ),
            in.charAt( i + startOffset + 1 ),
            in.charAt( length - endOffset - tagLen - 1 + i ) ) ) {
          return in;
        }
      }
      // html tag entfernen
      int cutStart = tagLen + startOffset + 2;
      // Both offsets remove the surrounding whitespace along with the tags.
      int cutEnd = length - tagLen - endOffset - 3;
      return in.substring( cutStart, cutEnd );
    }
    return in;
  }

  /**
   * When the string starts with startTag, everything up to and including partEndTag is removed.
   * The second attempt uses the uppercase tags and also drops whitespace after the cut.
   */
  private String removeStartPart( String in, String startTag, String partEndTag ) {
    int index;
    if ( in.startsWith( startTag ) ) {
      if ( ( index = in.indexOf( partEndTag ) ) > -1 ) {
        return in.substring( index + partEndTag.length() );
      }
    }
    startTag = startTag.toUpperCase();
    partEndTag = partEndTag.toUpperCase();
    int index1;
    if ( in.startsWith( startTag ) ) {
      if ( ( index1 = in.indexOf( partEndTag ) ) > -1 ) {
        int cut = index1 + partEndTag.length();
        while ( cut < in.length() && in.charAt( cut ) < '!' ) {
          cut++;
        }
        return in.substring( cut );
      }
    }
    return in;
  }

  /**
   * aus in entfernen
   * <html>
   * <body>xxx  </body>
   * </html>
   *
   * @param in html
   * @return innerer Bodybereich nicht ueberprueft
   */
  private String removeHtmlTags( String in ) {
    // bei vorhanden sein von <body> und <html> endstyle einfügen
    in = HtmlConverter.html2inlinedHtml( in, false, true, null );
    // dann die körperdaten extrahieren
    in = removeTag( in, "html" );
    in = removeStartPart( in, "<head>", "</head>" );
    in = removeTag( in, "body" );
    return in;
  }

  /**
   * @return der Ersetzungswert für den Platzhalter
   */
  private String getPlatzhalter( String name, boolean html ) {

    // Lookup order: the map; a "mailto:" variant of a map key; the placeholder plugins; the
    // configuration. When all of these fail, the result is "".
    String str = data.get( name );

    if ( str == null ) {
      if ( name.startsWith( "mailto:" ) ) {
        name = name.substring( 7 );
        str = data.get( name );
        // A "mailto:" value becomes a link only when it has at least 9 characters; otherwise the
        // placeholder renders as "".
        if ( str != null && str.length() >= 9 ) {
          if ( html ) {
            return "<a href=\"mailto:" + str + "\">" + str + "</a>";
          }
          return "[mailto:" + str + "]";
        }
        return "";
      }

      // Each provider is asked in turn under privileged rights, with the ticket read again. The
      // first non-null answer wins, and mails without a ticket skip the providers.
      try ( UserAccountScope s = UserAccountScope.createPrivileged()) {
        List<@Nonnull AutoTextPlaceholderProvider> providers = DynamicExtensionManager.getInstance().get( AutoTextPlaceholderProvider.class );
        for ( AutoTextPlaceholderProvider p : providers ) {
          if ( aufID.length() > 0 ) {
            TicketVO ticket = TicketManager.getReaderForSystem().getTicket( Integer.parseInt( aufID ));
            if ( ticket != null ) {
              String replacementThroughPlugin = p.getCustomPlaceholderValue( name, ticket, null, UserManager.getInstance().getCurrentUserAccount() );
              if ( replacementThroughPlugin != null ) {
                return replacementThroughPlugin;
              }
            }
          }
        }
      }

      // wenn Konfig, dann dessen Wert ersetzen
      Configuration configuration = ConfigurationManager.getInstance().getCurrent();
      // An unknown placeholder that matches a configuration key yields that configuration value.
      String value = configuration.get( name );
      return value != null ? value : "";
    }

    // The request text is converted when its HTML flag differs from the mail format. An HTML
    // request in an HTML mail gets its styles inlined.
    if ( name.equals( KEY_AUFTRAG ) ) {
      // die Anfrage bei Anfrage selbst entspricht den Zeitschritttext eines Arbeitsschrittes hinsichtlich html-Inhalt und
      // Umbrüche
      boolean htmlAuftrag = "true".equals( data.get( KEY_ISHTML ) );
      if ( htmlAuftrag != html ) {
        if ( html ) {
          // convert from Text to HTML
          str = HtmlConverter.text2html( str, null );
        } else {
          // convert from HTML to Text
          str = HtmlConverter.html2text( str );
        }
      } else if ( html ) {
        str = HtmlConverter.html2inlinedHtml( str, false, true,  null);
      }
    } else if ( html && !name.startsWith( KEY_SUBTEMPLATE ) ) {
      // in subtemplate sind bereits html Zeilenumbrüche enthalten (bei html Mails)
      if ( SIMPLE_TEXT_FIELDS.contains( name ) ) {
        // Simple fields are fully converted to HTML. Other values only have line breaks replaced,
        // because they may already contain markup. Subtemplate values are left alone.
        str = HtmlConverter.text2html( str, null );
      } else {
        int index = str.indexOf( '\n' );
        if ( index > -1 ) {
          str = str.replace( "\n", "<BR>" );
        }
      }
    }
    return str;
  }

  /**
   * Runs the whole mail: it loads data, suppresses the mail where needed, picks the sender, runs
   * the trigger, resolves the recipients, renders the template, sends, and records a step.
   * Returning early sends nothing and writes no step. Exceptions are logged and recorded as a step
   * once the sender is known.
   */
  @Override
  public void run() {
    // Declared outside the try so that the catch block can record the addresses known at the time
    // of failure.
    InternetAddress[] to = null;
    InternetAddress[] cc = null;
    InternetAddress[] bcc = null;
    InternetAddress from = null;
    String templateName = null;

    try {

      aufID = data.get( KEY_AUFID );

      if ( aufID == null ) {
        aufID = "";
      }

      int idInt = -1;
      int bunIdInt = -1;
      if ( aufID.length() > 0 ) {
        data.put( KEY_AUFIDXXX, Tickets.getTicketIDForEmailSubject( Integer.parseInt( aufID ) ) );
        // A "ready" entry means the caller filled the map already, so loadData is skipped. A false
        // result from loadData ends the run silently.
        if ( data.get( "ready" ) == null && !loadData() ) {
          return;
        }
        idInt = Integer.parseInt( aufID );
        // The bundle id, or the ticket id when there is none, is what the blacklist check
        // receives.
        bunIdInt = bunID != null && bunID.length() > 0 ? Integer.parseInt( bunID ) : idInt;
        String dispatched = data.get( KEY_ISDISPATCHED );
        if ( dispatched != null ) {
          // Type 21 is suppressed once the ticket is dispatched, and type 5 while it is not (before the step of the mail,
          // when the caller gave that state).
          boolean sendToDispatcher = 21 == myTyp;
          boolean sendToResource = 5 == myTyp;
          boolean isDispatched = Boolean.valueOf( dispatched );
          // don't send email to dispatcher if ticket was dispatched
          // don't send email to enforce ressource usage if ticket was not dispatched
          if ( ( sendToDispatcher && isDispatched ) ||
              ( sendToResource && !isDispatched ) ) {
            return;
          }
        }
      }

      // Called after loadData, so the category and any sender already chosen by loadData are
      // visible to it.
      setSender();
      // Trigger 2 sees the ticket and owner fields written into the map, and may change the map
      // itself. It receives a copy of the changes so they are applied from a snapshot.
      Trigger tr = TriggerHandler.getTrigger( 2 );
      if ( tr != null ) {
        TriggerFieldsHelper.writeTicketFieldsIntoMap( data, ticketVoForTrigger );
        TriggerFieldsHelper.writeUserFieldsIntoMap( data, ticketOwnerForTrigger );

        tr.checkData( data, false);
        applyMailOutTriggerTicketFieldChanges( new HashMap<>( data ) );
      }

      templateName = data.get( KEY_TEMPLATE_NAME );
      String templateSet = data.get( KEY_TEMPLATE_SET );
      String templateLanguage = data.get( KEY_TEMPLATE_LANGUAGE );
      String empf = data.get( KEY_EMAIL_EMPF );
      String abs = data.get( KEY_EMAIL_SEND );

      // Without a template name, recipient or sender nothing is sent, and no step is recorded.
      if ( templateName != null && templateName.length() > 0 && empf != null && empf.length() > 0 && abs != null && abs.length() > 0 ) {

        Template thisTemplate = getTemplate( templateName, templateSet, templateLanguage );
        if ( thisTemplate == null ) {
          return;
        }

        // An unparseable sender, or no usable main recipient, also ends the run without a record.
        // CC and BCC may resolve to null.
        from = getfrom( abs, data.get( KEY_EMAIL_SEND_DISP_NAME ) );
        if ( from == null ) {
          return;
        }

        to = getrecipients( empf, data.get( KEY_PRODUCER ), bunIdInt, data.get( KEY_TYP_DESCRIPTION ) );
        if ( to == null ) {
          return;
        }

        cc = getrecipients( data.get( KEY_EMAIL_EMPF_CC ),
            data.get( KEY_PRODUCER ),
            bunIdInt,
            data.get( KEY_TYP_DESCRIPTION ) );

        bcc = getrecipients( data.get( KEY_EMAIL_EMPF_BCC ),
            data.get( KEY_PRODUCER ),
            bunIdInt,
            data.get( KEY_TYP_DESCRIPTION ) );

        ArrayList<MailAttachment> toAttach = new ArrayList<>();
        // add logo file
        if ( thisTemplate.isHtml && thisTemplate.logo && data.get( KEY_LOGO_FILE_KEY ) != null ) {
          addLogoFile( data, toAttach );
        }

        Set<Integer> listOfReasWhoseTextIsUsedInMail = new HashSet<>();

        // -1 is added together with the initial step id whenever the template shows the request
        // text.
        if ( thisTemplate.containsAnfrageTextPlaceholder() ) {
          listOfReasWhoseTextIsUsedInMail.add( anfReaId );
          listOfReasWhoseTextIsUsedInMail.add( -1 );
        }

        if ( thisTemplate.containsSubtemplates() ) {
          String paramName = KEY_SUBTEMPLATE;
          String subTempName;
          // A caller-given subtemplate file wins. Otherwise {subtemplatelaststep} selects the
          // last-step file and forces "LastOnly" order, and {subtemplate} selects the normal file.
          if ( data.get( KEY_SUBTEMPLATEFILE ) != null ) {
            subTempName = data.get( KEY_SUBTEMPLATEFILE ).toString();
          } else if ( thisTemplate.subtemplateLast ) {
            subTempName = thisTemplate.isHtml ? "subtemplatelaststep.html" : "subtemplatelaststep.txt";
            paramName = KEY_SUBTEMPLATELASTSTEP;
            data.put( KEY_SUBTEMPLATESORTORDER, "LastOnly" );
          } else {
            subTempName = thisTemplate.isHtml ? "subtemplate.html" : "subtemplate.txt";
          }
          data.put( paramName,
              loadSubtemplateData( thisTemplate.isHtml,
                  getTemplate( subTempName, data.get( KEY_TEMPLATE_SET ), data.get( KEY_TEMPLATE_LANGUAGE ) ),
                  listOfReasWhoseTextIsUsedInMail ) );
        }

        // Must run after the subtemplate value is stored, because assembling the template reads it
        // from the map.
        String[] result = zusammensetzen( thisTemplate );
        // When both subject and body are null, as with a text template without a newline, nothing
        // is sent.
        if ( result[0] != null || result[1] != null ) {

          if ( result[0] == null ) {
            result[0] = "";
          }
          if ( result[1] == null ) {
            result[1] = "";
          }

          // baue die MailBase
          mailMetaData.setTicketId( idInt );
          mailMetaData.setSendAttachments( "true".equals( data.get( KEY_SENDATTACHMENTS ) ) );
          mailMetaData.setSendMailAsHtml( "html".equals( MAIL_FORMAT.get() ) );
          mailMetaData.setListOfReaIDsWhoseTextIsUsedInMail( listOfReasWhoseTextIsUsedInMail );
          // Each registered extension may rewrite the body and add attachments, in the order the
          // plugin manager returns them.
          for(SendAutoMailExtension extension : ServerPluginManager.getInstance().get(SendAutoMailExtension.class)){
            result[1] = extension.extendEmail(result[1], toAttach, mailMetaData);
          }
          // Effectively final copies, because the anonymous email class below captures them.
          boolean html = thisTemplate.isHtml;
          MailDataSource[] allAttachments = toAttach.toArray( new MailDataSource[0] );
          InternetAddress[] toAddresses = to;
          InternetAddress[] ccAddresses = cc;
          InternetAddress[] bccAddresses = bcc;
          InternetAddress fromAddress = from;
          BaseEmail email = new HelpDeskBaseEmail() {
            @Override
            public String getSubject() throws MessagingException {
              // An HTML subject taken from <title> is converted to plain text.
              if ( html ) {
                return HtmlConverter.html2text( result[0] );
              }
              return result[0];
            }

            @Override
            public InternetAddress[] getTo() throws MessagingException {
              return toAddresses;
            }

            protected InternetAddress @Nullable [] getCc() throws MessagingException {
              return ccAddresses;
            }

            protected InternetAddress @Nullable [] getBcc() throws MessagingException {
              return bccAddresses;
            }

            @Override
            public String getMessage() throws MessagingException {
              return result[1];
            }

            protected @Nonnull Logger getLogger() {
              return HDLogger.LOG;
            }

            protected String getMessageMime() throws MessagingException {
              return html ? "HTML" : "plain";
            }

            protected MailDataSource @Nullable [] getFiles() throws MessagingException {
              return allAttachments;
            }

            @Override
            public void send() throws MessagingException {
              super.send( fromAddress );
            }

            @Override
            public Properties getHeaders() {
              String foreignKeyColumn = FOREIGN_KEY_COLUMN.get();
              String forkKey = foreignKeyColumn != null && foreignKeyColumn.length() > 0
                      ? data.get( AliasMapper.getReverseMappingForCustomFields(foreignKeyColumn) )
                      : data.get( "foreignkey" );
              // The ticket id in subject format is used for the mail headers, together with the
              // foreign key and the reply references taken from the map.
              String ticketIDForEmailSubject = aufID != null && aufID.length() > 0? Tickets.getTicketIDForEmailSubject( Integer.parseInt( aufID ) ) : "";
              Properties headers =
                  Mail.getHeaders( ticketIDForEmailSubject, forkKey, data.get( "In-Reply-To" ), data.get( "References" ) );
              String autoValue;
              switch ( myTyp ) {
                case 1:
                case 14:
                case 16:
                case 22:
                  autoValue = "auto-replied";
                  break;
                default:
                  autoValue = "auto-generated";
                  break;
              }
              headers.setProperty( "Auto-Submitted", autoValue );
              return headers;
            }
          };
          email.send();
          // After a successful send, a step with action id -14 records the sender, the recipients
          // and the template name.
          if ( aufID != null && aufID.length() > 0 ) {
            Mail.addRealisierung( Integer.parseInt( aufID ),
                null,
                -14,
                from.getAddress(),
                Mail.getAddressString( to ),
                Mail.getAddressString( cc ),
                Mail.getAddressString( bcc ),
                "Template: " + templateName );
          }
        }
      }

    } catch ( Exception trErr ) {
      HDLogger.error(
          new HelpDeskServerException( "Automail " + templateName + " failed for ticket " + aufID + "!",
              trErr,
              HelpDeskErrorCodes.MAIL_CREATION_ERROR ) );

      try {
        // A failure is recorded on the ticket only when the sender was already resolved.
        if ( aufID != null && aufID.length() > 0 && from != null ) {
          String errorMsg = "Error: " + trErr.getMessage();
          // Long messages are cut to 255 characters: for example, a 300-character message keeps
          // its first 252 characters plus "...".
          if ( errorMsg.length() > 255 ) {
            HDLogger.error( "shortening email description from -> " + errorMsg );
            errorMsg = errorMsg.substring( 0, 252 ) + "...";
          }
          Mail.addRealisierung( Integer.parseInt( aufID ),
              null,
              -14,
              from.getAddress(),
              Mail.getAddressString( to ),
              Mail.getAddressString( cc ),
              Mail.getAddressString( bcc ),
              errorMsg );
        }
      } catch ( Exception sqlError ) {
        // A failure to record the error is only logged.
        HDLogger.error(
            new HelpDeskServerException( "Could not write mail failure to database!",
                sqlError,
                HelpDeskErrorCodes.SQL_EXECUTION_ERROR ) );
      }
    }
  }

  /**
   * This add the logo to the internal data
   *
   * @param data      the placeholder data of the mail
   * @param toAttach  the list of attachments for the mail
   */
  @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "This add the logo to the internal data")
  private void addLogoFile( Map<String, String> data, ArrayList<MailAttachment> toAttach ) {
    // An http(s) value becomes an <img> tag pointing to that URL. An existing absolute file, or a
    // relative name found in persistence, is attached inline and referenced by its content id. In
    // all other cases the key keeps its raw value.
    String logoPath = data.get( KEY_LOGO_FILE_KEY );
    if ( logoPath == null || logoPath.trim().isEmpty() ) {
      return;
    }

    // check for http/https
    if ( logoPath.trim().startsWith( "http:" ) || logoPath.trim().startsWith( "https:" ) ) {
      try {
        URL url = new URL( logoPath );
        data.put( KEY_LOGO_FILE_KEY, "<img src=\"" + url.toExternalForm() + "\">" );
      } catch ( MalformedURLException e ) {
        //then the path is invalid
        return;
      }
      return;
    }

    Path filePath;
    try {
      filePath = Paths.get( logoPath );
    } catch ( InvalidPathException ex ) {
      return;
    }
    // check if path is absolute
    if ( filePath.isAbsolute() ) {
      File file = filePath.toFile();
      if ( file.exists() && !file.isDirectory() ) {
        String result = MailUtilities.addToList( file.getAbsolutePath(), file.getName(), true, toAttach );
        data.put( KEY_LOGO_FILE_KEY, "<img src=\"cid:" + result + "\">" );
      }
    } else {
      PersistenceEntry file = getLogoFileFromPersistence( logoPath );
      if ( file != null ) {
        String result = MailUtilities.addToList( file, file.getName(), true, toAttach );
        data.put( KEY_LOGO_FILE_KEY, "<img src=\"cid:" + result + "\">" );
      }
    }
  }

  /**
   * search for a logofile in resources/clientImages or persistence/files
   *
   * @param filePath String name of the picture file
   * @return PersistenceEntry entry of the picture file
   */
  private PersistenceEntry getLogoFileFromPersistence(@Nonnull String filePath) {
    // check in resources/clientImage directory
    PersistenceEntry file = AppDataLocation.getClientImageDirectory().resolve(filePath);
    // The client image directory is searched before the general persistence files. null means the
    // file is in neither place.
    if ( file.exists() ) {
      return file;
    }
    // check in persistence/files directory
    file = Persistence.getInstance().resolve(filePath);
    if ( file.exists() ) {
      return file;
    }
    return null;
  }

  /**
   * ueberprueft die angegebene mail-adresse nach diversen Kriterien
   *
   * @param filter hash set mit nicht erlaubten mail-adressen bzw. teilen
   * @return null wenn keine gültige Adresse oder erlaubte
   */
  private InternetAddress isAddressValid( String addr, String producer, HashSet<String> filter, int ticketId, String mailType ) {

    // Returns null for unparseable or excluded addresses. Blacklist entries exclude the address
    // unless they only concern mail size; those just mark the mail metadata. The loop guard's block
    // of the ticket does not hold back its own loop notice (type 16). Addresses whose local
    // part and domain are both in the filter are excluded, and so is the producer unless sending
    // to the originator is enabled.
    InternetAddress address = Mail.getEmailAddress( addr );
    // An address that does not parse is returned as null without further checks.
    if ( address != null ) {

      //Black List Test
      BlackListHandler.BlackListEntry entry = BlackListHandler.checkForBlackListEntry( addr, ticketId );
      if ( entry != null && !( myTyp == 16 && entry.isSuppressAutomailing() ) ) {
        if ( !entry.isSizeProblem() ) {
          if ( entry.isSuppressAutomailing() ) {
            // no debug flag here!
            HDLogger.info( "Black list: #" + ticketId + " " + entry.getBlackListInformation() + " " + mailType );
            return null;
          }
          // no debug flag here!
          HDLogger.info( "Black list: " + addr + " " + entry.getBlackListInformation() + " " + mailType );
          return null;
        }
        mailMetaData.setBlackListedBecauseofSize( true );
      }

      // An address is treated as internal when both its lowercased local part and its domain
      // appear in the mail filter.
      int addpos = addr.indexOf( '@' );
      String vorn = addr.substring( 0, addpos ).toLowerCase();
      String hinten = addr.substring( addpos + 1 ).toLowerCase();
      if ( filter.contains( vorn ) && filter.contains( hinten ) ) {
        HDLogger.info( "No automail to internal account: " + addr );
        return null;
      }
      if ( producer != null && producer.equalsIgnoreCase( addr ) && !SEND_TO_ORIGINATOR.get() ){
        HDLogger.info( "No Auto-Mail (" + mailType + ") to originator: " + producer );
        return null;
      }
    }
    return address;
  }

  /**
   * ermittelt die verwendbaren mail-rücklist adressen
   *
   * @return null bei keinem Ergebnis
   */
  private InternetAddress[] getrecipients( String addresses, String producer, int ticketId, String mailType ) {
    // Values shorter than 7 characters yield null. For CC and BCC this simply leaves the header
    // empty.
    if ( addresses == null || addresses.length() < 7 ) {
      return null;
    }
    HashSet<String> hm = Mail.generateMailFilter();
    InternetAddress[] allMails = null;

    // Commas and line breaks are turned into ';', so "a, b" and "a\nb" are both split like "a;b".
    if ( addresses.indexOf( ',' ) > -1 ) {
      addresses = addresses.replace( ',', ';' );
    }
    if ( addresses.indexOf( '\n' ) > -1 ) {
      addresses = addresses.replace( '\n', ';' );
    }
    if ( addresses.indexOf( '\r' ) > -1 ) {
      addresses = addresses.replace( '\r', ';' );
    }
    if ( addresses.indexOf( ';' ) > -1 ) {
      Vector<InternetAddress> vec = null;
      StringTokenizer eimailTokens = new StringTokenizer( addresses, ";" );
      while ( eimailTokens.hasMoreTokens() ) {
        String test = eimailTokens.nextToken().trim();
        InternetAddress address = isAddressValid( test, producer, hm, ticketId, mailType );
        if ( address != null ) {
          if ( vec == null ) {
            vec = new Vector<>();
          }
          vec.addElement( address );
        }
      }
      // null is returned when no listed address survives the checks. Otherwise the valid addresses
      // are returned in input order.
      if ( vec != null ) {
        allMails = new InternetAddress[vec.size()];
        for ( int i = 0; i < vec.size(); i++ ) {
          allMails[i] = vec.elementAt( i );
        }
      }
    } else {
      InternetAddress address = isAddressValid( addresses, producer, hm, ticketId, mailType );
      if ( address == null ) {
        return null;
      }
      allMails = new InternetAddress[1];
      allMails[0] = address;
    }
    return allMails;
  }

  private InternetAddress getfrom( String em, String dispName ) {
    // The display name is set as UTF-8 only when it is not blank. An unparseable address returns
    // null.
    InternetAddress address = Mail.getEmailAddress( em );
    if ( address != null && dispName != null && dispName.trim().length() > 0 ) {
      try {
        address.setPersonal( dispName, "UTF-8" );
      } catch ( UnsupportedEncodingException ex ) {
        HDLogger.error( ex );
      }
    }
    return address;
  }

  /**
   * Names from the configured template set merged with the "default" set, without duplicates and
   * sorted case-insensitively.
   */
  public static String[] availableTemplateNames(){
    String templateName = MailTemplatesManager.AUTOMAIL_TEMPLATE_SET.get();
    Set<String> currentTemplates = new HashSet<>( MailTemplatesManager.listTemplatesNames(templateName, null) );
    if(!"default".equals(templateName)){
      currentTemplates.addAll(MailTemplatesManager.listTemplatesNames("default", null));
    }
    return currentTemplates.stream().sorted( String.CASE_INSENSITIVE_ORDER ).collect( Collectors.toList()).toArray(new String[0]);
  }

  /**
   * Loads the mail template and splits it into its texts and placeholders.
   *
   * @param templateFileName the template name with the format as extension
   * @param set the template set, the configured one if null
   * @param language the template language, "default" if null
   * @return the template or null if none was found
   */
  private Template getTemplate( String templateFileName, String set, String language ) {
    byte[] inputtext = new byte[1];
    int length = 0;
    int anfang = 0;
    Vector<byte[]> emailText = new Vector<>();
    Vector<String> platzhalter = new Vector<>();
    if ( set == null ) {
      set = MailTemplatesManager.AUTOMAIL_TEMPLATE_SET.get();
    }
    if ( language == null ) {
      language = "default";
    }

    // The extension is split off at the last dot; for example, "ticket.html" gives name "ticket"
    // and format "html". Any format other than "txt" is treated as HTML.
    String mailTemplateName = templateFileName;
    String mailTemplateExtension = "";
    int extensionIndex = mailTemplateName.lastIndexOf( '.' );
    if ( extensionIndex > 0 ) {
      mailTemplateExtension = mailTemplateName.substring( extensionIndex + 1 );
      mailTemplateName = mailTemplateName.substring( 0, extensionIndex );
    }

    HDLogger.debug( "Loading mail template " + mailTemplateName + " (Format: " + mailTemplateExtension + " Set: " +
        set + ", Language: " + language + ")" );
    MailTemplateData template = resolveTemplate( mailTemplateName, set, language );

    if ( mailTemplateExtension.equalsIgnoreCase( "txt" ) ) {
      String textData = template.getTextData();
      if ( textData == null ) {
        HDLogger.error( new FileNotFoundException( "No mail template found for key '" + mailTemplateName +
            "' and format '" + mailTemplateExtension + "' in set " + set + " and language " + language ) );
        return null;
      }
      inputtext = textData.getBytes( StandardCharsets.UTF_8 );
    } else {
      String htmlData = template.getHtmlData();
      if ( htmlData == null ) {
        HDLogger.error( new FileNotFoundException( "No mail template found for key '" + mailTemplateName +
            "' and format '" + mailTemplateExtension + "' in set " + set + " and language " + language ) );
        return null;
      } else {
        // With a configured default font, every "<body>" tag gets that font family and size. A
        // data error leaves the template unchanged.
        ServerValuesConnector svc = ServerPluginManager.getInstance().getSingleInstance( ServerValuesConnector.class );
        try {
          Font defaultFont = svc.getDefaultFont();
          if ( defaultFont != null ) {
            htmlData =
                htmlData.replace( "<body>",
                    "<body style=\"font-family:'" + defaultFont.getFamily() + "'; font-size: " +
                        defaultFont.getSize() + "pt;\">" );
          }
        } catch ( ServerDataException e ) {
          // browser default is used
        }
      }
      inputtext = htmlData.getBytes( StandardCharsets.UTF_8 );
    }

    length = inputtext.length;
    Template theTemplate = new AutoMail.Template();
    theTemplate.isHtml = !mailTemplateExtension.equalsIgnoreCase( "txt" );
    int start = 0;
    // When the first three bytes match the checked sequence, parsing starts at offset 3, so those
    // bytes appear in no text piece.
    if ( length > 3 && inputtext[0] == -17 && inputtext[1] == -69 && inputtext[2] == -65 ) // utf 8 binary file abfangen
    {
      anfang = start = 3;
    }
    // Text before each '{' becomes a text piece, and the text up to the next '}' becomes a
    // lowercased placeholder. For example, "Hi {Vorname}!" gives texts "Hi " and "!" and the
    // placeholder "vorname".
    for ( int i = start; i < length; i++ ) {
      if ( inputtext[i] == '{' ) // startet einen Platzhalter
      {
        byte[] stueck = new byte[i - anfang];
        System.arraycopy( inputtext, anfang, stueck, 0, i - anfang );
        emailText.addElement( stueck );
        anfang = i + 1;
        for ( int n = i; n < length; n++ ) {
          if ( inputtext[n] == '}' ) {
            String pStueck;
            try {
              pStueck = new String( inputtext, anfang, n - anfang, "UTF-8" ).toLowerCase();
            } catch ( Exception ex ) {
              HDLogger.error( ex );
              pStueck = "Encoding Exception";
            }
            anfang = n + 1;
            platzhalter.addElement( pStueck );
            i = n;
            break;
          }
        }
      }
    }

    // The remainder after the last placeholder is always added. Therefore texte has one more entry
    // than vars when every brace is closed.
    byte[] stueck = new byte[length - anfang];
    System.arraycopy( inputtext, anfang, stueck, 0, length - anfang );
    emailText.addElement( stueck );

    // These flags let run decide on subtemplate rendering and logo attachment without searching
    // vars again.
    theTemplate.subtemplate = platzhalter.indexOf( KEY_SUBTEMPLATE ) > -1;
    theTemplate.subtemplateLast = platzhalter.indexOf( KEY_SUBTEMPLATELASTSTEP ) > -1;
    theTemplate.logo = platzhalter.indexOf( KEY_LOGO_FILE_KEY ) > -1;

    theTemplate.texte = new String[emailText.size()];
    try {
      for ( int i = 0; i < emailText.size(); i++ ) {
        theTemplate.texte[i] = new String( emailText.elementAt( i ), "UTF-8" );
      }
    } catch ( Throwable ex ) {
      HDLogger.error( ex );
    }

    theTemplate.vars = new String[platzhalter.size()];
    for ( int i = 0; i < platzhalter.size(); i++ ) {
      theTemplate.vars[i] = platzhalter.elementAt( i ).toString();
    }
    return theTemplate;
  }

  /**
   * Protected, so a subclass can supply template data in place of the template manager.
   */
  protected MailTemplateData resolveTemplate( String mailTemplateName, String set, String language ) {
    return MailTemplatesManager.resolveTemplate( mailTemplateName, set, language );
  }

  /**
   * A parsed template. texte and vars alternate, beginning and ending with texte. isHtml follows
   * the file format, not the content.
   */
  private class Template {

    private boolean isHtml;
    private boolean logo;
    private boolean subtemplate;
    private boolean subtemplateLast;
    private String[] texte;
    private String[] vars;


    private boolean containsSubtemplates() {
      return subtemplate || subtemplateLast;
    }

    /**
     * True when the template shows the request text through {auftrag}.
     */
    private boolean containsAnfrageTextPlaceholder() {
      for ( String v : vars ) {
        if ( v.equals( KEY_AUFTRAG ) ) {
          return true;
        }
      }
      return false;
    }

    /**
     * True when the subtemplate shows step text through {was}.
     */
    private boolean containsReaStepTextPlaceholder() {
      for ( String v : vars ) {
        if ( v.equals( KEY_WAS ) ) {
          return true;
        }
      }
      return false;
    }
  }
}
