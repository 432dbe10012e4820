package com.inet.helpdesk.core.provider;

import com.inet.helpdesk.core.model.TicketViewModel;

/**
 * This interface is provider for access to the model of the ticket.
 * 
 *  
 */
public interface TicketViewModelProvider {

    /**
     * get the view model of the ticket
     * 
     * @return the view model
     */
    TicketViewModel getCurrentTicketViewModel();

    /**
     * Set the changes to the current selected ticket or not
     * 
     * @param doCommit <code>true</code> if the current ticket state should be committed, else <code>false</code> mean that the state should be discarded.
     * @return true if all commits were successful or if there were no changes.
     */
    boolean commit( boolean doCommit );

    /**
     * reset the ticket to the last saved state
     */
    void resetToSaved();

    /**
     * indicates if the ticket was changed in the ui
     * @return if the ticket was changed
     */
    boolean isChanged();
}
