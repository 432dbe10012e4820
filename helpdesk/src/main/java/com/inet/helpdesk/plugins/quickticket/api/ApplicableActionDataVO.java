package com.inet.helpdesk.plugins.quickticket.api;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.shared.model.Actions;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Value object with data of an applicable action for a quick ticket.
 */
public class ApplicableActionDataVO implements ApplicableActionData {

    private final String uniqueActionID;
    private final MutableReaStepData reaStepData;
    private final ReaStepTextVO reaStepText;
    private final ExtensionArguments extArgs;

    /**
     * Creates value object with data of an applicable action for a quick ticket
     *
     * @param uniqueActionID MUST NOT be <code>null</code>
     * @param reaStepData MUST NOT be <code>null</code>
     * @param reaStepText MUST NOT be <code>null</code>. Only accepted exception is the predefined action that edits
     *        the step text.
     * @param extArgs MUST NOT be <code>null</code>
     *
     * @return the ApplicableActionDataVO instance
     */
    public static ApplicableActionDataVO create( String uniqueActionID, MutableReaStepData reaStepData,
                                                 ReaStepTextVO reaStepText, ExtensionArguments extArgs ) {
        return new ApplicableActionDataVO( uniqueActionID, reaStepData, reaStepText, extArgs );
    }

    /**
     * @param uniqueActionID MUST NOT be <code>null</code>
     * @param reaStepData MUST NOT be <code>null</code>
     * @param reaStepText MUST NOT be <code>null</code>. Only accepted exception is the predefined action that edits
     *        the step text.
     * @param extArgs MUST NOT be <code>null</code>
     */
    private ApplicableActionDataVO( String uniqueActionID, MutableReaStepData reaStepData,
                                    ReaStepTextVO reaStepText, ExtensionArguments extArgs ) {

        // The ID must contain non-whitespace characters, so "" and "   " are both rejected.
        if (uniqueActionID == null) {
            throw QuickTicketException.forIAE( "uniqueActionID must not be null" );
        }
        if (uniqueActionID.trim().isEmpty()) {
            throw QuickTicketException.forIAE( "uniqueActionID must not be empty after trim" );
        }

        if (reaStepData == null) {
            throw QuickTicketException.forIAE( "reaStepData must not be null" );
        }

        // A null reaStepText is accepted only for the predefined edit-step-text action. For any
        // other action it throws here.
        throwIfUndefinedStepTextIsNotAllowed( uniqueActionID, reaStepText );

        if (extArgs == null) {
            throw QuickTicketException.forIAE( "extArgs must not be null" );
        }

        this.uniqueActionID = uniqueActionID;
        // Stored as a copy so later changes to the caller's instance do not alter this value
        // object.
        this.reaStepData = reaStepData.copy();
        this.reaStepText = reaStepText;

        // Copied for the same reason. The getter also hands out a copy, so the stored arguments
        // never leave this object.
        this.extArgs = ExtensionArguments.copyOf( extArgs );
    }

    /**
     * @return {@inheritDoc}
     */
    @Override
    public String getUniqueActionID() {
        return uniqueActionID;
    }

    /**
     * @return {@inheritDoc}
     */
    @Override
    public MutableReaStepData getReaStepData() {
        // Every call returns a new copy, so callers may change the result without affecting this
        // instance.
        return this.reaStepData.copy();
    }

    /**
     * @return {@inheritDoc}
     */
    @Override
    public ReaStepTextVO getReaStepText() {
        return reaStepText;
    }

    /**
     * @return {@inheritDoc}
     */
    @Override
    public ExtensionArguments getExtensionArguments() {
        return ExtensionArguments.copyOf( this.extArgs );
    }

