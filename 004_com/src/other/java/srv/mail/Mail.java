/*
 * Sends help-desk email for a ticket (bundle) on a shared thread pool. The static send overloads
 * either queue a Mail built from given text, recipients and attachments, or map an event code
 * through configuration switches to internal type numbers and queue an AutoMail for each enabled
 * notice. A queued Mail's run method resolves the sender, SMTP settings, recipients, an optional
 * foreign key from the database and the attachment sources into fields. It then calls the
 * inherited send, which reads them back through the overridden getters. On failure the error is
 * logged and written via addRealisierung with code -11, which also updates the ticket's status
 * row; static helpers parse address lists and build the ticket identifier used in subjects and
 * headers.
 */
package srv.mail;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.AliasMapper;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.EmailAccountList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.OutgoingMailHeaderMap;
import com.inet.helpdesk.config.TicketIdDefList;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.mail.MailAttachment;
import com.inet.helpdesk.core.mail.MailUtilities;
import com.inet.helpdesk.shared.model.Field;
import com.inet.lib.util.Encryption;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.mail.BaseEmail;
import com.inet.mail.EmailAddressUtils;
import com.inet.mail.MailAuthenticationMethod;
import com.inet.mail.MailDataSource;
import com.inet.mail.MailEncryption;
import com.inet.persistence.PersistenceEntry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.ListResourceBundle;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import srv.ServerUtilities;
import srv.pool.ThreadPool;

public class Mail extends HelpDeskBaseEmail implements Runnable {

    /**
     * Event codes accepted by send(int, String, String); each one is switched to zero or more
     * internal type numbers that are passed to AutoMail in the location table.
     */
    public final static int AUTO_ESCALATION = 1;
    public final static int AUTORISIEREN = 2;
    public final static int AUTORISIEREN_USER_DEFAULT_CHANGE = 14;
    public final static int AUTORISIEREN2 = 15;
    public final static int MANU_ESCALATION = 3;
    public final static int BEENDEN = 4;
    public final static int BEENDEN_USER_DEFAULT_CHANGE = 16;
    public final static int WIEDERVORLAGE = 5;
    public final static int ANFRAGE = 6;
    public final static int ERROR = 7;
    public final static int AUTO_MAHNUNG = 8;
    public final static int AUTORISIEREN_RES = 9;
    public final static int SIGNIFICANT_CHANGE_RES = 10; // Neue Maileingng
    public final static int ANFRAGEUSER = 20;
    public final static int ESCA_WARN_YELLOW = 21;
    public final static int ESCA_WARN_RED = 22;
    public final static int DEAD_WARN_YELLOW = 23;
    public final static int DEAD_WARN_RED = 24;
    public final static String CHAR_SET = "UTF-8";
    public final static String CHAR_SET_HTML = "text/html; charset=UTF-8";
    public final static String XMAILER = "X-Mailer";
    public final static String HD_XMAILER_STRING = "i-net HelpDesk";
    /**
     * Header names set by getHeaders; the ident header carries theIdentID and the reference header
     * carries the foreign key read in run.
     */
    public final static String HD_TICKET_IDENT_STRING = "X-SendIdent";
    public final static String HD_TICKET_REF_STRING = "X-SendReference";
    public final static String FORIGN_KEY = "foreign key";
    public final static String LOCAL_KEY = "local key";

    /**
     * Ticket identifier built from buendelid in the constructor; it is added to the subject and
     * used as a header value.
     */
    private String theIdentID;
    /**
     * Filled by run from the configured foreign-key column of tblBuendel; stays null when no
     * column is mapped, no row is found or the query fails.
     */
    private String foreignKey = null;

    private static ThreadPool threadpool;
    private static ListResourceBundle emailsLangRess;
    /** the type of the mail */
    private int msgTyp;
    private int buendelid;
    private int rea;
    /** the orginal subject */
    private String derBetreff;
    private String theText;
    private boolean html;
    private String empfaenger;
    private String cc;
    private String bc;
    /**
     * Parsed recipient arrays, set by run and returned by getTo, getCc and getBcc; each stays null
     * when its source string is empty or holds no valid address.
     */
    InternetAddress to[];
    InternetAddress ccs[];
    InternetAddress bccs[];

    private String absender;
    private String absenderAlias;
    private Vector<Object> attachments;
    private Vector<Object> fileNames;

