/*
 * Defines a task planner trigger type that fires on the number of inventory assets matching a text
 * query. It describes the trigger's three fields (query, greater or smaller, count) for the UI,
 * checks the count when a definition is saved, and builds a summary that includes the current
 * number of matches. createInstanceFrom hands the definition's property map to
 * LowHighInventoryTrigger, which reads the same PROPERTY_ keys and compares its own match count
 * against the configured count.
 */
package com.inet.helpdesk.plugins.inventory.server.taskplanner.trigger;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.taskplanner.i18n.InventoryTaskPlannerMsg;
import com.inet.id.GUID;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.NumberField;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.taskplanner.server.api.trigger.TriggerInfo;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates triggers from the task planner plugin
 */
public class LowHighInventoryTriggerFactory extends TriggerFactory<LowHighInventoryTrigger> {

	/**
	 * Passed to the superclass and reused as the identifier inside the TriggerInfo.
	 */
	public static final String EXTENSION_NAME = "taskplanner.inventory.trigger";

	/**
	 * These keys serve as field keys in createFields, as lookups in validate and getSummary, and
	 * as property names read by LowHighInventoryTrigger.
	 */
	public static final String PROPERTY_QUERY = "query";
	public static final String PROPERTY_GREATER_OR_SMALLER = "greaterOrSmaller";
	public static final String PROPERTY_HOW_MANY = "howMany";

	/**
	 * Stored values of the greaterOrSmaller select field; the trigger tests only for the smaller
	 * value and treats every other value as greater.
	 */
	public static final String PROPERTY_VALUE_GREATER = "greater";
	public static final String PROPERTY_VALUE_SMALLER = "smaller";

	/**
	 * Constructor of the factory
	 */
	public LowHighInventoryTriggerFactory() {
		super( EXTENSION_NAME );
	}

	/**
	 * @param guid the task id
	 * @return the information of this trigger
	 */
	@Override
	public TriggerInfo getInformation( @Nullable GUID guid ) {
		// Class.getResource returns null when the icon is not on the classpath.
		URL iconURL = getClass().getResource( "/com/inet/helpdesk/plugins/inventory/server/images/lowinventory_32.png" );
		// Left empty, so this trigger offers no placeholders to the task.
		List<@Nonnull String> placeholders = new ArrayList<>();

		return new TriggerInfo( EXTENSION_NAME, InventoryTaskPlannerMsg.MSG.getMsg( "InventoryTrigger.name" ), InventoryTaskPlannerMsg.MSG.getMsg( "InventoryTrigger.desc" ), iconURL,
				"taskplanner.trigger.lowhighinventory", createFields(), placeholders );
	}

	/**
	 * Fields are returned in display order: query text, comparison choice, then count.
	 */
	private List<Field> createFields() {
		ArrayList<Field> fields = new ArrayList<>();

		TextField queryField = new TextField( PROPERTY_QUERY, InventoryTaskPlannerMsg.MSG.getMsg( "trigger.inventory.query" ) );
		fields.add(queryField);

		ArrayList<LocalizedKey> values = new ArrayList<>();
		values.add( new LocalizedKey(PROPERTY_VALUE_GREATER, InventoryTaskPlannerMsg.MSG.getMsg("trigger.inventory." + PROPERTY_VALUE_GREATER) ));
		values.add( new LocalizedKey(PROPERTY_VALUE_SMALLER, InventoryTaskPlannerMsg.MSG.getMsg("trigger.inventory." + PROPERTY_VALUE_SMALLER) ));

		SelectField greaterOrSmallerField = new SelectField( PROPERTY_GREATER_OR_SMALLER, InventoryTaskPlannerMsg.MSG.getMsg("trigger.inventory.greaterOrSmaller"), values );

		// Greater is preselected, and the trigger also falls back to greater when the value is not
		// smaller.
		greaterOrSmallerField.setValue( PROPERTY_VALUE_GREATER );
		fields.add(greaterOrSmallerField);

		NumberField howManyField = new NumberField( PROPERTY_HOW_MANY, InventoryTaskPlannerMsg.MSG.getMsg( "trigger.inventory.howMany" ) );

		// With the defaults, greater and 0, a single matching asset is enough to fire, because 1 >
		// 0.
		howManyField.setValue("0");

		fields.add(howManyField);

		return fields;
	}

