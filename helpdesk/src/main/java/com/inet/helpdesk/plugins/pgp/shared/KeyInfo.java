package com.inet.helpdesk.plugins.pgp.shared;

import com.inet.annotations.JsonData;

/**
 * Basic information about a PGP key. 
 */
@JsonData
public class KeyInfo
{
    /**
     * The timestamps and the use counter are not set by the constructors and stay 0 until their
     * setters are called.
     */
    private long keyId;
    private String primaryUserId;
    /**
     * Kept and returned as the same array that was passed in, without a copy.
     */
    private byte[] fingerprint;
    private long changeTimestamp;
    private long useTimestamp;
    private int useCounter;

    /**
     * Create a new key info.
     */
    public KeyInfo()
    {
    }

    /**
     * Create a new key info.
     * 
     * @param keyId The key id
     * @param primaryUserId The primary user id
     * @param fingerprint The fingerprint
     */
    public KeyInfo( long keyId, String primaryUserId, byte[] fingerprint )
    {
        this.keyId = keyId;
        this.primaryUserId = primaryUserId;
        this.fingerprint = fingerprint;
    }

    /**
     * @return the primaryUserId
     */
    public String getPrimaryUserId()
    {
        return primaryUserId;
    }

    /**
     * @return the fingerprint
     */
    public byte[] getFingerprint()
    {
        return fingerprint;
    }

    /**
     * @return the keyId
     */
    public long getKeyId()
    {
        return keyId;
    }

    /**
     * @return the changeTimestamp
     */
    public long getChangeTimestamp()
    {
        return changeTimestamp;
    }

    /**
     * @param changeTimestamp the changeTimestamp to set
     */
    public void setChangeTimestamp( long changeTimestamp )
    {
        this.changeTimestamp = changeTimestamp;
    }

    /**
     * @return the useTimestamp
     */
    public long getUseTimestamp()
    {
        return useTimestamp;
    }

    /**
     * @param useTimestamp the useTimestamp to set
     */
    public void setUseTimestamp( long useTimestamp )
    {
        this.useTimestamp = useTimestamp;
    }

    /**
     * @return the useCounter
     */
    public int getUseCounter()
    {
        return useCounter;
    }

    /**
     * @param useCounter the useCounter to set
     */
    public void setUseCounter( int useCounter )
    {
        this.useCounter = useCounter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // Returns null for an instance made by the no-argument constructor.
        return primaryUserId;
    }
}
