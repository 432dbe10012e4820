/*
 * Encrypts outgoing mails with PGP for every recipient whose address has a stored public key,
 * leaving other recipients on a plain copy. setDataAccessor must be called first; without it
 * process hands back the mail unchanged. process splits the recipients, looks up keys through
 * getPublicKey, and passes the key holders' clone to encryptMessage. encryptMessage serializes the
 * content, createEncryptedPart builds the multipart/encrypted body, and encryptData does the
 * actual PGP encryption. The encrypted mail goes into extraMessages, and the returned mail carries
 * only the recipients without a key.
 */
package com.inet.helpdesk.plugins.pgp.server.processor;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.plugins.pgp.server.PGPKeyUtil;
import com.inet.helpdesk.plugins.pgp.server.dao.KeyDataAccessor;
import com.inet.helpdesk.plugins.pgp.server.mail.CustomMimeMultipart;
import com.inet.helpdesk.plugins.pgp.server.mail.UpdatableMimeBodyPart;
import com.inet.mail.api.processor.OutMailProcessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;

import jakarta.activation.DataHandler;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.CompressionAlgorithmTags;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;

/**
 * The processor which encrypt all mails for recipients which have stored an public key in the data base.
 * 
 */
public class PGPOutMailProcessor implements OutMailProcessor
{
    private static final String MIME_OCTET_STREAM = "application/octet-stream";

    /**
     * Used both as the content type of the version part and as the protocol parameter of the
     * multipart/encrypted type.
     */
    private static final String MIME_PGP_ENCRYPTED = "application/pgp-encrypted";

    /**
     * 1024 bytes, used for the copy loop and as the packet buffers of the PGP generators.
     */
    private static final int BUFFER_SIZE = 1 << 10;
    /**
     * Stays null until setDataAccessor is called; while null, process returns every mail
     * untouched.
     */
    private KeyDataAccessor dataAccessor;

