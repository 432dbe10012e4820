package srv.mail;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.AliasMapper;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.EmailAccountList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.OutgoingMailHeaderMap;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.mail.MailAttachment;
import com.inet.helpdesk.core.mail.MailUtilities;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketview.CustomTicketViewDefinition;
import com.inet.helpdesk.mail.reader.EmailReader_HDProcessing;
import com.inet.helpdesk.mail.reader.EmailReader_Main;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.mail.api.BaseEmail;
import com.inet.mail.api.EmailAddressUtils;
import com.inet.mail.api.MailAuthenticationMethod;
import com.inet.mail.api.MailDataSource;
import com.inet.mail.api.MailEncryption;
import com.inet.persistence.PersistenceEntry;
import com.inet.usersandgroups.api.user.UserAccountScope;

import jakarta.mail.Address;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.InternetAddress;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.jj.srv.ThreadPool;

/**
 * Klasse zum Versenden einer Mail
 */
@SuppressWarnings("deprecation")
public class Mail extends HelpDeskBaseEmail implements Runnable
{
  // Mail-Mapping für den Mail-Aufruf
  /** Automatische Mail bei Eskalierung */
  public final static int AUTO_ESCALATION = 1;

  /** Autorisieren */
  public final static int AUTORISIEREN = 2;

  /** Autorisieren wenn Schritt nicht vom Benutzer gemacht wurde*/
  public final static int AUTORISIEREN_USER_DEFAULT_CHANGE = 14;

  /** Autorisieren wenn Schritt vom Benutzer gemacht wurde */
  @Deprecated
  public final static int AUTORISIEREN2 = 15;

  /** Manuelle Eskalation */
  public final static int MANU_ESCALATION = 3;

  /** Beenden */
  public final static int BEENDEN = 4;

  /** Beenden wenn Schritt nicht vom Benutzer gemacht wurde*/
  public final static int BEENDEN_USER_DEFAULT_CHANGE = 16;

  /** Wiedervorlage */
  public final static int WIEDERVORLAGE = 5;

  /** Anfrage */
  public final static int ANFRAGE = 6;

  /**  Warnung vor Eskalation */
  public final static int ERROR = 7;

  /** Warnung vor Fristablauf */
  public final static int AUTO_MAHNUNG = 8;

  /** Mail an Ressourcen wegen Autorisierung */
  public final static int AUTORISIEREN_RES = 9;

  /** Mail an Ressourcen bei neuem Schritt */
  public final static int SIGNIFICANT_CHANGE_RES = 10;

  /** Anfrage an Benutzer */
  public final static int ANFRAGEUSER = 20;

  /** Warnung für Auftraggeber, wenn gelbe Eskalation erreicht */
  public final static int ESCA_WARN_YELLOW = 21;

  /** Warnung für Auftraggeber, wenn rote Eskalation erreicht */
  public final static int ESCA_WARN_RED = 22;

  /** Warnung für Auftraggeber und Ressourcen, wenn gelbe Deadline erreicht */
  public final static int DEAD_WARN_YELLOW = 23;

  /** Warnung für Auftraggeber und Ressourcen, wenn rote Deadline erreicht */
  public final static int DEAD_WARN_RED = 24;

  /** Character-Set: "UTF-8"*/
  public static final String CHAR_SET ="UTF-8";

  /** MimeType: "text/html; charset=UTF-8"*/
  public static final String CHAR_SET_HTML ="text/html; charset=UTF-8";

  /**
   * {@value}, used by getHeaders to expose to mail.
   */
  public static final String XMAILER ="X-Mailer";

  /**
   * {@value}, will be added to sended mails
   */
  public static final String HD_XMAILER_STRING ="i-net HelpDesk";

  /** {@value}, will be added to sended mails */
  public static final String HD_TICKET_IDENT_STRING ="X-SendIdent";

  /** {@value}, will be added to sended mails */
  public static final String HD_TICKET_REF_STRING ="X-SendReference";

  public static final String FORIGN_KEY = "foreign key";
  public static final String LOCAL_KEY = "local key";

  /** E-Mail header field:{@value} contains the UID of email to reference.*/
  public static final String HEADER_MESSAGE_ID ="Message-ID";
  /** E-Mail header field:{@value} contains the UID of email we answer on.*/
  public static final String HEADER_IN_REPLY_TO ="In-Reply-To";
  /** E-Mail header field:{@value} contains a list of all UIDs of referenced emails, on topic.*/
  public static final String HEADER_REFERENCES ="References";

  /** Referenznr. muss mit zurückgegeben werden */
  private String theIdentID;
  //    We need this field the unique id for making valid references, this acts like a
  //    Unique ID in our domain of 'EMail Creating application', and we don't care,
  //    how the MailSender will create some Kind of Unique ID later.
  //    We cant use the using the Tickets post stamp name, because a new post stamp
  //    is created, when another ticket changes state. That will enable us to connect
  //    to may posts over time.
  /** If no Key is found, the value stays null */
  private String foreignKey = null;
  /** Wegen simuliertem multithreading. */
  private static ThreadPool threadpool;
  /** Welcher der 8 E-Mail-Typen (AUTO_ESCALAT., AUTORISIEREN, MANU_ESCALAT.,
   * BEENDEN, ANFRAGE, WIEDERVORLAGE, ERROR und AUTO_MAHNUNG) damit runnable seine Aufgabe kennen
   */
  private int msgTyp;
  private int buendelid;
  private int rea;

  private String derBetreff;
  private String theText;

  private boolean html;
  //User can create mails with an recipient like bla, bla@bla...
  //the property is splittet in other fields. -> to and von
  private String empfaenger;
  private String cc;
  private String bc;
  InternetAddress[] to = null;
  InternetAddress[] ccs = null;
  InternetAddress[] bccs = null;

