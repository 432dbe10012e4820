package com.inet.helpdesk.plugins.pgp.shared;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * Extended information about the key which will be stored.
 */
@JsonData
public class NewKeyInfo extends KeyInfo
{
    private List<MailAddress> mailAddresses;

    /**
     * Json constructor.
     */
    public NewKeyInfo()
    {
        super();
    }

    /**
     * Create a new extended Key Info.
     * 
     * @param keyId The key id
     * @param primaryUserId The primary user id
     * @param fingerprint The fingerprint
     * @param mailAddressInfos all associated mail addresses
     */
    public NewKeyInfo( long keyId, String primaryUserId, byte[] fingerprint, List<MailAddress> mailAddressInfos )
    {
        super( keyId, primaryUserId, fingerprint );
        // Stored as given, and null for an instance made by the JSON constructor. Each entry flags
        // separately whether its address already has a stored key.
        mailAddresses = mailAddressInfos;
    }

    /**
     * @return the mailAddresses
     */
    public List<MailAddress> getMailAddresses()
    {
        return mailAddresses;
    }
}
