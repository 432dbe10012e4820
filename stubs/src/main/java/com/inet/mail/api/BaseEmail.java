// Stand-in for the platform's mail sending, written from the program's calls; not the maker's code.
package com.inet.mail.api;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nullable;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.mail.api.processor.OutMailProcessor;
import com.inet.plugin.ServerPluginManager;

import jakarta.activation.DataHandler;
import jakarta.mail.Address;
import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;

/**
 * A mail to send. The subclass gives subject, text, recipients and attachments; {@link #send(InternetAddress)}
 * builds the MIME message, hands it to the registered {@link OutMailProcessor}s and sends it through jakarta.mail
 * to the SMTP server that the configuration names ("mail.smtphost", "mail.smtpport", "mail.user",
 * "mail.password", "mail.encryption", "mail.authentication").
 */
public abstract class BaseEmail {

    /** The log of the mail functions. */
    public static final Logger LOGGER = LogManager.getLogger( "Mail" );

    private static final ConfigValue<Object> SENDER = new ConfigValue<>( ConfigKey.MAIL_SENDER );
    private static final ConfigValue<Object> SMTP_HOST = new ConfigValue<>( ConfigKey.MAIL_SMTPHOST );
    private static final ConfigValue<Object> SMTP_PORT = new ConfigValue<>( ConfigKey.MAIL_SMTPPORT );
    private static final ConfigValue<Object> SMTP_USER = new ConfigValue<>( ConfigKey.MAIL_USER );
    private static final ConfigValue<Object> SMTP_PASSWORD = new ConfigValue<>( ConfigKey.MAIL_PASSWORD );
    private static final ConfigValue<Object> SMTP_ENCRYPTION = new ConfigValue<>( ConfigKey.MAIL_ENCRYPTION );
    private static final ConfigValue<Object> SMTP_AUTHENTICATION = new ConfigValue<>( ConfigKey.MAIL_AUTHENTICATION );

    /**
     * @return the text of the mail
     * @throws MessagingException if it can't be made
     */
    public abstract String getMessage() throws MessagingException;

    /**
     * @return the subject
     * @throws MessagingException if it can't be made
     */
    public abstract String getSubject() throws MessagingException;

    /**
     * @return the recipients, may be null if there are CC recipients
     * @throws MessagingException if they can't be made
     */
    public abstract InternetAddress[] getTo() throws MessagingException;

    /**
     * @return the CC recipients or null
     * @throws MessagingException if they can't be made
     */
    @Nullable
    protected InternetAddress[] getCc() throws MessagingException {
        return null;
    }

    /**
     * @return the BCC recipients or null
     * @throws MessagingException if they can't be made
     */
    @Nullable
    protected InternetAddress[] getBcc() throws MessagingException {
        return null;
    }

    /**
     * @return "HTML" or "plain"
     * @throws MessagingException if it can't be made
     */
    protected String getMessageMime() throws MessagingException {
        return "plain";
    }

    /**
     * @return the attachments or null
     * @throws MessagingException if they can't be made
     */
    @Nullable
    protected MailDataSource[] getFiles() throws MessagingException {
        return null;
    }

    /**
     * @return the log
     */
    protected Logger getLogger() {
        return LOGGER;
    }

    /**
     * @return more headers of the mail, or null
     */
    @Nullable
    public Properties getHeaders() {
        return null;
    }

    /**
     * Called when the SMTP server refused the login.
     * @param afe the refusal
     * @param transport the transport
     * @param session the session
     * @param props the properties of the session
     * @return the result of a second try, if the subclass makes one
     * @throws AuthenticationFailedException if it doesn't
     */
    protected Object authenticationFailedHook( AuthenticationFailedException afe, Transport transport, Session session, Properties props )
                    throws AuthenticationFailedException {
        throw afe;
    }

    /**
     * @return whether an SMTP server is configured
     */
    public static boolean isSmtpConfigured() {
        Object host = SMTP_HOST.get();
        return host != null && !host.toString().trim().isEmpty();
    }

