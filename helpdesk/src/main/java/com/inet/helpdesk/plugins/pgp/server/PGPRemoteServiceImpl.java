/*
 * Serves the remote key-management calls of the client dialog. Public keys are stored per mail
 * address as the submitted key text, while the server's own secret keys live as one armored secret
 * key ring collection under the identifier PRIVATE_KEY in the same store. Every private-key change
 * loads that collection, modifies it, writes it back whole and returns the list read again from
 * storage. SQL and PGP failures are rethrown as IOException, logged first except in getAllMails,
 * and setDataAccessor must have run before any service method.
 */
package com.inet.helpdesk.plugins.pgp.server;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.servlets.rpc.ProxyPacketHandler;
import com.inet.helpdesk.plugins.pgp.server.dao.KeyDataAccessor;
import com.inet.helpdesk.plugins.pgp.shared.KeyInfo;
import com.inet.helpdesk.plugins.pgp.shared.MailAddress;
import com.inet.helpdesk.plugins.pgp.shared.NewKeyInfo;
import com.inet.helpdesk.plugins.pgp.shared.PGPRemoteService;
import com.inet.http.ClientMessageException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.PBESecretKeyDecryptor;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;

/**
 * Implementation of the {@link PGPRemoteService} using the {@link PGPKeyUtil} to manage keys.
 *
 */
public class PGPRemoteServiceImpl extends ProxyPacketHandler implements PGPRemoteService {

    /**
     * Null until PGPPlugin.init injects it; every service method dereferences it.
     */
    private KeyDataAccessor dataAccessor;

    /**
     * Set data accessor to store the PGP keys.
     *
     * @param dataAccessor accessor to store keys.
     */
    public void setDataAccessor(KeyDataAccessor dataAccessor) {
        this.dataAccessor = dataAccessor;
    }

    /** {@inheritDoc} */
    @Override
    public Class<?> getRemoteInterface() {
        return PGPRemoteService.class;
    }