  private String absender;
  private String absenderAlias;
  private Vector<Object> attachments;
  private Vector<Object> fileNames;

  private static final ConfigValue<Boolean> TICKET_ID_FIRST = new ConfigValue<>( HDConfigKeys.TICKET_ID_FIRST );
  private static final ConfigValue<String> MAIL_FROM = new ConfigValue<>(ConfigKey.MAIL_SENDER);
  private static final ConfigValue<String> FOREIGN_KEY_COLUMN = new ConfigValue<>(HDConfigKeys.FOREIGN_KEY_COLUMN);
  private static final ConfigValue<Boolean> MAIL_MAILEINGANG_RES = new ConfigValue<>( HDConfigKeys.MAIL_MAILEINGANG_RES );
  private static final ConfigValue<Boolean> MAIL_MAILEINGANG_DISP = new ConfigValue<>( HDConfigKeys.MAIL_MAILEINGANG_DISP );
  private static final ConfigValue<Boolean> MAIL_MANU_ESCA_DISP = new ConfigValue<>( HDConfigKeys.MAIL_MANU_ESCA_DISP );
  private static final ConfigValue<Boolean> MAIL_MANU_ESCA_NEWRES = new ConfigValue<>( HDConfigKeys.MAIL_MANU_ESCA_NEWRES );
  private static final ConfigValue<Boolean> MAIL_ANFRAGE_DISP = new ConfigValue<>( HDConfigKeys.MAIL_ANFRAGE_DISP );
  private static final ConfigValue<Boolean> MAIL_DEADLINE_DISP = new ConfigValue<>( HDConfigKeys.MAIL_DEADLINE_DISP );
  private static final ConfigValue<Boolean> MAIL_DEADLINE_RES = new ConfigValue<>( HDConfigKeys.MAIL_DEADLINE_RES );
  private static final ConfigValue<Boolean> MAIL_AUTORISIERUNG_RES = new ConfigValue<>( HDConfigKeys.MAIL_AUTORISIERUNG_RES );
  private static final ConfigValue<Boolean> MAIL_AUTORISIERUNG_USER = new ConfigValue<>( HDConfigKeys.MAIL_AUTORISIERUNG_USER );
  private static final ConfigValue<Boolean> MAIL_WIEDERVORLAGE_RES = new ConfigValue<>( HDConfigKeys.MAIL_WIEDERVORLAGE_RES );
  private static final ConfigValue<Boolean> MAIL_AUTO_ESCA_DISP = new ConfigValue<>( HDConfigKeys.MAIL_AUTO_ESCA_DISP );
  private static final ConfigValue<Boolean> MAIL_AUTO_ESCA_NEWRES = new ConfigValue<>( HDConfigKeys.MAIL_AUTO_ESCA_NEWRES );
  private static final ConfigValue<Boolean> MAIL_BEENDEN_USER = new ConfigValue<>( HDConfigKeys.MAIL_BEENDEN_USER );

  private static final ConfigValue<Boolean> MAIL_ESCA_WARN_YELLOW = new ConfigValue<>(HDConfigKeys.AUTOMAIL_WHEN_YELLOW_ESCALATION_THRESHOLD_PASSED);
  private static final ConfigValue<Boolean> MAIL_ESCA_WARN_RED = new ConfigValue<>(HDConfigKeys.AUTOMAIL_WHEN_RED_ESCALATION_THRESHOLD_PASSED);
  private static final ConfigValue<Boolean> MAIL_DEAD_WARN_YELLOW = new ConfigValue<>(HDConfigKeys.AUTOMAIL_WHEN_YELLOW_DEADLINE_THRESHOLD_PASSED);
  private static final ConfigValue<Boolean> MAIL_DEAD_WARN_RED = new ConfigValue<>(HDConfigKeys.AUTOMAIL_WHEN_RED_DEADLINE_THRESHOLD_PASSED);

  private static final ConfigValue<OutgoingMailHeaderMap> MAIL_HEADERS = new ConfigValue<>( HDConfigKeys.OUTGOING_MAIL_HEADERS );

  private MailDataSource[] attachmentDatasources;
  private String subjectToSend;
  /**
   * UID of email we answer on
   */
  private String inReplyTo;
  /**
   * list of all UIDs of emails to reference, on topic
   */
  private String reference;

  /**
   * empty constructor for override usage
   */
  public Mail()
  {

  }

