package com.inet.helpdesk.plugins.inventory.server.taskplanner.trigger;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.plugins.inventory.server.api.AssetListener;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.id.GUID;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.trigger.Trigger;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.Nullable;

/**
 * The trigger for tasks from the task planner plugin.
 */
public class LowHighInventoryTrigger implements Trigger, AssetListener {

	private final GUID taskId;
	private final GUID triggerId;
	private final Map<String, String> properties;

	/**
	 * Set while a check is scheduled. Further asset changes during the delay are ignored, so a
	 * burst of changes leads to a single check.
	 */
	private boolean isSoonGoingToTriggerIfNeeded;

	private GUID taskOwner;

	private TriggerAction triggerAction;

	/**
	 * @param taskId     the taskID
	 * @param triggerId  the triggerID
	 * @param properties task properties
	 */
	public LowHighInventoryTrigger( GUID taskId, GUID triggerId, Map<String, String> properties ) {
		this.taskId = taskId;
		this.triggerId = triggerId;
		this.properties = properties;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void assetChanged( @Nullable AssetView oldState, @Nullable AssetView newState ) {
		// Nothing is scheduled before activate or after deactivate, because triggerAction is null
		// then.
		if( isSoonGoingToTriggerIfNeeded || triggerAction == null ) { //we already going to check this
			return;
		}

		// we want to run the trigger, but only "after a while" once (after 2 seconds).

		TriggerAction action = triggerAction;

		isSoonGoingToTriggerIfNeeded = true;
		// Each scheduled check gets its own named timer thread.
		Timer timer = new Timer( "runTrigger" );

		timer.schedule( new TimerTask() {
			@Override
			public void run() {
				// The search and the state lookup run in the task owner's account scope.
				try(UserAccountScope scope = UserAccountScope.create( taskOwner )){
					// The action fires only when the count moves out of range. It stays silent
					// while the count stays out of range, and the flag is reset once the count is
					// back in range so the next crossing fires again.
					if( isTooManyOrTooFewAssets() ) {
						if( !wasTriggeredLastTime() ) {
							setTriggeredLastTime( true );
							action.run();
						}
					} else if( wasTriggeredLastTime() ) {
						setTriggeredLastTime( false );
					}

					timer.cancel();
				} catch( Throwable e ) {
					HDLogger.error( e );
				} finally {
					// Cleared in finally so that a failed check does not block every later check.
					isSoonGoingToTriggerIfNeeded = false;
				}

			}
		}, DELAY );
	}

	/**
	 * Delay in milliseconds between the first change and the check: 2000 is 2 seconds.
	 */
	protected static int DELAY = 2000;

	/**
	 * Checks if there are too many or too few assets
	 *
	 * @return true, iff the number of assets matching the query is beyond the configured limit.
	 */
	private boolean isTooManyOrTooFewAssets() {
		// A missing or non-numeric value throws NumberFormatException, which the caller's catch
		// logs.
		Integer howMany = Integer.valueOf( properties.get( LowHighInventoryTriggerFactory.PROPERTY_HOW_MANY ) );
		String moreOrLess = properties.get( LowHighInventoryTriggerFactory.PROPERTY_GREATER_OR_SMALLER );
		String query = properties.get( LowHighInventoryTriggerFactory.PROPERTY_QUERY );

		// Only "smaller" selects the below-limit test. Any other value, including null, is treated
		// as "greater". The comparisons are strict: with a limit of 5 and 5 matching assets,
		// neither direction fires.
		if( moreOrLess != null && query != null && moreOrLess.equals( LowHighInventoryTriggerFactory.PROPERTY_VALUE_SMALLER ) ) {
			int howManyActually = runQuery( query );
			HDLogger.debug("found " + howManyActually + " assets");
			return ( howManyActually < howMany );

		} else if( query != null ) { //assume bigger
			int howManyActually = runQuery( query );

			HDLogger.debug("found " + howManyActually + " assets");
			return ( howManyActually > howMany );

		} else {
			// Without a query the trigger never fires.
			return false;
		}

	}

	/**
	 * Registers to the extension
	 *
	 * @param action The action to run.
	 */
	@Override
	public void activate( TriggerAction action ) {
		activate( null, action );
	}

	/**
	 * Registers to the extension
	 *
	 * @param taskID The task id.
	 * @param action The action to run.
	 */
	@Override
	public void activate( GUID taskID, TriggerAction action ) {
		taskOwner = getOwnerId( taskID );

		triggerAction = action;
		DynamicExtensionManager.getInstance().register( AssetListener.class, this );
	}

	protected GUID getOwnerId( GUID taskGUID ) {
		return TaskPlanner.getInstance().getTaskExecution( taskGUID ).getOwnerId();
	}

	/**
	 * Runs the configured query, prefixed with the given query string.
	 *
	 * @param searchFilterAdditionalQuery The additional query string.
	 * @return The size
	 */
	public int runQuery( String searchFilterAdditionalQuery ) {

		String query = properties.get( LowHighInventoryTriggerFactory.PROPERTY_QUERY );

		IndexSearchEngine<GUID> searchEngine = getAssetManager().getSearchEngine();

		// Called with the stored query, the search text is that query twice, joined by a space.
		SearchCommand command = new TextSearchCommandBuilder( searchEngine, searchFilterAdditionalQuery + " " + query ).build();

		return searchEngine.simpleSearch( command ).size();
	}

	protected AssetManager getAssetManager() {
		return AssetManager.getInstance();
	}

	/**
	 * Removes itself from the {@link AssetListener}
	 */
	@Override
	public void deactivate() {
		triggerAction = null;
		// The stored flag is reset so that a later activation starts from "not triggered".
		setTriggeredLastTime( false );
		DynamicExtensionManager.getInstance().unregister( AssetListener.class, this );
	}

	private String triggeredKey() {
		// The key includes both task and trigger id, so several triggers of one task keep separate
		// flags.
		return taskId + "/" + triggerId + "/alreadyTriggered";
	}

	private boolean wasTriggeredLastTime() {
		TaskExecution taskExecution = TaskPlanner.getInstance().getTaskExecution( taskId );
		if( taskExecution != null ) {
			Map<String, String> stateProperties = taskExecution.getStateProperties();
			return "true".equals( stateProperties.get( triggeredKey() ) );
		}
		return false;
	}

	private void setTriggeredLastTime( boolean wasTriggered ) {
		TaskExecution taskExecution = TaskPlanner.getInstance().getTaskExecution( taskId );
		if( taskExecution != null ) {
			Map<String, String> stateProperties = taskExecution.getStateProperties();
			// Stored as "true" or "false", and read back by comparing with "true". Nothing is
			// stored when the task has no execution.
			stateProperties.put( triggeredKey(), "" + wasTriggered );
		}
	}
}
