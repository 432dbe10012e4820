/*
 * Both kinds of change, a refreshed cache of the generic fields and a changed ITIL link, lead to
 * the same step: the view manager is told that the views grouped by ITIL master may have changed.
 */
package com.inet.helpdesk.ticketview;

import java.util.concurrent.ForkJoinPool;

import com.inet.helpdesk.core.data.ItilLinkManager;
import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;
import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.helpdesk.ticketview.subview.ItilMasterSubViewGrouping;

/**
 * Updates the views grouped by ITIL master when the ITIL entries or the ITIL links change.
 */
public class ItilMasterSubViewGroupingEventListener implements GenericFieldsManager.DataChangeListener, ItilLinkManager.ItilLinkChangeListener
{
    @Override
    public void cacheUpdated()
    {
        notifyViews();
    }

    @Override
    public void dataChanged( ItilLinkManager.ItilLinkChangeEvent event )
    {
        notifyViews();
    }

    private static void notifyViews()
    {
        // Runs on the common fork-join pool, so the caller returns at once instead of waiting for
        // the views to be searched again.
        ForkJoinPool.commonPool().execute( () -> ((TicketViewManagerImpl)TicketViewManager.getInstance()).notifyAllOnPossibleChange( ItilMasterSubViewGrouping.INSTANCE ) );
    }
}