    private static final ConfigValue<Boolean> TICKET_ID_FIRST = new ConfigValue<>(HDConfigKeys.TICKET_ID_FIRST);
    /** standardwert für Mailsender Port */
    private static final ConfigValue<Integer> MAIL_PORT = new ConfigValue<>(HDConfigKeys.MAIL_PORT);
    private static final ConfigValue<String> MAIL_FROM = new ConfigValue<>(ConfigKey.MAIL_SENDER);
    private static final ConfigValue<String> FOREIGN_KEY_COLUMN = new ConfigValue<>(HDConfigKeys.FOREIGN_KEY_COLUMN);
    private static final ConfigValue<Boolean> MAIL_MAILEINGANG_RES = new ConfigValue<>(HDConfigKeys.MAIL_MAILEINGANG_RES);
    private static final ConfigValue<Boolean> MAIL_MANU_ESCA_DISP = new ConfigValue<>(HDConfigKeys.MAIL_MANU_ESCA_DISP);
    private static final ConfigValue<Boolean> MAIL_MANU_ESCA_NEWRES = new ConfigValue<>(HDConfigKeys.MAIL_MANU_ESCA_NEWRES);
    private static final ConfigValue<Boolean> MAIL_ANFRAGE_DISP = new ConfigValue<>(HDConfigKeys.MAIL_ANFRAGE_DISP);
    private static final ConfigValue<Boolean> MAIL_DEADLINE_DISP = new ConfigValue<>(HDConfigKeys.MAIL_DEADLINE_DISP);
    private static final ConfigValue<Boolean> MAIL_DEADLINE_RES = new ConfigValue<>(HDConfigKeys.MAIL_DEADLINE_RES);
    private static final ConfigValue<Boolean> MAIL_AUTORISIERUNG_RES = new ConfigValue<>(HDConfigKeys.MAIL_AUTORISIERUNG_RES);
    private static final ConfigValue<Boolean> MAIL_AUTORISIERUNG_USER = new ConfigValue<>(HDConfigKeys.MAIL_AUTORISIERUNG_USER);
    private static final ConfigValue<Boolean> MAIL_WIEDERVORLAGE_RES = new ConfigValue<>(HDConfigKeys.MAIL_WIEDERVORLAGE_RES);
    private static final ConfigValue<Boolean> MAIL_AUTO_ESCA_DISP = new ConfigValue<>(HDConfigKeys.MAIL_AUTO_ESCA_DISP);
    private static final ConfigValue<Boolean> MAIL_AUTO_ESCA_NEWRES = new ConfigValue<>(HDConfigKeys.MAIL_AUTO_ESCA_NEWRES);
    private static final ConfigValue<Boolean> MAIL_BEENDEN_USER = new ConfigValue<>(HDConfigKeys.MAIL_BEENDEN_USER);
    private static final ConfigValue<Boolean> MAIL_ESCA_WARN_YELLOW = new ConfigValue<>(HDConfigKeys.AUTOMAIL_WHEN_YELLOW_ESCALATION_THRESHOLD_PASSED);
    private static final ConfigValue<Boolean> MAIL_ESCA_WARN_RED = new ConfigValue<>(HDConfigKeys.AUTOMAIL_WHEN_RED_ESCALATION_THRESHOLD_PASSED);
    private static final ConfigValue<Boolean> MAIL_DEAD_WARN_YELLOW = new ConfigValue<>(HDConfigKeys.AUTOMAIL_WHEN_YELLOW_DEADLINE_THRESHOLD_PASSED);
    private static final ConfigValue<Boolean> MAIL_DEAD_WARN_RED = new ConfigValue<>(HDConfigKeys.AUTOMAIL_WHEN_RED_DEADLINE_THRESHOLD_PASSED);
    private static final ConfigValue<String> MAIL_HOST = new ConfigValue<>(HDConfigKeys.MAIL_HOST);
    private static final ConfigValue<String> MAIL_ENCRYPTION = new ConfigValue<>(HDConfigKeys.MAIL_ENCRYPTION);
    private static final ConfigValue<Integer> MAIL_AUTHENTICATION = new ConfigValue<>(HDConfigKeys.MAIL_AUTHENTICATION);
    private static final ConfigValue<String> MAIL_USER = new ConfigValue<>(HDConfigKeys.MAIL_USER);
    private static final ConfigValue<String> MAIL_PASSWORD = new ConfigValue<>(HDConfigKeys.MAIL_PASSWORD);
    private static final ConfigValue<TicketIdDefList> TICKET_ID_DEF_LIST = new ConfigValue<>(HDConfigKeys.TICKET_ID_DEF_LIST);
    private static final ConfigValue<String> TICKET_ID_PREFIX = new ConfigValue<>(HDConfigKeys.TICKET_ID_PREFIX);
    private static final ConfigValue<String> TICKET_ID_SUFFIX = new ConfigValue<>(HDConfigKeys.TICKET_ID_SUFFIX);
    private static final ConfigValue<OutgoingMailHeaderMap> MAIL_HEADERS = new ConfigValue<>(HDConfigKeys.OUTGOING_MAIL_HEADERS);