  /**
   * Konstruktor
   * @param buendelid Id des Tickets
   * @param rea Id des Schritts
   * @param theText Nachricht => Text
   * @param html Nachricht => html
   * @param derBetreff Betreff => der Mail
   * @param empfaenger an => Für Auftraggeber i der Mail
   * @param cc an => Für Auftraggeber i der Mail, Kopie
   * @param bc an => Für Auftraggeber i der Mail, Blindkopie
   * @param absender Absenderadresse i der Mail
   * @param absenderAlias Absender => Name der Mail
   * @param attachments hier sind die internen Datenbanknummer des Bildes
   * @param fileNames hier sind die Original-Namen der Bilder
   * @param inReplyTo id of email we answer on
   * @param reference list of all email ids this email references
   */
  protected Mail( int buendelid, int rea, String theText, boolean html, String derBetreff, String empfaenger, String cc, String bc, String absender, String absenderAlias, Vector<Object> attachments, Vector<Object> fileNames, String inReplyTo, String reference )
  {
    this.buendelid = buendelid;
    this.rea = rea;

    this.theText = theText;
    this.html = html;
    this.inReplyTo = inReplyTo;
    this.reference = reference;
    this.theIdentID = Tickets.getTicketIDForEmailSubject( buendelid );
    // The ticket id is added to the subject only when it is not already there, so replies do not
    // collect repeated ids. TICKET_ID_FIRST decides whether it goes first or last. A null subject
    // stays null.
    if( derBetreff != null && derBetreff.indexOf( this.theIdentID ) == -1)
    {
      if (TICKET_ID_FIRST.get()) {
        this.derBetreff = this.theIdentID + " " + derBetreff;
      } else {
        this.derBetreff = derBetreff + " " + this.theIdentID;
      }
    }
    else
    {
      this.derBetreff = derBetreff;
    }
    this.empfaenger = empfaenger;
    this.cc = cc;
    this.bc = bc;
    this.absender = absender;

    // If there is no Alias set, we can set the alias (Sender Name) from the system.
    // Only if we are using an EMail Account of the system, we can set the Alias name.
    // Otherwise it maybe a user with not configured its outgoing mailserver but choosen
    // Auftraggeber as absender
    String ticketEmailEingang = TicketManager.getReaderForSystem().getTicket( buendelid ).getEmailEingang();
    // The sender name is taken from the ticket's incoming mail account only when no alias was
    // passed. A leading "er_" is removed so the value matches the account key in MAIL_ACCOUNTS.
    if( ticketEmailEingang != null && StringFunctions.isEmpty( absenderAlias ) )
    {
      if( ticketEmailEingang.startsWith( "er_" ) )
      {
        ticketEmailEingang = ticketEmailEingang.substring( "er_".length() );
      }
      EmailAccount ticketEmailAccount = EmailReader_Main.MAIL_ACCOUNTS.get().get( ticketEmailEingang );
      if( ticketEmailAccount != null )
      {
        absenderAlias = ticketEmailAccount.getFromName(); // For Display ....
      }
    }
    this.absenderAlias = absenderAlias;

    this.attachments = attachments;
    this.fileNames = fileNames;
  }


  /** Initialisierung => Threadpool*/
  public static void init()
  {
    // Mails are sent on a pool named "EMail" with 3 threads.
    threadpool = new ThreadPool("EMail",3);
  }//end of init

  /**
   * Versendet eine E-Mail über den Threadpool
   * @param buendelid  Id des Tickets
   * @param rea  Id des Schritts
   * @param theText  Nachricht => Text
   * @param html  Nachricht => html
   * @param derBetreff Betreff => der Mail
   * @param empfaenger an => Für Auftraggeber i der Mail
   * @param cc an => Für Auftraggeber i der Mail, Kopie
   * @param bc an => Für Auftraggeber i der Mail, Blindkopie
   * @param absender  Absenderadresse i der Mail
   * @param absenderAlias Absender => Name der Mail
   * @param attachments hier sind die internen Datenbanknummer des Bildes
   * @param fileNames hier sind die Original-Namen der Bilder
   * @param producingReaStepId id of step we answer on, may be null to use latest
   */
  public static void send( int buendelid, int rea, String theText, boolean html,
                           String derBetreff, String empfaenger, String cc, String bc,
                           String absender, @Nullable String absenderAlias, Vector<Object> attachments,
                           Vector<Object> fileNames, @Nullable Integer producingReaStepId )
  {
    // The pool is created on first use when init was not called.
    if ( threadpool == null )init();

    // Mail-Tread wird über den Threadpool erstellt/gestartet
    List<String> header = buildReferencesHeader( buendelid, producingReaStepId );
    // The mail object is fully built on the caller's thread, including the subject and sender
    // alias. Only the sending in run happens on the pool.
    threadpool.start( new Mail( buendelid, rea, theText, html, derBetreff,
                                empfaenger, cc, bc, absender, absenderAlias,
                                attachments, fileNames, header.get( 0 ), header.get( 1 ) ) );
  }//end of send

  /**
   * E-Mails an Schnittstellen. Keine Attachments.
   * @param table Header-Informationen ("aufid" muss enthalten sein), für MailBuilder
   * @param typ Typ der automatischen Mail
   * @param producingEM Prüfzeichen für automatische Stornierung
   */
  public static void send( Map<String,String> table, int typ, String producingEM )
  {
    if ( threadpool == null )init();
    if( table.get( "aufid" ) != null )
    {
      // The table must hold "aufid" as a decimal ticket number; anything else throws
      // NumberFormatException before the mail is queued.
      int ticketId = Integer.valueOf( table.get( "aufid" ) );

      List<String> header = buildReferencesHeader( ticketId, null );
      // only use if we not already provided a thematic reference ID
      if( header.get( 0 ) != null && !table.containsKey( Mail.HEADER_IN_REPLY_TO ) )
      {
        table.put( Mail.HEADER_IN_REPLY_TO, header.get( 0 ) );

        // A Hashtable rejects null values, so References is only put when one was built.
        if( header.get( 1 ) != null )
        {
          table.put( Mail.HEADER_REFERENCES, header.get( 1 ) );
        }
      }
    }

    threadpool.start( new AutoMail( table, typ, producingEM ) );
  }//end of send

  /**
   * Versendet die echten E-Mails
   * @param id Ticket-Nr.
   * @param typ Typ der automatischen Mail
   * @param producer Prüfzeichen für automatische Stornierung
   */
  private static void sendIntern( int id, int typ, String producer )
  {
    sendIntern( id, typ, producer, null );
  }

