package srv.mail;

import com.inet.helpdesk.config.EmailAccount;

import java.util.Hashtable;
import java.util.Iterator;

import srv.automatic.Timer;

/**
 * Checks if an email should get bundled with another email, (or the answers should be bundles)
 * Also creates a Key with subject, accountDepot and senderAddress used to check the emails
 *
 */
public class CombinationCheck
{

  /**
   * Two emails with the same key are bundled only if they arrive less than 60,000 ms (one minute)
   * apart.
   */
  private final static long MAX_AGE_MILLIS = 60_000;

  /**
   * Hashtable synchronizes each single call. The lookup, the date update and the put are separate
   * calls and are not atomic together.
   */
  private Hashtable<String, Entry> emailsCurrentLoop = new Hashtable<>();

  /**
   * prefixes to ignore when creeating a key
   */
  private static final String[] PREFIXES_TO_NEGLECT = {"aw: ", "re: ", "fw: ", "wg: ", "fwd: "};

  /**
   * look if an key created by the email can be find in this emails from this mail loop If so, return the other tickets ID if not, return null
   *
   * @param subject email subject
   * @param account which account the email is coming from
   * @param senderAddress email of the sender
   * @param emailReceiveDate receive date of the email in milliseconds
   * @return the ticket ID of the matching earlier email, or null if there is none
   */
  public Integer gotTheSameBefore( String subject, EmailAccount account, String senderAddress, long emailReceiveDate )
  {
    Entry result = null;
    // The sender is lower-cased here because the no-bundle list is lower-cased before it is
    // compared.
    if( bundleAllowedTest( account, senderAddress.toLowerCase() ) )
    {
      String key = getKey( senderAddress, account, subject );
      result = emailsCurrentLoop.get( key );
      // The difference is negative when this email is older than the stored one, so that case also
      // counts as a match.
      if( result != null && emailReceiveDate - result.emailReceiveDate < MAX_AGE_MILLIS ) // Found entry && Entry is not to old
      {
        // The window slides: an entry at 0 s matched at 50 s now holds 50 s, so an email at 100 s
        // still matches (100 - 50 = 50 s < 60 s).
        result.emailReceiveDate = Math.max( emailReceiveDate, result.emailReceiveDate );
        return result.ticketId;
      }
    }
    return null;
  }

  /**
   * @param account which account the email is coming from
   * @param senderAddress email of the sender
   * @return true if bundling is allowed for this sender, false otherwise
   */
  protected boolean bundleAllowedTest( EmailAccount account, String senderAddress )
  {
    String test = account.getNoBundles();
    if( test != null )
    {
      test = test.toLowerCase();
      // "*" turns bundling off for every sender of this account.
      if( test.equalsIgnoreCase( "*" ) )
      {
        return false;
      }
      // there are multiple email address for noBundles, separated by ";"
      // 1) single email address
      // 2) at the start of the list
      // 3) at the end of the list
      // 4) in the middle of the list
      // now we have to screen all of these cases
      if( test.equals( senderAddress ) //1)
          || test.startsWith( senderAddress + ";" ) //2)
          || test.endsWith( ";" + senderAddress )   //3)
          || test.indexOf( ";" + senderAddress + ";" ) > -1 ) //4)
      {
        // Entries match only when they are separated by ";" exactly. A space next to the ";" makes
        // an entry miss.
        return false;
      }
    }
    return true;
  }

  /**
   * creates a key used to identify emails, has the email address of the sender, the emailAccound and the lower case subject
   * without a leading reply or forward prefix.
   *
   * @param senderAddress email of the sender
   * @param account which account the email is coming from
   * @param subject email subject
   * @return key combining of sender address, account name and email subject used to identify emails
   */
  private String getKey( String senderAddress, EmailAccount account, String subject )
  {
    if( subject != null )
    {
      subject = subject.toLowerCase();
      // At most one prefix is removed: "re: aw: x" becomes "aw: x".
      for( String element : PREFIXES_TO_NEGLECT )
      {
        if( subject.startsWith( element ) )
        {
          subject = subject.substring( element.length() );
          break;
        }
      }
    }
    else
    {
      // A null subject gives a key ending in a space, so all subjectless emails from one sender
      // and account share a key.
      subject = "";
    }

    // For example, sender "a@b", account "help" and subject "Re: Hello" give "a@b help hello".
    return senderAddress + " " + account.getAccount() + " " + subject;
  }

  /**
   * call this to add a new ticket to the hash Table for checking subsequent emails identified by getKey
   *
   * @param subject email subject
   * @param account which account the email is coming from
   * @param senderAddress email of the sender
   * @param emailReceiveDate receive date of the email in milliseconds
   * @param ticketId ID of the created ticket
   */
  public void noticeNewTicket( String subject, EmailAccount account, String senderAddress, long emailReceiveDate, Integer ticketId )
  {
    // A second ticket with the same key replaces the earlier entry, so later lookups return the
    // newest ticket.
    emailsCurrentLoop.put( getKey( senderAddress, account, subject ), new Entry( ticketId, emailReceiveDate ) );
  }

  /**
   * removes entries from the hash whose email date is older than the mail timer interval
   */
  public void cleanUp()
  {
    // MAIL_TIMER is in minutes. With 5, entries older than now minus 300,000 ms are dropped.
    long thresholdTime = System.currentTimeMillis() - Timer.MAIL_TIMER.get( ).intValue( ) * 60L * 1000L;
    // iterate over all entries and remove old ones
    Iterator<Entry> iterator = emailsCurrentLoop.values( ).iterator( );
    while( iterator.hasNext( ) )
    {
      Entry entry = iterator.next( );
      if(entry.emailReceiveDate < thresholdTime)
      {
        // Removing through the values view also removes the mapping from the table.
        iterator.remove( );
      }
    }
  }

  /**
   * a duple of an ticketId and the received email date used to check if the entry is to old
   *
   */
  private class Entry
  {

    /**
     * Ticket id to add bundle
     */
    Integer ticketId;

    /**
     * email date of the last email
     */
    long emailReceiveDate;

    private Entry( Integer ticketId, long emailReceiveDate )
    {
      this.ticketId = ticketId;
      this.emailReceiveDate = emailReceiveDate;
    }
  }
}
