package com.inet.helpdesk.dialogs.orderdata;

import com.inet.helpdesk.core.TicketVetoException;
import com.inet.helpdesk.core.VetoableTicketDataChangeEvent;
import com.inet.helpdesk.core.VetoableTicketDataChangeListener;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.shared.model.DataObjectDescription;

import inet.HelpDeskClient;

import java.util.Date;

import javax.swing.JOptionPane;

/**
 * Checks if the deadline has been moved to a time in the past in certain states.
 */
public class DeadlineChecker implements VetoableTicketDataChangeListener
{

    /** DB Column which keeps deadline date */
    protected static final String DEADLINE_COLUMN = "deadlinezeit";
    private final HelpDeskDialog dlg;

    /**
     * Creates a new instance where the refernce to the parent dialog is needed to access informations about
     * the currently loaded ticket.
     * 
     * @param dlg dialog
     */
    public DeadlineChecker( HelpDeskDialog dlg )
    {
        this.dlg = dlg;
    }

    @Override
    public void vetoableValueChange( VetoableTicketDataChangeEvent evt ) throws TicketVetoException
    {
        // Reacts only to the deadline column. A cleared value (empty string) passes without any
        // check.
        if( DEADLINE_COLUMN.equals( evt.getDbColumn() ) )
        {
            DataObjectDescription newValue = evt.getNewValue();
            if( newValue != null && newValue.getValueString().length() > 0 )
            {
                // The check reads the deadline held by the dialog field, not the value carried by
                // the event.
                Date date = (Date)dlg.getFieldValue( HelpDeskDialog.TBLAUF_DEADL );
                if( date != null )
                {
                    if( date.getTime() < System.currentTimeMillis() )
                    {
                        Object status = dlg.getFieldValue( HelpDeskDialog.TBLBUN_STATUS );
                        // A status key of 100 or more only informs and lets the past deadline
                        // stand. Any other status, or a status that is not a DataObject, vetoes.
                        // Example: key 99 is vetoed, key 100 is allowed.
                        if( status != null && status instanceof DataObject && ( (DataObject)status ).key >= 100 )
                        {
                            // show message but allow moving deadline before now
                            JOptionPane.showMessageDialog( dlg, HelpDeskClient.getTranslation( "DeadlinePast" ), HelpDeskClient.getTranslation( "DeadlineZeit" ), JOptionPane.INFORMATION_MESSAGE );
                            return;
                        }
                        else
                        {
                            JOptionPane.showMessageDialog( dlg, HelpDeskClient.getTranslation( "errDatumWT" ), HelpDeskClient.getTranslation( "DeadlineZeit" ), JOptionPane.ERROR_MESSAGE );
                            // The veto propagates out of OrderProcessingOptions.ticketChanged, so
                            // listeners registered after this one are not asked.
                            throw new TicketVetoException();
                        }
                    }
                }

            }
        }
    }
}