    /**
     * Built by run from attachments and fileNames and handed to the base class through getFiles.
     */
    private MailDataSource[] attachmentDatasources;
    /**
     * Subject actually sent; derBetreff, optionally prefixed with the foreign key by run.
     */
    private String subjectToSend;

    public Mail() {
        // empty
    }

    /**
     * The ticket id is appended or prepended only when the subject does not already contain it, so
     * a reply subject is not tagged twice. For example, with TICKET_ID_FIRST false, subject
     * "Printer" becomes "Printer <id>", while a subject that already holds the id is kept as is. A
     * null subject stays null. The attachments and fileNames vectors must be index-aligned.
     */
    protected Mail(int buendelid, int rea, String theText, boolean html, String derBetreff, String empfaenger, String cc, String bc, String absender, String absenderAlias, Vector<Object> attachments, Vector<Object> fileNames) {
        this.buendelid = buendelid;
        this.rea = rea;
        this.theText = theText;
        this.html = html;
        this.theIdentID = getTicketID(String.valueOf(buendelid).getBytes());
        if (derBetreff == null || derBetreff.indexOf(theIdentID) > -1) {
            this.derBetreff = derBetreff;
        } else {
            if (TICKET_ID_FIRST.get()) {
                this.derBetreff = theIdentID + ' ' + derBetreff;
            } else {
                this.derBetreff = derBetreff + ' ' + theIdentID;
            }
        }
        this.empfaenger = empfaenger;
        this.cc = cc;
        this.bc = bc;
        this.absender = absender;
        this.absenderAlias = absenderAlias;
        this.attachments = attachments;
        this.fileNames = fileNames;
    }

    /**
     * Loads the language bundle for the server locale, used for the failure log text in run, and
     * creates the shared "EMail" pool that both send overloads start their jobs on.
     */
    public static void init() {
        emailsLangRess = (ListResourceBundle) ListResourceBundle.getBundle("lang.EMailMsg", ServerUtilities.serverLocale);
        threadpool = new ThreadPool("EMail", 5);
    }

    /**
     * Queues one Mail job; init runs lazily on the first call if it has not run yet, so callers
     * need not call init themselves.
     */
    public static void send(int buendelid, int rea, String theText, boolean html, String derBetreff, String empfaenger, String cc, String bc, String absender, String absenderAlias, Vector<Object> attachments, Vector<Object> fileNames) {
        if (threadpool == null) {
            init();
        }
        threadpool.start(new Mail(buendelid, rea, theText, html, derBetreff, empfaenger, cc, bc, absender, absenderAlias, attachments, fileNames));
    }

    /**
     * Queues an AutoMail that receives the location table, an internal type number and the
     * optional URL.
     */
    public static void send(Hashtable<String, String> location, int result, String emailURL) {
        if (threadpool == null) {
            init();
        }
        threadpool.start(new AutoMail(location, result, emailURL));
    }

    /**
     * Wraps the ticket id in a location table under "aufid" and queues it with an internal type
     * number.
     */
    private static void sendIntern(String aufID, int typ, String emailURL) {
        Hashtable<String, String> location = new Hashtable<>();
        location.put("aufid", aufID);
        send(location, typ, emailURL);
    }

    public static void send(int result, String aufID) {
        send(result, aufID, null);
    }