    /** {@inheritDoc} */
    @Override
    public KeyInfo getPublicKeyInfo(String mail) throws IOException {
        try {
            String publicKeyStr = dataAccessor.getKey(mail);
            if (publicKeyStr == null) {
                throw new ClientMessageException("Unknown mail address");
            }
            // The stored text is parsed on every call: the encryption key found supplies key ID
            // and fingerprint, while the displayed name is the primary key's first user ID, or
            // empty when it has none.
            PGPPublicKey publicKey = PGPKeyUtil.deserializePublicKey(publicKeyStr);
            Iterator<String> userIDs = getPrimaryKey(publicKeyStr, publicKey).getUserIDs();
            KeyInfo publicKeyInfo = new KeyInfo(publicKey.getKeyID(), userIDs.hasNext() ? userIDs.next() : "", publicKey.getFingerprint());
            // Lets the accessor add its per-address data to the KeyInfo before it is returned.
            dataAccessor.retrieveStats(mail, publicKeyInfo);
            return publicKeyInfo;
        } catch (SQLException e) {
            HDLogger.error(e);
            throw new IOException(e);
        } catch (PGPException e) {
            HDLogger.error(e);
            throw new IOException(e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void putPublicKey(List<String> mailAddresses, String publicKeyStr) throws IOException {
        try {
            // A null key text means removal: each listed address loses its key and nothing is
            // parsed.
            if (publicKeyStr == null) {
                for (String mailAddress : mailAddresses) {
                    dataAccessor.removeKey(mailAddress);
                }
            } else {
                // Parsed only as a check, so key text without an encryption key fails before any
                // address is written; the raw text, not a re-encoded key, is what gets stored.
                PGPKeyUtil.deserializePublicKey(publicKeyStr);
                for (String mailAddress : mailAddresses) {
                    dataAccessor.putKey(mailAddress, publicKeyStr);
                }
            }
        } catch (Exception e) {
            HDLogger.error(e);
            throw new IOException(e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public Collection<String> getAllMails() throws IOException {
        try {
            return dataAccessor.getAllMailIdentifiers();
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public NewKeyInfo parsePublicKey(String publicKeyStr) throws IOException {
        try {
            PGPPublicKey publicKey = PGPKeyUtil.deserializePublicKey(publicKeyStr);
            ArrayList<MailAddress> mailAddresses = new ArrayList<>();
            PGPPublicKey primaryKey = getPrimaryKey(publicKeyStr, publicKey);
            Iterator<String> it = primaryKey.getUserIDs();
            while (it.hasNext()) {
                String userId = it.next();
                // Takes the trimmed text between the first '<' and the next '>': "Team <box>"
                // gives box, "Team <box" without a closing bracket also gives box, and an ID with
                // no '<' is used whole.
                int start = userId.indexOf('<');
                String mailAddr;
                if (start == -1) {
                    mailAddr = userId;
                } else {
                    int end = userId.indexOf('>', start);
                    if (end == -1) {
                        end = userId.length();
                    }
                    mailAddr = userId.substring(start + 1, end).trim();
                }
                // existing is true when the store already holds an entry under that address.
                boolean existing = dataAccessor.containsIdentifier(mailAddr);
                mailAddresses.add(new MailAddress(mailAddr, existing));
            }
            // A fresh iterator is needed because the loop consumed the first one; the display name
            // is again the primary key's first user ID.
            it = primaryKey.getUserIDs();
            return new NewKeyInfo(publicKey.getKeyID(), it.hasNext() ? it.next() : "", publicKey.getFingerprint(), mailAddresses);
        } catch (PGPException e) {
            HDLogger.error(e);
            throw new IOException(e);
        } catch (SQLException e) {
            HDLogger.error(e);
            throw new IOException(e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public List<KeyInfo> getPrivateKeyInfos() throws IOException {
        try {
            PGPSecretKeyRingCollection keyRingCol = deserializePrivateKeyRing();
            ArrayList<KeyInfo> result = new ArrayList<>();
            Iterator<PGPSecretKeyRing> it = keyRingCol.getKeyRings();
            while (it.hasNext()) {
                PGPSecretKeyRing keyRing = it.next();
                // getSecretKey gives each ring's primary secret key, so subkeys are not listed as
                // separate entries.
                PGPSecretKey key = keyRing.getSecretKey();
                Iterator userIDs = key.getUserIDs();
                result.add(new KeyInfo(key.getKeyID(), userIDs.hasNext() ? (String)userIDs.next() : "", key.getPublicKey().getFingerprint()));
            }
            return result;
        } catch (SQLException e) {
            HDLogger.error(e);
            throw new IOException(e);
        } catch (PGPException e) {
            HDLogger.error(e);
            throw new IOException(e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public List<KeyInfo> addPrivateKey(String key) throws IOException {
        try {
            // load existing key ring
            PGPSecretKeyRingCollection keyRingCol = deserializePrivateKeyRing();

            // load new key
            PGPSecretKeyRingCollection newKeyRingCol = PGPKeyUtil.deserializePrivateKeyRing(key);
            IllegalArgumentException exception = null;
            boolean success = false;
            // try to access the private key
            for (Iterator<PGPSecretKeyRing> it = newKeyRingCol.getKeyRings(); it.hasNext();) {
                try {
                    PGPSecretKeyRing secretRing = it.next();
                    PGPSecretKey secretKey = secretRing.getSecretKey();
                    // An empty passphrase is used, so only secret keys that can be extracted
                    // without one pass; a PGPException here is not caught inside the loop and
                    // fails the whole call.
                    PBESecretKeyDecryptor decryptor = new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(new char[0]);
                    secretKey.extractPrivateKey(decryptor);
                    // addSecretKeyRing returns a new collection and throws
                    // IllegalArgumentException when the key ID is already present, so a duplicate
                    // ring counts as a failed ring instead of replacing the stored one.
                    keyRingCol = PGPSecretKeyRingCollection.addSecretKeyRing(keyRingCol, secretRing);
                    success = true;
                } catch (IllegalArgumentException e) {
                    exception = e;
                }
            }

            if (!success) { // fail if no key was added
                // If every ring failed, the last ring's IllegalArgumentException is rethrown, and
                // input with no rings gives "Not a PGP key"; failed rings next to a successful one
                // are dropped without notice. This exception is not caught below and reaches the
                // caller unwrapped.
                throw exception != null ? exception : new IllegalArgumentException("Not a PGP key");
            }

            // save key ring
            dataAccessor.putKey("PRIVATE_KEY", PGPKeyUtil.serializePrivateKeyRing(keyRingCol));

            // Reads the stored ring again instead of using keyRingCol, so the result shows what
            // was actually saved.
            return getPrivateKeyInfos();
        } catch (SQLException e) {
            HDLogger.error(e);
            throw new IOException(e);
        } catch (PGPException e) {
            HDLogger.error(e);
            throw new IOException(e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public List<KeyInfo> removePrivateKey(long keyId) throws IOException {
        try {
            // load existing key ring
            PGPSecretKeyRingCollection keyRingCol = deserializePrivateKeyRing();

            // remove key with this long id
            for (Iterator<PGPSecretKeyRing> it = keyRingCol.getKeyRings(); it.hasNext();) {
                PGPSecretKeyRing keyRing = it.next();
                // Matches on the primary secret key's ID; an unknown ID writes nothing and the
                // current list comes back unchanged.
                if (keyRing.getSecretKey().getKeyID() == keyId) {
                    // The removal is applied to the collection loaded at the start and written
                    // straight away.
                    dataAccessor.putKey("PRIVATE_KEY", PGPKeyUtil.serializePrivateKeyRing(PGPSecretKeyRingCollection.removeSecretKeyRing(keyRingCol, keyRing)));
                }
            }

            // return new key ring
            return getPrivateKeyInfos();
        } catch (SQLException e) {
            HDLogger.error(e);
            throw new IOException(e);
        } catch (PGPException e) {
            HDLogger.error(e);
            throw new IOException(e);
        }
    }

    /**
     * The method return the private key ring of the HelpDesk server. If no key ring exists an empty key ring is returned.
     *
     * @return PGP private key ring of the HelpDesk server.
     * @throws IOException if the key ring could not be deserialize
     * @throws PGPException if the key ring could not be parsed
     * @throws SQLException If there was a problem on the database side
     */
    private PGPSecretKeyRingCollection deserializePrivateKeyRing() throws IOException, PGPException, SQLException {
        // The server ring shares the key store with mail addresses under this fixed identifier.
        String keyStr = dataAccessor.getKey("PRIVATE_KEY");
        if (keyStr == null) {
            return new PGPSecretKeyRingCollection(Collections.EMPTY_LIST);
        }
        return PGPKeyUtil.deserializePrivateKeyRing(keyStr);
    }

    /**
     * The primary key of the key's ring, which holds the user IDs; an encryption subkey has none of its own.
     */
    private static PGPPublicKey getPrimaryKey(String publicKeyStr, PGPPublicKey publicKey) throws IOException, PGPException {
        // The key text is parsed again to find the ring that contains the chosen key's ID; that
        // ring's getPublicKey gives its primary key, which is the chosen key itself when the
        // encryption key is already primary.
        PGPPublicKeyRingCollection rings = new PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(new ByteArrayInputStream(publicKeyStr.getBytes())), new BcKeyFingerprintCalculator());
        return rings.getPublicKeyRing(publicKey.getKeyID()).getPublicKey();
    }

}
