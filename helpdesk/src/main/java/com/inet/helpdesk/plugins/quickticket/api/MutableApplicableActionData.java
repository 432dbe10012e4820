/*
 * Holds one editable quick-ticket action as client input: an action ID, step data, an optional
 * step text and extension arguments. The constructor and setUniqueActionID reject bad input with a
 * QuickTicketException that wraps an IllegalArgumentException, while setReaStepText stores any
 * value. copy builds a new instance from copied step data and arguments, toImmutable passes the
 * current fields to ApplicableActionDataVO.create, and toMutable returns this same object.
 */
package com.inet.helpdesk.plugins.quickticket.api;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;

import javax.annotation.Nullable;

/**
 * Mutable version of {@link ApplicableActionData} class for input of client.
 * <p>
 * See {@link QuickTicketVO} for the general concept of quick tickets.
 */
public class MutableApplicableActionData implements ApplicableActionData
{

    /**
     * Never null or blank after construction, because the constructor and the setter both write it
     * only through setUniqueActionID.
     */
    private String uniqueActionID;

    private final MutableReaStepData reaStepData;

    /**
     * May become null through setReaStepText; the constructor's step-text check does not apply to
     * later changes.
     */
    private ReaStepTextVO reaStepText;

    private final ExtensionArguments extArgs;


    
    public MutableApplicableActionData( String uniqueActionID, MutableReaStepData reaStepData, ReaStepTextVO reaStepText,
                                 ExtensionArguments extArgs )
    {
        // Runs first, so the ID is already known to be non-null and non-blank when the step-text
        // check below receives it.
        setUniqueActionID( uniqueActionID );
        if ( reaStepData == null )
            throw QuickTicketException.forIAE( "reaStepData must not be null" );

        this.reaStepData = reaStepData;
        ApplicableActionDataVO.throwIfUndefinedStepTextIsNotAllowed( uniqueActionID, reaStepText );
        this.reaStepText = reaStepText;

        if ( extArgs == null )
            throw QuickTicketException.forIAE( "extArgs must not be null" );

        this.extArgs = extArgs;

    }

    public void setUniqueActionID( String uniqueActionID )
    {
        if ( uniqueActionID == null )
            throw QuickTicketException.forIAE( "uniqueActionID must not be null" );

        // A value such as "   " fails here, but the stored ID keeps its surrounding spaces, so "
        // a1 " is kept as it is.
        if ( uniqueActionID.trim().isEmpty() )
            throw QuickTicketException.forIAE( "uniqueActionID must not be empty after trim" );

        this.uniqueActionID = uniqueActionID;
    }

    public void setReaStepText( @Nullable ReaStepTextVO reaStepText )
    {
        this.reaStepText = reaStepText;
    }

    @Override
    public String getUniqueActionID()
    {
        return uniqueActionID;
    }

    @Override
    public MutableReaStepData getReaStepData()
    {
        return reaStepData;
    }

    @Override
    public ReaStepTextVO getReaStepText()
    {
        return reaStepText;
    }

    @Override
    public ExtensionArguments getExtensionArguments()
    {
        return extArgs;
    }

    public MutableApplicableActionData copy()
    {
        // Passes an empty text so the constructor's step-text check sees that value; the setter
        // below then stores the real text unchecked, and it may be null. Step data and extension
        // arguments go through their own copy calls, while the step text object is shared with the
        // original.
        MutableApplicableActionData copy = new MutableApplicableActionData( uniqueActionID, reaStepData.copy(),
                        ReaStepTextVO.empty(), ExtensionArguments.copyOf( extArgs ) );
        copy.setReaStepText( reaStepText );
        return copy;
    }

    @Override
    public int hashCode()
    {
        // Mixes all four fields; since the ID and step text can be set later, the hash changes
        // after a setter call, so an instance must not be changed while it is a key in a
        // hash-based collection.
        final int prime = 31;
        int result = 1;
        result = prime * result + ( ( extArgs == null ) ? 0 : extArgs.hashCode() );
        result = prime * result + ( ( reaStepData == null ) ? 0 : reaStepData.hashCode() );
        result = prime * result + ( ( reaStepText == null ) ? 0 : reaStepText.hashCode() );
        result = prime * result + ( ( uniqueActionID == null ) ? 0 : uniqueActionID.hashCode() );
        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
            return true;
        if( obj == null )
            return false;
        if( getClass() != obj.getClass() )
            return false;
        MutableApplicableActionData other = (MutableApplicableActionData)obj;
        if( extArgs == null )
        {
            if( other.extArgs != null )
                return false;
        }
        else if( !extArgs.equals( other.extArgs ) )
            return false;
        if( reaStepData == null )
        {
            if( other.reaStepData != null )
                return false;
        }
        else if( !reaStepData.equals( other.reaStepData ) )
            return false;
        if( reaStepText == null )
        {
            if( other.reaStepText != null )
                return false;
        }
        else if( !reaStepText.equals( other.reaStepText ) )
            return false;
        if( uniqueActionID == null )
        {
            if( other.uniqueActionID != null )
                return false;
        }
        else if( !uniqueActionID.equals( other.uniqueActionID ) )
            return false;
        return true;
    }
    

    @Override
    public MutableApplicableActionData toMutable()
    {
        // No copy is made, so changes made through the result change this instance.
        return this;
    }

    @Override
    public ApplicableActionDataVO toImmutable()
    {
        return ApplicableActionDataVO.create( uniqueActionID, reaStepData, reaStepText, extArgs );
    }


}