    /**
     * Define the data accessor.
     * 
     * @param dataAccessor accessor to data base
     */
    public void setDataAccessor( KeyDataAccessor dataAccessor )
    {
        this.dataAccessor = dataAccessor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public MimeMessage process( @Nonnull MimeMessage mail, @Nonnull Collection<MimeMessage> extraMessages )
    {
        if( dataAccessor == null )
        {
            return mail;
        }
        try
        {
            // publicKeys and mailToEncrypt are created together on the first recipient with a key,
            // so publicKeys still being null after the loops means no recipient has one.
            Collection<PGPPublicKey> publicKeys = null;
            MimeMessage mailToEncrypt = null;
            for( Message.RecipientType recipientType : RECIPIENT_TYPES )
            {
                Address[] recipients = mail.getRecipients( recipientType );
                if( recipients != null )
                {
                    for( Address recipient : recipients )
                    {
                        // Recipients that are not InternetAddress are never looked up, so they end
                        // up on the unencrypted copy.
                        if( recipient instanceof InternetAddress )
                        {
                            String recipientAdress = ((InternetAddress)recipient).getAddress();
                            PGPPublicKey key = getPublicKey( recipientAdress );
                            if( key != null )
                            {
                                if( publicKeys == null )
                                {
                                    // The clone keeps the original content and headers but starts
                                    // without recipients, so each key holder is re-added under the
                                    // same recipient type it had.
                                    mailToEncrypt = OutMailProcessor.cloneMailWithoutRecipients( mail );
                                    publicKeys = new ArrayList<>();
                                }
                                mailToEncrypt.addRecipient( recipientType, recipient );
                                publicKeys.add( key );
                            }
                        }
                    }
                }
            }

            // No key found: the original mail is sent as is and nothing is added to extraMessages.
            if( publicKeys == null )
            {
                return mail;
            }

            MimeMessage encryptedMail = encryptMessage( mailToEncrypt, publicKeys );

            // Built from the clone, so it holds exactly the key holders, and an address listed
            // twice counts once for the use counter below.
            HashSet<Address> recipientWithEncryption = new HashSet<>();
            recipientWithEncryption.addAll( Arrays.asList( mailToEncrypt.getAllRecipients() ) );

            MimeMessage unencryptedMail = null;
            for( Message.RecipientType recipientType : RECIPIENT_TYPES )
            {
                Address[] recipients = mail.getRecipients( recipientType );
                if( recipients != null )
                {
                    for( Address recipient : recipients )
                    {
                        // Example: To a with a key, Cc b without one gives an encrypted mail to a
                        // and a returned plain mail with b under Cc.
                        if( !recipientWithEncryption.contains( recipient ) )
                        {
                            if( unencryptedMail == null )
                            {
                                unencryptedMail = OutMailProcessor.cloneMailWithoutRecipients( mail );
                            }
                            unencryptedMail.addRecipient( recipientType, recipient );
                        }
                    }
                }
            }
            // A failing counter update is only logged, so the encrypted mail is still delivered.
            try
            {
                // count the use per recipient
                for( Address addr : recipientWithEncryption )
                {
                    // The cast holds because only InternetAddress recipients were added to the
                    // clone.
                    dataAccessor.incrementUseCounter( ((InternetAddress)addr).getAddress() );
                }
            }
            catch( SQLException e )
            {
                HDLogger.error( e );
            }

            HDLogger.info( "PGPPlugin: Encrypt mail for " + recipientWithEncryption.size() + " recipients" );
            extraMessages.add( encryptedMail );

            // Null when every recipient has a key, leaving only the encrypted mail in
            // extraMessages.
            return unencryptedMail;
        }
        catch( Throwable e )
        {
            // ensure that the mail was not damaged
            HDLogger.error( e );
        }
        // Any failure before extraMessages.add falls back to the original plain mail for everyone.
        return mail;
    }

    /**
     * Returns null both when no key is stored and when lookup or parsing fails (logged), so such a
     * recipient is handled like one without a key.
     */
    @Nullable
    private PGPPublicKey getPublicKey( String recipientAddress )
    {
        try
        {
            String key = dataAccessor.getKey( recipientAddress );
            return key == null ? null : PGPKeyUtil.deserializePublicKey( key );
        }
        catch( SQLException e )
        {
            HDLogger.error( e );
        }
        catch( IOException e )
        {
            HDLogger.error( e );
        }
        catch( PGPException e )
        {
            HDLogger.error( e );
        }
        return null;
        
    }

    /**
     * The original content and content type are wrapped in a body part inside a multipart, which
     * in turn is wrapped in another body part and serialized to bytes. updateHeaders must run
     * first so the written bytes carry their Content-Type headers. The encrypted result replaces
     * the body of a new message that copies every header line of the key holders' clone.
     */
    private MimeMessage encryptMessage( MimeMessage mail, Collection<PGPPublicKey> publicKeys )
            throws MessagingException, IOException, PGPException
    {
        MimeMultipart multipart = new MimeMultipart();
        UpdatableMimeBodyPart innerBodyPart = new UpdatableMimeBodyPart();
        innerBodyPart.setContent( mail.getContent(), mail.getContentType() );
        innerBodyPart.updateHeaders();
        multipart.addBodyPart( innerBodyPart );
        UpdatableMimeBodyPart customBodyPart = new UpdatableMimeBodyPart();
        customBodyPart.setContent( multipart );
        customBodyPart.updateHeaders();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        customBodyPart.writeTo( baos );
        baos.close();

        MimeMultipart encryptedMultipart =
            createEncryptedPart( new ByteArrayInputStream( baos.toByteArray() ), publicKeys );
        MimeMessage encryptedMessage = new MimeMessage( mail.getSession() );
        @SuppressWarnings( "unchecked" )
        Enumeration<String> headerLines = mail.getAllHeaderLines();
        while( headerLines.hasMoreElements() )
        {
            encryptedMessage.addHeaderLine( headerLines.nextElement() );
        }
        // setContent swaps in the encrypted multipart as the body after the headers are copied.
        encryptedMessage.setContent( encryptedMultipart, encryptedMultipart.getContentType() );
        return encryptedMessage;
    }

    /**
     * Builds the two-part PGP/MIME body: first a control part containing "Version: 1" typed
     * application/pgp-encrypted, then the armored ciphertext as an octet-stream attachment named
     * encrypted.asc. The part order matters, since the control part must come first.
     */
    private MimeMultipart createEncryptedPart( InputStream stream, Collection<PGPPublicKey> publicKeys )
            throws MessagingException, IOException, PGPException
    {
        MimeBodyPart idBodyPart = new MimeBodyPart();
        idBodyPart.setDataHandler( new DataHandler( new ByteArrayDataSource( new String( "Version: 1" ).getBytes(),
                                                                             MIME_PGP_ENCRYPTED ) ) );

        MimeBodyPart contentBodyPart = new MimeBodyPart();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encryptData( stream, stream.available(), out, publicKeys );
        contentBodyPart.setDataHandler( new DataHandler( new ByteArrayDataSource( out.toByteArray(),
                                                                                  MIME_OCTET_STREAM ) ) );
        contentBodyPart.setFileName( "encrypted.asc" );

        MimeMultipart mimeMultipart = new CustomMimeMultipart( "multipart/encrypted; protocol=\""
            + MIME_PGP_ENCRYPTED + "\";" );
        mimeMultipart.addBodyPart( idBodyPart );
        mimeMultipart.addBodyPart( contentBodyPart );
        return mimeMultipart;
    }

    /**
     * Data flows through a literal data packet, then ZIP compression, then CAST5 encryption with
     * an integrity packet, then ASCII armor, and finally into out.
     */
    private void encryptData( InputStream in, int size, OutputStream out, Collection<PGPPublicKey> publicKeys )
            throws IOException, PGPException
    {
        ArmoredOutputStream armoredOut = new ArmoredOutputStream( out );

        Provider provider = new BouncyCastleProvider();
        PGPEncryptedDataGenerator encGen =
            new PGPEncryptedDataGenerator( new JcePGPDataEncryptorBuilder( PGPEncryptedData.CAST5 ).setWithIntegrityPacket( true )
                                                                                                   .setSecureRandom( new SecureRandom() )
                                                                                                   .setProvider( provider ) );
        // One method per key encrypts the same session key for each recipient, so every key holder
        // can decrypt the single ciphertext with their own private key.
        for( PGPPublicKey publicKey : publicKeys )
        {
            encGen.addMethod( new JcePublicKeyKeyEncryptionMethodGenerator( publicKey ).setProvider( provider ) );
        }
        // Passing a buffer makes the generator write partial-length packets, so the total size
        // need not be known in advance.
        OutputStream encryptedOut = encGen.open( armoredOut, new byte[BUFFER_SIZE] );

        OutputStream compressedData =
            new PGPCompressedDataGenerator( CompressionAlgorithmTags.ZIP ).open( encryptedOut );

        // The literal packet gets binary mode, an empty file name and the current time.
        @SuppressWarnings( "resource" )
        OutputStream finalOut = new PGPLiteralDataGenerator().open( compressedData,
                                                                    PGPLiteralData.BINARY,
                                                                    "",
                                                                    new Date(),
                                                                    new byte[BUFFER_SIZE] );

        byte[] buf = new byte[BUFFER_SIZE];
        int len;
        while( (len = in.read( buf )) > 0 )
        {
            finalOut.write( buf, 0, len );
        }
        in.close();
        // The streams are closed from innermost to outermost so each layer finishes its packet
        // before the enclosing layer is completed; a different order would leave the output
        // incomplete.
        finalOut.close();
        compressedData.close();
        encryptedOut.close();
        armoredOut.close();
    }

}
