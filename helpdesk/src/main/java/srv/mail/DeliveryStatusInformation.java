package srv.mail;

import com.inet.helpdesk.core.HDLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/** Representation of the informations of a MDSN response
 * 
 * A mail from the postman can contain different pieces of information, but in the other to understand the MDSN, a specific layout and terminology should be used. This class manages the different statuses and there meaning.
 * 
 */
public class DeliveryStatusInformation
{
    /**
     * Compared after the value is lowercased and trimmed. For example, "rfc822; user@host" yields
     * "user@host".
     */
    private final static String RFC822 = "rfc822;";

    /** Persistant temporar failure */
    private static int PERSISTENT_TRANSIENT_FFAILURE = 4;

    /** Permanent failure */
    public static int PERMANENT_FFAILURE = 5;

    // die einzelen Subjektklassen
    /** Addressing status */
    public static int ADDRESSING_STATUS = 1;

    /** Mailbox status */
    private static int MAILBOX_STATUS = 2;

    /** System status */
    private static int SYSTEM_STATUS = 3;

    // Allgemeine Werte
    private int status_code_class = 0;

    /**
     * Status codes have the form class.subject.detail. For example, "4.2.2" gives class 4, subject
     * 2, detail 2.
     */
    private int status_code_subject = 0;

    private int status_code_detail = 0;

    private String recipient = "";

    private String action = "";

    /**
     * "unknown" marks that no diagnostic has been read yet. The parser and getDiagnosticCode test
     * for it.
     */
    private String diagnostic = "unknown";

    /** Default constructor
     * 
     */
    private DeliveryStatusInformation()
    {
    }

    /** Simple constructor for static creation of instances
     * 
     * @param status_code_class
     * @param status_code_subject
     * @param status_code_detail
     */
    public DeliveryStatusInformation( int status_code_class, int status_code_subject, int status_code_detail )
    {
        this.status_code_class = status_code_class;
        this.status_code_subject = status_code_subject;
        this.status_code_detail = status_code_detail;
    }

    /** Constructor which reads and interprets the file
     * 
     * @param file
     *            the dsn-file
     */
    public DeliveryStatusInformation( File file )
    {
        // Reads the whole file as characters using the platform default charset.
        StringBuffer strBuf = new StringBuffer();
        int ch;
        FileInputStream is = null;
        InputStreamReader isr = null;
        try
        {
            is = new FileInputStream( file );
            isr = new InputStreamReader( is );
            while( ( ch = isr.read() ) != -1 )
            {
                strBuf.append( (char)ch );
            }
            String content = strBuf.toString();
            // Interpretation des Dokuments
            StringTokenizer tokens = new StringTokenizer( content, "\r\n" );
            String value;
            String token;
            int splitPos;
            while( tokens.hasMoreTokens() )
            {
                token = tokens.nextToken();
                // Splits at the first colon, so the value keeps any later colons. The key is not
                // trimmed, so "Status :" does not match.
                splitPos = token.indexOf( ':' );
                if( splitPos > -1 )
                {
                    // gut also, dann sehen wir doch mal nach dem inhalt
                    String key = token.substring( 0, splitPos );
                    value = token.substring( splitPos + 1 ).trim().toLowerCase();
                    if( "Status".equalsIgnoreCase( key ) )
                    {
                        // Prüfen ob es ein Leerzeichen gibt
                        int blankPos = value.indexOf( ' ' );
                        if( blankPos > -1 )
                        {
                            value = value.substring( 0, blankPos );
                        }
                        int firstDot = value.indexOf( '.' );
                        int secondDot = value.lastIndexOf( '.' );
                        // A code without two dots throws here. Parsing then stops, and fields read
                        // before it keep their values.
                        status_code_class = Integer.parseInt( value.substring( 0, firstDot ) );
                        status_code_subject = Integer.parseInt( value.substring( firstDot + 1, secondDot ) );
                        status_code_detail = Integer.parseInt( value.substring( secondDot + 1 ) );
                    }
                    else if( "Final-Recipient".equalsIgnoreCase( key ) )
                    {
                        if( value.startsWith( RFC822 ) )
                        {
                            value = value.substring( RFC822.length() ).trim();
                        }
                        recipient = value;
                    }
                    else if( "Action".equalsIgnoreCase( key ) )
                    {
                        action = value;
                    }
                    else if( "Diagnostic-Code".equalsIgnoreCase( key ) || ( diagnostic.equals( "unknown" ) && "X-Supplementary-Info".equalsIgnoreCase( key ) ) )
                    {
                        diagnostic = value;
                    }
                }
            }
        }
        catch( Throwable thr )
        {
            HDLogger.error( thr );
        }
        finally
        {
            // isr is null if the file could not be opened. The resulting exception is swallowed
            // like any close error.
            try
            {
                isr.close();
            }
            catch( Throwable thr )
            {
            }
            try
            {
                is.close();
            }
            catch( Throwable thr )
            {
            }
        }
    }

    /** Whether this status represents a permanent failure
     * 
     * @return <code>true</code> if there is a permanent failure
     */
    public boolean isPermanentFailure()
    {
        return status_code_class == PERMANENT_FFAILURE;
    }