  /**
   * Versendet die echten E-Mails
   * @param id Ticket-Nr.
   * @param typ Typ der automatischen Mail
   * @param producer Prüfzeichen für automatische Stornierung
   * @param dispatchedBefore whether the ticket was dispatched before the step of the mail; null: as the ticket is stored
   */
  private static void sendIntern( int id, int typ, String producer, @Nullable Boolean dispatchedBefore )
  {
    // For the internal types 1, 3 and 13, tickets numbered below the configured minimum for end
    // users get no mail, and the call returns before anything is queued.
    if( typ == Mail.AUTO_ESCALATION || typ == 13 || typ == Mail.MANU_ESCALATION )
    {
    Integer minVal = CustomTicketViewDefinition.ENDUSDER_FROM_TICKET_NUM.get();
    if( minVal != null && id < minVal.intValue() )
    {
      LogManager.getLogger( "Mail" ).info( "No automail to user for ticket which is not shown to user because of minmal ticket-numer for endusers." );
      return;
    }
    }

    Hashtable<String, String> table = new Hashtable<String, String>();
    table.put( "aufid", String.valueOf( id ) );
    if( dispatchedBefore != null )
    {
      table.put( AutoMail.KEY_ISDISPATCHED, dispatchedBefore.toString() );
    }
    send( table, typ, producer );
  }

  /**
   * Versendet, falls noch kein Abgang, die E-Mail an die Schnittstelle wenn Wiedervorlage
   * @param aufID  Ticket-Nr.
   * @param wv Wiedervorlage
   */
  public static void sendWV( String aufID, String wv )
  {
    if(MAIL_WIEDERVORLAGE_RES.get())
    {
      Hashtable<String, String> table = new Hashtable<String, String>();
      table.put( "aufid", aufID );
      table.put( "wvzeit", wv );
      // Resubmission mails use internal type 6 and carry the resubmission time as "wvzeit" next to
      // the ticket id.
      send( table, 6, null );
    }
  }

  /**
   * Versendet die echten E-Mails
   * @param typ AUTO_ESCALATION-DEAD_WARN_RED
   * @param id Ticket-Nr.
   * @param producerEM Prüfzeichen für automatische Stornierung
   */
  public static void send( int typ, int id, String producerEM )
  {
    send( typ, id, producerEM, null );
  }

  /**
   * Versendet die echten E-Mails
   * @param typ AUTO_ESCALATION-DEAD_WARN_RED
   * @param id Ticket-Nr.
   * @param producerEM Prüfzeichen für automatische Stornierung
   * @param dispatchedBefore whether the ticket was dispatched before the step of the mail; null: as the ticket is stored
   */
  public static void send( int typ, int id, String producerEM, @Nullable Boolean dispatchedBefore )
  {
    //Im case-Statement besser auf die Konstanten in der Mail-Klasse referenzieren
    boolean standard = true;
    switch( typ )
    {
      case AUTO_ESCALATION: //Automatische Mail bei Eskalierung
        // Escalation by the system can notify the dispatcher with internal type 9 and the new
        // resource with type 10; each has its own setting.
        if( MAIL_AUTO_ESCA_DISP.get() )sendIntern( id, 9, producerEM ); //An Disponenten bei Eskalation, wenn erzeugt von System
        if( MAIL_AUTO_ESCA_NEWRES.get() )sendIntern( id, 10, producerEM ); //Neuer AKT. an Ressource bei Eskalation, wenn erzeugt von System
        break;
      // No break here: the user-default variant clears standard and then runs the same check as
      // AUTORISIEREN. With standard false, the user mail is sent only when MAIL_AUTORISIERUNG_USER
      // is off, which inverts the setting.
      case AUTORISIEREN_USER_DEFAULT_CHANGE: //Autorisieren wenn Schritt nicht vom Benutzer gemacht wurde
        standard = false;
      case AUTORISIEREN: //Autorisieren,
      case AUTORISIEREN2:
        if( ( standard && MAIL_AUTORISIERUNG_USER.get() ) || ( !standard && !MAIL_AUTORISIERUNG_USER.get() ) )
        {
          sendIntern( id, 3, producerEM ); //An Auftraggeber bei Autorisierung, wenn erzeugt von User.
        }
        else if( MAIL_AUTORISIERUNG_USER.get() )
        {
          HDLogger.info( "Suppress user authorize mail ticket "+ id );
        }
      // The authorize cases also reach this point without a break, so the resource mail check runs
      // after the user mail check as well as for AUTORISIEREN_RES on its own.
      case AUTORISIEREN_RES:
        if( MAIL_AUTORISIERUNG_RES.get() )sendIntern( id, 4, producerEM ); //Neuer Schritt an Ressource bei Autorisierung, wenn erzeugt von User.
        break;
      case MANU_ESCALATION: //Manuelle Eskalation
        if( MAIL_MANU_ESCA_DISP.get() )sendIntern( id, 7, producerEM ); //An Auftraggeber bei Eskalation, wenn erzeugt von User.
        if( MAIL_MANU_ESCA_NEWRES.get() )sendIntern( id, 8, producerEM ); //Neuer Schritt an Ressource bei Eskalation, wenn erzeugt von User.
        break;
      // Same pattern as authorize: with standard false, the finish mail goes out only when
      // MAIL_BEENDEN_USER is off. The suppression is logged only when the setting is on.
      case BEENDEN_USER_DEFAULT_CHANGE: //Beenden wenn Schritt nicht vom Benutzer gemacht wurde
        standard = false;
      case BEENDEN: //Beenden
        if( ( standard && MAIL_BEENDEN_USER.get() ) || ( !standard && !MAIL_BEENDEN_USER.get() ) )
        {
          sendIntern( id, 13, producerEM ); //An Auftraggeber bei Beendigung, wenn erzeugt von System.
        }
        else if( MAIL_BEENDEN_USER.get() )
        {
          HDLogger.info( "Suppress user finish mail ticket "+ id );
        }
        break;
      case ANFRAGE: //Anfrage
        if( MAIL_ANFRAGE_DISP.get() )sendIntern( id, 2, producerEM );
        break;
      case AUTO_MAHNUNG: //Frist
        if( MAIL_DEADLINE_DISP.get() )sendIntern( id, 11, producerEM ); //An Disponenten bei Fristablauf, wenn erzeugt von System.
        if( MAIL_DEADLINE_RES.get() )sendIntern( id, 12, producerEM ); //Neuer AKT. an Ressource bei Fristablauf, wenn erzeugt von System.

        break;
      case SIGNIFICANT_CHANGE_RES: //Neuer Schritt
        // A new step can notify resources with internal type 5 and dispatchers with type 21, each
        // by its own setting.
        if( MAIL_MAILEINGANG_RES.get() )sendIntern( id, 5, producerEM, dispatchedBefore ); // An Ressource bei neuem Schritt.
        if( MAIL_MAILEINGANG_DISP.get() )sendIntern( id, 21, producerEM, dispatchedBefore ); // An Disponenten bei neuem Schritt.
        break;

      case ESCA_WARN_YELLOW:
        if( MAIL_ESCA_WARN_YELLOW.get() )sendIntern( id, 17, producerEM ); // An Auftraggeber, wenn gelbe Eskalation erreicht
        break;

      case ESCA_WARN_RED:
        if( MAIL_ESCA_WARN_RED.get() )sendIntern( id, 18, producerEM ); // An Auftraggeber, wenn rote Eskalation erreicht
        break;

      case DEAD_WARN_YELLOW:
        if( MAIL_DEAD_WARN_YELLOW.get() )sendIntern( id, 19, producerEM ); // An Auftraggeber und Ressourcen, wenn gelbe Deadline erreicht
        break;

      case DEAD_WARN_RED:
        if( MAIL_DEAD_WARN_RED.get() )sendIntern( id, 20, producerEM ); // An Auftraggeber und Ressourcen, wenn rote Deadline erreicht
        break;
    }// end of switch
  }//end of send