    /**
     * Encodes a text for a MIME header (RFC 2047), with UTF-8 if needed.
     * @param text the text
     * @return the encoded text
     */
    public static String encodeMIMEText( String text ) {
        if( text == null ) {
            return null;
        }
        try {
            return MimeUtility.encodeText( text, "UTF-8", null );
        } catch( UnsupportedEncodingException e ) {
            return text;
        }
    }

    private static String value( ConfigValue<Object> config ) {
        Object value = config.get();
        return value == null ? "" : value.toString().trim();
    }

    /**
     * @return the properties of the SMTP session from the configuration
     */
    protected static Properties createSmtpProperties() {
        Properties props = new Properties();
        String host = value( SMTP_HOST );
        String port = value( SMTP_PORT );
        MailEncryption encryption;
        try {
            encryption = MailEncryption.valueOf( value( SMTP_ENCRYPTION ).toUpperCase() );
        } catch( IllegalArgumentException e ) {
            encryption = "true".equalsIgnoreCase( value( SMTP_ENCRYPTION ) ) ? MailEncryption.STARTTLS : MailEncryption.NONE;
        }
        String protocol = encryption == MailEncryption.SSL ? "smtps" : "smtp";
        props.setProperty( "mail.transport.protocol", protocol );
        props.setProperty( "mail." + protocol + ".host", host );
        if( !port.isEmpty() ) {
            props.setProperty( "mail." + protocol + ".port", port );
        }
        props.setProperty( "mail." + protocol + ".connectiontimeout", "30000" );
        props.setProperty( "mail." + protocol + ".timeout", "60000" );
        if( encryption == MailEncryption.STARTTLS ) {
            props.setProperty( "mail.smtp.starttls.enable", "true" );
            props.setProperty( "mail.smtp.starttls.required", "true" );
        }
        props.setProperty( "mail." + protocol + ".auth", String.valueOf( getAuthenticationMethod() != MailAuthenticationMethod.NONE ) );
        return props;
    }

    private static MailAuthenticationMethod getAuthenticationMethod() {
        String auth = value( SMTP_AUTHENTICATION );
        try {
            int ordinal = Integer.parseInt( auth );
            MailAuthenticationMethod[] values = MailAuthenticationMethod.values();
            return ordinal >= 0 && ordinal < values.length ? values[ordinal] : MailAuthenticationMethod.NONE;
        } catch( NumberFormatException e ) {
            return "true".equalsIgnoreCase( auth ) ? MailAuthenticationMethod.SMTP : MailAuthenticationMethod.NONE;
        }
    }

    /**
     * Sends the mail with the sender of the configuration ("mail.sender").
     * @throws MessagingException if it can't be built or sent
     */
    public void send() throws MessagingException {
        String sender = value( SENDER );
        if( sender.isEmpty() ) {
            throw new MessagingException( "No sender is configured." );
        }
        send( new InternetAddress( sender ) );
    }

