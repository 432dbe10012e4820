package com.inet.helpdesk.dialogs.orderdata;

import com.inet.helpdesk.core.model.TicketAccessState;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * This class stores which function the ticket dialog window should have.
 */
public class TicketStateData implements TicketAccessState
{

    /**
     * Indicates whether the ticket currently displayed is valid.
     */
    private boolean valid = true;

    /**
     * Indicates whether this ticket is the master or a slave.
     */
    private boolean masterTicket;

    /**
     * Whether the ticket belongs to the logged on user and thus will "really" be owned by that user.
     */
    private boolean ticketOwned = false;

    /**
     * Whether we have write access to the ticket. This is true for a person with full access rights.<BR>
     * If the user is the owner, some extra functions will be activated.<BR>
     * <BR>
     * Note: that flag does not include all constraints for edit access.
     */
    private boolean writeAccess = false;

    /**
     * This flag indicates whether the delete ticket button is visible or not
     */
    private boolean deletable = false;

    /**
     * Whether the ITIL type/relation can be changed.
     */
    private boolean itilChangeable = false;

    /**
     * Indicates that the ITSM type or relation is changed 
     */
    private boolean itilBasicTypeChanged = false;
    
    /**
     * Whether or not to show a button to reactivate a ticket, 
     * only a master ticket is reactivatable and the status must allow it.
     */
    private boolean reactivatable = false;

    /**
     * Whether it is allowed to change the ticket owner - true for instance with full access rights
     */
    private boolean ownerChangeable = false;

    /**
     * Can the text be changed?
     */
    private boolean textChangeable = false;

    /**
     * Whether the current status allows editing the ticket
     */
    private boolean editableStatus = false;

    /**
     * Whether the current status allows reactivating the ticket
     */
    private boolean reactivatableStatus = false;

    /**
     * Whether the ticket can be finished
     */
    private boolean finishable = false;

    /**
     * Whether new steps have been added, using changed HTML code
     */
    private boolean newStepsHtml = false;

    /**
     * Whether a message is available
     */
    private boolean messageToDisplay = false;

    /**
     * Whether the last change is to ignore - then a message is not displayed
     */
    private boolean ignorableChange = false;

    /**
     * Whether mandatory fields have been correctly checked
     */
    private boolean mandatoryFieldsChecked = false;

    /**
     * This flag indicates that basic ticket data has changed.
     */
    private boolean basicDataChanged = false;

    /**
     * Set if requests are used instead of direct editing
     */
    private boolean requestState = false;
    
    /**
     * Specific message
     */
    private String message;

    /**
     * Specific message title
     */
    private String messageTitle;

    /**
     * @param masterTicket whether the ticket is a master
     */
    public TicketStateData(boolean masterTicket) 
    {
       // Only valid starts as true; every other flag starts false until it is set explicitly.
       this.masterTicket = masterTicket;
    }

    /**
     * Getter for ticket owned flag.
     * @return the ticketOwned
     */
    @Override
    public boolean isTicketOwned() 
    {
        return ticketOwned;
    }

    /**
     * Getter for master ticket flag.
     * @return the masterTicket
     */
    @Override
    public boolean isMasterTicket() 
    {
        return masterTicket;
    }

    /**
     * Setter for master state
     * @param masterTicket the master state
     */
    public void setMasterTicket( boolean masterTicket )
    {
        this.masterTicket = masterTicket;
    }

    /**
     * Setter for ticket owned flag.
     *
     * @param ticketOwned whether we own the ticket
     */
    public void setTicketOwned( boolean ticketOwned ) 
    {
        this.ticketOwned = ticketOwned;
    }

    /**
     * Returns true if the ticket is fully editable. That means, the ticket must be a master and limited editable.
     * @return true is ticket is fully editable.
     */
    @Override
    public boolean isFullEditable()
    {
        // Full editing needs all of master, valid, write access, editable status and ownership.
        return masterTicket && isLimitedEditable();
    }

    /**
     * @return true if the ticket is valid, writable, in an editable status and owned.
     */
    public boolean isLimitedEditable()
    {
        return valid && writeAccess && editableStatus && ticketOwned;
    }

    /**
     * Sets the valid flag to false, as soon as a data load fails with an exception.
     */
    public void setInvalid()
    {
        // This is one-way: no method in this class sets valid back to true.
        valid = false;
    }

    /**
     * Getter for valid flag.
     * @return the valid flag
     */
    @Override
    public boolean isValid()
    {
        return valid;
    }

    /**
     * Checks, whether the mandatory fields have been checked
     * @return true, if mandatory fields have been checked, false else
     */
    public boolean mandatoryFieldsChecked()
    {
        return mandatoryFieldsChecked;
    }