  /**
   * Returns list with all aliases, this server can be referenced.
   * if alias contains no domain it is a localpart of a email address
   * @return Set of lowercase alias names.
   */
  protected static HashSet<String> generateMailFilter()
  {
    EmailAccountList emailAccounts = EmailReader_Main.MAIL_ACCOUNTS.get();

    HashSet<String> mailalias = new HashSet<String>();
    int addpos;

    for( int i = 0; i < emailAccounts.size(); i++ )
    {
      EmailAccount emailAccount = emailAccounts.get( i );

      // Account names and the local part and domain of each sender address are stored lowercased,
      // so lookups must lowercase their input first.
      mailalias.add( emailAccount.getAccount().toLowerCase() );
      String absenderMail = emailAccount.getFrom();

      if( absenderMail != null )
      {
        if( (addpos=absenderMail.indexOf( '@' ) )>-1 )
        {
          mailalias.add( absenderMail.substring( addpos + 1 ).toLowerCase() );
          mailalias.add( absenderMail.substring( 0, addpos ).toLowerCase() );
        }
      }
    }
    String absenderMail = MAIL_FROM.get();

    // The global sender adds its local part and domain in the same way; an address without '@'
    // adds nothing.
    if( (addpos=absenderMail.indexOf( '@' )) > -1 )
    {
      mailalias.add( absenderMail.substring( 0, addpos ).toLowerCase() );
      mailalias.add( absenderMail.substring( addpos + 1 ).toLowerCase() );
    }
    return mailalias;
  }

