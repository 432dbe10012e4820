/*
 * Implements the server data connector by turning helpdesk managers, plugin-provided settings and
 * one database query into client-facing records. Field metadata merges the built-in Field values
 * with the additional field settings that init collects from plugins, so plugin fields only appear
 * once init has run. Actions and device types are mapped from the action and asset type managers
 * into Action and DeviceType objects, while getBilling derives a lump sum and an hourly flag for
 * one action and an optional user. Default user-view properties come from the Config column of
 * tblOptionen, and closeAll releases the JDBC resources that query opens.
 */
package com.inet.helpdesk.data;

import com.inet.helpdesk.core.data.AdditionalFieldSetting;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.LocalizationBundle;
import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.model.general.Localization;
import com.inet.helpdesk.core.model.inventory.DeviceType;
import com.inet.helpdesk.core.model.ticket.Action;
import com.inet.helpdesk.core.model.ticket.BillingInformation;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeVO;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.FieldInformation;
import com.inet.helpdesk.shared.util.UtilityFunctions;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.Scope;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.stream.Collectors;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class ServerDataConnectorImpl implements ServerDataConnector {

	private static final String SQL_GET_ACTION_FOR_AKTID = "SELECT * FROM tblAktionen WHERE AktID=?";

	private static final String SQL_GET_USERPROPERTIES = "SELECT Properties FROM tblUser WHERE UsrID=?";

	static final String SQL_GET_DEFAULTUSERVIEWPROPERTIES = "SELECT Config FROM tblOptionen";

	static final String SQL_UPDATE_USERVIEWPROPERTIES = "UPDATE tblOptionen Set Config=?";

	/**
	 * Marks the user-view keys inside the stored Config properties; getDefaultUserViewProperties
	 * keeps only keys with this prefix and strips it, so USERVIEWCONFIG_QtView is returned as
	 * QtView.
	 */
	static final String PREFIX_USERVIEWCONFIG = "USERVIEWCONFIG_";

	private static HashSet<String> USERVIEWCONFIG_PROPNAMES = new HashSet<String>() {
		{
			add("allAttCols");
			add("AuthView");
			add("EBViewOption");
			add("QtView");
			add("btool");
			add("dtool");
			add("etool");
			add("EListS");
			add("EPView");
			add("ETreeSel");
			add("Eown");
			add("PanelConfig");
			add("SUshowTyp");
		}
	};

	/**
	 * Filled only by init with every AdditionalFieldSetting the plugin manager supplies; before
	 * init runs, getFieldInformation reports built-in fields only.
	 */
	private List<AdditionalFieldSetting> additionalFieldSettings = new ArrayList<>();

	/**
	 * Closes each given Object, in the following order: resultSet,
	 * preparedStatement, connection.
	 * @param con connection to close
	 * @param pst statement to close
	 * @param rs resultlist to close
	 */
	public static void closeAll(Connection con, Statement pst, ResultSet rs) {
		// Each close sits in its own try so that a failure, including the NullPointerException
		// from a null argument when the query never got that far, does not stop the later
		// resources from being closed; the result set goes first because it belongs to the
		// statement, which belongs to the connection.
		try {
			rs.close();
		} catch (Throwable t) {
			// ignore
		}
		try {
			pst.close();
		} catch (Throwable t) {
			// ignore
		}
		try {
			con.close();
		} catch (Throwable t) {
			// ignore
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public FieldInformation getFieldInformation(String language) throws ServerDataException {
		FieldInformation fieldInformation = new FieldInformation(language);
		// The language key is used as given to build the locale, for example "de" gives German;
		// the same locale scopes the client locale for the built-in labels and selects the
		// Localization passed to the plugin settings.
		Locale locale = new Locale(language);
		// Try-with-resources closes the locale scope when the lookups end, also when one throws;
		// any exception inside is rethrown wrapped in ServerDataException.
		try (Scope localeScope = ClientLocale.scope(locale)) {
			LocalizationBundle localization = ServerPluginManager.getInstance()
			                                                     .getSingleInstance(LocalizationBundle.class);
			Localization instance = localization.getInstance(locale);
			for (Field field : Field.values()) {
				String labelText = HDFieldDisplayNameProvider.getDisplayNameForOldField(field);
				// A label is dropped only when it both starts and ends with a dollar sign, so
				// "$FIELD$" is skipped while "$FIELD" or "Subject" is kept; a null label is
				// skipped too, but the maximum length is recorded for every field either way.
				if (labelText != null && (!labelText.startsWith("$") || !labelText.endsWith("$"))) {
					fieldInformation.addFieldDisplayName(field.name(), labelText);
				}
				fieldInformation.addFieldMaxLength(field.name(), field.getMaxLength());
			}
			// Plugin fields are added after all built-in fields with the same label filter; a
			// setting that returns null field data contributes nothing.
			for (AdditionalFieldSetting additionalFieldSetting : additionalFieldSettings) {
				List<AdditionalFieldSetting.FieldData> fieldData = additionalFieldSetting.getFieldData(instance);
				if (fieldData != null) {
					for (AdditionalFieldSetting.FieldData fd : fieldData) {
						String fieldName = fd.getName();
						String labelText = fd.getDisplayName();
						if (labelText != null && (!labelText.startsWith("$") || !labelText.endsWith("$"))) {
							fieldInformation.addFieldDisplayName(fieldName, labelText);
						}
						fieldInformation.addFieldMaxLength(fieldName, fd.getMaxLength());
					}
				}
			}
		} catch (Exception ex) {
			throw new ServerDataException(ex);
		}

		return fieldInformation;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "statement has no parameters")
	public ArrayList<Action> getAllActions() {
		// Every ActionVO the manager returns for getAll(false) becomes an Action; the system-step
		// flag is not read from the value object but computed from the ID by Action.isSystemStep.
		return ActionManager.getInstance()
		                    .getAll(false)
		                    .stream()
		                    .map(a -> new Action(a.getId(), a.getDisplayValue(), a.getStatusID(),
		                                         Action.isSystemStep(a.getId()), a.isInternal(), a.isDeleted(),
		                                         a.getSpecial()))
		                    .collect(Collectors.toCollection(ArrayList::new));

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "statement has no statements")
	public ArrayList<DeviceType> getDeviceTypes() throws ServerDataException {
		// Each asset type from getAll(true) is reduced to its ID, display value and symbol, in the
		// order the manager returns them.
		List<AssetTypeVO> all = AssetTypeManager.getInstance().getAll(true);
		return all	.stream()
		            .map(a -> new DeviceType(a.getId(), a.getDisplayValue(), a.getSymbol()))
		            .collect(Collectors.toCollection(ArrayList::new));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Action getAction(int aktID) throws ServerDataException {
		ActionVO a = ActionManager.getInstance().get(aktID);
		if (a == null) {
			return null;
		}
		return new Action(aktID, a.getDisplayValue(), a.getStatusID(), Action.isSystemStep(a.getId()), a.isInternal(),
		                  a.isDeleted(), a.getSpecial());
	}

	/**
	 * Get billing information for an user
	 * @param actionId id of the action
	 * @param user the user can be null but then it is ignored
	 * @return the billing info for the action
	 * @see Action
	 */
	public static BillingInformation getBilling(int actionId, UserAccount user) {
		BillingInformation billing = new BillingInformation();

		// An unknown action ID yields null, not an empty BillingInformation.
		ActionVO actionVO = ActionManager.getInstance().get(actionId);
		if (actionVO == null) {
			return null;
		}

		int billingType = actionVO.getBillingType();
		// Billing type 0 leaves the lump sum null; any other type lets the action's lump-sum type
		// choose one.
		if (billingType == 0) { // HDS_Billing_Pauschal
			// per header
			billing.setLumpSum(null);
		} else {
			int lumpSumType = actionVO.getLumpSumType();
			double actionLumpSum = actionVO.getFixedCharge();
			// Lump-sum type 0 takes the action's fixed charge and -1 sets none; for example an
			// action with fixed charge 25.0 and type 0 yields a lump sum of 25.
			if (lumpSumType == 0) { // HDS_LumpSum_Global
				billing.setLumpSum(new BigDecimal(actionLumpSum));
			} else if (lumpSumType == -1) { // HDS_LumpSum_Off
				billing.setLumpSum(null);
			} else { // HDS_LumpSum_1 ..3
				// Other types read the user's matching lump-sum field and fall back to the
				// action's fixed charge when no user is given, the field is null, or the type is
				// above 3; with type 2, a fixed charge of 25.0 and a user value of 40.0 the lump
				// sum becomes 40.
				Double lumpSum = null;
				if (user != null) {
					switch (lumpSumType) {
					case 1:
						lumpSum = (Double)user.getValue(HDUsersAndGroups.FIELD_LUMP_SUM_1);
						break;
					case 2:
						lumpSum = (Double)user.getValue(HDUsersAndGroups.FIELD_LUMP_SUM_2);
						break;
					case 3:
						lumpSum = (Double)user.getValue(HDUsersAndGroups.FIELD_LUMP_SUM_3);
						break;
					default:
						break;
					}
				}
				if (lumpSum != null) {
					actionLumpSum = lumpSum.doubleValue();
				}
				billing.setLumpSum(new BigDecimal(actionLumpSum));
			}
		}
		// Set on every returned record independently of the lump sum, and false only when the
		// billing type is 1.
		billing.setHourlyRated(billingType != 1); // billingType==HDS_Billing_Effektiv

		return billing;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Properties getDefaultUserViewProperties() throws ServerDataException {
		Connection con = null;
		Statement pst = null;
		ResultSet rs = null;
		Properties properties = null;
		try {
			ConnectionFactory cf = ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class);
			con = cf.getConnection("HDS");
			pst = con.createStatement();
			rs = pst.executeQuery(SQL_GET_DEFAULTUSERVIEWPROPERTIES);
			// Only the first row of tblOptionen is read; no row, a null or empty Config value, or
			// a null result from the loader all lead to an empty Properties object being returned.
			if (rs.next()) {
				String configString = rs.getString("Config");
				if (configString != null) {
					byte[] bytes = configString.getBytes();
					if (bytes != null && bytes.length > 0) {
						Properties configProperties = UtilityFunctions.loadConfigProperties(bytes);
						if (configProperties != null) {
							properties = new Properties();
							Enumeration<?> propertyNames = configProperties.propertyNames();
							while (propertyNames.hasMoreElements()) {
								String key = (String)propertyNames.nextElement();
								// Keys without the user-view prefix are dropped and the prefix is
								// cut from the rest, so a stored USERVIEWCONFIG_EListS=1 becomes
								// EListS=1; keys with null values are left out.
								if (key != null && key.startsWith(PREFIX_USERVIEWCONFIG)) {
									String value = configProperties.getProperty(key);
									if (value != null) {
										properties.setProperty(key.substring(PREFIX_USERVIEWCONFIG.length()), value);
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			throw new ServerDataException(ex);
		} finally {
			// Runs on success and failure; closeAll tolerates the null references left when the
			// connection or statement could not be created.
			closeAll(con, pst, rs);
		}
		return properties == null ? new Properties() : properties;
	}

	/**
	 * Collects the additional field settings of all plugins.
	 */
	public void init() {
		// Appends to the existing list instead of replacing it, so each call adds the plugins'
		// settings again.
		additionalFieldSettings.addAll(ServerPluginManager.getInstance().get(AdditionalFieldSetting.class));
	}

}
