/*
 * Takes the PGP plugin's service from the registered packet handlers and picks the PGP mail
 * processors by their package name. Each test makes fresh RSA key rings with Bouncy Castle, armors
 * them and hands them to the service, directly or through the RPC proxy of an administrator
 * client. The mail test stores a public key for one of two recipients and runs the mail through
 * the outgoing processor. It then adds the private key and runs the encrypted bytes through the
 * incoming processor. Keys stored by one test stay in the shared service for the others.
 */
package com.inet.helpdesk.plugins.pgp.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.core.servlets.rpc.PacketHandler;
import com.inet.helpdesk.plugins.pgp.shared.KeyInfo;
import com.inet.helpdesk.plugins.pgp.shared.PGPRemoteService;
import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.WebClient;
import com.inet.mail.api.processor.InMailProcessor;
import com.inet.mail.api.processor.OutMailProcessor;
import com.inet.plugin.ServerPluginManager;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * The PGP plugin as the help desk's mail runs through it: a stored public key makes the outgoing mail to its
 * address encrypted, the other recipients get it plain, and with the private key the incoming encrypted mail is
 * read again. The desktop client's key management imports, lists and removes keys over its RPC.
 */
public class PGPMailTest {

    /**
     * The last registered handler that is a PGPRemoteService; it stays null if none is found, and
     * the tests then fail on first use.
     */
    private static PGPRemoteService service;

    @BeforeAll
    public static void start() throws Exception {
        TestServer.start();
        for( Object handler : ServerPluginManager.getInstance().get( PacketHandler.class ) ) {
            if( handler instanceof PGPRemoteService ) {
                service = (PGPRemoteService)handler;
            }
        }
    }

    /**
     * Returns the first registration of the given type whose class name contains ".pgp."; get
     * throws if there is none.
     */
    private static <T> T processor( Class<T> type ) {
        return ServerPluginManager.getInstance().get( type ).stream().filter( p -> p.getClass().getName().contains( ".pgp." ) ).findFirst().get();
    }