  /** zum Versenden der E-Mail */
  @Override
  public void run()
  {
    try
    {
      /* Nachrichtenobject zusammenstellen */
      InternetAddress from = new EmailAddressUtils().getEmailAddress( absender, ex -> {
        throw new IllegalStateException( "Send E-Mail: Auftrag " + buendelid + " Schritt " + rea + " hatte keinen gültigen Absender: " + absender, ex );
      } );
      // The address helper may return null without calling the error handler, so both paths end in
      // an exception that reaches the catch below.
      if( from == null )
      {
        throw new IllegalArgumentException( "Send E-Mail: Auftrag " + buendelid + " Schritt " + rea + " hatte keinen gültigen Absender: " + absender );
      }
      // The display name is encoded as UTF-8, so names with non-ASCII characters can be used.
      from.setPersonal( absenderAlias, Mail.CHAR_SET );

      // empfaenger, cc and bc must not be null. A NullPointerException here is caught below and
      // recorded on the ticket like any other send error.
      if( this.empfaenger.length() > 0 )
      {
        // Commas are turned into semicolons first so the semicolon test below also catches
        // comma-separated lists.
        empfaenger = checkRecipientString( empfaenger );
        if( this.empfaenger.indexOf( ';' ) > -1 )
        {
          to = getRecipients( this.empfaenger );
        }
        else
        {
          InternetAddress toAdress = getEmailAddress( this.empfaenger );
          if( toAdress != null )to = new InternetAddress[]{toAdress};
        }
      }

      if( this.cc.length() > 0 )
      {
        cc = checkRecipientString( cc );
        if( this.cc.indexOf( ';' ) > -1 )
        {
          ccs = getRecipients( this.cc );
        }
        else
        {
          InternetAddress ccAdress = getEmailAddress( this.cc );
          if( ccAdress != null )ccs = new InternetAddress[]{ccAdress};
        }
      }

      if( this.bc.length() > 0 )
      {
        bc = checkRecipientString( bc );
        if( this.bc.indexOf( ';' ) > -1 )
        {
          bccs = getRecipients( this.bc );
        }
        else
        {
          InternetAddress bccAdress = getEmailAddress( this.bc );
          if( bccAdress != null )bccs = new InternetAddress[]{bccAdress};
        }
      }

      // A mail with only blind-copy recipients is rejected; at least one To or Cc address must be
      // valid.
      if( ( to == null ) && ( ccs == null ) )
      {
        throw new IllegalStateException( "Send E-Mail: Auftrag " + buendelid + " Schritt " + rea + " hatte keinen gültigen Empfänger." );
      }

      // Now we add our custom headers to our Mail

      String foreignKeyColumn = FOREIGN_KEY_COLUMN.get();
      TicketField<String> customField = AliasMapper.getCustomTicketFieldForKey( foreignKeyColumn );
      if( customField != null )
      {
        foreignKey = TicketManager.getReaderForSystem().getTicket( buendelid ).getValue( customField );
      }

      ArrayList<MailAttachment> dataToAttach = new ArrayList<MailAttachment>();

      // Attachments and fileNames are parallel lists. attachments must have at least as many
      // entries as fileNames, and each stored path must have at least one character, because the
      // first one is dropped before it is resolved against the attachment directory.
      for( int i = 0; i < fileNames.size(); i++ )
      {
        String fn = (String)attachments.elementAt( i );
        String name = fileNames.elementAt( i ).toString();

        boolean inline = false;
        // In HTML mails, an attachment counts as inline only when the text holds src="cid:"
        // followed by its MIME-encoded name.
        if( html )
        {
          String inlineName = "src=\"cid:" + BaseEmail.encodeMIMEText( name ) + "\"";
          inline = ( theText.indexOf( inlineName ) > -1 );
        }

        PersistenceEntry                 path = AppDataLocation.getAttachmentDirectory();
        String nameToUse = MailUtilities.addToList( path.resolve( fn.substring( 1 ) ), name, inline, dataToAttach );
        // When addToList returns a name other than the one given, the cid references in the HTML
        // text are rewritten to the new name so inline images still resolve.
        if( !Objects.equals( name, nameToUse ) && html && inline )
        {
          // need to replace usages of inline filename in the html text
          String inlineNameOld = "src=\"cid:" + BaseEmail.encodeMIMEText( name ) + "\"";
          String inlineNameNew = "src=\"cid:" + BaseEmail.encodeMIMEText( nameToUse ) + "\"";
          theText = theText.replace( inlineNameOld, inlineNameNew );
        }
      }
      attachmentDatasources = dataToAttach.toArray( new MailDataSource[0] );

      subjectToSend = derBetreff;
      // The foreign key is put before the subject only when it is longer than 3 characters and not
      // already part of the subject. Headers still get the key whatever its length.
      if( foreignKey != null && foreignKey.length() > 3 )
      {
        if( derBetreff != null && derBetreff.indexOf( foreignKey ) == -1 )
        {
          subjectToSend = foreignKey + ' ' + derBetreff;
        }
      }
      send( from );
    }
    catch( Throwable ex )
    {
      LogManager.getLogger( "Mail" ).warn( EmailReader_HDProcessing.EMAIL_MESSAGES.getMsg( "MAILerr2" ) + " Subject: " + this.derBetreff );
      fehler( ex ); // Fehler wird ins Protokoll geschrieben
      LogManager.getLogger( "Mail" ).error( ex ); // Fehler auch in der Log-Datei
    }
  } // Ende Run

  private void sendMail( InternetAddress from, String host, Integer port, String pop3Host, String pop3Port,
                         MailAuthenticationMethod authMode, String user, String password, MailEncryption encryption )
    throws MessagingException
  {
  }

  /**
   * @return true, if the string has non asccii characters
   */
  protected static final boolean nonascii( String s )
  {
    for( int i = 0; i < s.length(); i++ )
    {
      char b = s.charAt( i );

      // True for any char of 127 or above, and for control chars below 32 other than CR, LF and
      // tab. For example, "Grüße" is true and "a\tb" is false.
      if( ( b >= 127 ) || ( ( b < 32 ) && ( b != '\r' ) && ( b != '\n' ) && ( b != '\t' ) ) )return true;
    }
    return false;
  }

  /**
   * When a Error Occures While Sending
   * @param e Exception
   */
  private void fehler( Throwable e )
  {
    String description = e.getLocalizedMessage();
    if( StringFunctions.isEmpty( description ) )
    {
      description = e.toString();
    }
    // Send errors are always recorded with action -11 and no sender or recipients. The message, or
    // toString() when the message is empty, is used as the step description.
    int aktID = -11;

    Mail.addRealisierung( buendelid, null, aktID, null, null, null, null, description );
  } //Ende Fehler

