/*
 * A task planner trigger that fires a short time after tickets are added. activate() stores the
 * action and registers this object as a sub-listener of the registered HDTaskPlannerDataListener,
 * and deactivate() undoes both. Change callbacks are ignored.
 */
package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.helpdesk.core.data.TicketDataChangeListener;
import com.inet.taskplanner.server.api.trigger.Trigger;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NewTicketTrigger implements Trigger, TicketDataChangeListener {

    private TriggerAction triggerAction;

    @Override
    public void activate(TriggerAction triggerAction) {
        this.triggerAction = triggerAction;
        HDTaskPlannerDataListener.addListener(this);
    }

    @Override
    public void deactivate() {
        triggerAction = null;
        HDTaskPlannerDataListener.removeListener(this);
    }

    @Override
    public void ticketsChanged(List<Integer> list) {
    }

    @Override
    public void ticketsWillChange(List<Integer> list) {
    }

    @Override
    public void ticketsAdded(List<Integer> list) {
        // Tickets added while TicketCreatedSeries is creating a ticket are skipped, so a task's
        // own tickets do not fire it again.
        if (TicketCreatedSeries.isCurrentlyCreatingTicket()) {
            //do not trigger for tickets created by a ticket creating series
            return;
        }
        // The action is copied into a local first, so a deactivate that clears the field does not
        // affect a run already scheduled.
        TriggerAction action = triggerAction;
        if (action != null) {
            // Each batch gets its own timer thread; it runs the action after 3000 ms and then
            // cancels itself so the thread ends.
            Timer t = new Timer("runTrigger");
            t.schedule(new TimerTask() {

                @Override
                public void run() {
                    action.run();
                    t.cancel();
                }
            }, 3000L);
        }
    }
}
