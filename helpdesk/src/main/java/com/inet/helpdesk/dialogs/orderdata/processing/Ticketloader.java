/*
 * Loads one ticket configuration for the processing dialog by running separate background jobs for
 * order data, user data and history in LockPane's pool. Each finished job reports through jobDone,
 * which marks its part finished on the configuration. Once all data is there and the configuration
 * is still usable, jobDone tells the dialog either that an external update is done or that the
 * configuration is loaded. A full load first closes the previously active configuration, and a
 * fresh order-data load queues an extra server refresh job. A failed job sets the configuration's
 * error flag, logs the exception and notifies the dialog.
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

public class Ticketloader
{
	public enum LOAD_JOB
	{
		LOAD_USERDATA, LOAD_ORDERDATA, LOAD_HISTORY, UPDATE_SERVER
	}

	private final Auftragsbearbeitung parent;

	/**
	 * The configuration of the latest load or update; a full load closes it before replacing it.
	 */
	private TicketValues              currentActiveConfig;

	public Ticketloader( Auftragsbearbeitung parent )
	{
		this.parent = parent;
	}

	public synchronized void loadTicketData( TicketValues configToLoad )
	{
		// The configuration must belong to this loader's dialog, otherwise nothing is closed or
		// started.
		if ( parent != configToLoad.getTicketDialog() )
		{
			throw new IllegalArgumentException( "wrong parent instance" );
		}
		if ( currentActiveConfig != null )
		{
			currentActiveConfig.close();
		}
		currentActiveConfig = configToLoad;

		// Cleared before the three jobs start, so an error from an earlier load does not carry
		// over.
		currentActiveConfig.setErrorWhileLoading( false );
		LockPane.callInPool( parent.getParent(),
				new JobExecuter( LOAD_JOB.LOAD_ORDERDATA, currentActiveConfig ) );
		LockPane.callInPool( parent.getParent(),
				new JobExecuter( LOAD_JOB.LOAD_USERDATA, currentActiveConfig ) );
		LockPane.callInPool( parent.getParent(),
				new JobExecuter( LOAD_JOB.LOAD_HISTORY, currentActiveConfig ));
	}

	public synchronized void updateTicketFromExternal( TicketValues config )
	{
		// Unlike loadTicketData, the previous configuration is not closed and user data is not
		// reloaded; only order data and history are fetched again.
		currentActiveConfig = config;
		currentActiveConfig.notifyDataUpdate();
		currentActiveConfig.setErrorWhileLoading( false );
		LockPane.callInPool( parent,
				new JobExecuter( LOAD_JOB.LOAD_ORDERDATA, currentActiveConfig ) );

		LockPane.callInPool( parent,
				new JobExecuter( LOAD_JOB.LOAD_HISTORY, currentActiveConfig ) );
	}

	private class JobExecuter extends AsyncWorker<Object, Object>
	{
		private LOAD_JOB myJob;

		private TicketValues currentConfiguration;

		private JobExecuter( LOAD_JOB job, TicketValues currentConfiguration )
		{
			myJob = job;
			this.currentConfiguration = currentConfiguration;
		}

		@Override
		public final Void call() throws Exception
		{
			// A configuration that is no longer usable skips its work, but the job still returns
			// normally, so onSuccess and jobDone still run for it.
			if(currentConfiguration.isUseable())
			{
				switch ( myJob )
				{
					case LOAD_USERDATA:
						loadUserData( currentConfiguration );
						break;
					case LOAD_ORDERDATA:
						loadOrderData( currentConfiguration );
						break;
					case LOAD_HISTORY:
						loadHistory( currentConfiguration );
						break;
					case UPDATE_SERVER:
						currentConfiguration.getClientInstance().forceRefreshCycle();
						break;
					default:
				}
			}

			// This runs after every order-data job, even when the configuration was not usable,
			// provided at least one field extension is registered.
			if ( myJob == LOAD_JOB.LOAD_ORDERDATA && parent.getStartClass().getPluginManager()
					.getExtensionsByPoint( TicketProcessingFieldExtension.class ).size() > 0 )
			{
				// the process data handler is created by class name through the plugin injecting factory
				ProcessDataHandler pdh = (ProcessDataHandler)parent.getStartClass()
						.createInjectingFactory( new InjectableInstance[0] )
						.createAndInjectInstance("com.inet.helpdesk.plugins.process.client.ProcessDataHandler");
				pdh.updateData();
			}
			return null;
		}

		@Override
		public void onFailure( Throwable ex ) {
			// The error flag goes on this job's configuration, and jobFailed reports it.
			currentConfiguration.setErrorWhileLoading( true );
			jobFailed(myJob,ex,currentConfiguration);
		}
		@Override
		public void onSuccess( Object object ) {
			jobDone( myJob, currentConfiguration );
		}
	}

	private void loadHistory( TicketValues config ) throws IllegalArgumentException
	{
		if ( parent != config.getTicketDialog() )
		{
			throw new IllegalArgumentException( "wrong parent instance" );
		}

		// The refresh-or-load choice follows the configuration passed in.
		if(config.isExternalUpdate())
			HistoryDataFetcher.refreshData( config );
		else
			HistoryDataFetcher.loadData( config );
	}

	public static void loadUserData( TicketValues config ) throws Exception
	{
		// With an owner id below zero nothing is fetched and the job completes without user data.
		if(config.getOwnerID() > -1)
			TicketDataFetcher.ascertainUserData( config );
	}

	private void loadOrderData( TicketValues config ) throws Exception
	{
		if ( config.isExternalUpdate() )
		{
			TicketDataFetcher.updateTicketData( config );
		}
		else
		{
			TicketDataFetcher.loadData( config );
			// Only a fresh load queues the server refresh; that job also ends in jobDone and marks
			// UPDATE_SERVER finished on the same configuration.
			LockPane.callInPool( parent.getParent(),
					new JobExecuter( LOAD_JOB.UPDATE_SERVER, config ) );
		}
	}

	/**
	 * Synchronized so that jobs finishing on pool threads mark their parts one at a time before
	 * the completeness check.
	 */
	private synchronized void jobDone( LOAD_JOB job, TicketValues config )
	{
		config.markAsFinished( job );
		if ( config.isUseable() && config.allDataAvailable() )
		{
			if ( config.isExternalUpdate() )
			{
				parent.externalUpdateDone();
			}
			else
			{
				parent.configurationLoaded( config );
			}
		}
	}

	private void jobFailed( LOAD_JOB job, Throwable ex, TicketValues config )
	{
		// The stack trace is logged before the dialog is told that loading failed.
		HelpDeskClient.stacktraceOut( ex, "Ticketloader", config.getClientInstance() );
		parent.loadingFailed( config );
	}
}