  /**
   * Schreibt eine Realisierung
   * @param bid Auftragsnummer
   * @param txt Text
   * @param aktID Aktions-Id
   * @param versender der Absender
   * @param an der Empfänger
   * @param cc der Empfänger Kopie
   * @param bcc der Empfänger blindkopie
   * @param fehler Text bei Fehler
   * @return Schrittnummer
   */
  protected static int addRealisierung( int bid, String txt, int aktID, String versender, String an, String cc, String bcc, String fehler )
  {
    MutableReaStepData d = new MutableReaStepData();
    if( an != null )d.put( ReaStepVO.FIELD_EMAIL_AN, an );
    if( cc != null )d.put( ReaStepVO.FIELD_EMAIL_CC, cc );
    if( bcc != null )d.put( ReaStepVO.FIELD_EMAIL_BCC, bcc );
    if( versender != null )d.put( ReaStepVO.FIELD_EMAIL_IN, versender );

    // fehler must not be null. Longer texts are cut to 255 characters, ending in "...". For
    // example, 300 characters become the first 252 plus "..." for 255 in total.
    if( fehler.length() > 255 )
    {
      String dots = "...";
      fehler = fehler.substring( 0, 255 - dots.length() ) + dots;
    }
    d.put( ReaStepVO.FIELD_DESC, fehler );
    d.put( ReaStepVO.FIELD_PROCESSING_TIME, ProcessingTime.of( System.currentTimeMillis() ) );

    ReaStepTextVO t = ReaStepTextVO.of( txt, false ); //insertion of html flag would be better than false but is more kind of overkill
    ActionVO a = ActionManager.getInstance().get( aktID );

    ExtensionArguments e = ExtensionArguments.create();

    // we should set the user name for the display to null to show
    // that the externalUser did the step per Email
    if( aktID == -14 )
    {
      d.put( ReaStepVO.FIELD_USER_DISPLAY_NAME, null );
    }

    // The step is applied in a privileged scope, so writing it does not depend on the current
    // user's rights. The step number from applyAction is returned.
    try (UserAccountScope scope = UserAccountScope.createPrivileged())
    {
      return TicketManager.getManipulator().applyAction( bid, d, t, a, e );
    }
  } //ende Schreibe Eintrag

  /**
   * replace , with ;  between multy addresses in one line
   * @param addressString one line with eMail addresses
   * @return corrected line
   */
  protected static String checkRecipientString( String addressString )
  {
    if( addressString.indexOf( ',' ) > -1 )
    {
      int i;
      char[] signs = addressString.toCharArray();
      boolean addPos = false;

      for( i = 0; i < signs.length; i++ )
      {
        if( signs[i] == '@' )
        {
          addPos = true;
        }
        else if( ( signs[i] == ',' ) && addPos )
        {
          signs[i] = ';';
          addPos = false;
        }
      }
      addressString = new String( signs );
    }
    return addressString;
  }

  /** To,...  */
  protected InternetAddress[] getRecipients( String an )
  {
    // Tokenizer
    StringTokenizer eimailTokens = new StringTokenizer( an, ";" );
    // Addressen
    Vector<InternetAddress> anWen = new Vector<InternetAddress>();
    InternetAddress address;
    String test;

    while( eimailTokens.hasMoreTokens() )
    {
      test = eimailTokens.nextToken().trim();
      // Mail an die Disponenten wird in den Ressourcen abgelegt, wenn der Disponent
      // im Feld "an" eingetragen ist
      // Wiedervorlage nicht an sich selber schicken.
      if( ( msgTyp == Mail.AUTORISIEREN ) || ( msgTyp == 11 ) )
      {
        if( test.equalsIgnoreCase( theText ) )
        {
          LogManager.getLogger( "Mail" ).warn( "No Mail back to Ressource. " + test );
          continue;
        }
      }
      // Addresse Erzeugen
      if( ( address = getEmailAddress( test ) ) != null )
      {
        // Duplicate addresses are added only once, by the equality of InternetAddress.
        if( anWen.indexOf( address ) == -1 )anWen.addElement( address );
      }
      else
      {
        LogManager.getLogger( "Mail" ).info( "Addresse Error: " + test );
      }
    }// end of while

    // Returns null, not an empty array, when no token gave a valid address. The caller relies on
    // this for its no-recipient check.
    if( anWen.size() == 0 )return null;
    return anWen.toArray( new InternetAddress[anWen.size()] );
  }//end of getRecipients

  /**
   * Test if the String is a valid EMail address String
   * @param in the String to test
   * @return true = valid email.
   */
  public static boolean testEmailAddressString( String in )
  {
    return ( getEmailAddress( in ) != null );
  }

  /**
   * Creates a new InternetAddress
   * @param addr in the String for the email address
   * @return InternetAddress or null for invalid addresses
   */
  public static InternetAddress getEmailAddress( String addr )
  {
    return new EmailAddressUtils().getEmailAddress( addr, ex -> {
      HDLogger.warn( ex );
    } );
  }

  /**
   * Creates a new InternetAddress String
   * @param in  Addresse als String in array.
   * @return array
   */
  public static String[] convertToAddressArray( String in )
  {
    if( ( in != null ) && ( in.length() > 0 ) )
    {
      // Lists are split on both ';' and ','. A display name that contains a comma is therefore
      // split apart, and the pieces fail validation and are dropped. Addresses from a list are
      // lowercased, while a single address is returned trimmed in its original case.
      if( ( in.indexOf( ';' ) > -1 ) || ( in.indexOf( ',' ) > -1 ) )
      {
        StringTokenizer eimailTokens = new StringTokenizer( in, ";," );
        Vector<String> allAdresses = new Vector<String>();

        while( eimailTokens.hasMoreTokens() )
        {
          String test = eimailTokens.nextToken().trim();
          if( testEmailAddressString( test ) )
          {
            allAdresses.addElement( test.toLowerCase() );
          }
        }
        if( allAdresses.size() > 0 )
        {
          return allAdresses.toArray( new String[allAdresses.size()] );
        }
      }
      else
      {
        in = in.trim();
        if( testEmailAddressString( in.toLowerCase() ) )
        {
          return new String[]{in};
        }
      }
    }
    // Null, empty or wholly invalid input gives an empty array, never null.
    return new String[]{};
  }