    /**
     * Setter for flag whether mandatory fields have been checked 
     * @param mandatoryFieldsChecked true, if fields are checked, false else
     */
    public void setMandatoryFieldsChecked( boolean mandatoryFieldsChecked )
    {
        this.mandatoryFieldsChecked = mandatoryFieldsChecked;
    }

    /**
     * Sets a new message - it will be tested whether that message is already stored.
     * @param newMessage The message
     * @param newTitle the message title
     */
    public void setMessage( String newMessage, String newTitle )
    {
        // No message? Do not display!
        if( newMessage == null || newTitle == null )
        {
            // Only the display flag is cleared; the previously stored message and title are kept
            // and still returned by the getters.
            messageToDisplay = false;
        }
        else
        {
            // Re-sending the text already stored changes nothing. A message marked as displayed is
            // not shown again, and a different title for the same text is not taken over.
            if( !newMessage.equals( this.message ) )
            {
                this.message = newMessage;
                this.messageTitle = newTitle;
                messageToDisplay = true;
            }
        }
    }

    /**
     * Returns the title.
     * 
     * @return title to display.
     */
    public String getMessageTitle()
    {
        return messageTitle;
    }

    /**
     * Returns the message to display.
     * 
     * @return message to display.
     */
    public String getMessage()
    {
        return message;
    }

    /**
     * Returns true if a message is available for display.
     * 
     * @return true if message is available
     */
    public boolean messageAvailable()
    {
        // An ignorable change hides a pending message without clearing it; it becomes available
        // again if ignorableChange is reset by a setter call that does not clear it first.
        return messageToDisplay && !ignorableChange;
    }

    /**
     * Sets that the current message has been displayed, so it will not be displayed a second time.
     */
    public void messageDisplayed()
    {
        messageToDisplay = false;
    }

    /**
     * Returns true if we have write access, the ticket is a master and we own it.
     * @return true if HasFullAccess and owner and master
     */
    public boolean hasWriteAccess()
    {
        // Unlike hasFullAccess, this also requires a master ticket that the user owns.
        return writeAccess && masterTicket && ticketOwned;
    }

    /**
     * Returns whether we have write access to the ticket.
     * @return true if HasFullAccess
     */
    public boolean hasFullAccess()
    {
        return writeAccess;
    }

    /**
     * Setter for the write access
     * @param writeAccess whether we have write access
     */
    public void setWriteAccess( boolean writeAccess )
    {
        this.writeAccess = writeAccess;
    }

    /**
     * Returns true, if the action "Delete Ticket" is possible.
     * This is the case, if the delete flag is set, the ticket is a valid master, the user has write access and owns the ticket.
     * You never delete a slave.
     * 
     * @return true, if the action "Delete Ticket" can be executed.
     */
    public boolean isDeletable()
    {
        // The stored flag alone is not enough: a slave, an invalid ticket, or one not owned is
        // never deletable.
        return deletable && masterTicket && valid && writeAccess && ticketOwned;
    }

