package com.inet.helpdesk.dialogs.orderdata;

import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.dialogs.orderdata.model.TicketProcessingModelImpl;

/**
 * resetDialog and finalDialogUpdate receive the selected ticket models as an array, which may be
 * empty when nothing usable is selected.
 */
public interface DialogStateExecuter
{

    void resetDialog( TicketViewModel[] model );

    /**
     * This is responsible to sync the other parts of the dialog with changes in the {@link TicketViewModel}
     * @param model affected ticketmodel
     */
    void finalDialogUpdate( TicketViewModel[] model );

    void finishreactivation( TicketProcessingModelImpl[] copymodels );
}
