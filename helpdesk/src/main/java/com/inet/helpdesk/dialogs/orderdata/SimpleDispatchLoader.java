/*
 * Opens the dispatch dialog registered as "100" in the main tab panel and shows the given owner's
 * order there, with a wait cursor set on the dialog. If the dialog is already initialized, the
 * order is shown at once. Otherwise a one-shot listener waits for the DIALOG_INITIALIZED property
 * event, calls showOrder with the stored IDs and removes itself.
 */
package com.inet.helpdesk.dialogs.orderdata;

import com.inet.helpdesk.dialogs.Dispatch;

import inet.HelpDeskClient;

import java.awt.Cursor;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * implements a consistent loading of an dispatch tab with data on display
 */
public class SimpleDispatchLoader
{

    /**
     * Kept in fields because the listener reads them after the constructor returns.
     */
    private final int ticketOwner;
    private final int orderId;
    private Dispatch dispDialog;
    
    public SimpleDispatchLoader(int usr, int order, HelpDeskClient instance)
    {
        this.ticketOwner = usr;
        this.orderId = order;
        dispDialog = (Dispatch) instance.getMainTabPanel().getHDDialog("100");
        dispDialog.setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
        if(dispDialog.isInitialized())
        {
            instance.getMainTabPanel().showHDDialog("100");
            dispDialog.showOrder( usr, order );
        }
        else
        {
            PropertyChangeListener list = new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent evt)
                {
                    if("DIALOG_INITIALIZED".equals(evt.getPropertyName()))
                    {
                        dispDialog.showOrder( ticketOwner, orderId );
                        dispDialog.removePropertyChangeListener( this );
                    }
                }
            };
            // The listener is added before showHDDialog, so an initialization event fired while
            // the dialog is being shown is still received.
            dispDialog.addPropertyChangeListener( list );
            instance.getMainTabPanel().showHDDialog( "100" );
        }

    }

}