    /**
     * Response true if the values of the passed instance are equal to the values of this instance.
     *
     * @param mutableData the alternative data instance to compare. <code>null</code> is allowed for response: false
     * @return true if all values are equal including mutable parts
     */
    public boolean isEqualToDataFrom( MutableApplicableActionData mutableData ) {

        if (mutableData == null) {
            return false;
        }

        // The constructor rejects a null ID, reaStepData or extArgs, so these fields need no null
        // guard. Only reaStepText may be null, which is why Objects.equals is used for it.
        if (!this.uniqueActionID.equals( mutableData.getUniqueActionID() )) {
            return false;
        }

        if (!this.reaStepData.equals( mutableData.getReaStepData() )) {
            return false;
        }

        if (!Objects.equals( this.reaStepText, mutableData.getReaStepText() )) {
            return false;
        }

        if (!this.extArgs.equals( mutableData.getExtensionArguments() )) {
            return false;
        }

        return true;
    }

    /**
     * For easier compare call method {@link #isEqualToDataFrom(MutableApplicableActionData)}.
     */
    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal instances get equal hash codes. A null
        // reaStepText adds 0.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.extArgs == null) ? 0 : this.extArgs.hashCode());
        result = prime * result + ((this.reaStepData == null) ? 0 : this.reaStepData.hashCode());
        result = prime * result + ((this.reaStepText == null) ? 0 : this.reaStepText.hashCode());
        result = prime * result + ((this.uniqueActionID == null) ? 0 : this.uniqueActionID.hashCode());
        return result;
    }

    /**
     * For easier compare call method {@link #isEqualToDataFrom(MutableApplicableActionData)}.
     */
    @Override
    public boolean equals( Object obj ) {

        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        // Compares exact classes rather than using instanceof, so an instance of a subclass never
        // equals this class.
        if (getClass() != obj.getClass()) {
            return false;
        }

        ApplicableActionDataVO other = (ApplicableActionDataVO)obj;
        if (this.extArgs == null) {
            if (other.extArgs != null) {
                return false;
            }
        } else if (!this.extArgs.equals( other.extArgs )) {
            return false;
        }

        if (this.reaStepData == null) {
            if (other.reaStepData != null) {
                return false;
            }
        } else if (!this.reaStepData.equals( other.reaStepData )) {
            return false;
        }

        if (this.reaStepText == null) {
            if (other.reaStepText != null) {
                return false;
            }
        } else if (!this.reaStepText.equals( other.reaStepText )) {
            return false;
        }

        if (this.uniqueActionID == null) {
            if (other.uniqueActionID != null) {
                return false;
            }
        } else if (!this.uniqueActionID.equals( other.uniqueActionID )) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        return "ApplicableActionDataVO [uniqueActionID=" + this.uniqueActionID + ", reaStepData=" + this.reaStepData
                + ", reaStepText=" + this.reaStepText + ", extArgs=" + this.extArgs + "]";
    }

    @Override
    public MutableApplicableActionData toMutable() {
        // The getters return copies of the step data and arguments, so the mutable result shares
        // no mutable state with this instance.
        return new MutableApplicableActionData( getUniqueActionID(), getReaStepData(), getReaStepText(),
                getExtensionArguments() );
    }

    @Override
    public ApplicableActionDataVO toImmutable() {
        // This class is already immutable, so no copy is needed.
        return this;
    }

    /**
     * Verifies that an {@link ApplicableActionDataVO} is not constructed with {@code reaStepText == null}, unless that
     * is expected because the provided step ID is for the predefined action that edits the step text.
     */
    public static void throwIfUndefinedStepTextIsNotAllowed( @Nonnull String uniqueActionID,
                                                             @Nullable ReaStepTextVO reaStepText ) {
        // The action is only looked up when the text is missing, so a set text needs no
        // ActionManager access.
        if (reaStepText == null) {
            // -22 is the int ID of the predefined action that edits the step text
            String actionEditReaStepTextUniqueID = ActionManager.getInstance()
                    .get( Actions.AKTION_EDIT_REASTEP_TEXT )
                    .getUniqueID();
            // Compared by unique ID string, so only the action whose int ID is -22 may have no
            // step text.
            if (!Objects.equals( actionEditReaStepTextUniqueID, uniqueActionID )) {
                // only predefined action Edit ReaStep text allows that reaStepText is not set.
                throw QuickTicketException.forIAE(
                        "reaStepText must not be null for action with ID \"" + uniqueActionID + "\"" );
            }
        }
    }
}