    /**
     * Sends only when resource notification for follow-ups is enabled; the follow-up time goes
     * along under "wvzeit" with internal type 6.
     */
    public static void sendWV(String aufID, String dieWV) {
        if (MAIL_WIEDERVORLAGE_RES.get()) {
            Hashtable<String, String> location = new Hashtable<>();
            location.put("aufid", aufID);
            location.put("wvzeit", dieWV);
            send(location, 6, null);
        }
    }

    /**
     * Each case checks its own configuration switch and may queue several mails. The authorisation
     * cases fall through on purpose. AUTORISIEREN changes the request, then sends the user mail
     * (type 3) if enabled, then the resource mail (type 4). AUTORISIEREN2 skips the request
     * change. AUTORISIEREN_RES sends only type 4. The *_USER_DEFAULT_CHANGE variants set standard
     * to false, which inverts the user switch: with MAIL_AUTORISIERUNG_USER true, AUTORISIEREN
     * sends type 3 but AUTORISIEREN_USER_DEFAULT_CHANGE does not. Unknown codes send nothing.
     */
    public static void send(int result, String aufID, String emailURL) {
        boolean standard = true;
        switch (result) {
            case ANFRAGE:
                if (MAIL_ANFRAGE_DISP.get()) {
                    sendIntern(aufID, 2, emailURL);
                }
                break;
            case AUTORISIEREN_USER_DEFAULT_CHANGE:
                standard = false;
                // fall through
            case AUTORISIEREN:
                // Runs for both AUTORISIEREN and AUTORISIEREN_USER_DEFAULT_CHANGE before the mails
                // are queued; aufID must parse as an integer here, or a NumberFormatException ends
                // the call.
                ServerUtilities.conti.changeInRequest(Integer.parseInt(aufID), 100, -1, -1, -1);
                // fall through
            case AUTORISIEREN2:
                if ((standard && MAIL_AUTORISIERUNG_USER.get()) || (!standard && !MAIL_AUTORISIERUNG_USER.get())) {
                    sendIntern(aufID, 3, emailURL);
                }
                // fall through
            case AUTORISIEREN_RES:
                if (MAIL_AUTORISIERUNG_RES.get()) {
                    sendIntern(aufID, 4, emailURL);
                }
                break;
            case MANU_ESCALATION:
                if (MAIL_MANU_ESCA_DISP.get()) {
                    sendIntern(aufID, 7, emailURL);
                }
                if (MAIL_MANU_ESCA_NEWRES.get()) {
                    sendIntern(aufID, 8, emailURL);
                }
                break;
            case BEENDEN_USER_DEFAULT_CHANGE:
                standard = false;
                // fall through
            case BEENDEN:
                if ((standard && MAIL_BEENDEN_USER.get()) || (!standard && !MAIL_BEENDEN_USER.get())) {
                    sendIntern(aufID, 13, emailURL);
                }
                break;
            case AUTO_MAHNUNG:
                if (MAIL_DEADLINE_DISP.get()) {
                    sendIntern(aufID, 11, emailURL);
                }
                if (MAIL_DEADLINE_RES.get()) {
                    sendIntern(aufID, 12, emailURL);
                }
                break;
            case AUTO_ESCALATION:
                if (MAIL_AUTO_ESCA_DISP.get()) {
                    sendIntern(aufID, 9, emailURL);
                }
                if (MAIL_AUTO_ESCA_NEWRES.get()) {
                    sendIntern(aufID, 10, emailURL);
                }
                break;
            case SIGNIFICANT_CHANGE_RES:
                if (MAIL_MAILEINGANG_RES.get()) {
                    sendIntern(aufID, 5, emailURL);
                }
                break;
            case ESCA_WARN_YELLOW:
                if (MAIL_ESCA_WARN_YELLOW.get()) {
                    sendIntern(aufID, 17, emailURL);
                }
                break;
            case ESCA_WARN_RED:
                if (MAIL_ESCA_WARN_RED.get()) {
                    sendIntern(aufID, 18, emailURL);
                }
                break;
            case DEAD_WARN_YELLOW:
                if (MAIL_DEAD_WARN_YELLOW.get()) {
                    sendIntern(aufID, 19, emailURL);
                }
                break;
            case DEAD_WARN_RED:
                if (MAIL_DEAD_WARN_RED.get()) {
                    sendIntern(aufID, 20, emailURL);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Collects the account names and the local parts and domains of the sender addresses of the server mailboxes.
     *
     * @return the lower-case filter entries
     */
    protected static HashSet<String> generateMailFilter() {
        EmailAccountList emailAccounts = EmailListener.MAIL_ACCOUNTS.get();
        HashSet<String> filter = new HashSet<String>();
        int i = 0;
        String absenderMail;
        int addpos; // Position des '@'-Zeichnes
        for (; i < emailAccounts.size(); i++) {
            EmailAccount emailAccount = emailAccounts.get(i);
            filter.add(emailAccount.getAccount().toLowerCase());
            absenderMail = emailAccount.getFrom();
            if (absenderMail != null && (addpos = absenderMail.indexOf('@')) > -1) {
                filter.add(absenderMail.substring(addpos + 1).toLowerCase());
                filter.add(absenderMail.substring(0, addpos).toLowerCase());
            }
        }

        // The global sender address is split the same way; an address without '@' adds nothing.
        absenderMail = MAIL_FROM.get();
        if ((addpos = absenderMail.indexOf('@')) > -1) {
            filter.add(absenderMail.substring(0, addpos).toLowerCase());
            filter.add(absenderMail.substring(addpos + 1).toLowerCase());
        }

        return filter;
    }

    /**
     * run the Thread
     */
    @Override
    public void run() {
        // Any Throwable, ThreadDeath included, is kept in ex so that after the try it can be
        // logged and recorded through fehler; a normal send returns before that point.
        Throwable ex;
        try {
            // es muss ein InternetAddress sein, da sonst kein Alias anhängbar ist ...
            InternetAddress from = getEmailAddress(absender);
            from.setPersonal(absenderAlias, CHAR_SET);

            String host = MAIL_HOST.get();

            Integer port = MAIL_PORT.get();
            String pop3Host = null;
            String pop3Port = null;
            MailAuthenticationMethod authMode = MailAuthenticationMethod.NONE;
            String user = "";
            String password = "";
            // A value above zero turns on SMTP authentication; the stored password is decrypted
            // just before use, and without auth the user and password stay empty.
            if (MAIL_AUTHENTICATION.get() > 0) {
                authMode = MailAuthenticationMethod.SMTP;
                user = MAIL_USER.get();
                password = Encryption.decrypt(MAIL_PASSWORD.get());
            }

            // use STARTTLS as default
            MailEncryption encryption;
            // An encryption name that does not match a MailEncryption constant is logged and
            // replaced by STARTTLS, so a bad setting does not stop the mail.
            try {
                encryption = MailEncryption.valueOf(MAIL_ENCRYPTION.get());
            } catch (IllegalArgumentException exc) {
                HDLogger.error(exc);
                encryption = MailEncryption.STARTTLS;
            }

            // Ein Kommata-separierter String sollte kein Komma in der
            // Emailadresse enthalten, asonsten ist er wertlos.
            if (empfaenger.length() > 0) {
                // Commas between addresses are turned into semicolons first, so a string with
                // several addresses goes through getRecipients, which splits on ';'. A single
                // address goes through getEmailAddress alone.
                empfaenger = checkRecipientString(empfaenger);
                if (empfaenger.indexOf(';') > -1) {
                    to = getRecipients(empfaenger);
                } else {
                    InternetAddress toAdress = getEmailAddress(empfaenger);
                    if (toAdress != null) {
                        to = new InternetAddress[1];
                        to[0] = toAdress;
                    }
                }
            }

            if (cc.length() > 0) {
                cc = checkRecipientString(cc);
                if (cc.indexOf(';') > -1) {
                    ccs = getRecipients(cc);
                } else {
                    InternetAddress ccAdress = getEmailAddress(cc);
                    if (ccAdress != null) {
                        ccs = new InternetAddress[1];
                        ccs[0] = ccAdress;
                    }
                }
            }

            if (bc.length() > 0) {
                bc = checkRecipientString(bc);
                if (bc.indexOf(';') > -1) {
                    bccs = getRecipients(bc);
                } else {
                    InternetAddress bccAdress = getEmailAddress(bc);
                    if (bccAdress != null) {
                        bccs = new InternetAddress[1];
                        bccs[0] = bccAdress;
                    }
                }
            }

            // Without a valid To or Cc address the job is only logged and ends; a Bcc-only mail is
            // not sent and is not recorded as an error.
            if (to == null && ccs == null) {
                LogManager.getLogger("Mail").error("Send E-Mail: Auftrag " + buendelid + " Schritt " + rea + " hatte keinen gültigen Empfänger.");
                return;
            }

            // The foreign-key lookup runs only when the configured alias maps to a field. The
            // first column of the first row becomes foreignKey. Each close is wrapped on its own,
            // so a failed or skipped open still lets the others close.
            Field fkf = AliasMapper.getFieldForAlias(FOREIGN_KEY_COLUMN.get());
            String foreignKeyQuery = fkf != null ? "SELECT " + fkf.getKey() + " FROM tblBuendel WHERE BunID = " : "";
            if (foreignKeyQuery.length() > 0) {
                Connection con = null;
                Statement st = null;
                ResultSet rs = null;
                try {
                    con = ServerUtilities.getJJServer().getConnection("HDS");
                    st = con.createStatement();
                    rs = st.executeQuery(foreignKeyQuery + buendelid);
                    if (rs.next()) {
                        foreignKey = rs.getString(1);
                    }
                } catch (Exception e) {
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
                    try {
                        con.close();
                    } catch (Throwable e) {
                    }
                }
            }

            // Attachment Files angeben/zuordnen
            ArrayList<MailAttachment> dataToAttach = new ArrayList<>();
            // attachments holds stored paths and fileNames the display names at the same index.
            // The first character of the stored path is dropped before it is resolved against the
            // attachment directory.
            for (int i = 0; i < fileNames.size(); i++) {
                String fn = (String) attachments.elementAt(i);
                String name = fileNames.elementAt(i).toString();
                boolean inline;
                // In HTML mails a file counts as inline when the body references it as
                // src="cid:<MIME-encoded name>"; plain-text mails attach every file normally.
                if (html) {
                    String inlineName = "src=\"cid:" + BaseEmail.encodeMIMEText(name)+ "\"" ;
                    inline = theText.indexOf(inlineName) > -1;
                } else {
                    inline = false;
                }
                PersistenceEntry path = AppDataLocation.getAttachmentDirectory();
                MailUtilities.addToList(path.resolve(fn.substring(1)), name, inline, dataToAttach);
            }
            attachmentDatasources = dataToAttach.toArray(new MailDataSource[0]);

            // Text und andere Attribute werden als Globale Variablen von der Parentclass genutzt

            subjectToSend = derBetreff;
            // The foreign key is prefixed only if it is longer than three characters and not
            // already in the subject. For example, key "REF-42" and subject "Printer" give "REF-42
            // Printer", while key "ABC" is ignored.
            if (foreignKey != null && foreignKey.length() > 3 && derBetreff != null && derBetreff.indexOf(foreignKey) == -1) {
                subjectToSend = foreignKey + ' ' + derBetreff;
            }
            // The inherited send reads subject, recipients, headers, body and files back through
            // the getters below, so all fields above must be set before this call.
            send(host, String.valueOf(port), pop3Host, pop3Port, authMode, encryption, user, password, from);
            return;
        } catch (ThreadDeath ex2) {
            ex = ex2;
        } catch (Throwable ex2) {
            ex = ex2;
        }
        // The failure is written to the log and also recorded on the ticket through fehler.
        LogManager.getLogger("Mail").warn(emailsLangRess.getString("MAILerr2") + " Subject: " + derBetreff);
        fehler(ex);
        LogManager.getLogger("Mail").error(ex);
    }

    /**
     * Returns true for any character at 127 or above, or any control character below 32 other than
     * CR, LF and tab. For example, "a\tb" gives false and "é" gives true. An empty string gives
     * false.
     */
    protected static final boolean nonascii(String s) {
        char b;
        for (int i = 0; i < s.length(); i++) {
            b = s.charAt(i);
            if (b >= 127 || (b < 32 && b != 13 && b != 10 && b != 9)) {
                return true;
            }
        }
        return false;
    }

    private void fehler(Throwable e) {
        // Records the failure text on the ticket with code -11, which makes addRealisierung also
        // update the ticket's status.
        addRealisierung(buendelid, null, -11, null, null, null, null, e.toString());
    }

    // direkter Zugriff auf JDBC
    protected static int addRealisierung(int bid, String txt, int aktID, String versender, String an, String cc, String bcc, String description) {

        // Uses its own pooled "HDS" connection and closes it in finally. Errors are logged and
        // swallowed, so the result stays -1 when inserting the entry fails.
        Connection con = null;
        int result = -1;
        PreparedStatement pst = null;
        try {
            con = ServerUtilities.getJJServer().getConnection("HDS");

            Timestamp time = ServerUtilities.time();
            result = ServerUtilities.addRealisierung(con, null, bid, bid, aktID, time, ServerUtilities.NULL_AS_USER_ID, "HelpDesk", versender, an, cc, bcc, 0, txt, 0, description);

            // Only for code -11 the bundle row gets status 109 and the same timestamp as the
            // entry, and the open-order controller is updated with that status.
            if (aktID == -11) {
                pst = con.prepareStatement("UPDATE tblBuendel SET Status = 109, BearbeitungsDatum = ? WHERE BunID = ?");
                pst.setTimestamp(1, time);
                pst.setInt(2, bid);
                pst.execute();

                ServerUtilities.getOpenOrderController().setBundelStatus(con, bid, 109, 0, 0, -1, null);
            }
        } catch (Throwable er) {
            HDLogger.error(er);
        } finally {
            try {
                pst.close();
            } catch (Throwable e) {
            }
            try {
                con.close();
            } catch (Throwable e) {
            }
        }
        return result;
    }

    // ; Zeichen werden alle geprüft
    protected static String checkRecipientString(String addressString) {
        if (addressString.indexOf(',') > -1) /* ok, einfacher Test */ {
            char[] signs = addressString.toCharArray();
            boolean addPos = false;
            for (int i = 0; i < signs.length; i++) {
                if (signs[i] == '@') {
                    addPos = true;
                } else if (signs[i] == ',' && addPos) {
                    signs[i] = ';';
                    addPos = false;
                }
            }
            addressString = new String(signs);
        }
        return addressString;
    }

    protected InternetAddress[] getRecipients(String an) {
        // Tokens are trimmed and parsed one by one. Invalid ones are logged and skipped, and an
        // address already collected (by InternetAddress.equals) is added only once.
        StringTokenizer eimailTokens = new StringTokenizer(an, ";");
        Vector<InternetAddress> anWen = new Vector<>();
        while (eimailTokens.hasMoreTokens()) {
            String test = eimailTokens.nextToken().trim();
            // self-Copy überprüfen
            if ((msgTyp == 2 || msgTyp == 11) && test.equalsIgnoreCase(theText)) {
                LogManager.getLogger("Mail").warn("No Mail back to Ressource. " + test);
            } else {
                InternetAddress address;
                if ((address = getEmailAddress(test)) != null) {
                    // nur eintragen, wenn noch nicht vorhanden
                    if (anWen.indexOf(address) == -1) {
                        anWen.addElement(address);
                    }
                } else {
                    LogManager.getLogger("Mail").info("Addresse Error: " + test);
                }
            }
        }
        // Returns null rather than an empty array, so run's null checks treat "no valid address"
        // like "no address given".
        if (anWen.size() == 0) {
            return null;
        }
        InternetAddress[] temp = new InternetAddress[anWen.size()];
        return anWen.toArray(temp);
    }

    public static boolean testEmailAddressString(String in) {
        return getEmailAddress(in) != null;
    }

    /**
     * Returns the InternetAddress found in the given string.
     *
     * @param addr the email address.
     * @return the address or NULL, if the string not contains a valid email
     * address
     */
    public static InternetAddress getEmailAddress(String addr) {
        return EmailAddressUtils.getEmailAddress(addr, ex -> HDLogger.error(ex));
    }

    public static String[] convertToAddressArray(String in) {
        if (in == null || in.length() <= 0) {
            return new String[0];
        }

        if (in.indexOf(';') > -1 || in.indexOf(',') > -1) {
            StringTokenizer eimailTokens = new StringTokenizer(in, ";,");
            Vector<String> allAdresses = new Vector<>();
            while (eimailTokens.hasMoreTokens()) {
                String test = eimailTokens.nextToken().trim();
                if (testEmailAddressString(test)) {
                    allAdresses.addElement(test.toLowerCase());
                }
            }
            if (allAdresses.size() <= 0) {
                return new String[0];
            }
            return allAdresses.toArray(new String[allAdresses.size()]);
        } else {
            in = in.trim();
            if (testEmailAddressString(in.toLowerCase())) {
                return new String[]{in};
            } else {
                return new String[0];
            }
        }
    }

    /**
     * Joins the plain addresses with ';' and stops once the text passes 200 characters, so the
     * result can be longer than 200 by the last address. A null or empty array gives null.
     */
    protected static String getAddressString(Address[] allAdrs) {
        String stringRet = null;
        if (allAdrs != null) {
            for (Address allAdr : allAdrs) {
                String addr = ((InternetAddress) allAdr).getAddress();
                if (stringRet == null) {
                    stringRet = addr;
                } else {
                    stringRet += ';' + addr;
                }
                // mehr als 200 Zeichen werden nicht benötigt
                if (stringRet.length() > 200) {
                    return stringRet;
                }
            }
        }
        return stringRet;
    }

    /**
     * Erzeugt die kodierte TicketID zu den Bundelid.
     */
    public static String getTicketID(byte values[]) {
        // The decimal digits of the bundle id are kept as bytes and followed by one derived byte
        // per digit: first digit + 26, then previous digit - current digit + 74. For id 12, bytes
        // 49 and 50 give 75 and 73, so the key is "12KI".
        int i = 0;
        byte key[] = new byte[values.length * 2];
        System.arraycopy(values, 0, key, 0, values.length);
        for (; i < values.length; i++) {
            if (i == 0) {
                key[values.length] = (byte) (values[i] + 26);
            } else {
                key[values.length + i] = (byte) (values[i - 1] - values[i] + 74);
            }
        }
        TicketIdDefList idList = TICKET_ID_DEF_LIST.get();
        // The first configured identifier definition is used, or "TicketID" when the list is
        // empty. The result is prefix + normalised definition + space + key + suffix, with a null
        // prefix or suffix read as empty.
        String ticketIdDef = idList.size() == 0 ? "TicketID" : idList.get(0);
        String ticketIDstr = TicketIdIdentifier.normalise(ticketIdDef);
        String pref = TICKET_ID_PREFIX.get() != null ? TICKET_ID_PREFIX.get() : "";
        String suf = TICKET_ID_SUFFIX.get() != null ? TICKET_ID_SUFFIX.get() : "";
        return pref + ticketIDstr + ' ' + (new String(key)) + suf;
    }

    @Override
    protected String getSubject() throws MessagingException {
        return subjectToSend;
    }

    @Override
    protected InternetAddress[] getTo() throws MessagingException {
        return to;
    }

    @Override
    @Nullable
    protected InternetAddress[] getCc() throws MessagingException {
        return ccs;
    }

    @Override
    @Nullable
    protected InternetAddress[] getBcc() throws MessagingException {
        return bccs;
    }

    @Override
    @Nullable
    protected Properties getHeaders() {
        return getHeaders(theIdentID, foreignKey);
    }

    /**
     * X-Mailer is always set. The ident and reference headers are added only when non-empty.
     * Configured outgoing headers are applied last, so a configured name replaces any header set
     * here.
     */
    protected static Properties getHeaders(String theID, String fork) {
        Properties result = new Properties();
        result.setProperty(XMAILER, HD_XMAILER_STRING);
        if (theID != null && theID.length() > 0) {
            result.setProperty(HD_TICKET_IDENT_STRING, theID);
        }
        if (fork != null && fork.length() > 0) {
            result.setProperty(HD_TICKET_REF_STRING, fork);
        }
        OutgoingMailHeaderMap mailHeaderMap = MAIL_HEADERS.get();
        if (mailHeaderMap != null) {
            Set<Map.Entry<String, String>> entrySet = mailHeaderMap.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                result.setProperty(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    @Override
    protected String getMessage() throws MessagingException {
        return theText;
    }

    @Override
    @Nonnull
    protected String getMessageMime() throws MessagingException {
        return html ? "HTML" : "plain";
    }

    @Override
    @Nullable
    protected MailDataSource[] getFiles() throws MessagingException {
        return attachmentDatasources;
    }

    @Override
    @Nonnull
    protected Logger getLogger() {
        return LogManager.getLogger("Mail");
    }
}
