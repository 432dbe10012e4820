package com.inet.helpdesk.mail;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.EmailAccountList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.mail.AutoMailer;
import com.inet.helpdesk.core.mail.AutoMailerFactory;
import com.inet.helpdesk.mail.reader.EmailReader_Main;
import com.inet.mail.api.PGPPublicKeyFoundListener;

import jakarta.mail.Address;
import jakarta.mail.internet.InternetAddress;

import java.util.Hashtable;

import srv.mail.AutoMail;
import srv.mail.Mail;

/**
 * Creates {@link AutoMailer} instances and sends an automatic mail if a PGP public key was found.
 * <p/>
 * <ul> <li>run {@link #create()}</li> <li>run {@link AutoMailer#setSenderByAnyHelpDeskAddressOf(Address[])}</li> <li>run {@link
 * AutoMailer#setTo(String)}</li> <li>run {@link AutoMailer#setTemplate(String)}</li> <li>run {@link AutoMailer#send()}</li> </ul>
 */
public class AutoMailerFactoryImpl implements PGPPublicKeyFoundListener, AutoMailerFactory
{
  private static final ConfigValue<String> MAIL_FORMAT = new ConfigValue<>(HDConfigKeys.MAIL_FORMAT);

  private static final String MAIL_TEMPLATE_NAME = "pgpkeyreceived";

  /**
   * Creates a new auto mailer.
   *
   * @return the new auto mailer
   */
  public AutoMailer create() {
    return new AutoMailerImpl();
  }

  /**
   * {@inheritDoc}
   */
  public void foundPublicKey(Address[] recipients, String sender) {
    AutoMailer autoMailer = create();
    // The reply goes from whichever help desk address received the key-bearing mail, back to the
    // key's sender.
    autoMailer.setSenderByAnyHelpDeskAddressOf(recipients).setTo(sender).setTemplate(MAIL_TEMPLATE_NAME)
        .send();
  }

  /**
   * Implementation of {@link com.inet.helpdesk.core.mail.AutoMailer}.
   */
  public static class AutoMailerImpl implements AutoMailer
  {

    /**
     * Hashtable rejects null values, so a null recipient or a null sender name makes the matching
     * put throw NullPointerException.
     */
    private Hashtable<String, String> table = new Hashtable<>();

    /**
     * {@inheritDoc}
     */
    @Override
    public AutoMailer setSenderByAnyHelpDeskAddressOf(Address[] senders) {
      // Senders are tried in array order, and the first one whose address equals a configured
      // account's from address wins. The comparison ignores letter case. Entries that are
      // not InternetAddress are skipped.
      for (Address s : senders) {
        for (EmailAccount emailAccount : EmailReader_Main.MAIL_ACCOUNTS.get()) {
          if (s instanceof InternetAddress && ((InternetAddress)s).getAddress().equalsIgnoreCase(emailAccount.getFrom())) {
            table.put("e-mail absender", emailAccount.getFrom());
            table.put("name absender", emailAccount.getFromName());
            return this;
          }
        }
      }
      // This is reached for an empty array or when nothing matches.
      String defaultSender = AutoMail.MAIL_FROM.get();
      table.put("e-mail absender", defaultSender);
      table.put("name absender", "HelpDesk");
      return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AutoMailer setTo(String to) {
      table.put("e-mail empfaenger", to);
      return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AutoMailer setTemplate(String template) {
      // For example, "pgpkeyreceived" becomes "pgpkeyreceived.html" when MAIL_FORMAT is "html".
      // Any other value, including null, gives "pgpkeyreceived.txt".
      table.put("templatename", template + ("html".equals(MAIL_FORMAT.get()) ? ".html" : ".txt"));
      return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void send() {
      // Each setter writes only its own keys, so they can run in any order, but all should run
      // before this.
      Mail.send(table, 666, null);
    }
  }
}
