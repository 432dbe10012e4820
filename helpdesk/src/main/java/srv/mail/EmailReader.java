/*
 * Turns fetched mail messages into help-desk tickets and ticket steps. readMails walks the message
 * array from its last element, runs each message through the InMailProcessor plugins and hands the
 * result to readMail. readMail parses sender, recipients, body parts, inline parameters and
 * headers, then uses ticket-id prefixes, trigger output, loop detection and foreign keys to decide
 * between a new ticket and a step on an existing one. It creates users and locations as needed and
 * writes tblBuendel, tblAuftraege and tblRealisierung rows on one connection, committing or
 * rolling back per mail. Failed mails get an error reply and a copy in an error folder or file;
 * initKeyParams must run before readMails, and doErrorHandling can stop a run through
 * connectionCut.
 */
package srv.mail;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.config.AliasMapper;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.EmailProtocol;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.TicketIdDefList;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.TicketDataChangeListener;
import com.inet.helpdesk.core.mail.EmailReaderExtension;
import com.inet.helpdesk.core.mailtemplates.DefaultMailTemplates;
import com.inet.mail.api.processor.InMailProcessor;
import com.inet.helpdesk.core.model.ticket.Action;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.mail.reader.EmailReader_HDProcessing;
import com.inet.mail.api.AttachedFile;
import com.inet.mail.api.MailAttachmentUtilities;
import com.inet.mail.api.MailEncodingUtilities;
import com.inet.mail.api.PartHandler;
import com.inet.helpdesk.data.ActionDataProvider;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.html.css.HTML;
import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResult;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import jakarta.mail.Address;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Header;
import jakarta.mail.Message;
import jakarta.mail.MessageRemovedException;
import jakarta.mail.MessagingException;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;

import srv.HdLicenseObserver;
import srv.ServerUtilities;
import srv.automatic.trigger.Trigger;
import srv.automatic.trigger.TriggerHandler;
import srv.controller.ticket.Auftrag;
import srv.controller.ticket.attributes.AuftragsAttribut;
import srv.controller.ticket.attributes.Customer;
import srv.controller.ticket.attributes.Status;
import srv.controller.ticket.attributes.Usergroup;
import srv.controller.ticket.timeline.ResourceTimeline;

/**
 * Class for reading one type of emails.
 */
public class EmailReader 
{
  /**
   * Maps the tblBuendel columns BunFeld1 to BunFeld7 to the data keys auftragfrei1 to
   * auftragfrei7. setParam uses it when it gets no parameter name, writeToBuendel uses it to find
   * the value for each column, and checkForForeignKeyTicket uses it to store the foreign key under
   * the configured column's data key.
   */
  private static final HashMap<String, String> FIELD_TO_ALIAS_NAMES = new HashMap<String, String>() {{
    put("BunFeld1", "auftragfrei1");
    put("BunFeld2", "auftragfrei2");
    put("BunFeld3", "auftragfrei3");
    put("BunFeld4", "auftragfrei4");
    put("BunFeld5", "auftragfrei5");
    put("BunFeld6", "auftragfrei6");
    put("BunFeld7", "auftragfrei7");
  }};

/**
 * Suffix for marker keys. checkForParams stores the lower-cased parameter name plus this suffix
 * with an empty value, so readMail can tell that a value came from the mail. For example, a mail
 * parameter "PriID=3" creates the key "priidPARAMETER", and readMail then keeps the mail's
 * priority instead of the ticket's.
 */
private static final String PARAMETER = "PARAMETER";

    /**
     * Der Key f√ºr das Absenderfeld einer Mail.
     */
    public static final String FROM = "From";
    /**
     * Der Key f√ºr das CC Feld einer Mail.
     */
    public static final String CC = "Cc";
    /**
     * Der Key f√ºr das TO Feld einer Mail.
     */
    public static final String TO = "To";

    /** Constant for an error in an email part. */
    public static final int ERROR_MAIL = -1;
    /** Constant for a plain text email part. */
    public static final int TEXT_MAIL = 0;
    /** Constant for an HTML email part. */
    public static final int HTML_MAIL = 1;
    
    /** limit beyond which no additional processing may be done */
    private static final int CRITICAL_HTML_SIZE = 750000;
    /** limit beyond which no additional processing may be done */
    private static final int CRITICAL_PLAINTEXT_SIZE = 25000;

    /**
     * Holds a single entry, the BASE tag mapped to FALSE. The same map goes to MessagePartsChecker
     * and to every HtmlConverter.getCompactHtmlText call, so the checker and the stored ticket
     * text treat that tag the same way.
     */
    private static final Map<HTML.Tag, Boolean> IGNORE_MAP = new HashMap<>();
    static {
	IGNORE_MAP.put(HTML.Tag.BASE, Boolean.FALSE);
    }
    
    /** Parameter start tag for orders. */
    private String paramStartTag;
    /** Parameter end tag for orders. */
    private String paramEndTag;
    /** Query for looking up ticket by local key. */
    private String localKeyQuery;
    /** The Field which is configured as foreign key. */
    private Field foreignKeyColumn;
    /** List of possible tags for read the ticket id. */
    private String[] idsString;
    /** True if connection fails. */
    private boolean connectionCut;
    /** Possible ticket id from an attachement. */
    private String possibleIdString;
    /** Helper class for file handling. */
    private MailFileMethods mailFileMethods = new MailFileMethods();
    /** Count of active users, -1 if not yet determined in this run. */
    private int usersCount;
    /** The default resource. */
    private int resID;
    /** The default resource status. */
    private int mailInStatus;
    /** Normally null, or a message to the user. */
    private String messageString;
    /** Lang Ressource. */
    private static ListResourceBundle emailsLangRess;
    /** Label for the folder with problem mails. */
    public static final String ERROR_MAILS = "HD_Error_Messages";
    /** Empty String. */
    private static final String LEER_STRING = "";
    /** Current Message. */
    private int currMessageID = -1;
    /**
     * The message as taken from the folder, before the InMailProcessor plugins may replace it.
     * Deletion flags, error-folder copies and error files use this object rather than the
     * processed copy.
     */
    private Message currentMessage;    
    
    /**
     * When true, readMail forces a new ticket for every mail (aufid -1) and never flags a message
     * deleted, and readMails skips its final expunge. Because it is static and not final, it
     * applies to every instance.
     */
    private static boolean DEBUG_READALL_NODELETE = false;

    /* Config Values */
    private static final ConfigValue<String> PARAM_START_TAG;
    private static final ConfigValue<String> PARAM_END_TAG;
    private static final ConfigValue<TicketIdDefList> TICKET_ID_DEF_LIST;
    private static final ConfigValue<String> FOREIGN_KEY_COLUMN;
    private static final ConfigValue<String> MAIL_FROM;
    private static final ConfigValue<Boolean> MAIL_USE_RECEIVED_DATE;
    private static final ConfigValue<Boolean> RES_MAIL_NO_STATUS_CHANGED;
    private static final ConfigValue<String> SERVER_URL;
    
    static {
      PARAM_START_TAG = new ConfigValue<>(HDConfigKeys.PARAM_START_TAG);
      PARAM_END_TAG = new ConfigValue<>(HDConfigKeys.PARAM_END_TAG);
      TICKET_ID_DEF_LIST = new ConfigValue<>(HDConfigKeys.TICKET_ID_DEF_LIST);
      FOREIGN_KEY_COLUMN = new ConfigValue<>(HDConfigKeys.FOREIGN_KEY_COLUMN);
      MAIL_FROM = new ConfigValue<>(ConfigKey.MAIL_SENDER);
      MAIL_USE_RECEIVED_DATE = new ConfigValue<>(HDConfigKeys.MAIL_USE_RECEIVED_DATE);
      RES_MAIL_NO_STATUS_CHANGED = new ConfigValue<>(HDConfigKeys.RES_MAIL_NO_STATUS_CHANGED);
      SERVER_URL = new ConfigValue<String>(ConfigKey.SERVER_URL) {
	@Override
	public String get() {
	  String url = super.get();
	  if(url == null || url.isEmpty()) {
	    HDLogger.warn("[EmailReader] SERVER_URL is not valid:"+url);
	    try {
	      url = "http://"+InetAddress.getLocalHost().getHostName()+":"+ServerUtilities.GUI_PORT.get();
	    } catch(UnknownHostException e) {
	      url = "http://localhost:"+ServerUtilities.GUI_PORT.get();
	    }
	  }
	  if(url.endsWith("/")) {
	    url = url.substring(0, url.length()-1);
	  }
	  return url;
	}
      };
    }

    
    /**
     * the constructor of the reader class, for all kind's of mail.
     */
    public EmailReader() 
    {
		// Each new instance reloads this static bundle for the server locale, so all instances
		// share the bundle loaded last. readMail takes its error texts from it, and updateModel
		// takes the LOKALE value from it.
		emailsLangRess = (ListResourceBundle)ListResourceBundle.getBundle( "lang.EMailMsg",
																		   ServerUtilities.serverLocale );
    }

    /**
     * prepare all params.
     */
    protected void initKeyParams()
    {
	// readMail calls paramStartTag.length() and reads idsString[0] without null checks, so this
	// method must run before readMails. The info line is logged only when both tags are non-empty.
	paramStartTag = PARAM_START_TAG.get();
	paramEndTag = PARAM_END_TAG.get();
	if ( paramStartTag != null && paramEndTag != null && paramStartTag.length() > 0 && paramEndTag.length() > 0 )
	{
	    HDLogger.info("Parameter tags: " + paramStartTag + " " + paramEndTag );
	}
	
	// Builds the prefixes that mark a ticket id. "TicketID" is added first, and each configured
	// entry is then inserted at its own index, which pushes "TicketID" to the end. For a list [A,
	// B] the result is [norm(A), norm(B), "TicketID"]. If the first configured entry is literally
	// "TicketID", the rest of the list is ignored and only "TicketID" is used.
	ArrayList<String> keys = new ArrayList<>();
	keys.add("TicketID");
	if ( TICKET_ID_DEF_LIST.get().size() > 0 && !"TicketID".equals(TICKET_ID_DEF_LIST.get().get(0)) )
	{
	  TicketIdDefList defList = TICKET_ID_DEF_LIST.get();
	    for ( int i = 0; i < defList.size(); i++ )
		{  //alle definierten Buchstaben als String ( erst einmal)
		String normalisedValue = Tickets.normaliseTicketIdString(defList.get(i));
		keys.add( i, normalisedValue);
		}
	}
	// idsString[0] is the first configured prefix, or "TicketID". readMail passes it to the part
	// checker and to the error-mail writer.
	idsString = keys.toArray(new String[keys.size()]);
	
	// The foreign-key column comes from a configured alias and may be null, in which case the
	// foreign-key lookup in checkForForeignKeyTicket is skipped.
	foreignKeyColumn = AliasMapper.getFieldForAlias(FOREIGN_KEY_COLUMN.get());
	if ( foreignKeyColumn != null)
	{
	  // The query finds tickets whose bundle column holds the foreign key, newest bundle first.
	  // checkForForeignKeyTicket depends on this order when it picks a ticket.
	  localKeyQuery = "SELECT tblAuftraege.AufID, tblBuendel.Status FROM tblAuftraege, tblBuendel WHERE tblBuendel."+foreignKeyColumn.getKey()+" = ? AND tblBuendel.BunID = tblAuftraege.AufID ORDER BY tblBuendel.BunID DESC";
	} else
	{
	  localKeyQuery = null;
	}
    }
    
