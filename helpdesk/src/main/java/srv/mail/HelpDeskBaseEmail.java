package srv.mail;

import com.inet.helpdesk.logging.MailErrorEventLog;
import com.inet.mail.api.BaseEmail;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;

import java.util.Properties;

/**
 * E-mail base class to optin the sending process inside the HelpDesk
 *
 */
public abstract class HelpDeskBaseEmail extends BaseEmail {

  /**
   * sender of the last send call
   */
  private InternetAddress sender;

  /**
   * A single global sender is shared by all emails. Replacing it affects every later send.
   */
  public static MailSender senderObj;

  static {
    // Installs the pass-through default when the class loads, so senderObj is never null before
    // the first send.
    setSenderObj( null );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void send( InternetAddress sender ) throws MessagingException {
    // The sender is stored before sending, so getSender returns it even when sending fails.
    this.sender = sender;

    // The hint is passed before send so the MailSender can inspect the email first.
    senderObj.baseEmail( this );
    // The real send is deferred into a callback, so the MailSender controls when and how it runs.
    senderObj.send( () -> {
      try {
        super.send( sender );

      } catch (MessagingException exc )
      {
        // The failure is logged and rethrown, so callers still see the exception.
        MailErrorEventLog.EmailCouldNotBeSent.log( null, exc.getMessage() );
        throw exc;
      }
    } );
  }

  /**
   * Interface to send an email with a custom instance
   */
  public interface MailSender {

    /**
     * sends the email with {@link SendMethod}
     * 
     * @param sendmethod the method that sends the email
     * @throws MessagingException if sending fails
     */
    public void send( SendMethod sendmethod ) throws MessagingException;

    /**
     * sets the base email to this class. This is a hint but not required
     * 
     * @param baseEmail the email that is about to be sent
     */
    public default void baseEmail( HelpDeskBaseEmail baseEmail ){}
  }

  /**
   * Interface to call the inherited method to send the email
   *
   */
  public interface SendMethod {

    /**
     * send the email
     * 
     * @throws MessagingException if sending fails
     */
    public void sendMail() throws MessagingException;
  }

  /**
   * Sets the mail sender
   * 
   * @param senderObj may be an custom instance
   */
  public static void setSenderObj( MailSender senderObj )
  {
    // Passing null restores the default, which runs the send directly and propagates its
    // exceptions.
    if( senderObj == null )
    {
      senderObj = (c) -> {
        try
        {
          c.sendMail();
        }
        catch( MessagingException exc )
        {
          throw exc;
        }
      };
    }
    // The parameter shadows the field, so the class name is needed to assign the static field.
    HelpDeskBaseEmail.senderObj = senderObj;
  }


  /**
   * The message of this email
   * 
   * @return the body text
   * @throws MessagingException if the message cannot be created
   */
  public abstract String getMessage() throws MessagingException;

  /**
   * The subject of this email
   * 
   * @return the subject
   * @throws MessagingException if the subject cannot be created
   */
  public abstract String getSubject() throws MessagingException;

  /**
   * The recipients of this email
   * 
   * @return the recipients
   * @throws MessagingException if the recipients cannot be determined
   */
  public abstract InternetAddress[] getTo() throws MessagingException;

  /**
   * Gets the sender
   * 
   * @return the sender of this email may be null if not send yet
   */
  public final InternetAddress getSender()
  {
    return sender;
  }

  @Override
  public Properties getHeaders()
  {
    return super.getHeaders();
  }

  @Override
  protected Object authenticationFailedHook( AuthenticationFailedException afe,
                                             Transport transport,
                                             Session session,
                                             Properties props ) throws AuthenticationFailedException
  {
    // The failure is logged before the base hook decides whether to retry or rethrow.
    MailErrorEventLog.EmailCouldNotBeSent.log( null, afe.getMessage() );

    return super.authenticationFailedHook( afe, transport, session, props );
  }
}
