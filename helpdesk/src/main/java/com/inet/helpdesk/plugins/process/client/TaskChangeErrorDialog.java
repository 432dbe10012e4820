package com.inet.helpdesk.plugins.process.client;

import com.inet.helpdesk.core.TicketVetoException;
import com.inet.helpdesk.core.provider.HelpdeskProvider;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugins.process.client.i18n.Msg;

import javax.swing.JOptionPane;

/**
 * Dialog to show an error when a change cannot be done.
 */
public class TaskChangeErrorDialog {

    private final HelpdeskProvider provider;

    private final Msg msg;

    /**
     * new {@link TaskChangeErrorDialog}.
     *
     * @param provider the HelpdeskProvider
     * @param msg the Msg
     */
    @Inject
    public TaskChangeErrorDialog( HelpdeskProvider provider, Msg msg ) {
        this.provider = provider;
        this.msg = msg;
    }

    /**
     * Shows the error dialog with the given message.
     *
     * @param msgId the id of the message in the LanguageResources bundle.
     * @param msgParams the message parameters
     * @throws TicketVetoException Always
     */
    protected void showError(String msgId, Object... msgParams ) throws TicketVetoException {
        // The dialog is modal, so the veto below is thrown only after the user has closed it.
        JOptionPane.showMessageDialog( provider.getConfigurationProvider().getFrame(), msg.getMsg( msgId, msgParams ),
            msg.getMsg( "NextTaskError_Title" ), JOptionPane.ERROR_MESSAGE );
        // Thrown on every call, so callers can rely on showError never returning normally.
        // Reaching it always aborts the vetoed ticket action.
        throw new TicketVetoException();
    }
}