    /**
     * parse all mails in msgs and create or update appropriate tickets. 
 * <p>
     * If there are two mails, loaded at once from the message, which belong to the same ticket, the last one wins!!!
     * This fact is realised in the buendel entry, which contains all fields of the ticket itself. So overwriting means
     * serial Writing to the DB.
     * The Method prevents that someone sends several mails within one second with the same subject:
     * The first mails are sent also by the outgoing email server, then.
     */
	protected void readMails( Message msgs[], Folder folder, EmailAccount emailAccount,
	                          CombinationCheck mailCombiner, Vector<DataSheet> vecData,
	                          Session session ) 
    {
    // Per-run state. usersCount -1 makes readMail fetch the active user count at most once per
    // run. resID is set again from the account below.
    resID = -1;
    usersCount = -1;
    
    // connectionCut is cleared for the new run; doErrorHandling sets it when a run must stop.
    connectionCut = false;
    boolean notPop3Protokoll = emailAccount.getProtocol() != EmailProtocol.POP3;    
    Connection con = null;
    
    // The state of action -9 becomes the status for mails that arrive on open tickets (see the 100
    // to 299 range in readMail) and the value writeToBuendel compares against.
    Action mailEingang = ActionDataProvider.getAction(-9);
    mailInStatus = mailEingang.getStateId();
	
    resID = emailAccount.getResID();

    
    try 
    {
      // All mails share one connection with auto-commit off. readMail commits or rolls back each
      // mail itself, so a failing mail does not undo the mails before it.
      con = ServerUtilities.getJJServer().getConnection("HDS");
      con.setAutoCommit(false);
	  
      String resDefaultString = LEER_STRING;
      // A resource id whose name cannot be resolved is dropped: the resource becomes 0 and its
      // name empty. The name is later compared in readMail and checkData to detect resource
      // changes that came from the mail.
      if ( resID > 0  )  //Ressource des Mailclients
      {
	resDefaultString = ServerUtilities.getOpenOrderController().
	  getAttributName(Auftrag.Field.RESOURCE, new Integer(resID), false);
	if ( resDefaultString == null ) 
	{
	  resDefaultString = LEER_STRING;
	  resID = 0;
	}
      }
      
      // An account priority without a name falls back to the standard priority id.
      int defaultPrio = emailAccount.getPriority();
      String prioName = ServerUtilities.getOpenOrderController().
        getAttributName(Auftrag.Field.PRIORITAET, new Integer(defaultPrio), false);
      if ( prioName == null ) 
         defaultPrio = ServerUtilities.priID_Standard;
      
      // Looked up once per run and applied to every message in list order.
      final List<InMailProcessor> processors = ServerPluginManager.getInstance().get(InMailProcessor.class);
	     
      // The labelled loop lets a true result from readMail end the whole run, not just the current
      // message.
      readLoop:
	  for ( currMessageID = msgs.length - 1; currMessageID >=0 ; currMessageID-- ) 
	  {
	// currentMessage keeps the original folder message; msg may be replaced by each processor in
	// turn.
	Message msg = currentMessage = msgs[currMessageID];
	// Each processor receives the previous processor's output. A null result stops the chain, and
	// the original message is then flagged deleted without being read.
	for (InMailProcessor processor : processors) {
	  msg = processor.process(msg);
	  if(msg == null) {
	    break;
	  }
	}
	boolean doBreak = false;
	if(msg == null) {
	  currentMessage.setFlags(new Flags(Flags.Flag.DELETED), true);
	} else {
	  // readMail gets both the processed and the original message. It returns true only when the
	  // run must stop: connectionCut was set, or the database connection was found closed.
	  doBreak = readMail(msg, currentMessage, folder, emailAccount, mailCombiner, vecData, defaultPrio, con, resDefaultString);
	}

	// For non-POP3 folders every deleted message is expunged at once. A failure is only logged and
	// does not stop the loop.
	if(notPop3Protokoll && currentMessage.getFlags().contains(Flags.Flag.DELETED)){
	  try 
	  {
	    folder.expunge(); //wirklich l√∂schen , f√ºr imap sinnvoll
	  } catch ( MessagingException mex) 
	  {
	    ServerUtilities.systemOut("EMail Reader", mex, "Fehler beim Loeschen eines E-Mails aufgetreten.", LogManager.getLogger("HelpDesk"));
	  }
	}
	if(doBreak) {
	  break readLoop;
	}
	  }     
    } catch ( Throwable mex) 
    {
	    // con is still null when getConnection fails; the resulting exception in this line is
	    // swallowed, and so is any rollback error.
	    try{con.rollback();}catch(Throwable ex){}
        HDLogger.error( mex);
    } finally 
    {
        // Restores auto-commit before closing, because the connection is shared beyond this
        // method; errors are ignored.
        try {con.setAutoCommit( true );con.close();}catch(Throwable ex){}        
    }
    // Outside a run, getCurrentMessageID reports -1.
    currMessageID = -1;
    // A final expunge for non-POP3 folders removes anything flagged deleted that was not expunged
    // inside the loop; it is skipped in debug mode.
    if ( notPop3Protokoll && !DEBUG_READALL_NODELETE)
    {
	try {folder.expunge();}catch ( Throwable ex) {}
    }
    }
    
