package com.inet.helpdesk.plugins.pgp.server.processor;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.mail.AutoMailer;
import com.inet.helpdesk.core.mail.AutoMailerFactory;
import com.inet.mail.api.MailAttachmentUtilities;
import com.inet.mail.api.PartHandler;
import com.inet.helpdesk.plugins.pgp.server.dao.KeyDataAccessor;
import com.inet.helpdesk.plugins.pgp.server.mail.DecryptedMimeMessage;
import com.inet.lib.util.IOFunctions;
import com.inet.mail.api.processor.InMailProcessor;
import com.inet.plugin.ServerPluginManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import jakarta.activation.DataHandler;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import jakarta.mail.Address;
import jakarta.mail.BodyPart;
import jakarta.mail.Header;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.PBESecretKeyDecryptor;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;

/**
 * The {@link InMailProcessor} decrypts an incoming Mail.
 *
 */
public class PGPInMailProcessor implements InMailProcessor
{
  private static final String MARKER_BEGIN_PGP_MESSAGE      = "-----BEGIN PGP MESSAGE-----";
  private static final long   LOCAL_CACHE_DURATION          = 10000;

  /**
   * Name of the mail template used for {@link AutoMailer}.
   */
  public static final String  MAIL_TEMPLATE_NAME            = "pgpkeyreceived";

  private static final int    MAX_PART_SIZE_FOR_KEY_EXTRACT = 1024 /*kbyte*/ * 256;

  private PGPSecretKeyRingCollection secretKeyRing;
  private KeyDataAccessor            dataAccessor;
  private Charset                    charset             = Charset.forName( "US-ASCII" );
  private long                       secretKeyRingTimestamp;
  private Set<String>                encryptedAttachmentSuffixSet = new HashSet<String>();

  /**
   * Creates a new instance
   */
  public PGPInMailProcessor() {
    this.encryptedAttachmentSuffixSet.add( "pgp" );
    this.encryptedAttachmentSuffixSet.add( "gpg" );
  }

