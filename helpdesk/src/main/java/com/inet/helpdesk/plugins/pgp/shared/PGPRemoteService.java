package com.inet.helpdesk.plugins.pgp.shared;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

/**
 *
 * Remote service used for securer PGP communication.
 * 
 */
public interface PGPRemoteService
{

    /**
     * Returns the mail addresses as string which have a stored public key in this help desk server.
     * 
     * @return available keys
     * @throws IOException error message if the mails can't be load from the data base
     */
    public Collection<String> getAllMails()
        throws IOException;

    /**
     * Returns the public key information for this mail if available. If not {@code null} is returned.
     * 
     * @param mail the mail address
     * @return the transfer information for the public key
     * @throws IOException error message if the key can't be load from the data base
     */
    @Nullable
    public KeyInfo getPublicKeyInfo( String mail )
        throws IOException;

    /**
     * Store a public key entry in the data base.
     * 
     * @param mails the mail addresses
     * @param content the armored key
     * @throws IOException error message
     */
    public void putPublicKey( List<String> mails, String content )
        throws IOException;

    /**
     * Deserializing the content to an export key information about all associated mail addresses.
     * 
     * @param content the armored key
     * @return the information about the key
     * @throws IOException error message
     */
    public NewKeyInfo parsePublicKey( String content )
        throws IOException;

    /**
     * Adds a private key.
     * 
     * @param content the armored private key
     * @return the information about all available keys, also the new key
     * @throws IOException error message
     */
    public List<KeyInfo> addPrivateKey( String content )
        throws IOException;

    /**
     * Returns the basic key information list about all stored private keys.
     * 
     * @return available private keys
     * @throws IOException error message if the keys can't be load from the data base
     */
    public List<KeyInfo> getPrivateKeyInfos()
        throws IOException;

    /**
     * Remove a private key from the data base.
     * 
     * @param keyId the {@code PGPSecretKey#getKeyID()} key id
     * @return all remaining private keys from the data base
     * @throws IOException error message if the keys can't be load from the data base
     */
    public List<KeyInfo> removePrivateKey( long keyId )
        throws IOException;
}