    /**
     * Wraps a binary key ring encoding in ASCII armor. Closing the armored stream in
     * try-with-resources writes the armor's end lines, so the bytes are read only after the block.
     */
    private static String armored( byte[] encoded ) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try( ArmoredOutputStream out = new ArmoredOutputStream( bytes ) ) {
            out.write( encoded );
        }
        // Armor is plain ASCII, so US-ASCII decodes it exactly.
        return bytes.toString( "US-ASCII" );
    }

    /** @return the generator of a new RSA key pair's key rings, without a passphrase */
    private static PGPKeyRingGenerator rings( String userId ) throws Exception {
        // Each call makes a new 2048-bit RSA key, so every test's keys differ.
        KeyPairGenerator rsa = KeyPairGenerator.getInstance( "RSA" );
        rsa.initialize( 2048 );
        // RSA_GENERAL lets the one primary key both sign and encrypt, created now.
        PGPKeyPair pair = new JcaPGPKeyPair( PGPPublicKey.RSA_GENERAL, rsa.generateKeyPair(), new Date() );
        // The user id is self-certified with a positive certification: SHA-1 serves as checksum
        // calculator and SHA-256 for the signature; the null arguments leave out subkey packets
        // and secret key protection.
        return new PGPKeyRingGenerator( PGPSignature.POSITIVE_CERTIFICATION, pair, userId, new JcaPGPDigestCalculatorProviderBuilder().build().get( HashAlgorithmTags.SHA1 ),
                                        null, null, new JcaPGPContentSignerBuilder( pair.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256 ), null );
    }

    @Test
    public void encryptsForTheRecipientWithAKeyAndDecryptsWithThePrivateKey() throws Exception {
        PGPKeyRingGenerator rings = rings( "Alice <alice@example.com>" );
        // Only alice gets a public key, so bob stays a recipient without one.
        service.putPublicKey( List.of( "alice@example.com" ), armored( rings.generatePublicKeyRing().getEncoded() ) );
        assertTrue( service.getAllMails().contains( "alice@example.com" ) );

        // A session with empty properties is enough to build and parse messages without a mail
        // server.
        MimeMessage mail = new MimeMessage( Session.getInstance( new Properties() ) );
        mail.setFrom( new InternetAddress( "helpdesk@example.com" ) );
        mail.setRecipients( Message.RecipientType.TO, "alice@example.com, bob@example.com" );
        mail.setSubject( "Your ticket" );
        mail.setText( "The new password is secret" );
        // saveChanges fills in the derived headers before the processor reads the message.
        mail.saveChanges();
        // Collects the extra messages the processor makes beside the returned one.
        List<MimeMessage> extra = new ArrayList<>();
        MimeMessage plain = processor( OutMailProcessor.class ).process( mail, extra );

        // The returned message keeps only bob, the recipient without a key, and the one extra
        // message goes to alice alone.
        assertEquals( "bob@example.com", ((InternetAddress)plain.getAllRecipients()[0]).getAddress() );
        assertEquals( 1, plain.getAllRecipients().length );
        assertEquals( 1, extra.size() );
        MimeMessage encrypted = extra.get( 0 );
        assertEquals( "alice@example.com", ((InternetAddress)encrypted.getAllRecipients()[0]).getAddress() );
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        encrypted.writeTo( raw );
        // The encrypted mail must be PGP/MIME with an armored PGP message, and its raw bytes must
        // not hold the plain text.
        assertTrue( raw.toString().contains( "multipart/encrypted" ) && raw.toString().contains( "-----BEGIN PGP MESSAGE-----" ), raw.toString() );
        assertFalse( raw.toString().contains( "The new password is secret" ) );

        // The private key is added only after encrypting, to decrypt the mail that was just
        // written.
        service.addPrivateKey( armored( rings.generateSecretKeyRing().getEncoded() ) );
        // The raw bytes are parsed again as an incoming message, as a mail server would deliver
        // them.
        MimeMessage received = new MimeMessage( Session.getInstance( new Properties() ), new java.io.ByteArrayInputStream( raw.toByteArray() ) );
        Message decrypted = processor( InMailProcessor.class ).process( received );
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        decrypted.writeTo( read );
        assertTrue( read.toString().contains( "The new password is secret" ), read.toString() );
    }

    @Test
    public void refusesAKeyThatIsNoPGPKey() {
        // The text "no key" is not an armored key, so storing it throws IOException.
        assertThrows( IOException.class, () -> service.putPublicKey( List.of( "carol@example.com" ), "no key" ) );
    }

    @Test
    public void theClientImportsListsAndRemovesKeysOverItsRpc() throws Exception {
        // The proxy sends each call over the client's RPC, so this test covers the same service
        // methods as the desktop client.
        PGPRemoteService keys = WebClient.admin( "keykeeper" ).rpc().createRPCProxy( PGPRemoteService.class );
        PGPKeyRingGenerator rings = rings( "Bob <bob@example.com>" );
        String publicKey = armored( rings.generatePublicKeyRing().getEncoded() );
        // Parsing only reads the key and reports the primary user id; it stores nothing.
        assertEquals( "Bob <bob@example.com>", keys.parsePublicKey( publicKey ).getPrimaryUserId() );
        keys.putPublicKey( List.of( "bob@example.com" ), publicKey );
        assertTrue( keys.getAllMails().contains( "bob@example.com" ) );
        // A null key removes the address from the stored mails.
        keys.putPublicKey( List.of( "bob@example.com" ), null );
        assertFalse( keys.getAllMails().contains( "bob@example.com" ) );

        // The returned list holds all private keys and not only Bob's, since the next assertion
        // compares its size with all keys held, including those of other tests.
        List<KeyInfo> added = keys.addPrivateKey( armored( rings.generateSecretKeyRing().getEncoded() ) );
        KeyInfo bob = added.stream().filter( key -> key.getPrimaryUserId().equals( "Bob <bob@example.com>" ) ).findFirst().get();
        assertEquals( added.size(), keys.getPrivateKeyInfos().size() );
        // Removing a key returns the list that is left, one shorter than before.
        assertEquals( added.size() - 1, keys.removePrivateKey( bob.getKeyId() ).size() );
        // Key ids are long values, so == compares them by value.
        assertTrue( keys.getPrivateKeyInfos().stream().noneMatch( key -> key.getKeyId() == bob.getKeyId() ) );
    }

    @Test
    public void showsAKeyWhoseEncryptionKeyIsASubkey() throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance( "RSA" );
        rsa.initialize( 2048 );
        // as GnuPG makes keys: the primary key signs, a subkey encrypts
        PGPKeyPair primary = new JcaPGPKeyPair( PGPPublicKey.RSA_SIGN, rsa.generateKeyPair(), new Date() );
        // The primary key is made only for signing, and its certification is signed with RSA_SIGN.
        PGPKeyRingGenerator rings = new PGPKeyRingGenerator( PGPSignature.POSITIVE_CERTIFICATION, primary, "Dave <dave@example.com>", new JcaPGPDigestCalculatorProviderBuilder().build().get( HashAlgorithmTags.SHA1 ),
                                        null, null, new JcaPGPContentSignerBuilder( PGPPublicKey.RSA_SIGN, HashAlgorithmTags.SHA256 ), null );
        // The subkey is made only for encryption.
        PGPKeyPair subkey = new JcaPGPKeyPair( PGPPublicKey.RSA_ENCRYPT, rsa.generateKeyPair(), new Date() );
        // addSubKey binds the subkey to the primary key's ring with a binding signature.
        rings.addSubKey( subkey );
        String publicKey = armored( rings.generatePublicKeyRing().getEncoded() );

        // The parsed key info reports the encryption subkey's id, not the primary key's.
        assertEquals( subkey.getKeyID(), service.parsePublicKey( publicKey ).getKeyId() );
        // the address is the primary key's user id
        assertEquals( "dave@example.com", service.parsePublicKey( publicKey ).getMailAddresses().get( 0 ).getAddress() );
        // After storing, the info looked up by address still names the subkey.
        service.putPublicKey( List.of( "dave@example.com" ), publicKey );
        assertEquals( subkey.getKeyID(), service.getPublicKeyInfo( "dave@example.com" ).getKeyId() );
    }
}