	/**
	 * Processes one message and returns true only when the run must stop. The steps are: fill a
	 * DataSheet from the account defaults; read the addresses and body parts; apply mail
	 * parameters, triggers and id detection; find or create the user; then either update the
	 * existing bundle and add a step, or insert a new bundle, ticket and first step. Afterwards it
	 * commits, or on error rolls back and replies to the sender, and finally flags the message
	 * deleted.
	 */
	private boolean readMail(Message msg, Message serverMsg, Folder folder, EmailAccount emailAccount,
	                         CombinationCheck mailCombiner, Vector<DataSheet> vecData, int defaultPrio,
	                         Connection con, String resDefaultString)
	  throws IllegalArgumentException, IllegalStateException, MessagingException, SQLException
	{
	// Declared outside the try so the finally block at the end can close whatever was opened;
	// closing a null one throws an exception that is swallowed there.
	ResultSet rs = null, rsBun = null, rsRea = null;
	Statement stUp = null, stBun = null, stRea = null;
	PreparedStatement pr = null;

	try 
	{
	// received starts as the processing time. It is replaced by the message's received date only
	// when configured and when that date can be read.
	boolean useReceivedDate = MAIL_USE_RECEIVED_DATE.get().booleanValue();
	boolean notPop3Protokoll = emailAccount.getProtocol() != EmailProtocol.POP3;
	Timestamp zeitpunkt = ServerUtilities.time();
	HDLogger.info("Reading email subject: \"" + msg.getSubject() + "\" - at " + zeitpunkt
				  + " size (bytes): " + msg.getSize()
				  + " - received at: " + msg.getReceivedDate() );
	Timestamp received = zeitpunkt;
	// Reset per mail, because the part checker stores a ticket id found in an attachment here and
	// removeCurrentMessage passes it on.
	possibleIdString = null;

	int slaRefID = -1;
	String acknowledgeString = null;

	// The DataSheet starts with the account defaults. "betreff" holds the category path, and
	// ds.kategorie keeps a copy so later code can see whether parameters, triggers or the ticket
	// changed the category. The status starts at 100 with a resource and 0 without one.
	DataSheet ds = new DataSheet();
	ds.data = new Hashtable<>();
	ds.data.put( "emaileingang", emailAccount.getAccount());
	ds.data.put( "resbezeichnung", resDefaultString);
	ds.data.put( "priid", (String.valueOf( defaultPrio) ) );
	CategoryVO category = CategoryManager.getInstance().get( emailAccount.getCategoryId() );
	ds.data.put( "betreff", category == null ? "" : category.getPath() );
	ds.data.put("newuser", String.valueOf(emailAccount.getNewUser()));
	ds.kategorie = ds.data.get("betreff").toString();
	ds.status = (resID > 0) ? 100 : 0;
	ds.prioritaet = defaultPrio;
	ds.resourceID = resID;
	ds.accountName = emailAccount.getAccount();
	ds.newUser = false;
	ds.newGeb = false;
	ds.template = emailAccount.getTemplate();
	
	int mailTyp = -1;
	Vector<AttachedFile> attachmentFiles = new Vector<>();
	// Index 0 holds the body text, index 1 the subject, and index 2 the sender address.
	String[] mailData = new String[3];
	String emailName = "";

	  try 
	  {Address froms[] = null;
	  // A removed message leaves froms null, so the sender stays unset instead of failing the
	  // whole block.
	  try {froms = msg.getFrom();} catch ( MessageRemovedException mre ) {HDLogger.error(mre);}
	  if ( froms != null && froms.length > 0 )   //von wem kommt's:
	  {
		InternetAddress address = ((InternetAddress[]) froms)[0];
		mailData[2] = address.getAddress();

		if ( mailData[2] != null )
		{
		  // Keeps only the text after the last '='. For example, "a=b=user@host" becomes
		  // "user@host".
		  if ( mailData[2].indexOf( '=' ) > -1 )  //ja , das gibt's auch...
		  {
		mailData[2] = mailData[2].substring( mailData[2].lastIndexOf( '=' ) + 1 ); // bei From-Feldern
		  }
		  // The stored sender address is cut to 99 characters.
		  if ( mailData[2].length() > 99 )
		  	mailData[2] = mailData[2].substring( 0, 99 );
		  // The display name is the personal part of the address if present, otherwise the part
		  // before '@', otherwise the whole address; "info@host" without a personal part gives
		  // "info".
		  emailName = address.getPersonal();
		  if ( emailName == null && mailData[2].indexOf( '@' ) > -1 )
		  {
		emailName = mailData[2].substring( 0, mailData[2].indexOf( '@' ) );
		  } else if ( emailName == null )
		  {
		emailName = mailData[2];
		  }
		}
	  }
	  //an wen und f√ºr wen: Empf√§nger
	  putIfNotNull(ds, "e-mail empfaenger", Mail.getAddressString(msg.getRecipients(Message.RecipientType.TO)));
	  putIfNotNull(ds, "e-mail cc", Mail.getAddressString(msg.getRecipients(Message.RecipientType.CC)));
	  } catch ( Exception er2 ) //alternative: im Header zu finden oder gar nicht
	  {
	  HDLogger.error( er2);
	  try {
		String[] from = getAddressFromHeader(msg, FROM);
		mailData[2] = from[0];
		emailName = from[1];

		putIfNotNull(ds, "e-mail empfaenger", getAddressFromHeader(msg, TO)[0]);
		putIfNotNull(ds, "e-mail cc", getAddressFromHeader(msg, CC)[0]);
	  } catch ( Exception er3 ) {
		HDLogger.error( er3);
	  }
	  }

	  //fehler im original mailfile
	  boolean errorInAttachment = false;

	  try
	  {
	  // fetchParts collects the message parts. The checker fills mailData[0] with the body and
	  // adds attachments, and reports the mail type, an acknowledge text, a ticket id found in an
	  // attachment, and whether an attachment was faulty.
	  ArrayList<PartHandler> parts = new ArrayList<>();
	  MailAttachmentUtilities.fetchParts(msg, parts, false);
	  final MessagePartsChecker partChecker = new MessagePartsChecker(mailFileMethods, EmailReader_HDProcessing.EMAIL_MESSAGES, IGNORE_MAP, CRITICAL_PLAINTEXT_SIZE, CRITICAL_HTML_SIZE);
	  MessagePartsChecker.CheckPartsResult result = partChecker.checkParts(parts, mailData, attachmentFiles, notPop3Protokoll, idsString[0]);
	  mailTyp = result.getMailType();
	  acknowledgeString = result.getAcknowledge();
	  possibleIdString = result.getPossibleId();
	  errorInAttachment = result.isErrorInAttachment();
	  } catch ( Exception er2 )
	  {
	  mailTyp = TEXT_MAIL;
	  // connectionCut is set by doErrorHandling. The mail is then left untouched and true ends the
	  // run.
	  if ( connectionCut )  {
		return true;
	  }
	  HDLogger.error( er2);
	  acknowledgeString = "Error: " + er2;
	  AttachedFile anlage = new AttachedFile(MailAttachmentUtilities.getFileName("Message", ".mim", attachmentFiles ) );
	  anlage.setFile( mailFileMethods.getFile(anlage.getFileName()) );
	  if ( mailData[0] == null )
	  {
		mailData[0] = mailFileMethods.writeToFile(anlage.getFile(), msg, true);
	  } else
	  {
		mailFileMethods.writeToFile(anlage.getFile(), msg, false);
	  }
	  attachmentFiles.addElement( anlage );
	  }

	  if ( connectionCut )  {
		return true;
	  }

	  if(useReceivedDate)
	  {
	  // A missing received date throws inside the try and falls back to the processing time.
	  try{received = new Timestamp(msg.getReceivedDate().getTime());}catch(Exception ex) { received = zeitpunkt;}
	  }
	  if ( mailData[0] == null )  {
		mailData[0] = LEER_STRING;
	  }
	  boolean einFehler = false;
	  boolean inCatch = false;
	  
	  // A faulty attachment moves the message aside (error folder or error file) but does not stop
	  // ticket processing.
	  if(errorInAttachment)
	  {
		removeCurrentMessage(folder, emailAccount.getProtocol());
	  }
	  
	  // A type of -1 means neither text nor HTML was found. The mail then only logs a warning
	  // further down and is still flagged deleted.
	  if (mailTyp > -1)
	  {
	  // Normalises line breaks before the body is stored or searched for parameters.
	  mailData[0] = getSauber( mailData[0] );
	  String reaID = LEER_STRING;
	  String newUserMessage = null;

	  try 
	  {   //Neue oder alte Aufgabe, oder Fehler in der Mail?
	  if ( mailData[2] == null )
		mailData[2] = LEER_STRING;
	  // Senders starting with postmaster, systemadministrator or mailer-daemon (in any letter
	  // case) never get an automatic reply.
	  if ( ds.validity != BlackListHandler.BlackListResponseType.SUPPRESS_ANSWER &&
		  (
			mailData[2].toLowerCase().startsWith("postmaster") ||
			mailData[2].toLowerCase().startsWith("systemadministrator") ||
			mailData[2].toLowerCase().startsWith("mailer-daemon")
			)
		 )
	  {
		ds.validity = BlackListHandler.BlackListResponseType.SUPPRESS_ANSWER;
	  }
	  // A sender with invalid syntax is flagged deleted and dropped without a ticket or reply; the
	  // finally block still closes resources.
	  if ( mailData[2].length() > 0 && !Mail.testEmailAddressString( mailData[2] ))
	  {
		//Konstruier bad addresses
		HDLogger.warn( "Emailreader: " + mailData[2] + " Absender wird nicht akzeptiert.");
		serverMsg.setFlags( new Flags( Flags.Flag.DELETED ), true );
		return false;
	  }
	  // Copies the headers into ds.data. This may suppress replies and supplies the "foreign key"
	  // and "local key" values used below.
	  readValuesFromHeader(ds, msg);
	  mailData[1] = msg.getSubject();
	  mailData[1] = MailEncodingUtilities.tryEncoding(mailData[1], true, false);

	  // A non-null result is used as the ticket id when a new ticket would otherwise be created.
	  // noticeNewTicket further down registers new tickets with the same subject, account, sender
	  // and time values.
	  Integer loopTest = mailCombiner.gotTheSameBefore( mailData[1], emailAccount, mailData[2], received.getTime() );
	  ds.data.put( "auftrag", mailData[0] );
	  ds.data.put( "derbetreff", mailData[1] );
	  ds.data.put( "subject", mailData[1] );
	  ds.data.put( "sender", mailData[2]);
	  
	  // Cleared per mail; it becomes the text of the error reply.
	  messageString = new String();
	  boolean manipulation = false;

	  // Parameters are only searched when both tags are configured. checkForParams rewrites
	  // "auftrag", and an "aufid" parameter sends the mail straight to that ticket; an unparsable
	  // aufid is logged and ignored.
	  if ( paramStartTag.length() > 0 && paramEndTag.length() > 0 )
	  { //search and split parameters
		manipulation = checkForParams(ds.data);
		
		if(manipulation){
		  mailData[0] = ds.data.get("auftrag");
		  mailData[1] = ds.data.get("derbetreff");
		  if ( ds.data.get( "aufid" ) != null )
		  {
			try{int id = Integer.parseInt( ds.data.get( "aufid" ).toString() );
			ds.aufid = id;}catch(Throwable er){HDLogger.error(er);}
		  }
		}
	  }

	  /*
	   * Check for new Data in Triggers
	   */

	  DataSheet dsAfter = ds.clone();
	  // Trigger 0 only runs when no ticket id is known yet. It works on the clone dsAfter, so its
	  // changes are discarded if an existing ticket is found later, unless it supplies the id
	  // itself.
	  Trigger trigger;
	  if ( (ds.aufid < 0) && (trigger = TriggerHandler.getTrigger( 0 ) ) != null)
	  {
		
		// Sets "resanwesend" so the trigger can test whether the resource is currently available.
		checkResourceAccessible(dsAfter);
		trigger.checkData( dsAfter.data, true );
		if ( dsAfter.data.get( "aufid" ) != null )
		{
              try{ds.aufid = Integer.parseInt( dsAfter.data.get( "aufid" ).toString() );}catch(Throwable er){HDLogger.error(er);}
		}
		// Set so the body, subject and sender are read back from the data map below, since the
		// trigger may have changed them.
		manipulation = true;
	  }

	  // May strip the foreign key from the subject and may set dsAfter.aufid from the database.
	  // That id only reaches ds through the swap below, so an id in the subject or a loop hit
	  // takes precedence over it.
	  String subjectString = checkForForeignKeyTicket(mailData, dsAfter, con);
		
	  if ( ds.aufid < 0 )
	  { //Creation of ticket
		//check for foreign key in data
		String testSubject;
		// A "local key" from the X-SendReference header replaces the subject as the text that is
		// searched for a ticket id.
		if ( dsAfter.data.get( "local key" ) == null )
		{ //no problem, default case
		  testSubject = subjectString;
		} else
		{
		  testSubject = (dsAfter.data.get( "local key" )).toString();
		  
		}
	
		// A negative result means no configured prefix with a valid id was found, as the checks
		// below assume.
		ds.aufid = TicketIdIdentifier.testForIDs( testSubject, idsString ); //any valid key in subject?
		// A loop hit overrides the id from the subject. Otherwise, for mails that get no reply
		// (such as bounces), an id found in an attachment is used, for example in an attached copy
		// of an outgoing ticket mail.
		if ( loopTest != null )
		{
		  ds.aufid = loopTest;
		} else if ( ds.validity == BlackListHandler.BlackListResponseType.SUPPRESS_ANSWER && possibleIdString != null )
		{
		  ds.aufid = TicketIdIdentifier.testForIDs( possibleIdString, idsString );
		}
	  }
	  // When no ticket was found, the trigger-modified copy becomes the working sheet.
	  if(ds.aufid < 0){
	    ds = dsAfter;
	  }

	  if ( DEBUG_READALL_NODELETE )
		ds.aufid = -1;

	  // Parameters or triggers may have changed body, subject and sender, so the local copies are
	  // refreshed from the map.
	  if(manipulation){
		mailData[0] = ds.data.get("auftrag");
		mailData[1] = ds.data.get("derbetreff");
		mailData[2] = ds.data.get("sender");
	  }

	  ds.neuesBundle = (ds.aufid < 0); //creating new or alter current ticket (bundle)
	  //trigger for status change (one trigger for all is up to now)
	  trigger = TriggerHandler.getTrigger( 1 );
	  // A user is only looked up or created for a new ticket with a known sender.
	  if ( (mailData[2].length() > 0 ) && (ds.neuesBundle) )
	  { //creating new ticket

		if ( stUp == null )
		{
		  stUp = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE );
		}
	  //there is no ticket for that ID				//Benutzer hinzuf√ºgen oder updaten
		//check if user is exists and active
		UserAccount userWithSameEmail = getUserByMailAddress(mailData[2]);
		final boolean userNameFound;
		boolean userWithoutEmailMatchedByName = false;
		
		// Fallback when no active account has the address: the part before '@' is tried as a login
		// name. The matching account is only used when it has no mail address at all. For example,
		// "helpdesk@host" tries the login "helpdesk".
		if (userWithSameEmail == null || !userWithSameEmail.isActive()) 
		{
          final String userName = (mailData[2].indexOf('@') > -1 ?mailData[2].substring(0, mailData[2].indexOf('@')) : mailData[2]);
          Function<String, UserAccount> getActiveUserByUsername = userName1 -> {
            // An empty login, such as from a sender "@host", throws here; the outer catch then
            // treats the mail as failed.
            if( userName1 == null || userName1.trim().length() == 0)
              throw new IllegalArgumentException("invalid username!");
            
            // The "system" lookup is tried first, and the "product" lookup is used only when the
            // first finds no active account.
            UserAccount userAccount = UserManager.getInstance().findActiveUserAccount("system", userName1);            
            if( userAccount == null || !userAccount.isActive()) {
              UserAccount altUser = UserManager.getInstance().findActiveUserAccount("product", userName1);
              if( altUser != null)
                userAccount = altUser;
            }
      
            boolean userGefunden = ( userAccount != null &&  userAccount.isActive());

            return (userGefunden) ? userAccount : null;
          };
          
          UserAccount secondBest = getActiveUserByUsername.apply(userName);
          userNameFound = secondBest != null;
          String emailData = secondBest != null ? secondBest.getValue(UsersAndGroups.FIELD_EMAIL) : "";
          String[] emails = Mail.convertToAddressArray(emailData);
          if (userNameFound && emails.length == 0)
          {
            userWithSameEmail = secondBest;
            userWithoutEmailMatchedByName = true;
          }
		}

		if ( userWithSameEmail != null &&  userWithSameEmail.isActive() )
		{ //userWithEmail found and it is active!!!
		  //userWithEmail already exists:
		  ds.userAccount = userWithSameEmail;
		  // Loads the user's tblUser row only to read the custom column below; the result of
		  // next() is not checked.
		  rs = stUp.executeQuery("SELECT * FROM tblUser WHERE UserUUID = " + ds.userAccount.getID().toSQLString() );
		  rs.next(); //sehr vorsichtig. Das muss erhalten bleiben.

		  // The SLA reference is the user's location id for setting 1 and the user's group id for
		  // setting 2. It is used further down to choose a priority.
		  if ( ServerUtilities.sla_Einstellung == 1 )
		  { //MitVerKeyKonsequenz
			slaRefID = userWithSameEmail.getValue(HDUsersAndGroups.FIELD_LOCATION_ID);  //gebaeude
		  } else if ( ServerUtilities.sla_Einstellung == 2 )
		  {
			slaRefID = userWithSameEmail.getValue(HDUsersAndGroups.FIELD_GROUP_ID);  //benutzergruppe
		  }

		  // An account without a resource falls back to the default authorisation resource of the
		  // user's group, and the status follows: 100 with a resource, 0 without.
		  if ( ds.resourceID == 0 )
		  {
			int benutzergruppeId = userWithSameEmail.getValue(HDUsersAndGroups.FIELD_GROUP_ID);
			ds.resourceID = (ServerUtilities.getOpenOrderController().getCache(Usergroup.class).get(benutzergruppeId)).getDefaultAuthorisationResource();
            ds.status = (ds.resourceID > 0) ? 100: 0;
		  }

		  // "kennung" is taken from the tblUser column named by getFeldNamen only when the mail
		  // did not supply it.
		  if ( ds.data.get( "kennung" ) == null && ServerUtilities.getFeldNamen() != null )
		  { //kein Kennwort, evtl. im Attachement
			String str = rs.getString( ServerUtilities.getFeldNamen() );
			putIfNotNull(ds, "kennung", str);
		  } 

		  // Without a trigger or parameters, only a name-matched account without a mail address
		  // gets the sender address stored. Otherwise the mail's user fields are written to the
		  // account and the data map is refreshed from it.
		  if (trigger == null && !manipulation)
		  {
			if(userWithoutEmailMatchedByName)
			{
				final MutableUserData userData = new MutableUserData();
				userData.put( UsersAndGroups.FIELD_EMAIL, mailData[2]);
				UserManager.getInstance().updateUserData(ds.userAccount.getID(), userData);
					
			}
		  } else //Trigger: query pers. data and write actual data
		  {
			updateUserDataAndModel(ds.data, ds.userAccount.getID());

			ds.data.put("username", userWithSameEmail.getDisplayName());
		  }
		  try{rs.close();}catch(Throwable ex){}
		} else if ( "true".equals(ds.data.get("newuser")))  //new user
		{ //no user with this specific email found
		  // The active user count is read once per run and then counted up locally for each
		  // created user, so a batch cannot pass the license limit. A limit of -1 means unlimited.
		  if ( usersCount == -1 )
		  {
			usersCount = HdLicenseObserver.getCurrentActiveUserCount();
			if ( usersCount == -1 ) {
			  throw new IllegalStateException( "Error trying to count active users" );
			}
		  }
		  if ( HdLicenseObserver.getMaxUsers() > usersCount || HdLicenseObserver.getMaxUsers() == -1 )
		  { //there is still room for a new user
			// A deactivated account with this address gets no new account; the acknowledge text
			// notes it instead.
			if( userWithSameEmail != null) {
			  acknowledgeString = "E-Mail von einem deaktivierten Benutzer: "+mailData[2];
			} else {
			  usersCount++;

			  //check for "gebbezeichnung" data, "benutzergruppe"
			  int gebIDint = ServerUtilities.gebID_Standard;
			  // The group comes from a "benutzergruppe" value in the mail, looked up in lower
			  // case; an unknown or missing name gives group 0.
			  int bgrIDint = 0;
			  String bgrBez = (String)ds.data.get("benutzergruppe");
			  if ( bgrBez != null )
			  {
				int test = ServerUtilities.getOpenOrderController().getKey(bgrBez.toLowerCase(), Auftrag.Field.BENUTZERGRUPPE, true);
				bgrIDint = (test > -1)? test : 0;
			  }
			  // The location name comes from "gebbezeichnung" if given, otherwise from the sender
			  // address. It is only used when the account allows creating domains or the mail
			  // named a location.
			  String gebBez = ((ds.data.get( "gebbezeichnung" ) != null) ?
							   ds.data.get( "gebbezeichnung" ).toString() : mailData[2]);

			  if ( gebBez.length() > 0 && ( emailAccount.getCreateDomain() || ds.data.get( "gebbezeichnung" ) != null ) )
			  {
				// The location is written on a separate connection, so it is not part of the
				// per-mail transaction on con and is not undone by its rollback.
				Connection conGeb = ((ConnectionFactory) ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class)).getConnection();
				Statement stGeb= null;
				ResultSet rsGeb= null;
				//√ºbersicht, ob es dieses Geb√§ude schon gibt

				try 
				{
				  if ( gebBez.indexOf( '@' ) > -1 )  //nur Domain
					gebBez = gebBez.substring( gebBez.indexOf( '@' ) + 1 );

				  stGeb = conGeb.createStatement( ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE );
				  // An existing, non-deleted location with that name is reused; otherwise a row is
				  // inserted and last() positions the cursor on it so the generated GebID can be
				  // read.
				  rsGeb = stGeb.executeQuery( "SELECT * FROM tblGebaeude WHERE GebBezeichnung LIKE ('" + ServerUtilities.getSqlSyntaxString( gebBez ) + "') AND geloescht = 0" );
				  if ( !rsGeb.next() )
				  { //Need a new Gebaeude
					rsGeb.moveToInsertRow();
					rsGeb.updateString( "GebBezeichnung", gebBez );
					rsGeb.updateInt( "geloescht", 0 );
					rsGeb.insertRow();
					rsGeb.last();
					ServerUtilities.getOpenOrderController().getAttribute( Customer.class, rsGeb );
					ServerUtilities.conti.setChanged( 2, false );
				  }
				  gebIDint = rsGeb.getInt( "GebID" );
				  // Set even when an existing location was reused.
				  ds.newGeb = true;

				} catch ( Throwable gebEr )
				{
				 HDLogger.error( gebEr);
				} finally 
				{
				  try{rsGeb.close();}catch(Throwable ex){}
				  try{stGeb.close();}catch(Throwable ex){}
				  try{conGeb.close();}catch(Throwable ex){}
				}
			  }  //end Geb√§ude
			  // Splits the display name. "Doe, Jane" gives last name "Doe" and first name "Jane";
			  // "Jane Doe" gives first "Jane" and last "Doe". The dot rule applies only when an
			  // '@' follows the dot: "j.doe@x" gives "j" and "doe@x". In every other case the
			  // whole name, cut to 49 characters, becomes the last name.
			  emailName = emailName.trim();
			  String vorN = LEER_STRING ;
			  String nachN = null;
			  if( ds.data.get( "vorname" ) != null )
				vorN = ds.data.get( "vorname" ).toString() ;
			  if( ds.data.get( "nachname" ) != null )
				nachN = ds.data.get( "nachname" ).toString() ;
			  if ( nachN == null )
			  {
				if ( emailName.indexOf( ", " ) > 1 )
				{
					vorN = emailName.substring(emailName.indexOf(' ') + 1);
					nachN = emailName.substring(0, emailName.indexOf(','));
				}
				else if ( emailName.indexOf( ' ' ) > 1 )
				  {vorN = emailName.substring( 0, emailName.indexOf( ' ' ) );
				  nachN = emailName.substring( emailName.indexOf( ' ' ) + 1 );
				  } else if ( emailName.indexOf( '.' ) > 1 && emailName.indexOf( '.' ) < emailName.indexOf( '@' ) ) {
					vorN = emailName.substring( 0, emailName.indexOf( '.' ) );
					nachN = emailName.substring( emailName.indexOf( '.' ) +1 );
				  } else if ( emailName.length() < 49)
				  nachN = emailName;
				else nachN = emailName.substring( 0, 49 );

			  }
			  // Both name parts are cut to 49 characters, including values supplied by the mail.
			  if ( vorN.length() > 49 )
				vorN = vorN.substring( 0, 49 );
			  if ( nachN.length() > 49 )
				nachN = nachN.substring( 0, 49 );

			  final MutableUserData userData = new MutableUserData();
			  // Optional fields from the mail are only stored when non-empty; null or empty values
			  // leave the account defaults.
			  BiConsumer<UserField<String>, String> putIfNotEmpty = (field, value) -> {if(value != null && !value.isEmpty()) userData.put(field, value);};
			  userData.put( (UserField<String>) UsersAndGroups.FIELD_FIRSTNAME, vorN);
			  userData.put( (UserField<String>) UsersAndGroups.FIELD_LASTNAME, nachN);
			  userData.put( (UserField<String>) UsersAndGroups.FIELD_EMAIL, mailData[2]);
			  putIfNotEmpty.accept(HDUsersAndGroups.FIELD_TELEPHONE, (String)ds.data.get("telefon"));
			  putIfNotEmpty.accept(HDUsersAndGroups.FIELD_ROOM, (String)ds.data.get("zimmer"));
			  putIfNotEmpty.accept(HDUsersAndGroups.FIELD_COMPUTER_NAME, (String)ds.data.get("computername"));
			  putIfNotEmpty.accept(UsersAndGroups.getFieldByKey(HDUsersAndGroups.FIELD_DEPARTMENT), (String)ds.data.get("abteilung"));
			  putIfNotEmpty.accept(HDUsersAndGroups.FIELD_COST_CENTRE, (String)ds.data.get("kostenstelle"));
			  putIfNotEmpty.accept(UsersAndGroups.getFieldByKey(HDUsersAndGroups.FIELD_CUSTOM_1), (String)ds.data.get("benutzerfrei1"));
			  putIfNotEmpty.accept(UsersAndGroups.getFieldByKey(HDUsersAndGroups.FIELD_CUSTOM_2), (String)ds.data.get("benutzerfrei2"));
			  putIfNotEmpty.accept(UsersAndGroups.getFieldByKey(HDUsersAndGroups.FIELD_CUSTOM_3), (String)ds.data.get("benutzerfrei3"));
			  putIfNotEmpty.accept(UsersAndGroups.getFieldByKey(HDUsersAndGroups.FIELD_CUSTOM_4), (String)ds.data.get("benutzerfrei4"));
			  putIfNotEmpty.accept(UsersAndGroups.getFieldByKey(HDUsersAndGroups.FIELD_CUSTOM_5), (String)ds.data.get("benutzerfrei5"));
			  putIfNotEmpty.accept(UsersAndGroups.getFieldByKey(HDUsersAndGroups.FIELD_CUSTOM_6), (String)ds.data.get("benutzerfrei6"));
			  userData.put(HDUsersAndGroups.FIELD_LOCATION_ID, gebIDint);
			  userData.put(HDUsersAndGroups.FIELD_GROUP_ID, bgrIDint);
			  // "xx" is a placeholder language; updateModel turns it into the bundle's LOKALE
			  // value.
			  userData.put( HDUsersAndGroups.FIELD_LANGUAGE, "xx");

			  UserAccount userAccount = UserManager.getInstance().createUserAccount(UserAccountType.Standard, userData);
			  ds.userAccount = userAccount;
			  // With a status trigger, the data map is filled from the new account so the trigger
			  // and templates see its stored values.
			  if(trigger != null){
			    updateModel(getParamToFieldMap(), ds.data, userAccount);
			  }

			  // Used as the acknowledge text of the first step when nothing else set one.
			  newUserMessage = ServerUtilities.getLangMsgBundle( "NewUser", emailsLangRess, userAccount.getDisplayName());
			  // For SLA setting 1 the new location becomes the SLA reference; setting 2 gives no
			  // reference, since the new user's group comes from the mail or is 0.
			  if ( ServerUtilities.sla_Einstellung == 1 )
				slaRefID = gebIDint;
			  else if ( ServerUtilities.sla_Einstellung == 2 )
				slaRefID = -1;
			}
			ds.newUser = true;
		  }
		}  //neuer User

	  }  //all new Users exists or a new one is stored in the table
	  // The step author name is limited to 50 characters.
	  if(emailName != null && emailName.length() > 50)
		emailName = emailName.substring(0, 50);
	  // A new ticket from an unknown sender gets "Email: <address>" prefixed to its step text.
	  if ( ds.userAccount == null &&
		   (ds.aufid < 0) &&
		   acknowledgeString == null )
		acknowledgeString = "Email: " + mailData[2];

	  // Existing ticket. An aufid of exactly 0 falls through to the final else branch and causes
	  // an error reply.
	  if ( ds.aufid > 0)
	  {//already there!!! Vitualize data.
		
		// Checks the sender against the ticket's blacklist; an ERROR result adds the address under
		// "blacklist" for templates.
		ds.validity = BlackListHandler.mailRecieved(ds.aufid, mailData[2] );
		if ( ds.validity == BlackListHandler.BlackListResponseType.ERROR )
		{
		  ds.data.put( "blacklist", mailData[2] );
		}

		if ( ds.userAccount == null )
		  ds.userAccount = getUserByMailAddress( mailData[2] );
		if ( ds.userAccount != null )
		emailName = ds.userAccount.getDisplayName();
		// -1 means "not decided yet"; the bundle status below decides the final value.
		ds.status = -1;

	  // Loads the ticket row. The mail's priid is replaced by the ticket's unless the mail set it
	  // as a parameter (marker key "priidPARAMETER").
	  pr = con.prepareStatement( "SELECT BunID, PriID, ResID, KlaID, ItiID, UsrID, Betreff FROM tblAuftraege WHERE AufID = ?");
	  pr.setInt( 1 , ds.aufid );
	  rs = pr.executeQuery();
	  if ( rs.next() )
	  {
		int usrid = rs.getInt( "UsrID");
		ds.resourceID = rs.getInt("ResID");
		ds.bunid = rs.getInt( "BunID");
		ds.prioritaet = rs.getInt( "PriID" );
		if ( ds.data.get( "priidPARAMETER" ) == null )
		  ds.data.put( "priid", rs.getString( "PriID" ) );
		// Das Fach setzen
		String str = rs.getString("Betreff");
		// If "betreff" still holds the account default category, the ticket's category is used
		// instead. Otherwise the mail's category stays in the data while kategorie holds the
		// ticket's, and that difference triggers the Betreff update further down.
		if ( ds.kategorie.equals( ds.data.get( "betreff" ).toString() ) )
		{ //Kategorie ist die, die das feed hat
		  if ( str == null )
		  {
			ds.data.put( "betreff", LEER_STRING );
		  } else ds.data.put( "betreff", str );
		  ds.kategorie = ds.data.get( "betreff" ).toString();
		} else if ( str == null )  ds.kategorie = LEER_STRING;
		else ds.kategorie = str;

		str = ServerUtilities.getOpenOrderController().
		  getAttributName( Auftrag.Field.KLASSIFIZIERUNG, new Integer(rs.getInt("KlaID")), true );
		ds.data.put( "klassifizierung", ((str != null) ? str: LEER_STRING ) );

		str = ServerUtilities.getOpenOrderController().
		  getAttributName( Auftrag.Field.ITIL, new Integer(rs.getInt("ItiID")), true );
		ds.data.put( "itilbezeichnung", ((str != null) ? str: LEER_STRING ) );

		// The resource name in the data is switched to the ticket's resource when it differs from
		// the account default.
		if ( !resDefaultString.equals( ServerUtilities.getOpenOrderController().getAttributName( Auftrag.Field.RESOURCE,
														new Integer(ds.resourceID), true) ) )
		{
		  str = ServerUtilities.getOpenOrderController().
			getAttributName( Auftrag.Field.RESOURCE, new Integer( ds.resourceID ), true );
		  ds.data.put( "resbezeichnung", ((str != null) ? str: LEER_STRING ) );
		}

        try{rs.close();}catch(Throwable ex){}
        try{pr.close();}catch(Throwable ex){}
		//now the state of the current Bundle (Auftrag)
		stBun = con.createStatement( ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE );
		rsBun = stBun.executeQuery("SELECT * FROM tblBuendel WHERE BunID = " + ds.bunid );
		if ( rsBun.next() )
		{
			int status = rsBun.getInt("Status");
			AuftragsAttribut attr =  (AuftragsAttribut)ServerUtilities.getOpenOrderController().
			  getAttribute( Status.class, new Integer(status) );
			// The status name is only used in error replies.
			String statusName = attr != null? attr.getDisplayValue() : String.valueOf(status);
			ds.currentStatus = status;
		  

		  // With a status trigger, the bundle's current editor and BunFeld values are copied into
		  // the data (maxlen -2 only reads), the ticket owner's user data are refreshed, and the
		  // trigger runs. checkData then applies its changes, and the status is re-read from
		  // "current_status", which the trigger may have changed.
		  if(trigger != null){
			ds.data.put("current_status", String.valueOf(status));

			setParam( rsBun, "Bearbeiter", "letzterbearbeiter", ds.data, -2 );
			setParam( rsBun, "BunFeld1", null, ds.data, -2 );
			setParam( rsBun, "BunFeld2", null, ds.data, -2 );
			setParam( rsBun, "BunFeld3", null, ds.data, -2 );
			setParam( rsBun, "BunFeld4", null, ds.data, -2 );
			setParam( rsBun, "BunFeld5", null, ds.data, -2 );
			setParam( rsBun, "BunFeld6", null, ds.data, -2 );
			setParam( rsBun, "BunFeld7", null, ds.data, -2 );
			if ( stUp == null ) stUp = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE );
                        updateUserDataAndModel(ds.data, HDUsersAndGroups.getUserAccount(usrid).getID()); 

			ds.data.remove("newuser");
			checkResourceAccessible(ds);
			trigger.checkData( ds.data, true );

			manipulation = true;
			checkData(ds, false, str);
			try{status = Integer.parseInt( ds.data.get( "current_status" ).toString() );
			}catch ( Throwable excep ) {HDLogger.error( excep );}
		  }else if(manipulation){
			checkData(ds, false, str);
		  }
		  // Status 100 to 299 gets the incoming-mail status unless checkData already chose one.
		  // Status 0 to 99 is kept. Status 300 to 399 reopens the ticket, or the mail is refused.
		  // Any other value is refused with err4.
		  if ( status >= 100 && status < 300 )
		  {
			if ( ds.status == -1 )
			  ds.status = mailInStatus;
		  } else if ( status >= 0 && status < 100 )
		  {
			 ds.status = status;
		  } else if ( status >= 300 && status < 400 )
		  {
			// Reopening is allowed within reaktZeit_Standard days after BearbeitungsDatum and
			// never for statuses 360 to 369. With a limit of 5 days, a ticket last edited 2 days
			// ago reopens, while one edited 6 days ago gets err3.
			long bearbeiten = (rsBun.getTimestamp( "BearbeitungsDatum" )).getTime() ;
			try{ bearbeiten += ( (long) 24* 60 * 60 * 1000 * ServerUtilities.reaktZeit_Standard );}catch(Throwable ex){HDLogger.error(ex);}
			
			if( ((status/10) != 36 ) && (bearbeiten > System.currentTimeMillis() )) // not txsi selbst iniziert
			{ //was geschlossen...... //Action close is active or not reached
			  if ( stRea == null )
			  {
				stRea = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE );
				rsRea = stRea.executeQuery("SELECT * FROM tblRealisierung WHERE 1=0");
			  }
			  // Logs a step of type -2 and marks the deadline to be set again.
			  ServerUtilities.addRealisierung(null,  rsRea, ds.bunid, ds.aufid, -2, zeitpunkt,
											  ServerUtilities.NULL_AS_USER_ID, "HelpDesk", null, null, null, null, 0, null, 0, null);

			  ds.status = mailInStatus;
			  ds.deadlineSetzen = true;
			} else
			{
			  ds.data.put( "aufid", String.valueOf( ds.aufid ) );
			  messageString = ServerUtilities.getLangMsgBundle("err3", emailsLangRess, idsString ) + "\n" + mailData[1] + " Status: " + statusName;
			  einFehler = true;
			}
		  } else
		  {
			ds.data.put( "aufid", String.valueOf( ds.aufid ) );
			messageString = ServerUtilities.getLangMsgBundle( "err4", emailsLangRess, idsString ) + "\n" + mailData[1] + " Status: " + statusName;
			einFehler = true;
		  }
		  if ( !einFehler )
		  {
			// An attachment with delivery status information on a ticket with a resource sets
			// status 109.
			ds.attachments = attachmentFiles.size() > 0 ;

			for ( AttachedFile anl: attachmentFiles )
			{
			  if ( anl.isDeliveryStatusPart() && ds.resourceID > 0 )
			  {
				ds.status = 109;
			  }
			}

			// Updates the existing bundle row and closes the result set.
			writeToBuendel( rsBun, ds, received);
		  }
		} else //ticket does not exist
		{
		  ds.data.put( "aufid", LEER_STRING );
		  messageString = ServerUtilities.getLangMsgBundle( "err1", emailsLangRess, idsString ) + "\n" + mailData[1];
		  einFehler = true;
		}
	  	} else 
          {
            // No ticket row exists for the id.
            messageString = ServerUtilities.getLangMsgBundle( "err1", emailsLangRess, idsString ) + "\n" + mailData[1];
            einFehler = true;
          }
		try{rs.close();}catch(Throwable ex){}
	  } else if ( ds.aufid < 0 )    //neue Aufgabe mit diesem Betreff
	  {
		// For new tickets, checkData applies parameter values with newOrder true, so an empty
		// resource name removes the resource.
		if ( manipulation )
		{
		  checkData(ds, true, resDefaultString);
		}
		if ( acknowledgeString == null )
		  acknowledgeString = newUserMessage;
		//fehlendes Bundle erzeugen
		if ( rsBun == null ) //Statement noch nicht da
		{
		  stBun = con.createStatement( ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE );
		  rsBun = stBun.executeQuery("SELECT * FROM tblBuendel WHERE 1 = 0");
		}
		ds.attachments = attachmentFiles.size()> 0 ;
		// Inserts the bundle and sets ds.aufid and ds.bunid to the generated id.
		writeToBuendel(rsBun,ds,received);
		// Only tickets with a resource and a status of at least 100 are registered for loop
		// detection.
		if ( ds.resourceID > 0 && ds.status >= 100 )
		{
		  mailCombiner.noticeNewTicket(mailData[1], emailAccount, mailData[2], received.getTime(), new Integer(ds.aufid));

		}

		// Listeners are notified before con.commit below runs.
		TicketDataChangeListener.sendTicketsAdded(Arrays.asList(new Integer[] {ds.aufid}));
		TicketDataChangeListener.sendTicketsChanged(Arrays.asList(new Integer[] {ds.aufid}));

		if ( ds.userAccount != null )
		  emailName = ds.userAccount.getDisplayName();
	  } else  //later improvement
	  {
		messageString = ServerUtilities.getLangMsgBundle( "err0", emailsLangRess, idsString );
		einFehler = true;
	  }
      // Success path: writes the step and the ticket row for a new ticket, or a step for an
      // existing ticket, then commits.
      if ( !einFehler )
	  {
		if ( stUp == null )
		{
		  stUp = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE );
		}
		if ( ds.neuesBundle )
		{ //neues Bundle
		  if ( stRea == null )
		  {
			stRea = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE );
			rsRea = stRea.executeQuery("SELECT * FROM tblRealisierung WHERE 1=0");
		  }
		  // The first step has type 4. It carries sender, recipients, the ticket id as attachment
		  // reference when there are attachments, and the acknowledge text plus subject. Its id
		  // becomes AnfReaID.
		  reaID = String.valueOf( ServerUtilities.addRealisierung(null,  rsRea, ds.bunid, ds.aufid, 4, received,
																  Integer.valueOf(HDUsersAndGroups.getUserID(ds.userAccount)), emailName ,
																  mailData[2], ds.data.get("e-mail empfaenger" ),
																  ds.data.get("e-mail cc" ), null,
																  ((attachmentFiles.size() > 0) ? ds.aufid : 0), null, 0,
																  ((acknowledgeString != null) ? ( acknowledgeString + ' ' +
																	ds.data.get( "derbetreff" )) :
																   ds.data.get( "derbetreff" )) ) );
		  rs = stUp.executeQuery("SELECT * FROM tblAuftraege WHERE 1 = 0");
		  rs.moveToInsertRow();
		  int userID = HDUsersAndGroups.getUserID(ds.userAccount);
		  // A user id of -1 is stored as NULL.
		  if ( userID != -1 )
			rs.updateInt( "UsrID", userID );
		  else
			rs.updateObject( "UsrID", null );
		  rs.updateInt( "ResID", ds.resourceID );