  /**
   * Set the data accessor
   *
   * @param dataAccessor the accessor to the databack
   */
  public void setDataAccessor( KeyDataAccessor dataAccessor )
  {
    this.dataAccessor = dataAccessor;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Message process( Message mail )
  {
    if( dataAccessor == null) {
      return mail;
    }
    if( getSecretKeyRingCollection() == null )
    {
      HDLogger.error( "No valid private key configured. PGPPlugin won't work." );
      return mail;
    }
    try
    {
      Message decryptedMail = decryptMail( mail );
      try
      {
        extractPublicKeys( decryptedMail );
      }
      catch( Exception e )
      {
        HDLogger.error( e );
      }
      return decryptedMail;
    }
    catch( Throwable e )
    {
      HDLogger.error( e );
      return mail;
    }
  }

  /**
   * Decrypt the mail
   *
   * @param  mail                    the mail to decrypt
   * @return                         the decrypted mail
   * @throws MessagingException      if the handling of the mail create a error
   * @throws IOException             if the reading of the mail create a error
   * @throws PGPException            if the decrypting can not finish
   */
  private Message decryptMail( Message mail )
      throws MessagingException,
      IOException,
      PGPException
  {

    String mimeType = getMimeType( mail );
    if( mimeType.equals( "multipart/encrypted" ) )
    {
      Object o = mail.getContent();
      if( o instanceof Multipart )
      {
        BodyPart decryptedPart = decryptMultipart( (Multipart)o );

        MimeMessage decryptedMail = createMimeMessageWithSameHeaders( mail, mail.getSession() );
        
        // the encrypted content is a multipart or a single part, such as a text
        Object decryptedContent = decryptedPart.getContent();
        decryptedMail.setContent( decryptedContent, decryptedPart.getContentType() );
        
        if( decryptedContent instanceof Multipart )
        {
          copyHeadersFromDecryptedPartToMessage(decryptedMail, (Multipart)decryptedContent);
        }

        // The contentType is stored directly after the -- after the decryption was 
        // done. If the contentType header is accessed inside the MimeMessage it will 
        // be again created based on the headers for the message. This will create a 
        // contentType based on the boundary-tag that is not the one that was used.
        decryptedMail.saveChanges();

        try
        {
          dataAccessor.incrementUseCounter( "" );
        }
        catch( java.sql.SQLException e )
        {
          HDLogger.error( e );
        }
        if( HDLogger.isInfo() )
        {
          HDLogger.info( "PGPPlugin: Decrypted PGP/MIME mail from " + Arrays.asList( mail.getHeader( "From" ) ) );
        }
        return decryptedMail;
      }
    }
    else if( mimeType.equals( "text/plain" ) )
    {
      Object content = mail.getContent();
      if( content instanceof String )
      {
        String text = (String)content;
        int pgpMarkerIdx = text.indexOf( MARKER_BEGIN_PGP_MESSAGE );
        if( pgpMarkerIdx != -1 )
        {
          byte[] decrypted = decrypt( new ByteArrayInputStream( text.getBytes( charset ) ) );
          MimeMessage decryptedMail = createMimeMessageWithSameHeaders( mail, mail.getSession() );
          decryptedMail.setDataHandler( new DataHandler( new ByteArrayDataSource( decrypted, mail.getContentType() ) ) );
          try
          {
            dataAccessor.incrementUseCounter( "" );
          }
          catch( java.sql.SQLException e )
          {
            HDLogger.error( e );
          }
          if( HDLogger.isInfo() )
          {
            HDLogger.info( "PGPPlugin: Decrypted Inline PGP mail from " + Arrays.asList( mail.getHeader( "From" ) ) );
          }
          return decryptedMail;
        }
      }
    }
    else if( mimeType.equals( "multipart/mixed" ) )
    {
      Object o = mail.getContent();
      if( o instanceof Multipart )
      {
        Multipart multipart = (Multipart)o;
        boolean hasEncryptedPart = false;
        int n = multipart.getCount();
        for( int i = 0; i < n; i++ )
        {
          BodyPart bodyPart = multipart.getBodyPart( i );
          mimeType = getMimeType( bodyPart );
          if( mimeType.equals( "text/plain" ) )
          {
            if( String.valueOf( bodyPart.getContent() ).contains( MARKER_BEGIN_PGP_MESSAGE ) )
            {
              hasEncryptedPart = true;
              break;
            }
          }
          else if( encryptedAttachmentSuffixSet.contains( lowerCaseSuffixOf( bodyPart.getFileName() ) ) )
          {
          	hasEncryptedPart = true;
          	break;
          }
        }

        if( hasEncryptedPart )
        {
          MimeMultipart decryptedMultipart = new MimeMultipart();
          for( int i = 0; i < n; i++ )
          {
            BodyPart bodyPart = multipart.getBodyPart( i );
            Object content = bodyPart.getContent();
            mimeType = getMimeType( bodyPart );
            if( mimeType.equals( "text/plain" ) && content instanceof String )
            {
              String text = (String)content;
              int pgpMarkerIdx = text.indexOf( MARKER_BEGIN_PGP_MESSAGE );
              if( pgpMarkerIdx != -1 )
              {
                byte[] decrypted = decrypt( new ByteArrayInputStream( text.getBytes( charset ) ) );
  
                String partContentType = bodyPart.getContentType() != null ? bodyPart.getContentType() : mimeType;
                bodyPart = new MimeBodyPart();
                bodyPart.setDataHandler( new DataHandler( new ByteArrayDataSource( decrypted, partContentType ) ) );
              }
            }
            else if(encryptedAttachmentSuffixSet.contains( lowerCaseSuffixOf( bodyPart.getFileName() ) ))
            {
            	try
            	{
            	  byte[] decrypted = decrypt( bodyPart.getInputStream() );
            	  String fileName = bodyPart.getFileName();
            	  bodyPart = new MimeBodyPart();
            	  bodyPart.setDataHandler( new DataHandler( new ByteArrayDataSource( decrypted, mimeType ) ) );
            	  bodyPart.setFileName(fileName.substring(0, fileName.length() - 4));
            	}
            	catch( PGPException e )
            	{
            		//keep original body part, a decryption error skips decryption of the attachment
            	}
            	catch( IOException e )
            	{
            		//keep original body part, a decryption error skips decryption of the attachment
            	}
            }
            decryptedMultipart.addBodyPart( bodyPart );
          }

          MimeMessage decryptedMail = createMimeMessageWithSameHeaders( mail, mail.getSession() );
          decryptedMail.setContent( decryptedMultipart );
          decryptedMail.saveChanges();
          
          if( HDLogger.isInfo() )
          {
            HDLogger.info( "PGPPlugin: Decrypted Inline/Attachment PGP mail from " + Arrays.asList( mail.getHeader( "From" ) ) );
          }
          return decryptedMail;
        }
      }
    }
    return mail;
  }

  /**
   * if exist the content type "multipart/mixed" then the headers need to copy to the message. And only to the
   * message!
   *
   * @param decryptedMail    the message for the header
   * @param decryptedContent the content with the headers
   * @throws MessagingException if the MIME header is messed up
   */
  private void copyHeadersFromDecryptedPartToMessage(MimeMessage decryptedMail, Multipart decryptedContent ) throws MessagingException
  {
    for( int i = 0; i < decryptedContent.getCount(); i++)
    {
      BodyPart decryptedPart = decryptedContent.getBodyPart( i );
      if(decryptedPart.getContentType().contains( "multipart/mixed" )) {
        Enumeration<Header> allHeaders = decryptedPart.getAllHeaders();
        while(allHeaders.hasMoreElements()) {
          Header header= allHeaders.nextElement();
          decryptedMail.setHeader( header.getName(), header.getValue() );
        }
      }
    }
  }

  /**
   * Get the mime type. If exist.
   *
   * @param  part               the maybe mime part
   * @return                    never null.
   * @throws MessagingException if invalid 
   */
  private String getMimeType( Part part )
      throws MessagingException
  {
    String contentType = part.getContentType();
    if( contentType == null )
    {
      return "text/plain";
    }
    return new ContentType( contentType ).getBaseType();
  }

  /**
   * Try to extract some public key from the mail
   *
   * @param  mail             to check
   * @throws Exception        on error
   * @throws SQLException     on database error
   */
  public void extractPublicKeys( Message mail ) throws Exception,
                                               java.sql.SQLException
  {
    Address[] from = mail.getFrom();
    if( from != null && from.length == 1 && from[0] instanceof InternetAddress )
    {
      String sender = ((InternetAddress)from[0]).getAddress();
      ArrayList<PartHandler> parts = new ArrayList<PartHandler>();
      MailAttachmentUtilities.fetchParts( mail, parts, false );
      for( PartHandler partHandler : parts )
      {
        extractPublicKeys( sender, partHandler.getPart(),mail.getAllRecipients() );
      }
    }

  }

  /**
   * Internal worker for one mail part
   *
   * @param  sender               the emailaddress
   * @param  part                 the part
   * @param  recepients           the recipients of the mail
   * @throws IOException          on reading error
   * @throws MessagingException   on mail error
   * @throws SQLException         on database error
   */
  private void extractPublicKeys( String sender,
                                  Part part,
                                  Address[] recepients) throws IOException,
                                                MessagingException,
                                                java.sql.SQLException
  {
    String mimeType = getMimeType( part );
    String suffix = lowerCaseSuffixOf( part.getFileName() );
    if( part.getSize() > MAX_PART_SIZE_FOR_KEY_EXTRACT )
    {
      if( HDLogger.isDebug() )
      {
        HDLogger.debug( "PGPPlugin: Public key extraction skipped for mail part due to size (" + part.getSize() + ")" );
      }
      return;
    }
    if( mimeType.equals( "text/plain" ) || mimeType.equals( "application/pgp-keys" ) || 
        ( !mimeType.equals( "application/pgp-signature" ) && ( suffix.equals( "asc" ) || suffix.equals( "pgp" ) || suffix.equals( "gpg" ) ) ) )
    {
      InputStream inputStream = null;
      Object o = part.getContent();
      if( o instanceof String )
      {
        String text = o.toString();
        int i = text.indexOf( "-----BEGIN PGP PUBLIC KEY BLOCK-----" );
        if( i == -1 )
        {
          // no key found
          return;
        }
        inputStream = new ByteArrayInputStream( text.substring( i ).getBytes() );
      }
      else
      {
        inputStream = part.getInputStream();
      }
      try
      {
        InputStream in = PGPUtil.getDecoderStream( inputStream );

        PGPPublicKeyRingCollection ringCollection = new PGPPublicKeyRingCollection( in, new BcKeyFingerprintCalculator() );

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ArmoredOutputStream armored = new ArmoredOutputStream( out );
        ringCollection.encode( armored );
        armored.close();

        dataAccessor.putKey( sender, new String( out.toByteArray() ) );
        HDLogger.info( "PGPPlugin: Found a public key for " + sender );
        
        AutoMailerFactory autoMailerFactory = ServerPluginManager.getInstance().getSingleInstance( AutoMailerFactory.class );
        AutoMailer autoMailer = autoMailerFactory.create();
        autoMailer
            .setSenderByAnyHelpDeskAddressOf( recepients )
            .setTo( sender )
            .setTemplate( MAIL_TEMPLATE_NAME )
            .send();
      }
      catch( PGPException e )
      {
        HDLogger.error( "PGPPlugin: Failure during public key extraction for " + sender + ", mime-type: " + mimeType + ", suffix: " + suffix );
        HDLogger.error( e );
      }
    }
    else
    {
      if( HDLogger.isDebug() )
      {
        HDLogger.debug( "PGPPlugin: Public key extraction skipped for mail part, mime-type: " + mimeType + ", suffix: " + suffix );
      }
    }
  }


  /**
   * Get the suffix in lower case of a possibly null file name
   *
   * @param fileName name of file, can be null
   * @return the suffix in lower case or empty sting
   */
  private String lowerCaseSuffixOf( @Nullable String fileName) {
    if (fileName == null) {
      return "";
    }
    int i = fileName.lastIndexOf( '.' );
    if (i != -1) {
      return fileName.substring( i + 1 ).toLowerCase();
    }
    return "";
  }

  /**
   * Create a internal MimeMessage based on the headers of the original mail. The headers are copied in addHeader() calls.
   *
   * @param mail    the orginal mail for the headers
   * @param session the session if exists, can be null
   * @return a new MimeMessage without content
   * @throws MessagingException if the header operations failed
   */
  @SuppressFBWarnings(value="SMTP_HEADER_INJECTION", justification="An internal copy of the message is created here. Since the original message is duplicated, no additional injection can take place.")
  private MimeMessage createMimeMessageWithSameHeaders( Message mail, Session session ) throws MessagingException
  {
    MimeMessage unencrypted = new DecryptedMimeMessage( session, mail.getReceivedDate() );

    Enumeration<Header> headers = mail.getAllHeaders();
    while( headers.hasMoreElements() )
    {
      Header header = headers.nextElement();
      unencrypted.addHeader( header.getName(), header.getValue() );
    }
    return unencrypted;
  }

  /**
   * Decrypt a PGP/MIME encrypted multipart.
   *
   * @param  multipart          the encrypted multipart
   * @return                    the decrypted part
   * @throws MessagingException on mail error
   * @throws IOException        on read error
   * @throws PGPException       on decrypt error
   */
  @SuppressWarnings( "javadoc" )
  private MimeBodyPart decryptMultipart( Multipart multipart ) throws MessagingException,
                                                               IOException,
                                                               PGPException
  {

    if( multipart.getCount() != 2 )
    {
      throw new IOException( "Expected 2 parts, got " + multipart.getCount() );
    }
    BodyPart firstPart = multipart.getBodyPart( 0 );
    String firstPartType = firstPart.getContentType();
    ContentType firstContent = new ContentType( firstPartType );
    if( firstPartType == null || !firstContent.getBaseType().equalsIgnoreCase( "application/pgp-encrypted" ) )
    {
      throw new IOException( "Expected first part of type application/pgp-encrypted, got " + firstPartType );
    }

    BodyPart secondPart = multipart.getBodyPart( 1 );
    String secondPartType = secondPart.getContentType();
    ContentType secondContent = new ContentType( secondPartType );
    if( secondPartType == null || !secondContent.getBaseType().equalsIgnoreCase( "application/octet-stream" ) )
    {
      throw new IOException( "Expected second part of type application/octet-stream, got " + secondPartType );
    }

    InputStream is = secondPart.getInputStream();
    byte[] decryptedBytes = decrypt( is );
    ByteArrayInputStream bais = new ByteArrayInputStream( decryptedBytes );
    MimeBodyPart decryptedPart = new MimeBodyPart( bais );

    return decryptedPart;
  }

  /**
   * Decrypt a raw stream
   *
   * @param  inputStream use the tream for decryption
   * @return the decrypted content
   * @throws IOException
   * @throws PGPException
   */

  @SuppressWarnings( "javadoc" )
  private byte[] decrypt( InputStream inputStream ) throws IOException,
                                                    PGPException
  {
    InputStream in = PGPUtil.getDecoderStream( inputStream);
    PGPObjectFactory objectFactory = new PGPObjectFactory( in, new BcKeyFingerprintCalculator() );

    Object o = objectFactory.nextObject();
    //
    // the first object might be a PGP marker packet.
    //
    PGPEncryptedDataList                    enc;
    if (o instanceof PGPEncryptedDataList)
    {
        enc = (PGPEncryptedDataList)o;
    }
    else
    {
        enc = (PGPEncryptedDataList) objectFactory.nextObject();
    }

    //
    // try every encrypted data entry for which we have the secret key
    //
    Iterator<PGPEncryptedData>  it = enc.getEncryptedDataObjects();
    PGPPublicKeyEncryptedData encPublicData = null;
    PGPSecretKey                sKey = null;
    
    while (it.hasNext())
    {
        PGPEncryptedData encData = it.next();
        
        if (encData instanceof PGPPublicKeyEncryptedData)
        {
            encPublicData = (PGPPublicKeyEncryptedData)encData;
            
            sKey = getSecretKeyRingCollection().getSecretKey( encPublicData.getKeyID() );
            
            if (sKey == null)
            {
                continue;
            }

            PBESecretKeyDecryptor decryptor = new BcPBESecretKeyDecryptorBuilder( new BcPGPDigestCalculatorProvider() ).build( "".toCharArray() );
            PGPObjectFactory decObjectFactory = new PGPObjectFactory( 
                encPublicData.getDataStream( 
                    new BcPublicKeyDataDecryptorFactory( sKey.extractPrivateKey( decryptor) ) ), 
                new BcKeyFingerprintCalculator() );

            Object message = decObjectFactory.nextObject();
 
            if (message instanceof PGPCompressedData)
            {
                PGPCompressedData   cData = (PGPCompressedData)message;
                decObjectFactory = new PGPObjectFactory(cData.getDataStream(), new BcKeyFingerprintCalculator() );

                message = decObjectFactory.nextObject();
            }

            if (message instanceof PGPOnePassSignatureList)
            {
                // we can ignore the signature
                message = decObjectFactory.nextObject();
            }    
            if( message instanceof PGPLiteralData )
            {
              PGPLiteralData litData = (PGPLiteralData)message;
              InputStream decInput = litData.getInputStream();
              byte[] data = IOFunctions.readBytes( decInput );
              if( !encPublicData.isIntegrityProtected() || !encPublicData.verify() )
              {
                throw new PGPException( "Integrity check failed" );
              }
              return data;
            }
        }
    }
    throw new PGPException( "Message does not contain literal data which can be decrypted with our secret keys" );
  }

  /**
   * Reurn the secret key ring for the current context from the data back. A cache of 10 second fr this context and response must be fast.
   *
   * @return the current key ring
   */
  private PGPSecretKeyRingCollection getSecretKeyRingCollection()
  {
    if( secretKeyRing == null || (secretKeyRingTimestamp + LOCAL_CACHE_DURATION) < System.currentTimeMillis() )
    {
      try
      {
        String privateKey = dataAccessor.getKey( "PRIVATE_KEY" );
        if( privateKey == null )
        {
          return null;
        }
        secretKeyRing = new PGPSecretKeyRingCollection( PGPUtil.getDecoderStream( new ByteArrayInputStream( privateKey.getBytes( "US-ASCII" ) ) ), new BcKeyFingerprintCalculator() );
        secretKeyRingTimestamp = System.currentTimeMillis();
      }
      catch( IOException e )
      {
        HDLogger.error( e );
      }
      catch( PGPException e )
      {
        HDLogger.error( e );
      }
      catch( java.sql.SQLException e )
      {
        HDLogger.error( e );
      }
    }
    return secretKeyRing;
  }

}
