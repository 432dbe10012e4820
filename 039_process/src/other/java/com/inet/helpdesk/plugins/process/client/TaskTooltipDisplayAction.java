package com.inet.helpdesk.plugins.process.client;

import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugins.process.DBAccessor;
import com.inet.helpdesk.plugins.process.client.i18n.Msg;
import com.inet.helpdesk.plugins.process.model.ProcessDataVO;
import com.inet.helpdesk.plugins.process.model.TaskVO;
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
 * Action to display a tooltip at a current task. Can be used for a button to display the info text of the current
 * task.
 */
public class TaskTooltipDisplayAction extends AbstractAction {

    private final TicketViewModelProvider ticketProvider;
    private DBAccessor dataHandler;
    private final Msg msg;
    private int pendingRestores;
    private int savedInitialDelay;
    private int savedDismissDelay;

    /**
     * new {@link TaskTooltipDisplayAction}.
     *
     * @param ticketProvider the TicketViewModelProvider
     * @param dataHandler the DBAccessor
     * @param msg the Msg
     */
    @Inject
    public TaskTooltipDisplayAction( TicketViewModelProvider ticketProvider, ProcessDataHandler dataHandler, Msg msg ) {
        // The empty name lets a button built from this action show only the icon.
        super( "", new ImageIcon( TaskTooltipDisplayAction.class.getResource( "/com/inet/helpdesk/plugins/process/client/images/info_16.png" ) ) );
        this.msg = msg;
        this.dataHandler = dataHandler;
        this.ticketProvider = ticketProvider;
    }

    /**
     * Perform the action to display a tooltip
     *
     * @param e The event that triggered the tooltip
     */
    @Override
    public void actionPerformed( ActionEvent e ) {

        TicketViewModel ticket = ticketProvider.getCurrentTicketViewModel();
        // With no process selected, the generic default tooltip is shown instead of task text.
        Object process = ticket.getCurrentValue( "process.processfield" );
        if(process == null){
            displayTooltip( e, msg.getMsg( "DefaultTaskTooltip" ) );
            return;
        }
        try {
            // Assumes the process field holds an Integer id; any other value type fails with
            // ClassCastException.
            ProcessDataVO processVO = dataHandler.findById( (Integer)process );
            if(processVO == null) {
                displayTooltip( e, msg.getMsg( "DefaultTaskTooltip" ));
                return;
            }
            Object currentTask = ticket.getCurrentValue( "process.taskfield" );
            // Unlike a missing process, a missing task shows no tooltip at all.
            if(currentTask == null) {
                return;
            }
            String taskName = currentTask.toString();
            final List<TaskVO> tasks = processVO.getTasks();
            // Tasks are matched by name. If none matches, nothing is shown. If several share the
            // name, each one is displayed in turn.
            for( TaskVO task : tasks ) {
                if(task.getName().equals( taskName )) {
                    String info = task.getInfo();
                    String tooltip = createTooltipText( taskName, info );
                    displayTooltip( e, tooltip );
                }
            }
        } catch( IOException exc ) {
            // A lookup failure is only logged, and no tooltip appears.
            Logging.getStatic().error( exc, "Prozess" );
        }
    }

    /**
     * Display a tooltip with the given content
     * 
     * @param e The event that triggered this action
     * @param tooltip The text to display as the tooltip
     */
    protected void displayTooltip( ActionEvent e, String tooltip ) {
        Component c = (Component)e.getSource();
        // The text is passed as the action's SHORT_DESCRIPTION, which a button bound to this
        // action uses as its tooltip.
        putValue( Action.SHORT_DESCRIPTION, tooltip );
        ToolTipManager ttm = ToolTipManager.sharedInstance();
        // ToolTipManager is shared by the whole application, so both delays are saved here and
        // restored afterwards; a click while an earlier one is pending keeps the first saved values.
        if( pendingRestores++ == 0 ) {
            savedInitialDelay = ttm.getInitialDelay();
            savedDismissDelay = ttm.getDismissDelay();
        }
        final int initialInitial = savedInitialDelay;
        final int initialDismissal = savedDismissDelay;

        ttm.setInitialDelay( 0 ); // Set 0 to show immediately.
        ttm.setDismissDelay( Integer.MAX_VALUE ); // Just in case.
        // simulate a mouse move over the component to trigger the tooltip
        ttm.mouseMoved( new MouseEvent( c, 0, 0, 0, 0, c.getHeight(), 0, false ) );
        // The initial delay is restored only after the queued mouse move has been processed. The
        // dismiss delay and the description are reset 300 ms later, giving the tooltip time to
        // appear first.
        SwingUtilities.invokeLater( new Runnable() {
            @Override
            public void run() {
                ttm.setInitialDelay( initialInitial );
                new Thread( new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep( 300 );
                        } catch( InterruptedException e ) {
                            // ignore
                        }
                        // Removing the description keeps the task text from showing again on a
                        // later ordinary hover. Both are changed on the event dispatch thread.
                        SwingUtilities.invokeLater( () -> {
                            putValue( Action.SHORT_DESCRIPTION, null );
                            if( --pendingRestores == 0 ) {
                                ttm.setDismissDelay( initialDismissal );
                            }
                        } );
                    }
                } ).start();
            }
        } );
    }

    /**
     * Create a tooltip text with HTML formatting from the title and text.
     * 
     * @param title The title of the Tooltip
     * @param bodyText The text of the Tooltip
     * @return The Tooltip as HTML String
     */
    String createTooltipText( String title, String bodyText ) {
        // Null or whitespace-only info yields the default message, with no title.
        if( bodyText == null || bodyText.trim().length() == 0 ) {
            return msg.getMsg( "DefaultTaskTooltip" );
        }
        // Text that starts with "<html>" is returned unchanged, without the title or escaping. The
        // check runs before trimming, so leading whitespace turns it off.
        if( bodyText.startsWith( "<html>" ) ) {
            return bodyText;
        }
        bodyText = bodyText.trim(); // trim whitespace
        if(bodyText.length() == 0) {
            return "<html><b>" + title + "</b>";
        }
        // if HTML is included the HTML tag characters must be escaped
        bodyText = bodyText.replaceAll( "<", "&lt;" );
        bodyText = bodyText.replaceAll( ">", "&gt;" );
        // CRLF is replaced first so that a Windows line break becomes one <br> rather than two.
        // For example, "a\r\nb" becomes "a<br>b".
        bodyText = bodyText.replaceAll( "\\r\\n", "<br>" );
        bodyText = bodyText.replaceAll( "\\n", "<br>" );
        bodyText = bodyText.replaceAll( "\\r", "<br>" );
        return "<html><p width=\"300\" style=\"margin-top:6px; margin-left:6px; margin-bottom:6px; margin-right:6px;\"><b>" + title
            + "</b></p>"
            + "<p width=\"300\" style=\"margin-top:0px; margin-left:6px; margin-bottom:6px; margin-right:6px;\">"
            + bodyText;
    }

}