    /**
     * Builds the mail and sends it to the configured SMTP server.
     * @param sender the sender
     * @throws MessagingException if it can't be built or sent
     */
    public void send( InternetAddress sender ) throws MessagingException {
        if( !isSmtpConfigured() ) {
            throw new MessagingException( "No SMTP server is configured." );
        }
        Properties props = createSmtpProperties();
        Session session = Session.getInstance( props );
        MimeMessage message = createMessage( session, sender );

        List<MimeMessage> toSend = new ArrayList<>();
        List<MimeMessage> extra = new ArrayList<>();
        MimeMessage processed = message;
        for( OutMailProcessor processor : ServerPluginManager.getInstance().get( OutMailProcessor.class ) ) {
            try {
                processed = processor.process( processed, extra );
            } catch( MessagingException e ) {
                throw e;
            } catch( Exception e ) {
                throw new MessagingException( "Mail processor failed: " + e.getMessage(), e );
            }
        }
        if( processed != null ) {
            toSend.add( processed );
        }
        toSend.addAll( extra );

        String protocol = props.getProperty( "mail.transport.protocol" );
        Transport transport = session.getTransport( protocol );
        try {
            try {
                if( getAuthenticationMethod() != MailAuthenticationMethod.NONE ) {
                    transport.connect( value( SMTP_USER ), SecurityUtils.decodePassword( value( SMTP_PASSWORD ) ) );
                } else {
                    transport.connect();
                }
            } catch( AuthenticationFailedException afe ) {
                authenticationFailedHook( afe, transport, session, props );
            }
            for( MimeMessage mail : toSend ) {
                mail.saveChanges();
                Address[] recipients = mail.getAllRecipients();
                if( recipients == null || recipients.length == 0 ) {
                    continue;
                }
                transport.sendMessage( mail, recipients );
                getLogger().debug( "Mail sent to " + InternetAddress.toString( recipients ) + ": " + mail.getSubject() );
            }
        } finally {
            transport.close();
        }
    }

    /**
     * Builds the MIME message: sender, recipients, subject, headers, text and attachments.
     * @param session the session
     * @param sender the sender
     * @return the message
     * @throws MessagingException if it can't be built
     */
    protected MimeMessage createMessage( Session session, InternetAddress sender ) throws MessagingException {
        MimeMessage message = new MimeMessage( session );
        message.setFrom( sender );
        InternetAddress[] to = getTo();
        if( to != null ) {
            message.setRecipients( Message.RecipientType.TO, to );
        }
        InternetAddress[] cc = getCc();
        if( cc != null ) {
            message.setRecipients( Message.RecipientType.CC, cc );
        }
        InternetAddress[] bcc = getBcc();
        if( bcc != null ) {
            message.setRecipients( Message.RecipientType.BCC, bcc );
        }
        message.setSubject( getSubject() == null ? "" : getSubject(), "UTF-8" );
        message.setSentDate( new Date() );
        Properties headers = getHeaders();
        if( headers != null ) {
            for( Map.Entry<Object, Object> header : headers.entrySet() ) {
                message.setHeader( header.getKey().toString(), header.getValue().toString() );
            }
        }

        String text = getMessage() == null ? "" : getMessage();
        String subtype = "HTML".equalsIgnoreCase( getMessageMime() ) ? "html" : "plain";
        MailDataSource[] files = getFiles();
        if( files == null || files.length == 0 ) {
            message.setText( text, "UTF-8", subtype );
            return message;
        }
        MimeMultipart related = new MimeMultipart( "related" );
        MimeBodyPart body = new MimeBodyPart();
        body.setText( text, "UTF-8", subtype );
        related.addBodyPart( body );
        MimeMultipart mixed = new MimeMultipart( "mixed" );
        boolean hasInline = false;
        for( MailDataSource file : files ) {
            MimeBodyPart part = new MimeBodyPart();
            part.setDataHandler( new DataHandler( file ) );
            try {
                part.setFileName( MimeUtility.encodeText( file.getName(), "UTF-8", null ) );
            } catch( UnsupportedEncodingException e ) {
                part.setFileName( file.getName() );
            }
            if( file.isInlined() ) {
                part.setDisposition( MimeBodyPart.INLINE );
                part.setContentID( "<" + encodeMIMEText( file.getContentId() ) + ">" );
                related.addBodyPart( part );
                hasInline = true;
            } else {
                part.setDisposition( MimeBodyPart.ATTACHMENT );
                mixed.addBodyPart( part );
            }
        }
        if( mixed.getCount() == 0 ) {
            message.setContent( related );
        } else {
            MimeBodyPart content = new MimeBodyPart();
            if( hasInline ) {
                content.setContent( related );
                mixed.addBodyPart( content, 0 );
            } else {
                mixed.addBodyPart( body, 0 );
            }
            message.setContent( mixed );
        }
        return message;
    }
}
