package com.inet.helpdesk.plugins.pgp.shared;

import com.inet.annotations.JsonData;

/**
 * The mail address a PGP key belongs to. If the key of the same mail address is already stored
 * this information can be stored here to allow a warning for the client.
 */
@JsonData
public class MailAddress
{
    private String address;
    /**
     * Set only through the constructor, since no setter exists. Deserialized instances depend on
     * JSON filling the field.
     */
    private boolean alreadyExisting;

    /**
     * Json constructor.
     */
    public MailAddress()
    {
    }

    /**
     * Create a new MailAddress object.
     * 
     * @param address The address
     * @param alreadyExisting true, if a key of the same mail address was already stored
     */
    public MailAddress( String address, boolean alreadyExisting )
    {
        this.address = address;
        this.alreadyExisting = alreadyExisting;
    }

    /**
     * @return the address
     */
    public String getAddress()
    {
        return address;
    }

    /**
     * @return the alreadyExisting
     */
    public boolean isAlreadyExisting()
    {
        return alreadyExisting;
    }
}
