/*
 * Loads a ticket's data for the processing dialog as separate background jobs submitted through
 * LockPane.callInPool. Each JobExecuter runs one LOAD_JOB against one TicketValues configuration.
 * On success, jobDone marks that job finished and notifies the dialog once the configuration
 * reports all its data available. On failure, the configuration is flagged and the dialog is told
 * that loading failed. loadTicketData closes the previous configuration and starts the order, user
 * and history jobs. After a fresh order load, an UPDATE_SERVER job follows. External updates keep
 * their configuration and rerun only the order and history jobs.
 */
package com.inet.helpdesk.dialogs.orderdata.processing;

import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.dialogs.Auftragsbearbeitung;
import com.inet.helpdesk.dialogs.orderdata.TicketDataFetcher;
import com.inet.helpdesk.dialogs.orderdata.TicketValues;
import com.inet.helpdesk.plugin.InjectableInstance;
import com.inet.helpdesk.plugin.extensionpoint.TicketProcessingFieldExtension;
import com.inet.helpdesk.plugins.process.client.ProcessDataHandler;

import inet.HelpDeskClient;

/**
 * Loads various elements  when a new configuration should get displayed.
 * There all data gets fetched from DB or Cache
 */
public class Ticketloader {


    /**
     * One value per kind of background job. UPDATE_SERVER is queued only by loadOrderData, after a
     * load that is not an external update.
     */
    public enum LOAD_JOB {
        LOAD_USERDATA,
        LOAD_ORDERDATA,
        LOAD_HISTORY,
        UPDATE_SERVER
    }

    private final Auftragsbearbeitung parent;
    /**
     * The configuration most recently started. Both public entry points replace it, but only
     * loadTicketData closes the old one first.
     */
    private TicketValues  currentActiveConfig ;

    public Ticketloader(Auftragsbearbeitung parent){
        this.parent = parent;
    }

    /**
     * Loading data for parent ticket from DB and deliver it to display assorted by groups
     * @param configToLoad the ticketDisplay Configuration with parent ticket
     */
    public synchronized void loadTicketData(TicketValues configToLoad){
              // A configuration built for another dialog is rejected before any state changes.
              if(parent != configToLoad.getTicketDialog())
                    throw new IllegalArgumentException("wrong parent instance");


            // Jobs still queued for the old configuration check isUseable before they load
            // anything.
            if(currentActiveConfig != null)
                currentActiveConfig.close();

        // set current active config
        currentActiveConfig =  configToLoad;
        // Cleared so that a failure from an earlier load does not carry over into this one.
        currentActiveConfig.setErrorWhileLoading(false);

        // The three jobs run independently in the pool and may finish in any order, which is why
        // jobDone waits for allDataAvailable before notifying the dialog.
        LockPane.callInPool(parent.getParent(), new JobExecuter(LOAD_JOB.LOAD_ORDERDATA, currentActiveConfig));
        LockPane.callInPool(parent.getParent(), new JobExecuter(LOAD_JOB.LOAD_USERDATA, currentActiveConfig));
        LockPane.callInPool(parent.getParent(), new JobExecuter(LOAD_JOB.LOAD_HISTORY, currentActiveConfig));
    }

    /**
     * When data gets updated from other source or other thread, it's neccessary to reload all stuff for up to date display
     * @param config the display configuration
     */
    public synchronized void updateTicketFromExternal(TicketValues config) {
        // set current active config
        currentActiveConfig =  config;
        // No user-data job is queued for an external update. These jobs lock the dialog itself
        // rather than its parent.
        currentActiveConfig.notifyDataUpdate();
        currentActiveConfig.setErrorWhileLoading(false);
        LockPane.callInPool(parent, new JobExecuter(LOAD_JOB.LOAD_ORDERDATA, currentActiveConfig));
        LockPane.callInPool(parent, new JobExecuter(LOAD_JOB.LOAD_HISTORY, currentActiveConfig));
    }

