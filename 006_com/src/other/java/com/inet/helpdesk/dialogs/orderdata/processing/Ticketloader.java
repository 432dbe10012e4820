package com.inet.helpdesk.dialogs.orderdata.processing;

import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.dialogs.Auftragsbearbeitung;
import com.inet.helpdesk.dialogs.orderdata.TicketDataFetcher;
import com.inet.helpdesk.dialogs.orderdata.TicketValues;

import inet.HelpDeskClient;

/**
 * Class for loading a ticket data set in seperate threads
 */
public class Ticketloader {

    /**
     * Enumeration for trassing indications
     */
    public enum LOAD_JOB {
                          /** loading the user data {@link #jobDone(LOAD_JOB, TicketValues)} */
                          LOAD_USERDATA,
                          /** loading the general ticket data {@link #jobDone(LOAD_JOB, TicketValues)} */
                          LOAD_ORDERDATA,
                          /** loading the history/log data {@link #jobDone(LOAD_JOB, TicketValues)} */
                          LOAD_HISTORY,
                          /** updating the refresh timer on the {@link HelpDeskClient} instance */
                          UPDATE_SERVER
    };

    private final Auftragsbearbeitung parent;
    private TicketValues currentActiveConfig;

    /**
     * Constructor
     * 
     * @param parent
     *            the associated ticket overview panel
     */
    public Ticketloader(Auftragsbearbeitung parent) {
        this.parent = parent;
    }

    /**
     * loads all data regarding the ticket loaded in the received data representing wrapper for this overall process <br>
     * note: currently launches 3 processes for loading the data parallel
     * 
     * @param configToLoad
     *            the mixed data wrapper for this process
     */
    public synchronized void loadTicketData(TicketValues configToLoad) {
        // A config from another dialog is rejected before any state changes, so the load already
        // running is left untouched.
        if (parent != configToLoad.getTicketDialog()) {
            throw new IllegalArgumentException("wrong parent instance");
        }
        // The previous config is closed before being replaced. Jobs still queued for it keep their
        // own reference to it.
        if (currentActiveConfig != null) {
            currentActiveConfig.close();
        }
        currentActiveConfig = configToLoad;
        // Clears the flag so that an error from an earlier load does not carry over to this one.
        currentActiveConfig.setErrorWhileLoading(false);
        // The three jobs run in parallel and may finish in any order. jobDone decides which
        // completion is the last one by checking allDataAvailable().
        LockPane.callInPool(parent.getParent(), new JobExecuter(LOAD_JOB.LOAD_ORDERDATA, currentActiveConfig));
        LockPane.callInPool(parent.getParent(), new JobExecuter(LOAD_JOB.LOAD_USERDATA, currentActiveConfig));
        LockPane.callInPool(parent.getParent(), new JobExecuter(LOAD_JOB.LOAD_HISTORY, currentActiveConfig));
    }

    /**
     * update version of {@link #loadTicketData(TicketValues)}. (executes a ticket data refresh for the underlying data object) <br>
     * note: refresh of user data not supported
     * 
     * @param config
     *            the data wrapper for this update
     */
    public synchronized void updateTicket(TicketValues config) {
        // User data is not reloaded here, so only the order data and history jobs are queued.
        currentActiveConfig = config;
        currentActiveConfig.notifyDataUpdate();
        currentActiveConfig.setErrorWhileLoading(false);
        LockPane.callInPool(parent, new JobExecuter(LOAD_JOB.LOAD_ORDERDATA, currentActiveConfig));
        LockPane.callInPool(parent, new JobExecuter(LOAD_JOB.LOAD_HISTORY, currentActiveConfig));
    }

    private void loadHistory(TicketValues config) throws IllegalArgumentException {
        if (parent != config.getTicketDialog()) {
            throw new IllegalArgumentException("wrong parent instance");
        }
        // Refresh or full load is chosen from the config passed in.
        if (config.isUpdate()) {
            HistoryDataFetcher.refreshData(config);
        } else {
            HistoryDataFetcher.loadData(config);
        }
    }

    static public void loadUserData(TicketValues config) throws Exception {
        // Only an owner ID of 0 or higher triggers a lookup. Otherwise the job finishes without
        // fetching anything and still counts as done.
        if (config.getOwnerID() > -1) {
            TicketDataFetcher.ascertainUserData(config);
        }
    }

    private void loadOrderData(TicketValues config) throws Exception {
        if (config.isUpdate()) {
            TicketDataFetcher.updateTicketData(config);
        } else {
            TicketDataFetcher.loadData(config);
            // The refresh-cycle job is queued only after a full load, never on an update, and only
            // once loadData has returned without throwing.
            LockPane.callInPool(parent.getParent(), new JobExecuter(LOAD_JOB.UPDATE_SERVER, config));
        }
    }

    /**
     * notifies the main window that a one job has ended due to an execution error
     * 
     * @param job
     *            the job
     * @param ex
     *            the execution error
     * @param config
     *            the config of the failed job
     */
    private void jobFailed(LOAD_JOB job, Throwable ex, TicketValues config) {
        // The failure is logged and reported against the failed job's config.
        HelpDeskClient.stacktraceOut(ex, "Ticketloader", config.getClientInstance());
        parent.loadingFailed(config);
    }

    /**
     * Synchronized so that parallel completions are marked one at a time, and only the call that
     * completes the set notifies the dialog.
     */
    private synchronized void jobDone(LOAD_JOB job, TicketValues config) {
        config.markAsFinished(job);
        // An unusable config never notifies the dialog, even when all of its jobs have been
        // marked.
        if (config.isUseable() && config.allDataAvailable()) {
            // this has been the last job. So the dialog will be notified
            if (config.isUpdate()) {
                parent.updateDone();
            } else {
                parent.configurationLoaded(config);
            }
        }
    }

    /**
     * Runs one load step in the pool for one config. If the config is no longer usable, the step
     * is skipped but still ends in onSuccess and jobDone.
     */
    private class JobExecuter extends AsyncWorker<Object, Object> {

        private LOAD_JOB myJob;
        private TicketValues currentConfiguration;

        private JobExecuter(LOAD_JOB job, TicketValues currentConfiguration) {
            myJob = job;
            this.currentConfiguration = currentConfiguration;
        }

        @Override
        public final Void call() throws Exception {
            if (currentConfiguration.isUseable()) {
                switch( myJob ) {
                    case LOAD_USERDATA:
                        Ticketloader.loadUserData(currentConfiguration);
                        break;
                    case LOAD_ORDERDATA:
                        loadOrderData(currentConfiguration);
                        break;
                    case LOAD_HISTORY:
                        loadHistory(currentConfiguration);
                        break;
                    case UPDATE_SERVER:
                        currentConfiguration.getClientInstance().forceRefreshCycle();
                        break;
                }
            }
            return null;
        }

        @Override
        public void onFailure(Throwable ex) {
            // The error flag is set before the dialog is told about the failure.
            currentConfiguration.setErrorWhileLoading(true);
            jobFailed(myJob, ex, currentConfiguration);
        }

        @Override
        public void onSuccess(Object result) {
            Ticketloader.this.jobDone(myJob, currentConfiguration);
        }
    }
}
