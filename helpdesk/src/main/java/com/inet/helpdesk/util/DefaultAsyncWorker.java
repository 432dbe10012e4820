package com.inet.helpdesk.util;

import com.inet.guilib.AsyncWorker;
import com.inet.helpdesk.dialogs.HelpDeskDialog;

import inet.HelpDeskClient;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Default worker implementation of com.inet.guilib.AsyncWorker. If an exception is thrown a message dialog will be shown with the exception message.
 *
 * @param <T> the result
 * @param <V>
 */
public abstract class DefaultAsyncWorker<T, V> extends AsyncWorker<T, V> {

    /**
     * Parent of the error dialog. It must not be null, because the short constructor and onFailure
     * dereference it.
     */
    private HelpDeskDialog msgRoot;

    private String logCategory;

    /**
     * Default worker implementation of com.inet.guilib.AsyncWorker
     *
     * @param lockMessage the message of the overlay
     * @param canCancel   true, if the worker can be cancelled
     * @param msgRoot     the parent dialog
     */
    public DefaultAsyncWorker(String lockMessage, boolean canCancel, HelpDeskDialog msgRoot) {
        // The dialog's simple class name becomes the log category.
        this(lockMessage, canCancel, msgRoot.getClass().getSimpleName(), msgRoot);
    }

    /**
     * Default worker implementation of com.inet.guilib.AsyncWorker
     *
     * @param lockMessage the message of the overlay
     * @param canCancel   true, if the worker can be cancelled
     * @param logCategory the log category
     * @param msgRoot     the parent dialog
     */
    public DefaultAsyncWorker(String lockMessage, boolean canCancel, String logCategory, HelpDeskDialog msgRoot) {
        this.logCategory = logCategory;
        this.msgRoot = msgRoot;
        setMessage(lockMessage);
        // A worker that cannot be cancelled is marked atomic.
        setAtomic(!canCancel);
    }

    /**
     * Inherit this method to do something after the worker was finished
     *
     * @param result the result of doBackground
     */
    @Override
    public void onSuccess(T result) {
    }

    /**
     * Inherit this method to do something after the worker was finished with an exception. Here, the default implementation shows the exception text in a message box and logs the stack trace.
     *
     * @param caught the exception
     */
    @Override
    public void onFailure(final Throwable caught) {
        // The dialog is posted to the event dispatch thread, whatever thread calls onFailure. The
        // stack trace below is logged at once, before the dialog appears.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // A null exception message shows as the text "null".
                JOptionPane.showMessageDialog(msgRoot, HelpDeskClient.getTranslation("Fehler") + " " + caught.getMessage(),
                        HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
            }
        });
        HelpDeskClient.stacktraceOut(caught, logCategory, msgRoot.getStartClass());
    }
}
