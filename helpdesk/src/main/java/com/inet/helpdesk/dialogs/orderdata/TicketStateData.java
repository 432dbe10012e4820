package com.inet.helpdesk.dialogs.orderdata;

import com.inet.helpdesk.core.model.TicketAccessState;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * TicketStateData contains all changing markers for the current
 * ticket.<BR><BR>
 * This class keeps track of the current ticket's
 * <UL>
 *     <LI>Edit states</LI>
 *     <LI>States of change</LI>
 *     <LI>Messages to display</LI>
 * </UL>
 */
public class TicketStateData implements TicketAccessState {
    /**
     * Not final: setMasterTicket can change it later. It feeds isFullEditable, hasWriteAccess,
     * isDeletable and isReactivatable, so changing it changes all four results at once.
     */
    private boolean masterTicket;               // Flag if currently edited ticket is master ticket

    private boolean valid =                     true;   // Flag whether Ticket maybe changed
    private boolean ticketOwned =               false;  // Flag whether Ticket belongs to current user
    private boolean writeAccess =               false;  // Flag whether ticket access write permissions (does not take general changeable flag into account
                                                        // see isFullEditable());
    private boolean deletable =                 false;  // Flag whether user may delete ticket or not
    private boolean itilChangeable =            false;  // Flag whether ITL Connections and tickettype is changeable
    private boolean itilBasicTypeChanged =      false;  // Flag whether an Itl status change has taken place
    private boolean reactivatable =             false;  // Flag whether ticket is reactivatable (depending on user settings)
    private boolean ownerChangeable =           false;  // Flag whether Caller may be changed or not
    private boolean textChangeable =            false;  // Flag whether initial inquiry text of ticket may be changeable
    private boolean editableStatus =            false;  // Flag whether ticket status allows editing
    private boolean reactivatableStatus =       false;  // Flag whether ticket may be reactivated from its current state
    private boolean finishable =                false;  // Flag whether Ticket may be finished
    private boolean newStepsHtml =              false;  // Flag whether added steps should be added as html by default or not
    private boolean messageToDisplay =          false;  // Flag whether message is available for display or not
    private boolean ignorableChange =           false;  // Notifies that current change is ignorable and no message is shown
    private boolean mandatoryFieldsChecked =    false;  // States whether all required fields have been set
    private boolean liveSupport =               false;  // States whether ticket is currently active in a live session
    private boolean basicDataChanged =          false;  // States if basic data has been changed
    private boolean requestState =              false;  // States whether the current ticket is a request or not
    private String  messageTitle;                       // Title of current message
    private String  message;                            // Content of current message

    /**
     * Every flag except valid starts false, so all edit, delete, finish and reactivate checks
     * return false until the setters run.
     */
    public TicketStateData(boolean masterTicket) {
        this.masterTicket = masterTicket;
    }

    /**
     * @return <B>True</b> if the current ticket is assigned to the current user's ID
     */
    @Override
    public boolean isTicketOwned() {
        return ticketOwned;
    }

    /**
     * @return <B>true</b> if the current data model represents the ticket which is currently edited by the Ticketdialog; <B>false</b> if this is only a subticket
     */
    @Override
    public boolean isMasterTicket() {
        return masterTicket;
    }

    /**
     * Sets whether the current dataset represents the ticket which is currently edited by the Ticketdialog or not
     * @param masterTicket
     */
    public void setMasterTicket(boolean masterTicket) {
        this.masterTicket = masterTicket;
    }

    /**
     * Sets whether the current dataset is in Live support or not
     * @param liveSupport
     */
    public void setLiveSupport(boolean liveSupport) {
        this.liveSupport = liveSupport;
    }

    /**
     * Sets whether the current ticket is owned by the current user or not
     * @param ticketOwned
     */
    public void setTicketOwned(boolean ticketOwned) {
        this.ticketOwned = ticketOwned;
    }

    /*
     * UI Data
     */

    /**
     * Returns whether the dialog and the current ticket are fully editable
     * @return true if dialog and ticket may be modified
     */
    @Override
    public boolean isFullEditable() {
        // A subticket (masterTicket false) is never fully editable, even when every limited-edit
        // condition holds.
        return masterTicket && isLimitedEditable();
    }

    /**
     * Returns whether the current ticket may be edited in general or not
     * @return <B>false</b> if the current ticket is closed
     */
    public boolean isLimitedEditable() {
        // A live support session blocks editing regardless of the other flags. Owning the ticket
        // alone is not enough: write access and an editable status are also required.
        return valid && writeAccess && editableStatus && ticketOwned && !liveSupport;
    }

    /**
     * Invalidates the current dataset, this flag may not be changed anymore
     */
    public void setInvalid() {
        // No setter restores valid. After this call isLimitedEditable, isFullEditable,
        // isFinishable and isDeletable always return false.
        valid = false;
    }