    /**
     * Setter of the delete flag
     * @param deletable whether the ticket is deletable
     */
    public void setDeletable( boolean deletable )
    {
        boolean debugFlag = false;
        try
        {
            // getProperty can throw, for example a SecurityException, which the catch below
            // absorbs so the flag is still set.
            debugFlag = "yes".equals( System.getProperty( "debug.debugdeletebuttonstate" ) ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        catch( Exception exc )
        {
            // property not readable: no debug output
        }
        if( debugFlag )
        {
            // Each call appends a stack trace to deletelog.txt in the working directory,
            // showing which caller changed the delete state.
            try( PrintStream out = new PrintStream( new FileOutputStream( "deletelog.txt", true ) ) ) //$NON-NLS-1$
            {
                new Throwable( "SETTING DELETE TO " + deletable ).printStackTrace( out ); //$NON-NLS-1$
            }
            catch( FileNotFoundException exc )
            {
                // can not be handled: no log
                exc.printStackTrace();
            }
        }
        // The flag is stored whether or not the debug output succeeded.
        this.deletable = deletable;
    }

    /**
     * Setter for changeable accessibilty
     * @param textChangeable whether the text is changeable
     */
    public void setTextChangeable( boolean textChangeable )
    {
        this.textChangeable = textChangeable;
    }

    /**
     * Text can only be changed if the user can undertake other write operations, too
     * @return the text changeable
     */
    public boolean isTextChangeable()
    {
        // A set textChangeable flag has no effect for slaves or tickets not owned.
        return textChangeable && hasWriteAccess();
    }

    /**
     * Getter for finish accessibilty
     * 
     * @return the finishable
     */
    public boolean isFinishable()
    {
        // Finishing requires everything that full editing requires.
        return finishable && isFullEditable();
    }

    /**
     * Setter for the finishable right
     * @param finishable whether we can finish editing
     */
    public void setFinishable( boolean finishable )
    {
        this.finishable = finishable;
    }

    /**
     * Getter for owner editable accessibilty
     * 
     * @return the ownerEditable
     */
    public boolean isOwnerChangeable()
    {
        // Returned as stored, without combining it with the access flags, unlike the text and
        // delete checks.
        return ownerChangeable;
    }

    /**
     * Setter for owner changeable accessibilty
     * @param ownerChangeable the ownerChangeable to set
     */
    public void setOwnerChangeable( boolean ownerChangeable )
    {
        this.ownerChangeable = ownerChangeable;
    }

    /**
     * Determines whether the ticket type / link is changeable.
     * @return the changeable state for the ITIL basic data
     */
    public boolean isItilChangeable() 
    {
        return itilChangeable;
    }

    /**
     * Setter for the changeable state
     * @param editable whether the ITIL basic data are changeable
     */
    public void setItilChangeable( boolean editable ) 
    {
        this.itilChangeable = editable;
    }

    /**
     * Getter for reactivate accessibility - the status must be "reactivatable", the reactivate flag must be set
     * and the ticket must be a master.
     * @return true if the reactivate button is enabled
     */
    @Override
    public boolean isReactivatable()
    {
        // Requires both the status flag and the separate reactivate flag; slaves never qualify.
        return reactivatableStatus && reactivatable && masterTicket;
    }

    /**
     * Setter for the reactivate accessibtility
     * @param reactivatable whether the ticket is reactivatable
     */
    public void setReactivatable( boolean reactivatable )
    {
        this.reactivatable = reactivatable;
    }

    /**
     * @param editable The flag whether the ticket status allows work on the ticket
     */
    public void setEditableStatus( boolean editable )
    {
        this.editableStatus = editable;
    }

    /**
     * Returns true, if principally the user can edit the data -independent of whether it is locked by a third man's
     * tool.
     * @return whether the status allows for editing
     */
    @Override
    public boolean isEditableStatus()
    {
        return editableStatus;
    }

    /**
     * Returns whether the current status allows reactivating the ticket.
     * @return the reactivatable status flag
     */
    public boolean isReactivatableStatus()
    {
        return reactivatableStatus;
    }

    /**
     * Sets whether the current status allows reactivating the ticket.
     * @param reactivatableStatus the reactivatable status flag
     */
    public void setReactivatableStatus( boolean reactivatableStatus )
    {
        this.reactivatableStatus = reactivatableStatus;
    }

    /**
     * @return whether the user has write access to the ticket but is not responsible
     */
    @Override
    public boolean isSecondPersonAccess()
    {
        // This is the case of write access with an editable status but without ownership. Valid is
        // not part of this check.
        return !ticketOwned && editableStatus && writeAccess;
    }

    /**
     * Returns the flag indicating whether new steps using HTML code have been created
     * @return whether new steps with HTML code have been created
     */
    public boolean isNewStepsHtml()
    {
        return newStepsHtml;
    }

    /**
     * Sets the flag indicating whether new steps using HTML code have been created
     * @param newStepsHtml whether new steps using HTML code have been created
     */
    public void setNewStepsHtml( boolean newStepsHtml )
    {
        this.newStepsHtml = newStepsHtml;
    }

    /**
     * Returns the flag indicating whether the status for ticket / link has been changed
     * @return the flag whether the status has been changed
     */
    public boolean isItilBasicTypeChanged() 
    {
        return itilBasicTypeChanged;
    }

    /**
     * Sets the flag whether the ITSM type or relation has been changed
     * @param itilChanges <Code>true</code> if the data has been changed
     */
    public void setItilBasicTypeChanged( boolean itilChanges ) 
    {
        this.itilBasicTypeChanged = itilChanges;
    }

    /**
     * @return the isBasicDataChanged flag.
     */
    public boolean isBasicDataChanged() 
    {
        return basicDataChanged;
    }

    /**
     * Sets the isBasicDataChanged flag.
     * @param semiBasicDataChanged the flag to set
     */
    public void setBasicDataChanged( boolean semiBasicDataChanged ) 
    {
        this.basicDataChanged = semiBasicDataChanged;
    }

    /**
     * Setter for request state
     * 
     * @param state if requests are active
     */
    public void setRequestState( boolean state )
    {
        requestState = state;
    }

    /**
     * Checks whether request state has to be used.
     * @return <code>true</code> if requests are activated
     */
    @Override
    public boolean isRequestState()
    {
        return requestState;
    }

    /**
     * Setter for the ignorable changes flag. If true, messages are not reported as available
     * @param ignorableChange true or false
     */
    public void setIgnorableChange( boolean ignorableChange )
    {
        // if the previous value was true, reset the message
        if( this.ignorableChange )
        {
            // Clearing here drops any message set while changes were ignorable, so it is not shown
            // once the flag turns false. This also happens when the flag is set to true again.
            messageToDisplay = false;
        }
        this.ignorableChange = ignorableChange;
    }

}