	@Override
	public void validate( @Nonnull TriggerDefinition definition, GUID taskID ) throws ValidationException {
		// Only the count is checked; the query and the comparison are not validated here.
		String howManyStr = definition.getProperty( PROPERTY_HOW_MANY );

		if ( howManyStr == null || howManyStr.trim().isEmpty() ) {
			throw new ValidationException( InventoryTaskPlannerMsg.MSG.getMsg( "trigger.inventory.error.noHowMany" ) );
		}

		// A value parseInt cannot read, such as "abc", "1.5" or " 5" with a leading space, raises
		// the same message as a negative count; 0 is accepted.
		try {
			int howMany = Integer.parseInt( howManyStr );

			if( howMany < 0 ) {
				throw new ValidationException( InventoryTaskPlannerMsg.MSG.getMsg( "trigger.inventory.error.howManyNegative" ) );
			}

		} catch( NumberFormatException e ) {
			throw new ValidationException( InventoryTaskPlannerMsg.MSG.getMsg( "trigger.inventory.error.howManyNegative" ) );
		}


	}

	@Override
	public SummaryInfo getSummary( @Nonnull TriggerDefinition definition ) {
		// The summary holds one entry, pairing the current match count with a sentence built from
		// the comparison, the count and the query.
		List<SummaryEntry> summary = new ArrayList<>();

		String query = definition.getProperty( PROPERTY_QUERY );

		if ( query == null ) {
			query = "";
		}

		String moreOrLess;

		String greaterOrSmaller = definition.getProperty( PROPERTY_GREATER_OR_SMALLER );
		String howManyStr = definition.getProperty( PROPERTY_HOW_MANY );

		// Only the exact greater value reads as more than; any other value, including a missing
		// one, is shown as less than.
		if ( PROPERTY_VALUE_GREATER.equals( greaterOrSmaller ) ) {
			moreOrLess = InventoryTaskPlannerMsg.MSG.getMsg("trigger.inventory.moreThan");

		} else {
			moreOrLess =  InventoryTaskPlannerMsg.MSG.getMsg("trigger.inventory.lessThan");
		}

		Integer howMany = 0;

		// A missing or blank count is shown as 0.
		if ( howManyStr != null && !howManyStr.isBlank() ) {
			howMany = Integer.valueOf( howManyStr );
		}

		String summaryText = InventoryTaskPlannerMsg.MSG.getMsg("trigger.inventory.summary", moreOrLess, howMany, query );

		IndexSearchEngine<GUID> searchEngine = getAssetManager().getSearchEngine();

		SearchCommand command = new TextSearchCommandBuilder( searchEngine, query ).build();

		// Runs the query now, so each summary request costs one index search.
		int size = searchEngine.simpleSearch( command ).size();

		summary.add( new SummaryEntry(InventoryTaskPlannerMsg.MSG.getMsg( "trigger.inventory.currentResults", size ), summaryText ) );

		return new SummaryInfo( summary );
	}


	/**
	 * Protected so a subclass can supply the asset manager whose search engine getSummary queries.
	 */
	protected AssetManager getAssetManager(){
		return AssetManager.getInstance();
	}

	@Override
	protected LowHighInventoryTrigger createInstanceFrom( @Nonnull TriggerDefinition definition, @Nullable GUID taskID ) {
		// The task id may be null, and the definition's uid becomes the trigger id.
		return new LowHighInventoryTrigger( taskID, definition.getUid(), definition.getProperties() );
	}
}