    /**
     * Returns whether the current dataset is valid or not
     * @return false if this dataset is invalid (after setInvalid() was called)
     */
    @Override
    public boolean isValid() {
        return valid;
    }

    /**
     * Flags whether all mandatory fields have been filled by the user or not
     * @return true if all mandatory fields have been filled by the user
     */
    public boolean mandatoryFieldsChecked() {
        return mandatoryFieldsChecked;
    }

    /**
     * Call this method whether all required fields have been filled or not
     * @param mandatoryFieldsChecked true if all required fields have been filled.
     */
    public void setMandatoryFieldsChecked(boolean mandatoryFieldsChecked) {
        this.mandatoryFieldsChecked = mandatoryFieldsChecked;
    }

    /*
     * Message management
     */

    /**
     * Sets the message to the current UI or NULL if no message shall be displayed
     * @param message or NULL if no message shall be displayed
     * @param messageTitle title of the message
     */
    public void setMessage(String message, String messageTitle) {
        // If either argument is null, the stored text and title stay and only the display flag is
        // cleared. getMessage can still return the old text afterwards.
        if (message != null && messageTitle != null) {
            // Only the text is compared. Setting the same text again changes nothing: the title is
            // kept and a message already marked as displayed does not come back.
            if (!message.equals(this.message)) {
                this.message = message;
                this.messageTitle = messageTitle;
                messageToDisplay = true;
            }
        } else
            messageToDisplay = false;
    }

    /**
     * Returns the title of the message
     * @return the title of the message
     */
    public String getMessageTitle() {
        return messageTitle;
    }

    /**
     * Returns the message to display at the top of the dialog
     * @return the message or NULL if no message exists
     */
    public String getMessage() {
        return message;
    }

    /**
     * Returns whether a message exists that should be displayed
     * @return <b>true</b> if a message exists to display
     */
    public boolean messageAvailable() {
        // An ignorable change hides the message without clearing the flag.
        return messageToDisplay && !ignorableChange;
    }

    /**
     * Marks an existing message to be displayed as shown
     */
    public void messageDisplayed() {
        messageToDisplay = false;
    }

    /*
     * Access management
     */

    public boolean hasWriteAccess() {
        // Stricter than hasFullAccess, which ignores masterTicket and ownership.
        return hasFullAccess() && masterTicket && ticketOwned;
    }

    public boolean hasFullAccess() {
        // Raw write access minus live support. It checks neither valid nor the editable status.
        return writeAccess && !liveSupport;
    }

    public void setWriteAccess(boolean writeAccess) {
        this.writeAccess = writeAccess;
    }

    /**
     * Returns whether the ticket may be deleted or not<BR><BR>
     * The Delete Button may only be visible if:<BR>
     * <UL>
     *     <LI>The ticket has been marked as deletable</LI>
     *     <LI>The Dataset represents the current ticket (masterTicket)</LI>
     *     <LI>The Dataset is still valid</LI>
     *     <LI>The user has write access</LI>
     *     <LI>The ticket belongs to the current client (ticketOwned)</LI>
     * </UL>
     *
     * @return <B>true</b> if the ticket may be deleted; <B>false</b> if Deletion is unallowed
     */
    public boolean isDeletable() {
        // Combines the raw flags directly rather than calling hasWriteAccess.
        return deletable && masterTicket && valid && writeAccess && ticketOwned;
    }

    /**
     * @return <B>true</b> if this ticket is set to Livesupport, otherwise <B>false</b>
     */
    public boolean isLiveSupport() {
        return liveSupport;
    }

