package srv.mail;

import com.inet.helpdesk.config.EmailAccount;

import java.util.Hashtable;

/**
 * Groups incoming mails into one ticket by sender, account and subject across the current and the
 * previous poll cycle.
 */
public class CombinationCheck
{
    /**
     * hashTable holds entries for when a new E-Mail comes in, so it can be seen before a request is send, if the entry already exists.
     */

    private Hashtable<String, Integer> emailsLastLoop = new Hashtable<String, Integer>(); // Maps keys for last cycle to a ticketId.

    /**
     * A key lives for at most two cycles unless gotTheSameBefore carries it forward.
     */
    private Hashtable<String, Integer> emailsCurrentLoop = new Hashtable<String, Integer>(); // Maps keys for current cycle to a ticketId.

    /**
     * Anything include in the subject which will be removed from it when constructing the key for it.
     */
    private static final String[] PREFIXES_TO_NEGLECT =
        {
            "aw: ", "re: ", "fw: ", "wg: ", "fwd: " };

    protected CombinationCheck()
    {
        // do not create instances of this class in other classes.
    }

    /**
     * This methods tests if a E-Mails with the same subject has come up in the last cycle. subject, account and sender will be taken to ensure to find all E-Mails that belong together if they match all these criteria.
     * 
     * @param subject
     * @param account
     * @param senderAddress
     * @return An Integer which represents the Id of the ticket or null if there hasn't to ticket been created yet.
     */
    protected Integer gotTheSameBefore( String subject, EmailAccount account, String senderAddress )
    {
        Integer result = null;

        // The exclusion list is checked with the lowercased sender. The key itself keeps the
        // sender's original case.
        if( bundleAllowedTest( account, senderAddress.toLowerCase() ) )
        {
            String key = getKey( senderAddress, account, subject );
            result = emailsLastLoop.get( key );

            if( result == null )
            {
                result = emailsCurrentLoop.get( key );
            }
            else
            {
                // A hit from the last cycle is copied into the current one, so a conversation
                // stays bundled as long as mails keep coming every cycle.
                emailsCurrentLoop.put( key, result );
            }
        }

        return result;
    }

    /**
     * Determines if it is ok to bundle Messages for this E-Mail address or if using this has been denied by the admin.
     * 
     * @param account
     *            The {@link EmailAccount} used for the bundling process.
     * @param senderAddress
     *            The E-Mail address of the sender
     * @return <code>true</code> if bundling is allowed for this sender, <code>false</code> if not.
     */
    protected boolean bundleAllowedTest( EmailAccount account, String senderAddress )
    {
        // getNoBundles is "*" or a semicolon-separated list. Entries are compared as written,
        // without trimming spaces.
        String test = account.getNoBundles();
        if( test != null )
        {
            test = test.toLowerCase();
            if( test.equalsIgnoreCase( "*" ) )
            {
                return false;
            }
            // Matches only a whole entry: the only one, the first, the last, or one in the middle.
            // For "a@x;b@x", "b@x" matches through endsWith, but "ab@x" does not match "b@x".
            if( test.equals( senderAddress ) || test.startsWith( senderAddress + ';' ) || test.endsWith( ';' + senderAddress ) || test.indexOf( ';' + senderAddress + ';' ) > -1 )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Generate the key which holds information like the subject line and the Id of the ticket into the hashTable.
     * 
     * @param senderAddress
     *            The E-Mail of the sender
     * @param account
     *            The {@link EmailAccount} which has been used for the sending process.
     * @param subject
     *            The subject of this mail, which will be altered before it will be put into the key.
     * @return The created key for the {@link java.util.Hashtable} of {@link #emailsLastLoop} and {@link #emailsCurrentLoop}.
     */
    private String getKey( String senderAddress, EmailAccount account, String subject )
    {
        if( subject != null )
        {
            subject = subject.toLowerCase();
            // At most one prefix is removed. For example, "re: aw: test" becomes "aw: test".
            for( int i = 0; i < PREFIXES_TO_NEGLECT.length; i++ )
            {
                if( subject.startsWith( PREFIXES_TO_NEGLECT[i] ) )
                {
                    subject = subject.substring( PREFIXES_TO_NEGLECT[i].length() );
                    break;
                }
            }
        }
        else
        {
            // A null subject gives the same key as an empty subject.
            subject = "";
        }
        return senderAddress + ' ' + account.getAccount() + ' ' + subject;
    }

    /**
     * Call this method to let this class know that a new ticket with the given data has been created.
     * 
     * @param subject
     * @param account
     * @param senderAddress
     * @param ticketId
     */
    protected void noticeNewTicket( String subject, EmailAccount account, String senderAddress, Integer ticketId )
    {
        // Overwrites any ticket already noted for the same key in this cycle.
        emailsCurrentLoop.put( getKey( senderAddress, account, subject ), ticketId );
    }

    /**
     * Each time this method is being called, the pair of hashtables will be switched. Lets the {@link CombinationCheck} know that it is time to change the emails of the last cycle.
     */
    protected void cycleFinished()
    {
        // Keys from the previous cycle are discarded here.
        emailsLastLoop = emailsCurrentLoop;
        emailsCurrentLoop = new Hashtable<String, Integer>();
    }
}
