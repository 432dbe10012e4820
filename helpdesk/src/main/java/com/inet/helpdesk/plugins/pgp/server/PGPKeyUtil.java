/*
 * Converts PGP key material between strings and BouncyCastle objects. Both readers pass the text
 * through PGPUtil.getDecoderStream, so armored or binary key text is accepted. The writer always
 * produces ASCII armor, which deserializePrivateKeyRing can read back.
 */
package com.inet.helpdesk.plugins.pgp.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;

public class PGPKeyUtil {

    /**
     * Walks every ring and every key in order and returns the first key flagged for encryption,
     * which may be a subkey rather than the primary key; key text holding only non-encryption keys
     * ends in the PGPException below.
     */
    public static PGPPublicKey deserializePublicKey(String key) throws IOException, PGPException {
        InputStream in = PGPUtil.getDecoderStream(new ByteArrayInputStream(key.getBytes()));
        PGPPublicKeyRingCollection ringCollection = new PGPPublicKeyRingCollection(in, new BcKeyFingerprintCalculator());

        Iterator<PGPPublicKeyRing> it = ringCollection.getKeyRings();
        while (it.hasNext()) {
            PGPPublicKeyRing ring = it.next();
            Iterator<PGPPublicKey> it2 = ring.getPublicKeys();
            while (it2.hasNext()) {
                PGPPublicKey pubKey = it2.next();
                if (pubKey.isEncryptionKey()) {
                    return pubKey;
                }
            }
        }

        throw new PGPException("No key found");
    }

    public static PGPSecretKeyRingCollection deserializePrivateKeyRing(String keyStr) throws IOException, PGPException, UnsupportedEncodingException {
        InputStream in = PGPUtil.getDecoderStream(new ByteArrayInputStream(keyStr.getBytes()));
        return new PGPSecretKeyRingCollection(in, new BcKeyFingerprintCalculator());
    }

    public static String serializePrivateKeyRing(PGPSecretKeyRingCollection keyRingCol) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ArmoredOutputStream out = new ArmoredOutputStream(bos);
        out.write(keyRingCol.getEncoded());
        // Closing writes the armor footer, so the bytes must be read only after this call or the
        // armor would be truncated.
        out.close();
        return new String(bos.toByteArray());
    }

}