		  // The SLA priority only replaces the priority while it is still the account default, and
		  // only when the lookup returns a positive value.
		  if ( slaRefID > -1 && ds.prioritaet == defaultPrio )
		  {  //solange Standard-Prio noch nicht geaendert.
		  int val = ServerUtilities.getOpenOrderController().checkForSlaPrio(
			(ServerUtilities.sla_Einstellung == 2), slaRefID );
		  if ( val > 0 )
			ds.prioritaet = val;

		}

		// The deadline parsed by checkData is written first; a "deadlinezeit" value that
		// getDateFromString can parse overwrites it below.
		if(ds.deadline != null) rs.updateTimestamp( "DeadlineZeit", ds.deadline);
		rs.updateInt( "PriID", ds.prioritaet);
		rs.updateInt( "BunID", ds.bunid);
		rs.updateInt( "AufID", ds.aufid);

		rs.updateInt( "AnfReaID", Integer.parseInt( reaID ) );

		// Blacklisting runs before the body is stored, and it may remove the placeholder bounce
		// attachment from the list.
		blackListCheck(attachmentFiles, ds);

        if ( mailData[0] != null && mailData[0].length() != 0 )
        {
          // HTML bodies are compacted, and the extensions' rewritten text is stored. For text
          // bodies the extensions run with the server URL, but their result is discarded and the
          // original body is stored.
          if ( mailTyp == HTML_MAIL )
          {
            String auftragsText = HtmlConverter.getCompactHtmlText( mailData[0], null, IGNORE_MAP);
            auftragsText = executeAttachmentExtension(ds.aufid, Integer.parseInt(reaID), auftragsText, attachmentFiles, null, con, true);
            rs.updateString("Auftrag", auftragsText);
          } else
          {
          	executeAttachmentExtension(ds.aufid, Integer.parseInt(reaID), mailData[0], attachmentFiles, SERVER_URL.get(), con, true);
			rs.updateString("Auftrag", mailData[0]);
          }
        } else
        {
          // no body text: the subject is used as ticket text
          String auftragsText = LEER_STRING;
          executeAttachmentExtension(ds.aufid, Integer.parseInt(reaID), auftragsText, attachmentFiles, null, con, true);
          writeParam(rs, "Auftrag", ds.data.get( "derbetreff" ), -1);
          mailTyp = TEXT_MAIL;
        }
	rs.updateInt("ishtml", mailTyp);
	// writeParam skips null or empty values, cuts to the given length and replaces control
	// characters.
	writeParam(rs, "spezFeld" , ds.data.get( "kennung" ), 255 );
	writeParam(rs, "Betreff", ds.data.get( "betreff" ), 150);
	if ( ds.data.get( "klassifizierung" ) != null )
	{
	  String str = (ds.data.get( "klassifizierung" )).toString();
	  // Classification and ITIL names are looked up in lower case, and unknown names leave the
	  // column unset. Without an ITIL name, the standard ITIL id is used.
	  ds.klaID = ServerUtilities.getOpenOrderController().getKey(str.toLowerCase(), Auftrag.Field.KLASSIFIZIERUNG, true );
	  if ( ds.klaID > -1 )
            rs.updateInt( "KlaID", ds.klaID );
        }
        if ( ds.data.get( "itilbezeichnung" ) != null )
	  {
		String str = (ds.data.get( "itilbezeichnung" )).toString();
		ds.itiID = ServerUtilities.getOpenOrderController().getKey(str.toLowerCase(), Auftrag.Field.ITIL, true );
		if ( ds.itiID > -1 )
		  rs.updateInt( "ItiID", ds.itiID );
	  } else rs.updateInt( "ItiID", ServerUtilities.itiID_Standard );
	  writeParam(rs, "DerBetreff", ds.data.get( "derbetreff" ), 255);
	  // The "er_" prefix plus the account name marks the receiving mail account.
	  rs.updateString( "EmailEingang", "er_" + emailAccount.getAccount() );
	  rs.updateInt("Master", 1);
	  if ( ds.data.get( "deadlinezeit" ) != null )
	  {
		Timestamp date = ServerUtilities.getDateFromString( ds.data.get( "deadlinezeit" ).toString());
		if ( date != null )
		{
		  rs.updateTimestamp( "DeadlineZeit", date );
		}
	  }
	  rs.insertRow();
	  try{rs.close();}catch(Throwable ex){}

