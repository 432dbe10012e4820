/*
 * Ticket dialog access used by the loaders: TicketDataFetcher runs the ticket row query on
 * getInternDataHandler and owner queries on getUserDataHandler, and fields are found by the custom
 * ID that plugin fields receive.
 */
package com.inet.helpdesk.dialogs.orderdata;

import com.inet.helpdesk.components.ContextToolbarPanel;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.HelpDeskDialog;

/**
 * A TicketDialog represents the ticket data
 */
public interface TicketDialog {
    
    public DataEditHandler getInternDataHandler();
    
    public DataEditHandler getUserDataHandler();

    public DbFieldValues getFieldByCustomId( String customId );

    public HelpDeskDialog getHdDialog();
    
    public ContextToolbarPanel getToolbarPanel();

    public void updateWithTicketProcessingModel( TicketViewModel ticket );
}
