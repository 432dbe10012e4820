/*
 * Builds automatic mails by collecting sender, recipient and template name into a string table
 * that send hands to Mail.send. create returns a fresh AutoMailerImpl each time, so settings never
 * carry over between mails. The setters return the same instance for chaining, and all of them
 * must run before send.
 */
package com.inet.helpdesk.mail;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.EmailAccountList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.mail.AutoMailer;
import com.inet.helpdesk.core.mail.AutoMailerFactory;

import java.util.Hashtable;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;

import srv.mail.AutoMail;
import srv.mail.EmailListener;
import srv.mail.Mail;

/**
 * Implementations of the automail mailer.
 *
 */
public class AutoMailerFactoryImpl implements AutoMailerFactory
{
    /**
     * Read when setTemplate runs, so the file extension follows the mail format configured at that
     * moment.
     */
    private static final ConfigValue<String> MAIL_FORMAT = new ConfigValue<>(HDConfigKeys.MAIL_FORMAT);

    /**
     * Implementation of the AutoMailer.
     */
    public static class AutoMailerImpl implements AutoMailer
    {
        /**
         * Passed whole to Mail.send. Hashtable rejects null values, so a null recipient or sender
         * value throws NullPointerException.
         */
        private Hashtable<String, String> table;

        /**
         * Constructor
         */
        public AutoMailerImpl()
        {
            table = new Hashtable<String, String>();
        }

        @Override
        public AutoMailer setSenderByAnyHelpDeskAddressOf( Address[] senders )
        {
            // determine the mail-account to use
            for( Address s : senders )
            {
                // Senders are tried in array order against every configured account. The first
                // sender whose address exactly equals an account's from address selects that
                // account's address and name. Entries that are not InternetAddress never match.
                for( EmailAccount emailAccount : (EmailAccountList)EmailListener.MAIL_ACCOUNTS.get() )
                {
                    if( s instanceof InternetAddress && ( (InternetAddress)s ).getAddress().equals( emailAccount.getFrom() ) )
                    {
                        table.put( "e-mail absender", emailAccount.getFrom() );
                        table.put( "name absender", emailAccount.getFromName() );
                        return this;
                    }
                }
            }
            // With no match, including an empty senders array, the default from address is used
            // together with a fixed sender name.
            String defaultSender = AutoMail.MAIL_FROM.get();
            table.put( "e-mail absender", defaultSender );
            table.put( "name absender", "HelpDesk" );
            return this;
        }

        @Override
        public AutoMailer setTo( String to )
        {
            table.put( "e-mail empfaenger", to );
            return this;
        }

        @Override
        public AutoMailer setTemplate( String template )
        {
            // For example, template newticket becomes newticket.html when the format is html, and
            // newticket.txt for any other or unset format.
            table.put( "templatename", template + ( "html".equals( MAIL_FORMAT.get() ) ? ".html" : ".txt" ) );
            return this;
        }

        @Override
        public void send()
        {
            Mail.send( table, 666, null );
        }
    }

    @Override
    public AutoMailer create()
    {
        return new AutoMailerImpl();
    }

}
