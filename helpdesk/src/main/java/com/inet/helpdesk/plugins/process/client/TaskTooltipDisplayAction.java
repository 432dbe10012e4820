/*
 * Swing action behind the info button of the ticket process column: when clicked, it reads the
 * current ticket's process and task, loads the process through the DBAccessor and shows the task's
 * info text as a tooltip. displayTooltip forces Swing's shared ToolTipManager to show the tooltip
 * at once by zeroing the initial delay, removing the dismiss delay and sending a synthetic mouse
 * move. Restoration happens in stages on the event dispatch thread, and a counter makes sure
 * overlapping clicks restore the delays saved before the first click. createTooltipText turns
 * plain info text into escaped HTML and leaves text already marked as HTML untouched.
 */
package com.inet.helpdesk.plugins.process.client;

import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugin.process.model.ProcessDataVO;
import com.inet.helpdesk.plugin.process.model.TaskVO;
import com.inet.helpdesk.plugins.process.client.i18n.Msg;
import com.inet.helpdesk.plugins.ticketprocess.server.plugin.process.DBAccessor;
import com.inet.helpdesk.util.Logging;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

/**
 * This class creates an action which displays the information tooltip for the ticket process column.
 */
@SuppressWarnings("serial")
public class TaskTooltipDisplayAction extends AbstractAction
{


    private final TicketViewModelProvider ticketProvider;

    private DBAccessor dataHandler;

    private final Msg msg;

    /**
     * Number of displayTooltip calls whose restoration has not finished; it is read and changed
     * only on the event dispatch thread.
     */
    private int pendingRestores;

    /**
     * ToolTipManager delays as they were before the first of any overlapping displayTooltip calls.
     */
    private int savedInitialDelay;

    private int savedDismissDelay;
    
    /**
     * Instantiates an Action which displays a Tooltip containing the
     * task information when an info button is clicked. It gets this
     * information from the tasks of the ticket's process.
     * <p> 
     * @param ticketProvider the {@link TicketViewModelProvider} of registered
     * @param dataHandler the {@link ProcessDataHandler} used to load the process
     * @param msg the {@link Msg} to be used
     */
    @Inject
    public TaskTooltipDisplayAction( TicketViewModelProvider ticketProvider, ProcessDataHandler dataHandler, Msg msg )
    {
        super("", new ImageIcon(TaskTooltipDisplayAction.class.getResource("/com/inet/helpdesk/plugins/process/client/images/info_16.png")));
        this.msg = msg;
        
        this.dataHandler = dataHandler;
        this.ticketProvider = ticketProvider;
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        TicketViewModel ticket = ticketProvider.getCurrentTicketViewModel();
        Object process = ticket.getCurrentValue("process.processfield");
        // A ticket without a process gets the default tooltip, as does a process id that finds no
        // process below.
        if (process == null)
        {
            displayTooltip(e, msg.getMsg("DefaultTaskTooltip"));
            return;
        }

        try
        {
            ProcessDataVO processVO = dataHandler.findById(ProcessUtils.convertToGUID(process));
            if (processVO == null)
            {
                displayTooltip(e, msg.getMsg("DefaultTaskTooltip"));
                return;
            }

            Object currentTask = ticket.getCurrentValue("process.taskfield");
            // A process without a current task shows nothing.
            if (currentTask == null)
            {
                return;
            }
            String taskName = currentTask.toString();
            List<TaskVO> tasks = processVO.getTasks();
            // Tasks are matched by name; every task with that name shows a tooltip, and no match
            // shows nothing.
            for (TaskVO task : tasks)
            {
                if (task.getName().equals(taskName))
                {
                    String info = task.getInfo();
                    String tooltip = createTooltipText(taskName, info);
                    displayTooltip(e, tooltip);
                }
            }
        }
        catch (IOException exc)
        {
            Logging.getStatic().error(exc, "Prozess");
        }
    }

    protected void displayTooltip(ActionEvent e, final String tooltip)
    {
        // The event source is expected to be a Component, since it anchors the synthetic mouse
        // event.
        final Component c = (Component)e.getSource();
        putValue(Action.SHORT_DESCRIPTION, tooltip);
        final ToolTipManager ttm = ToolTipManager.sharedInstance();
        // backup initial delay and temporarily disable delay
        if (pendingRestores++ == 0)
        {
            savedInitialDelay = ttm.getInitialDelay();
            savedDismissDelay = ttm.getDismissDelay();
        }
        final int initialInitial = savedInitialDelay;
        final int initialDismissal = savedDismissDelay;
        ttm.setInitialDelay(0);
        // disable dismissal
        ttm.setDismissDelay(Integer.MAX_VALUE);
        // A synthetic mouse move at x 0 and y equal to the component height makes the manager pick
        // up the tooltip text immediately.
        ttm.mouseMoved(new MouseEvent(c, 0, 0, 0, 0, c.getHeight(), 0, false));
        SwingUtilities.invokeLater(new Runnable()
        {

            @Override
            public void run()
            {
                // restore initial delay
                ttm.setInitialDelay(initialInitial);
                // The dismiss delay is restored about 300 ms later on a separate thread, so the
                // tooltip is already showing when the limit returns.
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // delay the restoration of the dismissal 
                        try
                        {
                            Thread.sleep(300);
                        }
                        catch (InterruptedException e1)
                        {}
                        // Handed back to the event dispatch thread.
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                putValue(Action.SHORT_DESCRIPTION, null);
                                // Example: two quick clicks raise the counter to 2; the first
                                // restoration lowers it to 1 and leaves the delay alone, and the
                                // second restores the dismiss delay saved before the first click.
                                if (--pendingRestores == 0)
                                {
                                    ttm.setDismissDelay(initialDismissal);
                                }
                            }
                        });
                    }
                }).start();
            }

        });
    }

    String createTooltipText(String title, String bodyText)
    {
        // Null, empty or whitespace-only info falls back to the default tooltip message.
        if (bodyText == null || bodyText.trim().length() == 0)
        {
            return msg.getMsg("DefaultTaskTooltip");
        }
        // Checked before trimming, so text with leading whitespace before <html> is escaped as
        // plain text.
        if (bodyText.startsWith("<html>"))
        {
            return bodyText;
        }
        bodyText = bodyText.trim();
        if (bodyText.length() == 0)
        {
            return "<html><b>" + title + "</b>";
        }
        bodyText = bodyText.replaceAll("<", "&lt;");
        bodyText = bodyText.replaceAll(">", "&gt;");
        // Windows line endings are replaced first so each one becomes a single <br> rather than
        // two.
        bodyText = bodyText.replaceAll("\\r\\n", "<br>");
        bodyText = bodyText.replaceAll("\\n", "<br>");
        bodyText = bodyText.replaceAll("\\r", "<br>");
        // For example, title "Check" and body "a<b\nc" give the title paragraph followed by
        // "a&lt;b<br>c".
        return "<html><p width=\"300\" style=\"margin-top:6px; margin-left:6px; margin-bottom:6px; margin-right:6px;\"><b>" + title + "</b></p>"
            + "<p width=\"300\" style=\"margin-top:0px; margin-left:6px; margin-bottom:6px; margin-right:6px;\">" + bodyText;
    }
}
