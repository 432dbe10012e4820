package com.inet.helpdesk.core.ticketmanager.model.reasteps;

/**
 * A field description as key-value pair. The key (name) is the {@link #KEY}, the value is the message sent to the
 * operator if there was a mismatch in the sender address while trying to match to an entity in server.
 *
 * @see FieldDescription
 */
public class ReaStepFieldEmailUserInfo extends ReaStepFieldNoFieldChange<String>
{
    /**
     * The key (name) of the field
     */
    private final static String KEY = "reastepemailUserInfo";

    /**
     * Creates a new instance
     */
    public ReaStepFieldEmailUserInfo()
    {
        // no default value; null values are allowed by overriding copyValue
        super( KEY );
    }


    /**
     * Strings are immutable, so sharing the same instance is enough, and null passes through
     * unchanged. KEY is private, so only this class uses it.
     */
    @Override
    public String copyValue( String value )
    {
        // do not make a deep copy
        return value;
    }
}