    /**
     * Shares the parent check with loadTicketData, because this runs on a pool thread for
     * whichever configuration the job captured.
     */
    private void loadHistory(TicketValues config) throws IllegalArgumentException {
        if(parent != config.getTicketDialog())
            throw new IllegalArgumentException("wrong parent instance");

        if(config.isExternalUpdate())
            HistoryDataFetcher.refreshData(config);
        else
            HistoryDataFetcher.loadData(config);
    }

    public static void loadUserData(TicketValues config) throws Exception {
        // User data is fetched only for an owner id of 0 or more. Otherwise the job does nothing
        // but still succeeds, so jobDone marks it finished.
        if(config.getOwnerID() > -1) {
            TicketDataFetcher.ascertainUserData(config);
        }
    }

    private void loadOrderData(TicketValues config) throws Exception {
        if(config.isExternalUpdate()) {
            TicketDataFetcher.updateTicketData(config);
        } else {
            TicketDataFetcher.loadData(config);
            // The refresh cycle is forced only after a full load, as a separate job that is itself
            // marked finished through jobDone.
            LockPane.callInPool(parent.getParent(), new JobExecuter(LOAD_JOB.UPDATE_SERVER, config));
        }
    }

    /**
     * notifies the parent when the configuration is loaded
     */
    private synchronized void jobDone(LOAD_JOB job, TicketValues config) {
        // Synchronized, so concurrent job completions mark their jobs and test allDataAvailable
        // one at a time.
        config.markAsFinished(job);
            // A configuration that is no longer useable never notifies the dialog, even when all
            // its jobs have finished.
            if(config.isUseable() && config.allDataAvailable()) {
                if(config.isExternalUpdate())
                    parent.externalUpdateDone();
                else
                    parent.configurationLoaded(config);
            }
    }


    /**
     * notifies the parent that loading of the given configuration failed
     */
    private void jobFailed(LOAD_JOB job, Throwable ex, TicketValues config) {
        // Logs the stack trace against the configuration's client and then reports the failure; no
        // job is retried.
        HelpDeskClient.stacktraceOut(ex, "Ticketloader", config.getClientInstance());
        parent.loadingFailed(config);
    }


    /**
     * Binds one job to the configuration that was current when it was created, so a later change
     * of currentActiveConfig does not redirect it.
     */
    private class JobExecuter extends AsyncWorker<Object, Object> {
        private LOAD_JOB myJob;
        private TicketValues currentConfiguration;

        private JobExecuter(LOAD_JOB job, TicketValues currentConfiguration) {
            myJob = job;
            this.currentConfiguration = currentConfiguration;
        }

        /**
         * This actually loads data
         *
         * @throws Exception
         */
        @Override
        public final Void call() throws Exception {
            // skip loading when the configuration is no longer useable
            if(currentConfiguration.isUseable()) {
                // When the configuration is not useable, the switch is skipped, call returns null,
                // and onSuccess still runs jobDone.
                switch (myJob) {
                    case LOAD_USERDATA:
                        loadUserData(currentConfiguration);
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

                    default:
                        break;
                }
            }

            // Runs after every job, even a skipped one, whenever at least one
            // TicketProcessingFieldExtension is registered. The handler is created by class name
            // through an injecting factory with no injectable instances.
            if (parent.getStartClass().getPluginManager().getExtensionsByPoint(TicketProcessingFieldExtension.class).size() > 0){

                ProcessDataHandler pdh = (ProcessDataHandler) parent.getStartClass()
                        .createInjectingFactory(new InjectableInstance[0]).createAndInjectInstance("com.inet.helpdesk.plugins.process.client.ProcessDataHandler");
                pdh.updateData();
            }
                return null;
        }

        @Override
        public void onFailure(Throwable ex) {
            // The error flag is set before the dialog is notified, so the dialog sees the
            // configuration already marked as failed.
            currentConfiguration.setErrorWhileLoading(true);
            jobFailed(myJob, ex, currentConfiguration);
        }

        @Override
        public void onSuccess(Object result) {
            jobDone(myJob, currentConfiguration);
        }
    }

}