	  // A ticket with a status above 0 gets a type 5 step and a deadline computed from its
	  // resource and priority.
	  if ( ds.status > 0 )
	  {
		ServerUtilities.addRealisierung(null,  rsRea, ds.bunid, ds.aufid, 5, zeitpunkt, ServerUtilities.NULL_AS_USER_ID, "HelpDesk",
										null, null, null, null, 0, null, 0, null);
		ServerUtilities.setDeadline( con, String.valueOf( ds.resourceID ), String.valueOf( ds.aufid ),
									 String.valueOf( ds.aufid ), String.valueOf( ds.prioritaet ),
									 ServerUtilities.now(), true );
	  }
		// A status of 300 or higher also adds a type 2 step.
		if ( ds.status >= 300 )
		{
		  ServerUtilities.addRealisierung(null,  rsRea, ds.bunid, ds.aufid, 2, zeitpunkt, ServerUtilities.NULL_AS_USER_ID,
										  "HelpDesk", null, null, null, null, 0, null, 0, null);

		}
	  } else //neue Realisierung
	  {
		if ( stRea == null )
		{
		  stRea = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE );
		  rsRea = stRea.executeQuery("SELECT * FROM tblRealisierung WHERE 1=0");
		}
   	        
		// Applies parameter or trigger changes to an existing ticket. If resource or priority
		// differ from the values saved by checkData and a resource is set, the ticket is updated.
		// A status below 100 is then raised to 100 with a type 5 step. Errors here are only logged
		// and the mail is still added.
		if ( manipulation )
		{
	Statement stExec =null;
          PreparedStatement pstExec =null;
		  try{
			if ( ( ds.resourceID != ds.resTest  || ds.prioritaet != ds.prioritaetTest  ) &&
				 ds.resourceID > 0 )
			{
			  ds.controllerFlag = 2;                    
						  stExec = con.createStatement();
			  stExec.execute("Update tblAuftraege Set PriID = " + ds.prioritaet + ", ResID = " + ds.resourceID +
							 " Where AufID = " + ds.bunid );
			  if ( ds.currentStatus < 100 )
			  {                        // implicit set state to 'new'
				stExec.execute("Update tblBuendel Set Status = 100 Where BunID = " + ds.bunid );
				ServerUtilities.addRealisierung(null,  rsRea, ds.bunid, ds.aufid, 5, zeitpunkt, ServerUtilities.NULL_AS_USER_ID,
												"HelpDesk", null, null, null, null, 0, null, 0, null);
				ServerUtilities.conti.changeInRequest( ds.bunid, 100, -1, -1, -1 );

			  }
			}
			// A category different from the ticket's, set by a parameter or trigger, is written
			// back to tblAuftraege.
			if ( !ds.kategorie.equals( ds.data.get( "betreff" ) ) )
			{
			  ds.controllerFlag = 2;                    
						  pstExec = con.prepareStatement(
				"UPDATE tblAuftraege SET Betreff = ? WHERE AufID = " + ds.aufid );
			  pstExec.setString( 1 , ds.data.get( "betreff" ).toString() );
			  pstExec.execute();
			}
		  }catch(Throwable exec)
          {
            HDLogger.error(exec);
          }  finally 
          {
            if ( stExec != null) try{stExec.close();}catch(Throwable ex){}
	    if ( pstExec != null) try{pstExec.close();}catch(Throwable ex){}              
          }
		}
		blackListCheck(attachmentFiles, ds);
		// For HTML mails with attachments, the step is stored first with the compact text, because
		// the extensions need its id. Their rewritten text is written to the step only if it
		// differs.
		if ( mailTyp == HTML_MAIL && attachmentFiles.size() > 0 )
		{
		  String auftragsText = HtmlConverter.getCompactHtmlText( mailData[0], null, IGNORE_MAP);
		  reaID = String.valueOf( ServerUtilities.addRealisierung(
			null,  rsRea, ds.bunid, ds.aufid, -9, received,
			Integer.valueOf(HDUsersAndGroups.getUserID(ds.userAccount)), emailName , mailData[2],
			ds.data.get("e-mail empfaenger" ), ds.data.get("e-mail cc" ),
			null, ds.aufid, auftragsText, 1, ( ( acknowledgeString != null)?
											   ( acknowledgeString + ' ' +
												 ds.data.get( "derbetreff" ) ) :
											   ds.data.get( "derbetreff" ) ) ) );

		  String neuerAuftragsText =  executeAttachmentExtension(ds.aufid, Integer.parseInt(reaID), auftragsText, attachmentFiles, null, con, false);

		  updateAuftragsTextIfChanged(con, reaID, auftragsText,
									  neuerAuftragsText);
		} else
		{
		  // Otherwise the step is stored with the final text. For attachments the extensions still
		  // run, but their returned text is not saved.
		  String auftragsText = ( mailTyp == HTML_MAIL )?
			HtmlConverter.getCompactHtmlText( mailData[0], null, IGNORE_MAP) : mailData[0];
		  reaID = String.valueOf( ServerUtilities.addRealisierung(
			null,  rsRea, ds.bunid, ds.aufid, -9, received,
			Integer.valueOf(HDUsersAndGroups.getUserID(ds.userAccount)), emailName , mailData[2],
			ds.data.get("e-mail empfaenger" ), ds.data.get("e-mail cc" ), null,
			((attachmentFiles.size() > 0) ? ds.aufid : 0), auftragsText,
			mailTyp, ( ( acknowledgeString != null) ?
					   ( acknowledgeString + ' ' + ds.data.get( "derbetreff" ) ) :
					   ds.data.get( "derbetreff" ) ) ) );

		  if ( attachmentFiles.size() > 0 )
		  {
                    executeAttachmentExtension(ds.aufid, Integer.parseInt( reaID ), auftragsText, attachmentFiles, SERVER_URL.get(), con, false);
		  }
		}
		if ( ds.status >= 300 )
		{
		  ServerUtilities.addRealisierung(null,  rsRea, ds.bunid, ds.aufid, 2, zeitpunkt, ServerUtilities.NULL_AS_USER_ID,
										  "HelpDesk", null, null, null, null, 0, null, 0, null);
		}

	  }
		// One commit per mail makes ticket rows, steps and user updates on con visible together.
		con.commit();
      } else
	  {
		// On a refused mail, the attachment files already extracted are deleted, and all work on
		// con for this mail is rolled back.
		for(AttachedFile attachment: attachmentFiles)
		{
		  try
		  {
			attachment.getFile().delete();
		  }catch(Exception ex) {HDLogger.error(ex);}
		}
		con.rollback();
	  }
	  }catch ( Throwable mex)
	  {
	  ServerUtilities.systemOut( "Emailreader Error:", mex,
		"Fehler beim einlesen einer Email", LogManager.getLogger("Mail") );
	  // The exception message becomes the error reply text.
	  messageString = mex.getMessage();
	  // With a closed connection the DELETED flag is cleared so the message stays on the server,
	  // and true ends the run.
	  if( con.isClosed() )
	  {
		serverMsg.setFlags( new Flags( Flags.Flag.DELETED ), false ); //reinstate
		return true;	
	  }
	  try{con.rollback();}catch(Throwable ex){}

	  try //ein Fehler bei der Mail fuehrt zur Weitersortierung in ein Extraverzeichnis:
	  {
		// The failing message is copied into "HD Error Messages" next to the current folder.
		// Errors, for example on a store without folders, are only logged.
		Folder errorFolder = folder.getParent().getFolder( "HD Error Messages" );

		if ( !errorFolder.exists() )
		  errorFolder.create( Folder.HOLDS_MESSAGES );
                                       //und weiter mit der naechsten

		Message[] msgstoCpopy = new Message[1];
		msgstoCpopy[0] = msg;

		folder.copyMessages(msgstoCpopy, errorFolder );
	  } catch ( Throwable errx)
	  {
		HDLogger.error( errx);
	  }
	  einFehler = true;
	  inCatch = true;
	  }// end catch mex

	  if ( einFehler )
	  { //send error Message to sender
		if ( !inCatch )
		{
		HDLogger.warn( "Emailreader: " + messageString );
		} else
		{
		HDLogger.error( "Emailreader: " + messageString );
		}

		// The error reply goes back to the sender unless replies are suppressed or the sender is
		// unknown.
		if ( mailData[2] != null && mailData[2].length() > 0 &&
			 ds.validity != BlackListHandler.BlackListResponseType.SUPPRESS_ANSWER )
		{
		ds.data.put( "the message", messageString + "\n\nFrom: " +
			   mailData[2] + "\nTo: " + emailAccount.getAccount() );
		ds.data.put( "e-mail empfaenger", ds.data.get( "sender" ) );
		// The account's own sender is used when putAbsenderFrom accepts it. Otherwise the global
		// sender is used; when that is empty, no reply is sent.
		if ( !AutoMail.putAbsenderFrom(ds.data, emailAccount.getFrom(), emailAccount.getFromName()) )
		{
		  String str = MAIL_FROM.get();
		  if ( str.length() > 0 )
		  {
		ds.data.put( "name absender", "HelpDesk" );
		ds.data.put( "e-mail absender", str );
			Mail.send( ds.data, DefaultMailTemplates.ERROR, null );
		  }
		} else
		{
		  Mail.send( ds.data, DefaultMailTemplates.ERROR, null );
		}
		}
	  } else
	  {
		// Successful mails are handed on once per bundle: if a DataSheet for the same bundle is
		// already in vecData, this one is not added.
		int position = -1;
		for ( int i = 0; i < vecData.size(); i++ )
		{
		  if ( vecData.get( i ).bunid == ds.bunid )
		  {
		position = i;
		  }
		}
		if ( position == -1 )
		  vecData.addElement( ds );
	  }

	  } else //test mailTyp
	  { // kein Text und kein Html????
	  HDLogger.warn( "Emailreader: Message: \"" + msg.getSubject() + 
			     "\" contained bad attachments and has been deleted!" );
	  }
	  

	  // Every mail that reaches this point, including refused and failed ones, is flagged deleted
	  // unless debug mode is on.
	  if ( !DEBUG_READALL_NODELETE )
	  {
		serverMsg.setFlags( new Flags( Flags.Flag.DELETED ), true );
	  }
	  // The DataSheet in vecData shares this map, so its consumers see an empty body.
	  ds.data.put( "auftrag", LEER_STRING );
	} finally 
    {
         try{ rs.close();}catch(Throwable ex){}
         try{rsRea.close();}catch(Throwable ex){}
         try{stRea.close();}catch(Throwable ex){}
         try{stBun.close();}catch(Throwable ex){}
         try{stUp.close();}catch(Throwable ex){}
         try{pr.close();}catch(Throwable ex){}
    }
    
    return false;
    }

  /**
   * The equality search can return accounts whose mail field holds several addresses, so each
   * account's address list is checked again, ignoring case. An active account beats an inactive
   * one, and among equals the one with fewer addresses wins. For two active matches with 3 and 1
   * addresses, the one with 1 is returned. On a tie the first match is kept. Returns null for a
   * null or empty address or when nothing matches.
   */
  private UserAccount getUserByMailAddress(String email)
  {
    if(email == null || email.length() == 0) return null;

    final UserManager userManager = UserManager.getInstance();

    SearchCondition condition = new SearchCondition(UsersAndGroups.FIELD_EMAIL.getKey(), SearchCondition.SearchTermOperator.Equals, email);

    SearchResult<GUID> searchResult = userManager.search("",
	                                                 Arrays.asList(new SearchExpression[]{condition}),
	                                                 Collections.emptyList(),
	                                                 Integer.MAX_VALUE,
	                                                 null);

    List<UserAccount> matchedAccounts = searchResult.getEntries().stream().map(entry -> userManager.getUserAccount(entry.getId()))
            .filter(Objects::nonNull).collect(Collectors.toList());

    UserAccount bestMatch = null;
    int bestMatchEmailCount = 0;

    for(UserAccount account : matchedAccounts)
    {
      String value = account.getValue(UsersAndGroups.FIELD_EMAIL);
      String[] addresses = Mail.convertToAddressArray(value);
      for (String address : addresses)
      {
	if(email.equalsIgnoreCase(address))
	{
	  if((bestMatch == null) ||
	     (!bestMatch.isActive() && account.isActive())||
	     (bestMatch.isActive() == account.isActive() && bestMatchEmailCount > addresses.length))
	  {
	    bestMatch = account;
	    bestMatchEmailCount = addresses.length;
	  }
	  // finish search for the current user
	  break;
	}
      }
    }

    return bestMatch;
  }

  /**
   * Writes only the fields the mail supplied, skips the update when none were given, and then
   * refreshes the whole data map from the stored account.
   */
  private void updateUserDataAndModel(Hashtable<String,String> data, GUID userID){
    final Map<String, UserField<String>> paramToFieldMap = getParamToFieldMap();
    MutableUserData userData = new MutableUserData();

    for(String paramName : paramToFieldMap.keySet()) {
      String value = data.get(paramName);
      if(value != null){
        UserField<String> field = paramToFieldMap.get(paramName);
        userData.put(field, value);
      }
    }

    if(!userData.isEmpty()) {
      UserManager.getInstance().updateUserData(userID, userData);
    }

    final UserAccount userAccount = UserManager.getInstance().getUserAccount(userID);
    updateModel(paramToFieldMap, data, userAccount);
  }

  /**
   * Maps mail parameter names to user fields. Both the user update and the model refresh use it,
   * so the same names are read and written.
   */
  private Map<String, UserField<String>> getParamToFieldMap(){
    final Map<String, UserField<String>> map = new HashMap<>();
    map.put("nachname", UsersAndGroups.FIELD_LASTNAME);
    map.put("vorname", UsersAndGroups.FIELD_FIRSTNAME);
    map.put("telefon", HDUsersAndGroups.FIELD_TELEPHONE);
    map.put("useremail", UsersAndGroups.FIELD_EMAIL);
    map.put("zimmer", HDUsersAndGroups.FIELD_ROOM);
    map.put("computername", HDUsersAndGroups.FIELD_COMPUTER_NAME);
    map.put("abteilung", UsersAndGroups.getFieldByKey(HDUsersAndGroups.FIELD_DEPARTMENT));
    map.put("kostenstelle", HDUsersAndGroups.FIELD_COST_CENTRE);
    map.put("benutzerfrei1", UsersAndGroups.getFieldByKey(HDUsersAndGroups.FIELD_CUSTOM_1));
    map.put("benutzerfrei2", UsersAndGroups.getFieldByKey(HDUsersAndGroups.FIELD_CUSTOM_2));
    map.put("benutzerfrei3", UsersAndGroups.getFieldByKey(HDUsersAndGroups.FIELD_CUSTOM_3));
    map.put("benutzerfrei4", UsersAndGroups.getFieldByKey(HDUsersAndGroups.FIELD_CUSTOM_4));
    map.put("benutzerfrei5", UsersAndGroups.getFieldByKey(HDUsersAndGroups.FIELD_CUSTOM_5));
    map.put("benutzerfrei6", UsersAndGroups.getFieldByKey(HDUsersAndGroups.FIELD_CUSTOM_6));
    return map;
  }

  /**
   * Puts every mapped field into the model, using an empty string for missing values, so templates
   * never see a stale value. It also adds the display name, the locale ("xx" is replaced by the
   * bundle's LOKALE), and the names of location and group.
   */
  private void updateModel(Map<String, UserField<String>> paramToFieldMap, Hashtable<String,String> model, UserAccount userAccount){
    BiConsumer<String, UserField<String>> updateModel = (paramName, field) -> {
      String value = userAccount.getValue(field);
      model.put(paramName, (value == null) ? "" : value);
    };
    paramToFieldMap.entrySet().forEach(e -> updateModel.accept(e.getKey(), e.getValue()));

    model.put("username", userAccount.getDisplayName());
    
    String test = userAccount.getValue(HDUsersAndGroups.FIELD_LANGUAGE);
    if( "xx".equals(test))
      test = emailsLangRess.getString( "LOKALE" );
    if( test == null )
      test = "";
    model.put("locale", test);
    
    //replace "gebaeude" with its text
    final Integer gebID = userAccount.getValue(HDUsersAndGroups.FIELD_LOCATION_ID);
    test = ServerUtilities.getOpenOrderController().getAttributName(
      Auftrag.Field.ORT, gebID, true );
    model.put("gebbezeichnung", test != null ? test : "");

  
    //"benutzergruppe"
    final Integer groupID = userAccount.getValue(HDUsersAndGroups.FIELD_GROUP_ID);
    test = ServerUtilities.getOpenOrderController().getAttributName(
      Auftrag.Field.BENUTZERGRUPPE, groupID, true );
    model.put("benutzergruppe", test != null ? test : "");
  }

  
  /**
   * Rewrites the step text only when the extensions changed it. reaID is the numeric id returned
   * by addRealisierung, and errors are only logged.
   */
  private void updateAuftragsTextIfChanged(Connection con,
											 String reaID,
											 String auftragsText,
											 String neuerAuftragsText)
	{
	  if(!auftragsText.equals(neuerAuftragsText))
	  {
          PreparedStatement pstExec =null;            
		  try{
                    pstExec = con.prepareStatement(
			"UPDATE tblRealisierung SET was = ?" + " WHERE ReaID = " + reaID);

			pstExec.setString(1, neuerAuftragsText);
			pstExec.execute();
          }catch(Throwable exec){
	      HDLogger.error(exec);
	  } finally 
	  {
            if (pstExec != null ) try{pstExec.close();}catch(Throwable ex){}            
	  }
		  
	  }
	}

    /**
     * For non-POP3 folders, the current message is copied into "HD Error Messages", flagged
     * deleted and expunged. For POP3 it is written as a ".mim" file named by the current
     * milliseconds into the attachment directory's error folder. Errors are logged only.
     */
    private void removeCurrentMessage(Folder folder, EmailProtocol protocol)
    {
      if(protocol != EmailProtocol.POP3)
      {
          try //ein Fehler bei der Mail fuehrt zur Weitersortierung in ein Extraverzeichnis:
          {
            Folder errorFolder = folder.getParent().getFolder( "HD Error Messages" );

            if ( !errorFolder.exists() )
                errorFolder.create( Folder.HOLDS_MESSAGES );
                                        //und weiter mit der naechsten

            Message[] msgstoCpopy = new Message[1];
            msgstoCpopy[0] = currentMessage;
            folder.copyMessages(msgstoCpopy, errorFolder);
            currentMessage.setFlags(new Flags(Flags.Flag.DELETED), true);
            folder.expunge();
          } catch ( Throwable errx)
          {
              HDLogger.error( errx);
          }
      } else
      {
        final PersistenceEntry errorMails = AppDataLocation.getAttachmentDirectory().resolve(ERROR_MAILS);
        final PersistenceEntry file = errorMails.resolve(""+System.currentTimeMillis()+".mim");
        try
        {
          mailFileMethods.writePartToFile(file, currentMessage, false, possibleIdString, idsString[0]);
        } catch (Throwable ex)
        {
          try
          {HDLogger.error("Emailreader: : Message: \"" + currentMessage.getSubject() + "\" failed to save in " + ERROR_MAILS);}    
          catch(Exception logEx){HDLogger.error(ex);}
        }
      }
    }
    
  /**
   * Returns [address, name], with either element null when not found. '"Name" <a@b>' gives ["a@b",
   * "Name"], '<a@b>' gives ["a@b", "a"], and a bare 'a@b' gives ["a@b", "a"]. Lines with quotes
   * but no angle brackets are skipped. When several header lines match, the last one wins.
   */
  private static String[] getAddressFromHeader(Message msg, String headerName) throws MessagingException
  {
    String[] headerArray = msg.getHeader(headerName);
    String[] retVal = new String[]{null,null};
    if(headerArray == null) {
	HDLogger.debug("No result for: getHeader(\"" + headerName + "\")" );
    } else {
        HDLogger.debug("Header \"" + headerName + "\" lines: " + headerArray.length);
        for(int i=0; i < headerArray.length; i++){
            String headerLine = headerArray[i];
            HDLogger.debug((i+1) +". Header: -" + headerLine + "-");          
	  if(headerLine.indexOf( '<' ) > -1 && headerLine.indexOf( '>' ) > headerLine.indexOf( '<' ) ) {
		retVal[0] = headerLine.substring(headerLine.indexOf('<') + 1, headerLine.indexOf('>'));
		int perso = headerLine.indexOf( '\"' );
		// The closing quote is searched from perso + 2, so an empty name ("") does not count as a
		// name.
		if ( perso > -1 && headerLine.indexOf( '\"', perso + 2 ) > -1 ) {
		retVal[1] = headerLine.substring( perso + 1, headerLine.indexOf( '\"', perso + 2 ) );
		} else if ( retVal[ 0 ].indexOf( '@' ) > -1) {
		retVal[ 1 ] = retVal[0].substring(0, retVal[0].indexOf( '@' ) );
		} else retVal[ 1 ] = retVal[ 0 ];
		} else if(headerLine.indexOf( '\"' ) == -1 && headerLine.indexOf( '@' ) > -1) {
   		retVal[ 0 ] = headerLine.trim();
		if ( retVal[ 0 ].indexOf( '@' ) > -1) {
		retVal[ 1 ] = retVal[0].substring(0, retVal[0].indexOf( '@' ) );
		} else retVal[ 1 ] = retVal[ 0 ];
		}
	}
    }
    return retVal;
  }// End getAddressFromHeader()

    /**
     * With maxlen -2 the method only reads: a missing data value is filled from the column, or
     * with an empty string. With a larger maxlen, an existing data value is written to the column
     * through writeParam. Returns true only when it wrote a value.
     */
    private static boolean setParam( final ResultSet rs, final String colName, String paramName, Hashtable<String, String> data, final int maxlen ) throws SQLException
    {
	if(paramName == null){
	  paramName = FIELD_TO_ALIAS_NAMES.get(colName);
	}
	if (maxlen > -2 && data.get( paramName ) != null )
	{  //mail über Mail Programm gesendet.
	  writeParam(rs, colName, data.get( paramName ).toString(), maxlen );
	  return true;
	} else if ( data.get( paramName ) == null ) //vorher aus Kiste geholt
	{
	  String val = rs.getString( colName );
	  if ( val == null ) data.put( paramName, LEER_STRING );
	  else data.put( paramName, val );
	}
	return false;
    }

    /**
     * checks if individual data have been set and overwrite data from the web interface.
     */
  private void checkData( final DataSheet ds, boolean newOrder, final String resString)
    {
	if ( !newOrder )
	{
	  ds.resTest = ds.resourceID;
	  ds.statusTest = ds.status;
	  ds.prioritaetTest = ds.prioritaet;
	}

	if ( ds.data.get( "deadlinezeit" ) != null )
	{
          DateFormat df = DateFormat.getDateTimeInstance();
          try
            {
              Date dt = df.parse( (ds.data.get( "deadlinezeit" )).toString() );
              ds.deadline = new Timestamp( dt.getTime() );
            }
          catch ( Exception ex )
		{
		  HDLogger.debug("Format für Deadline: "+df.format( new Date()));
		}
        }

	int wert;
	String str;

	// "resbezeichnungstart" is matched through getMatchingResource. Otherwise a resource name that
	// differs from resString is looked up exactly; an empty name removes resource and status only
	// for new tickets.
	if ( ds.data.get( "resbezeichnungstart" ) != null )
	{
	  str = ds.data.get( "resbezeichnungstart" ).toLowerCase();
	  wert = ServerUtilities.getOpenOrderController().getMatchingResource( str );
	  if ( wert > -1 )
        {
          ds.resourceID = wert;
        }
	} else if ( !resString.equals( ds.data.get( "resbezeichnung" ) ) )
	{
	  str = ds.data.get( "resbezeichnung" );
	  if ( str == null || str.length() == 0 )
	  { // Ressource mittels E-Mail aufheben
	    if ( newOrder )
	    {
          ds.resourceID = 0;
          ds.status = 0;
          str = LEER_STRING ;
	    }
	  } else
	  {
	    wert = ServerUtilities.getOpenOrderController() .getKey(str.toLowerCase(), Auftrag.Field.RESOURCE, true );
	    if ( wert > -1 )
              ds.resourceID = wert;
	  }
	}
	// Status values are applied only when a resource is set. A name is looked up first, then a
	// numeric "status" value checked with checkKey; unknown values leave the status unchanged.
	if ( ds.resourceID > 0 )  //Status: nur bearbeiten, wenn es eine Ressource gibt.
	{
	  str = ds.data.get( "statusbezeichnung" );
	  if ( str != null )
	  {
	    wert = ServerUtilities.getOpenOrderController().getKey(str.toLowerCase(), Auftrag.Field.STATUS, true );
	    if ( wert > -1 )
              ds.status = wert;
	  } else
	  {
	    str = ds.data.get( "status" );
	    if ( str != null )
	    {
	      try
	      {
	        wert = Integer.parseInt( str );
	        wert = ServerUtilities.getOpenOrderController().checkKey(wert, Auftrag.Field.STATUS);
                if ( wert > -1 )
                    ds.status = wert;
	      } catch ( Throwable e )
	      {
		HDLogger.error( e);
	      }
	    }
	  }
	}

	// A priority name takes precedence over the numeric "priid". A non-numeric priid is logged and
	// leaves the priority unchanged.
	str = ds.data.get( "pribezeichnung" );
	if ( str != null )
    {
	  wert = ServerUtilities.getOpenOrderController().getKey(str.toLowerCase(), Auftrag.Field.PRIORITAET, true );
	  if ( wert > -1 )
        {
          ds.prioritaet = wert;
        }
    } else
	{
	  str = ds.data.get( "priid" );
	  try
	  {
	    wert = Integer.parseInt( str );
	    wert = ServerUtilities.getOpenOrderController().checkKey(wert, Auftrag.Field.PRIORITAET);
            if ( wert > -1 )
                ds.prioritaet = wert;
	  } catch ( Throwable e )
	  {
        HDLogger.error( e);
	  }
	}
    }


	/**
	 * Extracts name=value pairs between the start and end tags of the body. The tags become spaces
	 * and control characters inside become spaces, so the text keeps its length. With tags "[["
	 * and "]]", "x [[Status=Open]] y" stores "status" = "Open" plus the marker "statusPARAMETER".
	 * The body becomes "x   Status=Open   y". Returns true if at least one pair of tags was found.
	 */
	private boolean checkForParams(Hashtable<String,String> data)
    {
		String content = data.get( "auftrag" );
		int begin = 0;
		char[] replaceBuf = null;

		while ( true ) {
		  int pos1 = content.indexOf( paramStartTag, begin );
		  int pos2 = content.indexOf( paramEndTag, begin );
		  // The scan stops when the next end tag does not come after the next start tag. Identical
		  // start and end tags therefore never match.
		  if (pos2 <= pos1 || pos1 <= -1 ) break;

		  //found a parameter case
		  if(replaceBuf == null){
			replaceBuf = content.toCharArray();
		  }

		  for ( int i = pos1; i < pos1 + paramStartTag.length(); i++) replaceBuf[ i ]  = ' ';
		  for ( int i = pos1 + paramStartTag.length(); i < pos2; i++) if (replaceBuf[ i ] < 32 ) replaceBuf[ i ] = ' ';
		  for ( int i = pos2; i < pos2 + paramEndTag.length(); i++) replaceBuf[ i ]  = ' ';
		  String testStr = new String( replaceBuf, pos1 + paramStartTag.length(), pos2 - ( pos1 + paramStartTag.length() ) );
		  int pos3 = testStr.indexOf( '=' );

		  // Text between the tags without '=' is blanked at the tags but stores nothing.
		  if ( pos3 > -1 )
		  {
			data.put( testStr.substring( 0, pos3 ).toLowerCase().trim() + PARAMETER, "" );
			data.put(testStr.substring( 0, pos3 ).toLowerCase().trim() , testStr.substring( pos3 + 1 ).trim() );
		  }
		  begin = pos2 + paramEndTag.length();
		}
		if ( replaceBuf != null) {
		data.put( "auftrag", new String( replaceBuf ) );
		return true;
		} else return false;
	}

  

    /**
     * For a new bundle, inserts a row with DisID 0 and AnfrageDatum from the received time.
     * Otherwise it updates the row the cursor is on. Either way it sets status, edit time, the
     * reindex flag, the BunFeld columns and the follow-up date, and it closes the result set.
     */
    private void writeToBuendel( ResultSet rs, final DataSheet ds, final Date receivedDate) throws SQLException
    {
	if ( ds.neuesBundle )
	{ //neues Bundle
	  rs.moveToInsertRow();
	  rs.updateInt( "DisID", 0 );
	  if ( receivedDate != null )
      rs.updateTimestamp( "AnfrageDatum", new java.sql.Timestamp( receivedDate.getTime() ) );
	}
	// A mail from a member of the ticket's resource keeps the current status when configured, so
	// it is not changed to the incoming-mail status; ds.status takes the row's value.
	if( !ds.neuesBundle && RES_MAIL_NO_STATUS_CHANGED.get().booleanValue() && ds.status == mailInStatus &&  ServerUtilities.getOpenOrderController().isMemberOfResource( ds.resourceID, (ds.data.get( "sender" )).toString() ) )
	{
	  ds.status = rs.getInt( "Status" );
	}
	else{
	  rs.updateInt( "Status", ds.status );
	}
	Timestamp now = ServerUtilities.now();
	rs.updateObject( "BearbeitungsDatum", now);

	// For open tickets (status 100 to 299) the controller's cached ticket also gets the new change
	// time.
	if ( !ds.neuesBundle && ds.status >= 100 && ds.status < 300 )
	{ //die Bearbeitungsdatum neu setzen, Status:
	  Auftrag auf = ServerUtilities.getOpenOrderController().getAuftrag(ds.bunid );

	  if ( auf != null )
	    auf.setLastChanged( now );
	}

	rs.updateInt( "Indiziert", 0 );

	// Changes to BunFeld1 to BunFeld4 set controllerFlag to 2. BunFeld5 has no length limit, and
	// BunFeld6 and BunFeld7 are cut to 100 characters.
	if ( writeParam( rs, "BunFeld1", ds.data.get( FIELD_TO_ALIAS_NAMES.get("BunFeld1")), 255 ) )
	{
	  ds.controllerFlag = 2;                    
	}
	if ( writeParam( rs, "BunFeld2", ds.data.get( FIELD_TO_ALIAS_NAMES.get("BunFeld2")) , 255) )
	{
	  ds.controllerFlag = 2;                    
	}
	if ( writeParam( rs, "BunFeld3", ds.data.get( FIELD_TO_ALIAS_NAMES.get("BunFeld3")), 255) )
	{
	  ds.controllerFlag = 2;                    
	}
	if ( writeParam( rs, "BunFeld4",ds.data.get( FIELD_TO_ALIAS_NAMES.get("BunFeld4")) , 255) )
	{
	  ds.controllerFlag = 2;                    
	}
	writeParam( rs, "BunFeld5",ds.data.get( FIELD_TO_ALIAS_NAMES.get("BunFeld5")) , -1 );
	writeParam( rs, "BunFeld6",ds.data.get( FIELD_TO_ALIAS_NAMES.get("BunFeld6")), 100 );
	writeParam( rs, "BunFeld7",ds.data.get( FIELD_TO_ALIAS_NAMES.get("BunFeld7")), 100 );

	//Wiedervorlagedatum
        if ( ds.data.get( "wvzeit" ) != null)
        {
        	Timestamp date = ServerUtilities.getDateFromString( (ds.data.get( "wvzeit" )).toString() );
        	if ( date != null)
        		rs.updateTimestamp("Wiedervorlagedatum", date);
        }

	if ( ds.neuesBundle )
	{
	  rs.insertRow();
	  // last() moves to the inserted row so the generated BunID can be read; the new ticket id and
	  // bundle id are the same value.
	  rs.last();  //naechste Zeile holen
	  ds.aufid = rs.getInt( "BunID" );
	  ds.bunid = ds.aufid;
	} else
	{
	  rs.updateRow();
	}
	rs.close();
    }


    /**
     * Stores "true" only when a resource is set and its timeline says it is available now; a
     * failed lookup gives "false".
     */
    private void checkResourceAccessible( final DataSheet ds )
    {
	boolean accessible = false;
	try
	{
	  if ( ds.resourceID > 0 )
	  {
		ResourceTimeline resourceTimes = ServerUtilities.getOpenOrderController().getResourceTimeline( ds.resourceID );
		accessible = resourceTimes.isResourceAccessibleNow();
	  }
    } catch ( Exception ex )
	{
	  HDLogger.error( ex );
	}

	ds.data.put( "resanwesend", String.valueOf( accessible ) );
    }

    //check if all elements are well: 'len' tells how long the field has to be (or -1 if it can by all size)
    private static boolean writeParam( ResultSet rs, String colName, String param, int len ) throws SQLException
    {
	// Null or empty values are not written and return false. Lengths from 0 to 499 cut the value
	// and replace characters below 32 with spaces. -1 and lengths of 500 or more leave the value
	// as it is. The value is always trimmed, so "ab\tc" with length 255 is stored as "ab c".
	if ( param == null || param.length() == 0 )
	  return false;

	if ( len != -1 && len < 500 )
	{ //ENUM malen
	  boolean convert = false;
	  if ( param.length() > len )
		param = param.substring( 0, len );
	  for ( int i = 0; i < param.length(); i++ )
	  {
		if ( param.charAt( i ) < 32)
		{  //Char darunter darf nicht rein:
		convert = true;
		break;
		}
	  }
	  if ( convert )
	  {
		char chars[] = param.toCharArray();
		for ( int i = 0; i < chars.length; i++ )
		{
		  if ( chars[ i ] < 32 )
			chars[ i ]  = ' ';
		}
		param = new String(chars );
	  }
	}
	rs.updateString( colName, param.trim() );
	return true;
    }

    private String getSauber( String badString)
    {

	int strIndex = -1;
	// When a CRLF occurs, replaceSubString is asked to replace '\r' with nothing from that
	// position on; any carriage return still left is then turned into '\n'.
	if ( (strIndex = badString.indexOf( "\r\n" ) ) != -1 ) //Umbrueche pruefen
	{
	  badString = ServerUtilities.replaceSubString( badString, '\r' , "", strIndex );
	}
	if ( (strIndex = badString.indexOf( (char)13) ) != -1 ) //Umbrueche pruefen
	{
	  badString = badString.replace( (char)13, '\n' );
	}

	return badString;

    }
    
    /**
     * With no attachments the content is returned unchanged and no extension runs. Otherwise the
     * ticket is marked in progress while the extensions run, each gets the previous extension's
     * text, and the mark is cleared even on failure.
     */
    private String executeAttachmentExtension(int ticketId, int stepId, String mailContent, Vector<AttachedFile> attachmentFiles, String httpString, Connection conn, boolean newTicket) throws IOException
    {
      final List<EmailReaderExtension> extensions = ServerPluginManager.getInstance().get(EmailReaderExtension.class);
      if(!attachmentFiles.isEmpty())
      {
        ServerUtilities.getOpenOrderController().markTicketInProgress(ticketId, true);
	try
	{
	  for (EmailReaderExtension emailReaderExtension : extensions)
	  {
	    mailContent = emailReaderExtension.extend(conn, ticketId, stepId, mailContent, attachmentFiles, httpString, newTicket);
	  }
	}
	finally {
	  ServerUtilities.getOpenOrderController().markTicketInProgress(ticketId, false);
	}
      }
	return mailContent;
	
    }
    
    private void blackListCheck( Vector<AttachedFile> allFiles, DataSheet ds )
    {
	// Attachment durchsuchen nach DeliveryStatus Dateien und von den email-Headern her kommende gleich mit.
	for(int i=allFiles.size(); i > 0; i--)
	{
	  AttachedFile anl = allFiles.elementAt(i - 1);
	  if(anl.isDeliveryStatusPart())
	  {
		DeliveryStatusInformation dsi;
		// A real delivery status file is parsed. The placeholder entry has no file, so a permanent
		// addressing failure is assumed.
		if(anl != AttachedFile.GMAIL_RFC_BOUNCE_DUMMY)
		  {
			dsi = new DeliveryStatusInformation(anl.getFile());
		  }
		else
		  {
			// no delivery status file available => permanent addressing failure assumed
			dsi = new DeliveryStatusInformation(DeliveryStatusInformation.PERMANENT_FFAILURE
												,DeliveryStatusInformation.ADDRESSING_STATUS
												,DeliveryStatusInformation.ADDRESSING_STATUS);
			allFiles.remove(anl); // Dummy-File raus damit
		  }
		// Temporary or permanent failures blacklist the failed recipient, which defaults to the
		// sender of the bounce. The bounce sender is blacklisted as well when it differs from that
		// recipient.
		if(dsi.isTemporaryFailure() || dsi.isPermanentFailure())
		  {
			String mailServerAddress = ds.data.get("sender");
			if(dsi.getRecipient() == null || dsi.getRecipient().length() == 0){
			  dsi.setRecipient(mailServerAddress);
			}
			BlackListHandler.addToBlackList(ds.aufid, dsi);
			if(mailServerAddress != null && mailServerAddress.length() > 0 && !mailServerAddress.equals(dsi.getRecipient()))
			  {
					  //Zusätzlich noch den Mailserver selber mit reinnehmen
					  DeliveryStatusInformation mailServerBlocker = DeliveryStatusInformation.getInvalidAddressInfo(mailServerAddress);
					  BlackListHandler.addToBlackList(ds.aufid, mailServerBlocker);
			  }
		  }
	  }
	  HDLogger.debug("blacklistCheck: "+"  "+anl.getFileName());
	}
    }

  /** Helfermethode um herauszufinden, ob die Mail von einem HelpDesk stammt
   *  Bezeichnung X
   */
  protected static void readValuesFromHeader(final DataSheet ds, final Part part) {
    // Copies all headers into ds.data. X-SendIdent becomes "foreign key", X-SendReference becomes
    // "local key", and any other header is stored as "#" plus its lower-case name, a later header
    // of the same name overwriting an earlier one. A matching X-Mailer value suppresses replies.
    // Errors are logged and keep the entries read so far.
    try
    {
      final Enumeration<Header> allHeaders = part.getAllHeaders();
      while(allHeaders.hasMoreElements())
      {
        final Header header = allHeaders.nextElement();
        if(header != null) {
            if( "X-Mailer".equals(header.getName()))
            {
              ds.data.put("X-Mailer", header.getValue());
              if("i-net HelpDesk".equals(header.getValue()))
              {
                ds.validity = BlackListHandler.BlackListResponseType.SUPPRESS_ANSWER;
              }
            }
            else if( "X-SendIdent".equals(header.getName()) )
            {
              ds.data.put("foreign key", header.getValue());
            }
            else if( "X-SendReference".equals(header.getName()) )
            {
              ds.data.put("local key", header.getValue());
            }
            else
            {
              ds.data.put('#'+header.getName().toLowerCase(), header.getValue());
            }
        }
      }
    } catch(Exception ex){HDLogger.error(ex);}
  }

  protected int getCurrentMessageID()
  {
    // Index into the current message array of the message being read, or -1 outside a run.
    return currMessageID;
  }
  
  protected void doErrorHandling(Folder folder, EmailProtocol protocol)
  {
    // If the mail file stream is open, it is closed and the thread waits 60 seconds. The current
    // message is then moved aside, and connectionCut makes readMail return true at its next check,
    // which ends readMails.
    try
    {
      HDLogger.info("Error handling required!");
      if(mailFileMethods.isOutputStreamUsed()) {
        HDLogger.error("Killing Outputstream!");
        mailFileMethods.closeOutputStream();
        try {
          Thread.sleep(60000);
        } catch (Throwable e) {
          HDLogger.error(e);
        }
      }

      removeCurrentMessage(folder, protocol);
      connectionCut = true;
    } catch (Throwable e)
    {
      HDLogger.error(e);
    }
  }
  
  private static void putIfNotNull(DataSheet ds, String key, String value)
  {
    // Hashtable rejects null values, so unset addresses must be filtered out here.
    if(value != null) {
      ds.data.put(key, value);
    }
  }
  
  /**
   * Runs only when a "foreign key" header is present and either the X-Mailer value matches or a
   * foreign-key column is configured. The first occurrence of the key is removed from the returned
   * subject; mailData[1] is changed only for the matching X-Mailer. Without a "local key", the key
   * is stored under the column's data key and the database is searched. Otherwise it is kept as
   * "foreignKey".
   */
  private String checkForForeignKeyTicket(String[] mailData, DataSheet ds, Connection con)
  {
    String subjectString = mailData[1];
	//Check if the Mail is from a UCH and contains a foreign-key
	if(("i-net HelpDesk".equals(ds.data.get("X-Mailer")) || (ds.data.get("foreign key")!= null && foreignKeyColumn  != null)) && ds.data.get("foreign key") != null)
	{
	  String forKey =  ds.data.get("foreign key").toString();
	  int index = subjectString.indexOf(forKey);
	  if(index > -1){

		subjectString = subjectString.substring(0, index)+subjectString.substring(forKey.length()+index);
		subjectString = subjectString.trim();
	  }

	  if("i-net HelpDesk".equals(ds.data.get("X-Mailer"))){
		mailData[1] = subjectString;
	  }

	  if(ds.data.get("local key") == null && foreignKeyColumn != null)
	  {// if local key is not found in header it will be search in the foreign key column provided in config.
		ds.data.put(FIELD_TO_ALIAS_NAMES.get(foreignKeyColumn.getKey()), forKey);
		ResultSet rsSearch = null;
		PreparedStatement pstSearch = null;
		try
		{
		  int id, status;
		  pstSearch = con.prepareStatement(localKeyQuery);
		  pstSearch.setString(1, forKey);
		  rsSearch = pstSearch.executeQuery();
		  // Rows come newest first. The first row sets the id, and later rows replace it only when
		  // they are open (status 100 to 299), which also ends the search. The result is the
		  // newest open ticket if there is one, else the newest ticket. An id already set before
		  // the search is only replaced by an open ticket.
		  while(rsSearch.next())
		  {
			id = rsSearch.getInt("AufID");
			status = rsSearch.getInt("Status");
			if ( ds.aufid >= 0 && (status >= 300 || status < 100) ){
			  continue;
			}
			ds.aufid = id;
			if ( status < 300 && status >= 100 )
			  break;
		  }
		} catch(Throwable eSearch){
		  HDLogger.error(eSearch);
		}finally{
		  try{rsSearch.close();}catch(Throwable ex){}
		  try{pstSearch.close();}catch(Throwable ex){}
		}
	  } else {
		ds.data.put("foreignKey", forKey);
	  }
	}
	return subjectString;
  }
}
