/*
 * Loads action rows from the "AktionenAll" query in two forms at once. It keeps the shared
 * ActionModel map current, and it fills a seven-slot DataObject for each row through the
 * DataBuilderUtilities eval helpers, which return a column's value and also copy it into the given
 * slot. readData(ResultSet) runs once per row from the inherited getData loop. readData(ResultSet,
 * HelpDeskClient) updates only the model and logs errors instead of throwing them. Status ids are
 * resolved against the status map passed in at the moment a row is read, so that map has to be
 * filled before actions are read.
 */
package com.inet.helpdesk.db.databuilder;

import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.model.StatusModel;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.util.CommandHandler;

import inet.HelpDeskClient;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Specific implementation for {@link ActionModel} data.
 */
public class ActionDataBuilder extends AbstractDataBuilder {

	private static final String ACTION_QUERY = "AktionenAll";
	private static final String ACTION_KEY = "AktID";
	private static final String ACTION_CAPTION = "AktBezeichnung";
	/**
	 * Number of objects in a {@link DataObject}.
	 */
	private static final int OLD_INTERN_OBJECTS_COUNT = 7;
	/**
	 * Array position in the {@link DataObject}'s objects.
	 */
	private static final int INTERN_POSITION = 0;
	/**
	 * Array position in the {@link DataObject}'s objects.
	 */
	private static final int STATUS_POSITION = 1;
	/**
	 * Array position in the {@link DataObject}'s objects.
	 */
	private static final int BILLING_TYP_POSITION = 2;
	/**
	 * Array position in the {@link DataObject}'s objects.
	 */
	private static final int LUMP_SUM_TYP_POSITION = 3;
	/**
	 * Array position in the {@link DataObject}'s objects.
	 */
	private static final int USER_VISIBILITY_POSITION = 4;
	/**
	 * Array position in the {@link DataObject}'s objects.
	 */
	private static final int RESTRICTED_ACCESS_POSITION = 5;
	/**
	 * Array position in the {@link DataObject}'s objects.
	 */
	private static final int LUMP_SUM_VALUE_POSITION = 6;

	/**
	 * Shared with the caller: rows add missing actions to this map and update existing ones in
	 * place rather than replacing them.
	 */
	private TypespecificIntMap<ActionModel> actionData;
	private TypespecificIntMap<StatusModel> statusData;

	public ActionDataBuilder(TypespecificIntMap<ActionModel> data,
			TypespecificIntMap<StatusModel> statusData,
			CommandHandler commandHandler, HelpDeskClient logger) {
		// false selects the plain-statement branch of getData, which runs the query by name
		// without parameters.
		super(ACTION_QUERY, false, commandHandler, logger);
		actionData = data;
		this.statusData = statusData;
	}

	/**
	 * Set data from {@link ResultSet} to {@link DataObject}.
	 */
	@Override
	public DataObject readData(ResultSet rs) throws SQLException {
		int actionID = rs.getInt(ACTION_KEY);
		String name = DataBuilderUtilities.getNotNullString(rs
				.getString(ACTION_CAPTION));
		ActionModel action = actionData.get(actionID);
		if (action == null) {
			action = new ActionModel(actionID);
			actionData.put(actionID, action);
		}
		action.setName(name);
		DataObject otherObject = getDataObject(actionID, name, OLD_INTERN_OBJECTS_COUNT);
		action.setTypOfBilling(DataBuilderUtilities.evalInt(rs, "PauschAdd", BILLING_TYP_POSITION,
				otherObject.getObjects()));
		action.setTypOfBillingLumpSum(DataBuilderUtilities.evalInt(rs,
				"PauschSelekt", LUMP_SUM_TYP_POSITION, otherObject.getObjects()));
		action.setLumpSumValue(DataBuilderUtilities.evalNumber(rs, "AktPauschale",
				LUMP_SUM_VALUE_POSITION, otherObject.getObjects()));
		action.setIntern(DataBuilderUtilities.evalbooleanFlag(rs, "intern", INTERN_POSITION,
				otherObject.getObjects()));
		// The raw flags go into the restricted-access slot unchanged, and only bit 2 is
		// interpreted here: spezial 3 gives 3 & 2 = 2, so text input is needed, while 1 gives 0,
		// so it is not.
		int specialFlags = rs.getInt("spezial");
		otherObject.getObjects()[RESTRICTED_ACCESS_POSITION] = specialFlags;
		action.setTextInputNeeded((specialFlags & 2) == 2);
		// A nonzero UserInVis hides the action from simple users, so the value returned by
		// evalbooleanFlag is negated; the slot keeps the raw column value.
		action.setVisibleForSimpleUsers(!DataBuilderUtilities.evalbooleanFlag(rs, "UserInVis",
				USER_VISIBILITY_POSITION, otherObject.getObjects()));
		int status = DataBuilderUtilities.evalInt(rs, "Status", STATUS_POSITION, otherObject.getObjects());
		action.setResultingState(statusData.get(status));
		boolean deleted = rs.getInt(FLAGGED_DELETED) != 0;
		action.setDeleted(deleted);
		// This must come before checkAccessible. That call skips deleted actions and can only
		// lower validity to false, and a later setValid would overwrite its result.
		otherObject.setValid(!deleted);
		checkAccessible(action, otherObject);
		return otherObject;
	}

	@Override
	public void finalDataValidation() {
	}

	/**
	 * Set data from {@link ResultSet} to {@link ActionModel}.
	 */
	@Override
	public void readData(ResultSet rs, HelpDeskClient logger) {
		// Any SQLException or cast failure is logged and swallowed, so a bad row can leave the
		// model partly updated and no error reaches the caller.
		try {
			int actionID = rs.getInt(ACTION_KEY);
			String name = DataBuilderUtilities.getNotNullString(rs
					.getString(ACTION_CAPTION));
			ActionModel action = actionData.get(actionID);
			if (action == null) {
				action = new ActionModel(actionID);
				actionData.put(actionID, action);
			}
			action.setName(name);
			action.setTypOfBilling(rs.getInt("PauschAdd"));
			action.setTypOfBillingLumpSum(rs.getInt("PauschSelekt"));
			action.setLumpSumValue((Number) rs.getObject("AktPauschale"));
			action.setIntern(rs.getInt("intern") != 0);
			int specialFlags = rs.getInt("spezial");
			action.setTextInputNeeded((specialFlags & 2) == 2);
			// Same mapping as the DataObject path: UserInVis 0 means visible.
			action.setVisibleForSimpleUsers(rs.getInt("UserInVis") == 0);
			int status = rs.getInt("Status");
			action.setResultingState(statusData.get(status));
			boolean deleted = rs.getInt(FLAGGED_DELETED) != 0;
			action.setDeleted(deleted);
		} catch (Exception ex) {
			HelpDeskClient.stacktraceOut(ex, "ActionDataBuilder", logger);
		}
	}
}