    public void setDeletable(boolean deletable) {
        // System.getProperty may throw SecurityException. The catch below then leaves debugFlag
        // false, so logging is skipped and the value is still stored.
        boolean debugFlag = false;
        try {
            debugFlag = "yes".equals(System.getProperty("debug.debugdeletebuttonstate"));
        } catch (Exception e) {
            // Log nothing
        }
        // With the system property debug.debugdeletebuttonstate set to "yes", each call appends a
        // stack trace to deletelog.txt in the working directory. The stream is closed after each write.
        if(debugFlag) {
            try (PrintStream out = new PrintStream(new FileOutputStream("deletelog.txt", true))) {
                new Throwable("SETTING DELETE TO " + deletable).printStackTrace(out);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Runs after the logging block whatever happens there, since FileNotFoundException is
        // caught.
        this.deletable = deletable;
    }

    /**
     * @return <B>true</b> if the ticket may be finshed; <B>false</b> if it is still running and may not be closed
     */
    public boolean isFinishable() {
        // The raw finishable flag only counts while the ticket is fully editable. A subticket or a
        // closed ticket never reports finishable.
        return finishable && isFullEditable();
    }

    /**
     * Used by TicketDialog to notify internal data models of ticket completion or restart
     * @param finishable if <b>true</b>, ticket has finished to execute
     */
    public void setFinishable(boolean finishable) {
        this.finishable = finishable;
    }

    /**
     * Returns whether the Caller may be changed or not
     * @return <b>true</b> if Caller may be changed
     */
    public boolean isOwnerChangeable() {
        return ownerChangeable;
    }

    /**
     * Used by TicketDialog to notify internal data models whether caller may be changed
     * @param ownerChangeable changed flag
     */
    public void setOwnerChangeable(boolean ownerChangeable) {
        this.ownerChangeable = ownerChangeable;
    }

    /**
     * Returns whether the ITL Connection may be changed or not
     * @return <b>true</b> if ITL Connections (For Subticket) may be changed
     */
    public boolean isItilChangeable() {
        return itilChangeable;
    }

    /**
     * Used by TicketDialog to notify internal data models whether ITL connections may be changed
     * @param itilChangeable changed flag
     */
    public void setItilChangeable(boolean itilChangeable) {
        this.itilChangeable = itilChangeable;
    }

    /**
     * Checks whether the ticket may be reactivated or not
     * @return <b>true</b> if the ticket can be reactivated, <b>false</b> if not
     */
    @Override
    public boolean isReactivatable() {
        // Needs both a status that allows reactivation and the reactivatable setting. Ownership
        // and valid are not checked.
        return reactivatableStatus && reactivatable && masterTicket && !liveSupport;
    }

    /**
     * Marks the current ticket as reactivatable or not
     * in order to un-finish it
     * @param reactivatable new status
     */
    public void setReactivatable(boolean reactivatable) {
        this.reactivatable = reactivatable;
    }

    /**
     * Returns whether the text of the current ticket may be changed or not
     * @return <b>true</b> if text may be changed, <b>false</b> otherwise
     */
    public boolean isTextChangeable() {
        // The text is only changeable for the master ticket, owned and outside live support,
        // because hasWriteAccess requires all three.
        return textChangeable && hasWriteAccess();
    }

    /**
     * Internally used to mark text as changeable or not
     * while Ticketdialog is initially loading
     * @param textChangeable set to <B>true</B> if text shall be editable
     */
    public void setTextChangeable(boolean textChangeable) {
        this.textChangeable = textChangeable;
    }

    public void setEditableStatus(boolean editableStatus) {
        this.editableStatus = editableStatus;
    }

    /**
     * Checks whether the current ticket is editable in general or not
     * @return <B>true</b> if the ticket is editable; <B>false</b> if the ticket is for example closed / finished
     */
    @Override
    public boolean isEditableStatus() {
        // Can return false after setEditableStatus(true) while live support is active.
        // isLimitedEditable reads the raw field instead.
        return editableStatus && !liveSupport;
    }

    /**
     * Checks whether the state of the ticket allows reactivating it
     * @return <B>true</b> if status allows reactivation
     */
    public boolean isReactivatableStatus() {
        return reactivatableStatus && !liveSupport;
    }

    public void setReactivatableStatus(boolean reactivatableStatus) {
        this.reactivatableStatus = reactivatableStatus;
    }

    @Override
    public boolean isSecondPersonAccess() {
        // True when the user could edit, with write access and an editable status, but does not
        // own the ticket.
        return !ticketOwned && editableStatus && writeAccess;
    }

    public boolean isNewStepsHtml() {
        return newStepsHtml;
    }

    public void setNewStepsHtml(boolean newStepsHtml) {
        this.newStepsHtml = newStepsHtml;
    }

    /*
     * Change notificators
     */

    /**
     * Returns whether the itilChanges (new sub ticket or removed sub ticket) took place or not
     * @return true if connection to subticket has changed
     */
    public boolean isItilBasicTypeChanged() {
        return itilBasicTypeChanged;
    }

    /**
     * Marks that itil steps have changed
     * @param itilChanges marks whether itil structure has been changed or not
     */
    public void setItilBasicTypeChanged(boolean itilChanges) {
        this.itilBasicTypeChanged = itilChanges;
    }

    /**
     * Returns whether basic ticket details (Timings, anything like that have been changed)
     * @return true if basic ticket details have been changed
     */
    public boolean isBasicDataChanged() {
        return basicDataChanged;
    }

    /**
     * Call this method if basic ticket details have been changed (Timings, anything like that...)
     * @param basicDataChanged whether they have been changed or not
     */
    public void setBasicDataChanged(boolean basicDataChanged) {
        this.basicDataChanged = basicDataChanged;
    }

    /**
     * Marks the current ticket as request order
     * @param b true if ticket is request order
     */
    public void setRequestState(boolean b) {
        requestState = b;

    }

    @Override
    public boolean isRequestState() {
        return requestState;
    }

    public void setIgnorableChange(boolean ignorableChange) {
        // The previous value is tested before it is overwritten. When leaving an ignorable phase,
        // a message set during it is dropped rather than shown. Example: true, then
        // setMessage("x","t"), then false leaves messageAvailable() false.
        if (this.ignorableChange)
            messageToDisplay = false;
        this.ignorableChange = ignorableChange;
    }
}