  /**
   * Erzeugt einen String mit E-Mail-Adressen, durch Strichtpunkt getrennt
   * @param allAdrs Verzeichnis
   * @return Verzeichnis in String umgewandelt
   */
  public static String getAddressString( Address[] allAdrs )
  {
    String stringRet = null;
    String adr;

    if( allAdrs != null )
    {
      /* Addressen abgehen */
      for( Address allAdr : allAdrs )
      {
        adr = ((InternetAddress)allAdr).getAddress();
        if( stringRet == null )
        {
          stringRet = adr;
        }
        else
        {
          stringRet += ';' + adr;
        }
        // stop adding further addresses once the string exceeds 200 characters
        if( stringRet.length() > 200 )return stringRet;
      }// end of for

      return stringRet;
    }//end if allAdrs!=null
    // Null is returned for a null array and for an empty one.
    return stringRet;
  }//end of static String getAddressString(Address[] allAdrs)

  @Override
  public String getSubject() throws MessagingException
  {
    // Set only in run; before that it is null.
    return subjectToSend;
  }

  @Override
  public InternetAddress[] getTo() throws MessagingException
  {
    return to;
  }

  protected @Nullable InternetAddress[] getCc() throws MessagingException
  {
    return ccs;
  }

  protected @Nullable InternetAddress[] getBcc() throws MessagingException
  {
    return bccs;
  }

  @Override
  public @Nullable Properties getHeaders()
  {
    return getHeaders( theIdentID, foreignKey, inReplyTo, reference );
  }

  /**
   * @return JavaMail properties Object, friendly to any internals.
   */
  protected static Properties getHeaders( String theID, String fork, String inReplyTo, String reference )
  {
    Properties result = new Properties();

    result.setProperty( Mail.XMAILER, Mail.HD_XMAILER_STRING );

    // Ident and reference headers are left out when their value is null or empty.
    if( ( theID != null ) && ( theID.length() > 0 ) )
    {
      result.setProperty( Mail.HD_TICKET_IDENT_STRING, theID );
    }
    if( ( fork != null ) && ( fork.length() > 0 ) )
    {
      result.setProperty( Mail.HD_TICKET_REF_STRING, fork );
    }

    if( !StringFunctions.isEmpty( inReplyTo ) )
    {
      result.setProperty( HEADER_IN_REPLY_TO, inReplyTo );
    }
    if( !StringFunctions.isEmpty( reference ) )
    {
      result.setProperty( HEADER_REFERENCES, reference );
    }

    OutgoingMailHeaderMap mailHeaderMap = MAIL_HEADERS.get();
    if( mailHeaderMap != null )
    {
      Set<Map.Entry<String, String>> entrySet = mailHeaderMap.entrySet();
      // Configured headers are set last, so one with the same name as a built-in header such as
      // X-Mailer replaces it.
      for( Map.Entry<String, String> entry : entrySet )
      {
        result.setProperty( entry.getKey(), entry.getValue() );
      }
    }

    return result;
  }//end of getHeaders

  /**
   * @return the complete text of the message
   */
  @Override
  public String getMessage() throws MessagingException
  {
    return this.theText;
  }

  protected @Nonnull String getMessageMime() throws MessagingException
  {
    // Returns "HTML" for HTML mails and "plain" otherwise.
    return html ? "HTML" : "plain";
  }

  /**
   * @return null if no files
   */
  protected @Nullable MailDataSource[] getFiles() throws MessagingException
  {
    // Null until run has built the attachment list.
    return attachmentDatasources;
  }

  protected @Nonnull Logger getLogger()
  {
    return LogManager.getLogger( "Mail" );
  }

  /**
   * Creates references and in-reply-to header fields by using the references
   * from the producingReaStepId or, if null, from the first rea step of the
   * ticket that has a message id.
   * Appends the message-id field of that email to its references
   * (see RFC 2822, Sec. 3.6.4).
   *
   * @param ticketId id of ticket
   * @param producingReaStepId id of step we answere on, may be null to use latest rea step
   * @return first entry is the inReplyTo, second entry is reference
   */
  private static List<String> buildReferencesHeader( int ticketId, @Nullable Integer producingReaStepId )
  {
    // check if reference header field is needed
    ReaStepVO stepWeAnswerOn = null;
    // Without a producing step, the step used is the first one in the order returned by the reader
    // that carries a message id. If no step has one, both returned entries stay null.
    if( producingReaStepId == null )
    {
      // check the rea steps we have for an email with message id
      List<ReaStepVO> reaSteps = TicketManager.getReaderForSystem().getReaStepsForTicket( ticketId );
      for( ReaStepVO step : reaSteps )
      {
        if( step.getValue( ReaStepVO.FIELD_EMAIL_MESSAGE_ID ) != null )
        {
          stepWeAnswerOn = step;
          break;
        }
      }
    }
    else
    {
      stepWeAnswerOn = TicketManager.getReaderForSystem().getReaStep( producingReaStepId );
    }
    String messageId = null;
    String references = null;
    if( stepWeAnswerOn != null )
    {
      messageId = stepWeAnswerOn.getValue( ReaStepVO.FIELD_EMAIL_MESSAGE_ID );
      references = stepWeAnswerOn.getValue( ReaStepVO.FIELD_EMAIL_REFERENCE );
    }

    if( messageId != null )
    {
      // A message id is appended to the step's references, joined by CRLF plus a space so the
      // header folds onto a new line. For example, references "<a@x>" and message id "<b@x>" give
      // "<a@x>\r\n <b@x>". With no earlier references, the message id alone becomes the references
      // value.
      if( references == null )
        references = messageId;
      else
        references += "\r\n " + messageId;
    }

    // The list always has exactly two entries, in order In-Reply-To then References, and either
    // may be null. Callers read them by index 0 and 1.
    List<String> result = new ArrayList<>();
    result.add( messageId );
    result.add( references );
    return result;
  }
}//end of class