    /** Whether this status represents a tmeporary failure
     * 
     * @return <code>true</code> if there is a temporary failure
     */
    public boolean isTemporaryFailure()
    {
        return status_code_class == PERSISTENT_TRANSIENT_FFAILURE;
    }

    /** Sets an address for a failure
     * 
     * @param recipient
     *            the recipient of the information
     */
    public void setRecipient( String recipient )
    {
        this.recipient = recipient;
    }

    /** Returns the corresponding address for the error
     * 
     * @return the address for the delivery error
     */
    public String getRecipient()
    {
        return this.recipient;
    }

    /** Returns the action marker for this information
     * 
     * @return the content of the action field
     */
    public String getAction()
    {
        return action;
    }

    /** 
     * Liefert den passenden Kommentar für einen Diagnosecode
     * 
     * @return der Text zu diesem Statuscode
     */
    public String getDiagnosticCode()
    {
        // True for "unknown" and for any ending of it, including "". It then falls back to the
        // code and action, for example "4.0.0 block".
        if( "unknown".endsWith( diagnostic ) )
        {
            return status_code_class + "." + status_code_subject + "." + status_code_detail + " " + action;
        }
        return diagnostic;
    }

    /** Evaluates the content for a specific case which means that the email for this address should be deleted
     * 
     * @return whether the above action should be triggered
     */
    public boolean isServerStorageProblem()
    {
        // The class is ignored: x.2.1, x.2.2 and x.3.1 all count.
        return ( status_code_subject == MAILBOX_STATUS && ( status_code_detail == 1 || status_code_detail == 2 ) ) || ( status_code_subject == SYSTEM_STATUS && status_code_detail == 1 );
    }

    /** Evaluates whether the delivery has been discontinued because of a size problem
     * 
     * @return <code>true</code> the case above has occurred
     */
    public boolean isSizeProblem()
    {
        // The class is ignored: x.2.3, x.2.12 and x.3.4 all count.
        return ( status_code_subject == MAILBOX_STATUS && status_code_detail == 3 ) || ( status_code_subject == MAILBOX_STATUS && status_code_detail == 12 ) || ( status_code_subject == SYSTEM_STATUS && status_code_detail == 4 );
    }

    /** Detects hard-bounce events like username does not exist
     * 
     * @return <code>true</code> if a hard bounce has occurred
     */
    public boolean isAddressProblem()
    {
        // Analysiert neben dem bekannten 5.1.1 auch andere Status
        if( status_code_subject == ADDRESSING_STATUS )
        {
            // Any class with subject 1 counts, including 4.1.x, except detail 5.
            if( status_code_detail != 5 ) // 5.1.5
            {
                // alle Adressierungsstatus außer 5.1.5
                return true;
            }
        }
        // 5.x.0
        else if( ( isPermanentFailure() && ( status_code_subject == 0 || status_code_subject == 3 || status_code_subject == 5 ) && status_code_detail == 0 ) )
        {
            return true;
        }
        // 5.4.4 wird als Adressproblem gewertet
        else if( isPermanentFailure() && status_code_subject == 4 && status_code_detail == 4 )
        {
            return true;
        }
        else if( isPermanentFailure() && status_code_subject == 7 && status_code_detail == 1 && diagnostic.contains( "relay" ) )
        {
            return true;
        }
        return false;
    }

    /** Determines whether the content of the mail has caused this rejection
     * 
     * @return <code>true</code> if this is the case
     */
    public boolean isContentProblem()
    {
        // das sind dann alles Inhaltsprobleme
        return isPermanentFailure() && status_code_subject == 7 && ( status_code_detail == 1 || status_code_detail == 0 ) && !diagnostic.contains( "relay" );
    }

    /** Creates an instance which can be used for a blocking of a mail account
     * 
     * @param address
     *            the address which should be blocked
     * @return the information which leads to this
     */
    public static DeliveryStatusInformation getInvalidAddressInfo( String address )
    {
        // 5.1.1 with action "suppress" is not a "block", storage or temporary failure. As a
        // black-list entry it blocks the address and never expires.
        DeliveryStatusInformation dsi = new DeliveryStatusInformation();
        dsi.status_code_class = PERMANENT_FFAILURE;
        dsi.status_code_subject = ADDRESSING_STATUS;
        dsi.status_code_detail = 1;
        dsi.recipient = address.toLowerCase();
        dsi.action = "suppress";
        dsi.diagnostic = "Suppressed account!";
        return dsi;
    }

    /** Creates an instance which represents the number of mails by a sender was to high
     * 
     * @return the corresponding block information
     */
    protected static DeliveryStatusInformation getAutoMailCountBlocker()
    {
        // 4.0.0 with action "block" goes to the ticket list. The empty recipient means it applies
        // to all addresses and expires 12 hours after its last activation.
        DeliveryStatusInformation dsi = new DeliveryStatusInformation();
        dsi.status_code_class = PERSISTENT_TRANSIENT_FFAILURE;
        dsi.status_code_subject = 0;
        dsi.status_code_detail = 0;
        dsi.recipient = "";
        dsi.action = "block";
        dsi.diagnostic = "To many mails for this ticket!";
        return dsi;
    }
}
