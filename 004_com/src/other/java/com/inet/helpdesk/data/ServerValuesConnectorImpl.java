/*
 * Serves selectable values, form field descriptions, auto texts and option-table settings to
 * callers through the ServerValuesConnector interface. Value lists come from two sources.
 * Attribute types known to the open-order controller, such as status, resource, priority and
 * category, are read row by row from a Fetcher and grouped into Entry or Resource trees. All other
 * type ids are answered by ValueProvider instances that init() registers into the shared
 * providers, idToKey and keyToId maps. getFormFields ties these together: for each field of an
 * action it derives option bits, a display type, a type id, a default and a display name, then
 * lets plugins adjust the list before sorting it. init() has to run before any provider-backed
 * lookup, because the maps stay empty until then.
 */
package com.inet.helpdesk.data;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.AdditionalFieldSetting;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.LocalizationBundle;
import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerOptions;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.data.TranslationTextConnector;
import com.inet.helpdesk.core.data.valueprovider.KeyValueQueryValueProvider;
import com.inet.helpdesk.core.model.general.AbstractData;
import com.inet.helpdesk.core.model.general.ActionType;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.core.model.general.FieldSetting;
import com.inet.helpdesk.core.model.general.Localization;
import com.inet.helpdesk.core.model.general.Sorting;
import com.inet.helpdesk.core.model.general.Sorting.SortField;
import com.inet.helpdesk.core.model.general.Sorting.TranslatedSortField;
import com.inet.helpdesk.core.model.ticket.FormField;
import com.inet.helpdesk.core.model.ticket.FormFieldsProvider;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.model.ticket.TicketFieldRemover;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.data.valueprovider.CombinedValueProvider;
import com.inet.helpdesk.data.valueprovider.OrderFieldValuesProvider;
import com.inet.helpdesk.data.valueprovider.QueryValueProvider;
import com.inet.helpdesk.data.valueprovider.StaticValueProvider;
import com.inet.helpdesk.shared.model.AutoText;
import com.inet.helpdesk.shared.model.DataField;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.shared.util.UtilityFunctions;
import com.inet.helpdesk.usersandgroups.HDFieldLocator;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.UserModelConverter;
import com.inet.http.servlet.ClientLocale;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.awt.Font;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;

import srv.ServerUtilities;
import srv.controller.DispatcherFetcher;
import srv.controller.Fetcher;
import srv.controller.OpenOrderController;
import srv.controller.ResourceMembership;
import srv.controller.ticket.Auftrag;
import srv.controller.ticket.attributes.AuftragsAttribut;
import srv.controller.ticket.attributes.Category;
import srv.controller.ticket.attributes.Classification;
import srv.controller.ticket.attributes.Itil;
import srv.controller.ticket.attributes.Priority;
import srv.controller.ticket.attributes.Resource;
import srv.controller.ticket.attributes.Status;
import srv.controller.ticket.attributes.UserCacheReplacement;
import srv.mail.Mail;

/**
 * Connector for the server data.
 */
@SuppressWarnings("javadoc")
public class ServerValuesConnectorImpl implements ServerValuesConnector {

	/**
	 * Selects the shared auto texts (UsrID -1) together with the supporter's own (UsrID bound to
	 * the parameter). The left join still returns texts without a group, with a null group name.
	 */
	private static final String SQL_GET_AUTOTEXT = "SELECT * FROM tblTextbausteine LEFT OUTER JOIN tblTextGruppe ON tblTextbausteine.GruID=tblTextGruppe.GruID WHERE UsrID=-1 OR UsrID=?";

	/**
	 * Value providers keyed by the type id assigned in init(); several providers for the same
	 * field key share one id through a CombinedValueProvider.
	 */
	private TypespecificIntMap<ValueProvider> providers = new TypespecificIntMap<>();
	/**
	 * Reverse lookup from provider type id to field key, used by getNodeImageName to pick images
	 * for provider-backed types.
	 */
	private TypespecificIntMap<String> idToKey = new TypespecificIntMap<String>();

	/**
	 * Field key to provider type id; getFormFields, getDisplayTypeForField, getValueDisplayName
	 * and getIDForField use it to find a field's provider.
	 */
	private Map<String, Integer> keyToId = new HashMap<String, Integer>();

	/**
	 * Plugin hooks asked in turn for the image names of entries whose type id is none of the fixed
	 * ones; filled by init().
	 */
	private List<AdditionalFieldSetting> additionalFieldSettings = new ArrayList<AdditionalFieldSetting>();

	/**
	 * The <tt>char</tt> sequences used to start or enclose a placeholder value to replace.
	 */
	public static final String TEXTBAUSTEIN_START_TAG = "<placeholder name=\"";

	/**
	 * The placeholder type that is used if an order reference should be inserted into an entry.
	 */
	public static final String TEXTBAUSTEIN_ORDERREF = "ORDERREFERENZ"; //$NON-NLS-1$

	/**
	 * The placeholder type that is used if a supporter reference should be inserted into an entry.
	 */
	public static final String TEXTBAUSTEIN_SUPPORTERREF = "SELFREFERENZ"; //$NON-NLS-1$

	/**
	 * <tt>char</tt> sequence used to end a placeholder value to insert.
	 */
	public static final String TEXTBAUSTEIN_END_TAG = "\"/>";

	/**
	 * The lookup maps start empty and only init() registers providers, so provider-backed calls
	 * made before it find nothing.
	 */
	public ServerValuesConnectorImpl() {
		super();
	}

	/**
	 * Columns an end user may see in the ticket list. The position in this list is the number
	 * stored in the UserColumns configuration property, so reordering or removing entries changes
	 * the meaning of stored settings.
	 */
	private static final ArrayList<Field> TICKET_COLUMNS_ENDUSER = new ArrayList<>();
	static {
		TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_TICKETID); // 0
		TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_HASATTACHMENTS); // 1
		TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_SUBJECT); // 2
		TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_STATUSID); // 3
		TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_RESOURCEID); // 4
		TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_INQUIRYDATE); // 5
		TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_CATEGORY); // 6

		TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_PRIORITYID); // 7
		TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_CLASSIFICATIONID); // 8
		TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_ITILID); // 9

		TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_DEADLINE); // 10
		TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_SPECIALFIELD); // 11
		TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_LASTTEXTEDITOR); // 12
		TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_LASTMODIFIED); // 13

		TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_TICKETFIELD1); // 14
		TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_TICKETFIELD2); // 15
		TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_TICKETFIELD3); // 16
		TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_TICKETFIELD4); // 17
		TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_TICKETFIELD6); // 18
		TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_TICKETFIELD7); // 19

		TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_SUMTIMES); // 20
		TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_DUETIME); // 21
	}

	/**
	 * Resolves the user name to an account through the user cache and delegates. An unknown name
	 * is reported as a ServerDataException wrapping an IllegalArgumentException, not as a null
	 * result.
	 */
	@Override
	public ArrayList<com.inet.helpdesk.core.model.general.Entry> getData(ContextType context, String username,
			int primaryType, boolean includeDeletedEntries) throws ServerDataException {
		UserAccount userManager = UserCacheReplacement.getInstance().getUserByName(username);
		if (userManager == null) {
			throw new ServerDataException(new IllegalArgumentException("The user " + username + " does not exist."));
		}
		return getData(context, userManager, primaryType, includeDeletedEntries);
	}

	/**
	 * Builds the value list for one type id. Ids known to OpenOrderController come from its
	 * attribute fetcher as a tree of entries; any other id is answered by the provider registered
	 * for it in init().
	 */
	@Override
	public ArrayList<com.inet.helpdesk.core.model.general.Entry> getData(ContextType context,
			@Nonnull UserAccount account, int primaryType, boolean includeDeletedEntries) throws ServerDataException {
		if (account == null) {
			throw new ServerDataException(new IllegalArgumentException("No current user."));
		}
		// A null field means the type id is not an order attribute, so the registered provider
		// answers instead; without one an IllegalArgumentException is thrown.
		Auftrag.Field primaryField = OpenOrderController.getFieldForId(primaryType);
		if (primaryField == null) {
			ValueProvider valueProvider = providers.get(primaryType);
			if (valueProvider == null) {
				throw new IllegalArgumentException("No value provider registered for type " + primaryType);
			}
			return valueProvider.getData(account, true);
		}

		// The fetcher yields one row per attribute value. The root entry only collects the
		// top-level nodes, and its children are what this method returns.
		Fetcher fetcher = ServerUtilities.getOpenOrderController().getAvailableAttributes(primaryField);

		Entry currentNode = null;
		Entry root = new Entry(-1, -1, "");

		Fetcher.Row row;
		while ((row = fetcher.getNextRow()) != null) {
			AuftragsAttribut pa = row.getPrimaryAttribute();
			// Java precedence groups this as (deleted entries unless requested) or (ITIL master
			// types for accounts without the ITIL definition permission); either case skips the
			// row.
			if (!includeDeletedEntries && !pa.isValid() || primaryField == Auftrag.Field.ITIL
					&& ((Itil) pa).isMasterType() && !SystemPermissionChecker.hasAnyPermission(account, HdPermissions.ITIL_DEFINITION)) {
				continue;
			}
			// Categories not marked visible for end users are shown only to supporters, and never
			// in the end-user context even when the account is a supporter.
			if (primaryField == Auftrag.Field.KATEGORIE && !((Category) pa).isEnduserVisible()) {
				boolean isSupporter = ServerUtilities.getOpenOrderController().isSupporter(account);
				if (context == ContextType.enduser || !isSupporter) {
					continue;
				}
			}

			// Consecutive rows with the same key belong to one node, so a new entry is made only
			// when the numeric key changes or, for non-numeric fields, the compare string differs.
			// addRowToEntry returns null for a category whose parent is missing, which makes the
			// next row create a fresh node.
			if (currentNode == null || currentNode.getId() != pa.getKey()
					|| (!primaryField.isNumeric() && !pa.getCompareString().equals(currentNode.getStringKey()))) {
				int usrID = HDUsersAndGroups.getUserID(account);
				currentNode = addRowToEntry(row, primaryField, true, true, root, account, usrID, primaryType);
			}

		}

		// Runs after all rows are added so the tree data reaches every node, passing the account's
		// display name.
		root.updateTreeData(null, account.getDisplayName());

		// For resources, nodes outside the user's resource list are marked unreadable. toSet keeps
		// a null array as null, which updateResources treats as access to all resources.
		if (primaryField == Auftrag.Field.RESOURCE) {
			int usrID = HDUsersAndGroups.getUserID(account);
			Set<Integer> memberResources = toSet(ServerUtilities.getOpenOrderController().getResources(usrID, false));
			updateResources(root, memberResources);
		}

		ArrayList<Entry> children = root.getChildren();
		return children;
	}

	/**
	 * Overload that resolves the numeric user id to an account and delegates; the other overload
	 * checks the resulting account for null.
	 */
	@Override
	public ArrayList<FormField> getFormFields(ActionType action, ContextType context, int targetUserId,
			UserAccount supporterAccount, List<DataField> currentValues) throws ServerDataException {
		return getFormFields(action, context, HDUsersAndGroups.getUserAccount(targetUserId), supporterAccount,
				currentValues);
	}

	/**
	 * Describes each field an action shows in a context, or returns null when the action defines
	 * none for it. Each field gets option bits, a display type, a type id, a current value (the
	 * caller's value, else the default from getDefaultValue or the field's provider), a display
	 * name, an optional not-allowed value and an image URL. FormFieldsProvider plugins may change
	 * the list, and sortFormFields then sets the final order.
	 */
	@Override
	public ArrayList<FormField> getFormFields(ActionType action, ContextType context, UserAccount targetUser,
			UserAccount supporterAccount, List<DataField> currentValues) throws ServerDataException {
		List<Field> availableFields = action.getFields(context);
		if (availableFields == null || availableFields.size() == 0) {
			return null;
		}

		// Field settings come from the ServerDataConnector plugin and are keyed by language set
		// id.
		ServerDataConnector serverDataConnector = ServerPluginManager.getInstance()
				.getSingleInstance(ServerDataConnector.class);
		Map<Integer, FieldSetting> fieldSettings = serverDataConnector.getFieldSettings();

		// Checked before any default is computed, because several defaults read data from the
		// target user.
		if (targetUser == null) {
			throw new ServerDataException(new Exception("Target user does not exists!"));
		}

		Map<String, Object> currentValueMap = new HashMap<String, Object>();
		if (currentValues != null) {
			// Caller values are keyed by DataField key and converted to the field's class type;
			// values without a known Field are kept as strings.
			for (DataField df : currentValues) {

				Object obj = null;

				Field field = df.getField();
				if (field != null) {
					obj = df.getValue(field.getClassType());

					// A resource id of 0 is dropped so the field falls back to its default, which
					// getDefaultValue derives from the target user's group.
					if (field == Field.TICKETDATA_RESOURCEID && Integer.valueOf(0).equals(obj)) {
						continue;
					}
				} else {
					obj = df.getValue(String.class);
				}

				currentValueMap.put(df.getKey(), obj);
			}
		}

		ArrayList<FormField> formFields = new ArrayList<FormField>(availableFields.size());

		for (Field field : availableFields) {

			int options = getOptionForField(field, fieldSettings, action, context, supporterAccount);
			// Option bit 0x20 removes the field from the form entirely.
			if ((options & 0x20) == 0x20) {
				continue;
			}
			int displayType = getDisplayTypeForField(field, supporterAccount, fieldSettings, action, context);
			int typeID = getIDForField(field.name());

			Entry defaultValue = null;

			defaultValue = getDefaultValue(field, options, targetUser, supporterAccount, context, action, fieldSettings);
			// Only fields with no built-in default fall back to their registered provider's
			// default for the supporter.
			if (defaultValue == null) {
				Integer providerId = keyToId.get(field.name());

				if (providerId != null) {

					ValueProvider provider = providers.get(providerId);

					defaultValue = provider.getDefaultValue(supporterAccount);
				}
			}

			Object currentObj = currentValueMap.get(field.name());
			String displayName = null;

			// With no caller value, the default's string key wins over its numeric id. A default
			// whose string key is null contributes its id as an Integer.
			if (currentObj == null) {
				if (defaultValue != null) {
					currentObj = defaultValue.getStringKey() != null ? defaultValue.getStringKey()
							: Integer.valueOf(defaultValue.getId());
					displayName = defaultValue.getDisplayName();
				}
			} else {
				displayName = getValueDisplayName(field, currentObj, supporterAccount);

			}

			// Converts the chosen object into the string sent to the client; null stays possible
			// when there is neither a value nor a default.
			String currentValue = Field.getStringRepresentation(currentObj);

			String notAllowedValue = null;
			// Only when option bits 1 and 8 are both set (mask 9) is the entry from
			// getNotAllowedValue reported, as its string key or else its id.
			if ((options & 9) == 9) {
				Entry notAllowedRes = getNotAllowedValue(field, supporterAccount, context);
				if (notAllowedRes != null) {
					notAllowedValue = notAllowedRes.getStringKey() != null ? notAllowedRes.getStringKey()
							: String.valueOf(notAllowedRes.getId());
				}
			}

			// Images come from the value when one is known, otherwise from the default entry's
			// node image.
			String imageURL = null;
			if (currentObj != null) {
				imageURL = getImageUrl(field, currentObj);
			} else if (defaultValue != null) {
				imageURL = getNodeImageName(defaultValue);
			}

			// A display name equal to the value adds nothing and is dropped, as for a plain string
			// field whose value is its own display text.
			if (displayName != null && currentValue != null && currentValue.equals(displayName)) {
				displayName = null;
			}
			formFields.add(new FormField(field.name(), currentValue, displayName, notAllowedValue, imageURL, options,
					displayType, typeID));
		}
		// Plugins see the full list before sorting, so fields they add are also placed by
		// sortFormFields.
		List<FormFieldsProvider> formFieldsProviders = ServerPluginManager.getInstance()
				.get(FormFieldsProvider.class);
		for (FormFieldsProvider provider : formFieldsProviders) {
			provider.customizeFormFields(formFields, action, context, targetUser, supporterAccount, currentValues);
		}
		sortFormFields(formFields, availableFields);

		return formFields;
	}

	/**
	 * Sorts the list of formFields: fields with option bit 1 first, the subject and the preview last, the other
	 * fields in the order of <code>availableFields</code>.
	 * 
	 * @param formFiels list of form fields to sort.
	 * @param availableFields the available fields to be contained in formFields and the order to sort them.
	 */
	private void sortFormFields(ArrayList<FormField> formFiels, final List<Field> availableFields) {
		// The copy keeps the pre-sort positions, used to order form fields whose keys are not
		// Field constants, for example ones added by plugins. Example: with availableFields [A,
		// SUBJECT, B] and only B carrying option bit 1, the result is B, A, SUBJECT, and PREVIEW,
		// when present, comes after all of them.
		if (formFiels != null) {
			final ArrayList<FormField> originalList = new ArrayList<FormField>(formFiels);

			Collections.sort(formFiels, new Comparator<FormField>() {

				@Override
				public int compare(FormField o1, FormField o2) {
					// Null elements sort first.
					if (o1 == null) {
						return o2 == null ? 0 : -1;
					} else if (o2 == null) {
						return 1;
					}

					String key1 = o1.getField();
					Field f1 = null;
					try {
						// Keys that are not Field constant names leave f1 or f2 null instead of
						// failing the sort.
						f1 = Field.valueOf(key1);
					} catch (IllegalArgumentException e) {
						// nothing to do.
					}
					int options1 = o1.getOptions();
					String key2 = o2.getField();
					Field f2 = null;
					try {
						f2 = Field.valueOf(key2);
					} catch (IllegalArgumentException e) {
						// nothing to do.
					}
					int options2 = o2.getOptions();

					// Preview always sorts last and subject just before it, ahead of any
					// comparison of option bits.
					if (Field.TICKETDATA_PREVIEW == f1) {
						return 1;
					} else if (Field.TICKETDATA_PREVIEW == f2) {
						return -1;
					}
					if (Field.TICKETDATA_SUBJECT == f1) {
						return 1;
					} else if (Field.TICKETDATA_SUBJECT == f2) {
						return -1;
					}

					boolean firstLevel1 = (options1 & 1) == 1;
					boolean firstLevel2 = (options2 & 1) == 1;

					// Fields with option bit 1 set come before those without it.
					if (firstLevel1 != firstLevel2) {
						return firstLevel1 ? -1 : 1;
					}

					// At the same option level, known Field constants precede unknown keys.
					// Unknown keys keep their order from before sorting, and known ones follow
					// availableFields.
					if (f1 != null && f2 == null) {
						return -1;
					} else if (f1 == null && f2 != null) {
						return 1;
					} else if (f1 == null && f2 == null) {
						int origPosition1 = originalList.indexOf(o1);
						int origPosition2 = originalList.indexOf(o2);

						return origPosition1 - origPosition2;
					}

					// A field missing from availableFields has index -1 and so sorts ahead of the
					// listed ones.
					int availPosition1 = availableFields.indexOf(f1);
					int availPosition2 = availableFields.indexOf(f2);
					return availPosition1 - availPosition2;
				}

			});
		}
	}

	/**
	 * Only priority, ITIL and classification values have images. The value is cast to Integer, so
	 * it has to be a numeric id; unknown ids and other fields give null.
	 */
	private String getImageUrl(Field field, Object value) {
		if (field == Field.TICKETDATA_PRIORITYID) {
			int id = ((Integer) value).intValue();
			Priority priority = ServerUtilities.getOpenOrderController().getPriority(id);
			if (priority != null) {
				return priority.getImageName();
			}
		} else if (field == Field.TICKETDATA_ITILID) {
			int id = ((Integer) value).intValue();
			Itil itil = ServerUtilities.getOpenOrderController().getItilType(id);
			if (itil != null) {
				return itil.getImageName();
			}
		} else if (field == Field.TICKETDATA_CLASSIFICATIONID) {
			int id = ((Integer) value).intValue();
			Classification classification = ServerUtilities.getOpenOrderController().getClassification(id);
			if (classification != null) {
				return classification.getImageName();
			}
		}

		return null;
	}

	/**
	 * Turns a stored value into text for the form by testing special fields first and then the
	 * field's class type. A value matching no rule is logged as an error and yields null.
	 */
	private String getValueDisplayName(Field field, Object value, UserAccount supporterAccount) {
		if (field == Field.TICKETDATA_TICKETID) {
			return String.valueOf(value);
		}
		// The language value is a string key, so it is matched against the provider's entries by
		// string key, not by id.
		if (field == Field.USERDATA_LANGUAGE) {
			Integer providerID = keyToId.get(field.name());
			if (providerID != null) {

				ValueProvider valueProvider = providers.get(providerID);
				if (valueProvider != null) {
					try {
						if (value != null) {
							ArrayList<Entry> data = valueProvider.getData(supporterAccount, true);
							if (data != null) {
								for (Entry e : data) {
									if (value.equals(e.getStringKey())) {
										return e.getDisplayName();
									}
								}
							}
						}
					} catch (ServerDataException e) {
						// nothing to do.
					}
				}

			}

		}
		// Lump sums are formatted as currency in the locale of the request thread.
		if (field == Field.USERDATA_LUMPSUM1 || field == Field.USERDATA_LUMPSUM2 || field == Field.USERDATA_LUMPSUM3) {
			return NumberFormat.getCurrencyInstance(ClientLocale.getThreadLocale()).format(value);
		}

		if (field.getClassType() == User.class) {
			return ((User) value).getDisplayName();
		}

		if (field.getClassType() == String.class) {
			return (String) value;
		}

		// Dates are sent as epoch milliseconds, e.g. the epoch itself gives "0".
		if (field.getClassType() == Date.class) {
			return String.valueOf(((Date) value).getTime());
		}

		// String arrays are joined with "; ", so {"a", "b"} becomes "a; b" with no trailing
		// separator.
		if (field.getClassType() == String[].class) {
			StringBuilder builder = new StringBuilder();
			String[] values = (String[]) value;
			for (int i = 0; i < values.length; i++) {
				builder.append(values[i]);
				if (i != values.length - 1) {
					builder.append("; ");
				}
			}
			return builder.toString();
		}

		// Integer fields whose key maps to an order attribute other than FREI are named by the
		// open-order controller; FREI and keyless fields go on to the provider lookup.
		Auftrag.Field internalField = Auftrag.Field.findField(field.getKey());
		if (field.getKey() != null && internalField != Auftrag.Field.FREI && (field.getClassType() == Integer.class)) {

			return ServerUtilities.getOpenOrderController().getAttributName(internalField, (Integer) value, true);

		}

		// Provider-backed numeric fields are resolved by parsing the value as a long and comparing
		// it with each entry id. A value that does not parse is ignored and ends in the error log
		// below.
		if (field.getClassType() == Integer.class || field.getClassType() == Long.class) {
			Integer providerID = keyToId.get(field.name());
			if (providerID != null) {

				ValueProvider valueProvider = providers.get(providerID);
				if (valueProvider != null) {
					try {
						if (value != null) {
							ArrayList<Entry> data = valueProvider.getData(supporterAccount, true);
							if (data != null) {
								long id = Long.parseLong(value.toString());
								for (Entry e : data) {
									if (e.getId() == id) {
										return e.getDisplayName();
									}
								}
							}
						}
					} catch (NumberFormatException e) {
						// nothing to do.
					} catch (ServerDataException e) {
						// nothing to do.
					}
				}

			}
		}

		HDLogger.error("Could not convert the field '" + field + "' to Auftrag.Field");

		return null;
	}

	/**
	 * Maps a field to the numeric display type sent with FormField. The listed fields get fixed
	 * codes. Otherwise a provider with data gives 7 if it allows custom values and 8 if it allows
	 * multiple values. The special field also gives 7 when its setting is positive, and any other
	 * provider with data gives 2. Fields without such a provider give 0.
	 */
	private int getDisplayTypeForField(Field field, UserAccount account, Map<Integer, FieldSetting> fieldSettings,
			ActionType action, ContextType context) throws ServerDataException {

		switch (field) {
			case TICKETDATA_PREVIEW:
				return 1;

			case TICKETDATA_OWNER:
			case TICKETDATA_RESOURCEID:
			case TICKETDATA_PRIORITYID:
			case TICKETDATA_ITILID:
			case TICKETDATA_CLASSIFICATIONID:
			case TICKETDATA_CATEGORY:
			case DEVICEDATA_LOCATION:
			case USERDATA_LOCATION:
			case USERDATA_GROUP:
				return 2;

			case TICKETDATA_DUETIME:
				return 3;

			case TICKETDATA_DEADLINE:
				return 5;

			case USERDATA_LUMPSUM1:
			case USERDATA_LUMPSUM2:
			case USERDATA_LUMPSUM3:
				return 6;

			case USERDATA_USERNAME:
				// The user name gets type 0 only when an end user edits a user; otherwise it goes
				// on to the provider lookup.
				if (action == ActionType.editUser && context == ContextType.enduser) {
					return 0;
				}
				break;
			default:
				break;
		}

		Integer providerId = keyToId.get(field.name());
		ValueProvider provider = null;
		if (providerId != null) {

			provider = providers.get(providerId);

			// A provider without data for this account leaves the display type at 0.
			if (provider.hasData(account)) {
				if (provider.allowCustomValues()) {
					return 7;
				} else if (provider.allowMultipleValues()) {
					return 8;
				} else if (field == Field.TICKETDATA_SPECIALFIELD) {
					FieldSetting setting = fieldSettings.get(field.getLanguageSetID());
					if (setting != null) {
						if (setting.getSetting() > 0) {
							return 7;
						}
					}
				}

				return 2;
			}

		}

		return 0;
	}

	/**
	 * Builds the option bit mask for a field. If a FieldSetting exists for its language set id,
	 * the setting decides; end-user USERDATA fields add bit 4 when server option 64 is set, and
	 * USERDATA_USERFIELD6 adds 0x100. Fields without a setting get fixed values.
	 */
	private int getOptionForField(Field field, Map<Integer, FieldSetting> fieldSettings, ActionType action,
			ContextType context, UserAccount account) throws ServerDataException {
		int languageSetID = field.getLanguageSetID();

		// A language set id of -1 means the field has no configurable setting.
		if (languageSetID != -1) {

			FieldSetting fieldSetting = fieldSettings.get(languageSetID);
			if (fieldSetting != null) {
				int options = 0;
				if (field.name().startsWith("USERDATA_") && context == ContextType.enduser) {
					if (new ServerOptions().isOptionSet(64)) {
						options |= 4;
					}
				}

				options |= fieldSetting.getOptionValue(action, context, account);

				if (field == Field.USERDATA_USERFIELD6) {
					options |= 0x100;
				}

				return options;
			}

		}

		// Without a setting, subject and resource get 1 and owner and ticket id get 5 (1 plus 4).
		// End-user edits of user data get bit 4 for server option 64, user name and computer name,
		// plus 0x100 for USERDATA_USERFIELD6.
		if (field == Field.TICKETDATA_SUBJECT) {
			return 1;
		} else if (field == Field.TICKETDATA_PREVIEW) {
			int option = 1;
			// Adds bit 0x40 for HTML content; isHtmlContent queries the database on each call.
			if (isHtmlContent()) {
				option |= 0x40;
			}
			return option;
		} else if (field == Field.TICKETDATA_OWNER || field == Field.TICKETDATA_TICKETID) {
			return 5;
		} else if (field == Field.TICKETDATA_RESOURCEID) {
			return 1;
		} else if (action == ActionType.editUser && context == ContextType.enduser
				&& field.name().startsWith("USERDATA_")) {
			int userOption = 0;
			if (new ServerOptions().isOptionSet(64)) {
				userOption |= 4;
			}
			if (field == Field.USERDATA_USERNAME) {
				userOption |= 4;
			}

			if (field == Field.USERDATA_COMPUTERNAME) {
				userOption |= 4;
			}

			if (field == Field.USERDATA_USERFIELD6) {
				userOption |= 0x100;
			}
			return userOption;
		}

		return 0;
	}

	/**
	 * Reads the UsePlaintext flag: content is HTML unless bit 1 is set, so 0 or 2 mean HTML and 1
	 * or 3 mean plain text. With no option row the result is false.
	 */
	@Override
	public boolean isHtmlContent() throws ServerDataException {
		boolean htmlContent = false;
		ConnectionFactory connectionFactory = ServerPluginManager.getInstance()
				.getSingleInstance(ConnectionFactory.class);
		Connection con = null;
		Statement st = null;
		ResultSet rs = null;

		try {
			con = connectionFactory.getConnection();
			st = con.createStatement();
			rs = st.executeQuery("SELECT UsePlaintext FROM tblOptionen");
			if (rs.next()) {
				int usePlain = rs.getInt(1);
				htmlContent = (usePlain & 1) != 1;
			}
		} catch (SQLException e) {
			throw new ServerDataException(e);
		} finally {
			ServerDataConnectorImpl.closeAll(con, st, rs);
		}
		return htmlContent;
	}

	/**
	 * Computes the built-in default for a field, or null when there is none so callers fall back
	 * to the field's provider. Most branches build an Entry whose type id matches getIDForField,
	 * such as 1 for resources or 6 for user groups.
	 */
	@Override
	public Entry getDefaultValue(Field field, int options, UserAccount targetUser, UserAccount supporterAccount,
			ContextType creationType, ActionType actionType, Map<Integer, FieldSetting> fieldSettings)
			throws ServerDataException {

		// The old user model lets the special-field and resource branches read user data by Field.
		// It is converted before the null checks on targetUser.
		User targetUserOldModel = UserModelConverter.convertUserAccount(targetUser);

		// Auto Text
		if ((creationType == ContextType.enduser) && (Field.TICKETDATA_PREVIEW == field || Field.TICKETDATA_SUBJECT == field)) {
			String defaultValue = "";
			ArrayList<AutoText> autoTextsList = getAutoTexts(creationType, actionType, supporterAccount);
			ArrayList<AutoText> autoTexts = new ArrayList<AutoText>();

			for (AutoText at : autoTextsList) {
				if (at.isGroup()) {
					autoTexts.addAll(at.getChildren());
				} else {
					autoTexts.add(at);
				}
			}

			if (autoTexts != null && autoTexts.size() == 1) {
				if (Field.TICKETDATA_PREVIEW == field) {
					defaultValue = autoTexts.get(0).getHtmlContent();
					// Without option bit 0x40 the form expects plain text, so the HTML content is
					// converted.
					if ((options & 0x40) != 0x40) {
						defaultValue = HtmlConverter.html2text(defaultValue);
					}
				} else if (Field.TICKETDATA_SUBJECT == field) {
					defaultValue = autoTexts.get(0).getLabel();
				}
			}
			return new Entry(-1, -1, defaultValue, defaultValue);
		} else if (Field.TICKETDATA_CATEGORY == field) {
			// The category default is id 0 with empty text.
			return new Entry(4, 0, "", "");
		} else if (Field.TICKETDATA_CLASSIFICATIONID == field) {
			// The default classification is the one with id 0, shown by its display value.
			Classification classification = ServerUtilities.getOpenOrderController().getClassification(0);
			return new Entry(3, 0, classification.getDisplayValue());
		} else if (Field.TICKETDATA_OWNER == field) {
			if (targetUser == null) {
				throw new ServerDataException(new Exception("Missing User. targetUser should not be null!"));
			}
			return new Entry(-1, HDUsersAndGroups.getUserID(targetUser), null, targetUser.getDisplayName());
		} else if (Field.TICKETDATA_SPECIALFIELD == field) {

			// The special field's setting chooses the user value that prefills it: 0 none (null),
			// 1 computer name, 2 cost centre, 3 department, 4 user field 1. Other settings and
			// missing user values give an empty string.
			FieldSetting setting = fieldSettings.get(field.getLanguageSetID());
			if (setting != null) {
				String defaultValue = null;
				switch (setting.getSetting()) {
					case 0:
						return null;
					case 1:
						if (targetUser == null) {
							throw new ServerDataException(new Exception("Missing User. targetUser should not be null!"));
						}
						defaultValue = targetUserOldModel.getValue(Field.USERDATA_COMPUTERNAME, String.class);
						break;
					case 2:
						if (targetUser == null) {
							throw new ServerDataException(new Exception("Missing User. targetUser should not be null!"));
						}
						defaultValue = targetUserOldModel.getValue(Field.USERDATA_COSTCENTRE, String.class);
						break;
					case 3:
						if (targetUser == null) {
							throw new ServerDataException(new Exception("Missing User. targetUser should not be null!"));
						}
						defaultValue = targetUserOldModel.getValue(Field.USERDATA_DEPARTMENT, String.class);
						break;
					case 4:
						if (targetUser == null) {
							throw new ServerDataException(new Exception("Missing User. targetUser should not be null!"));
						}
						defaultValue = targetUserOldModel.getValue(Field.USERDATA_USERFIELD1, String.class);
						break;
				}
				if (defaultValue == null) {
					defaultValue = "";
				}
				return new Entry(-1, -1, defaultValue, defaultValue);
			}

		} else if (Field.TICKETDATA_PRIORITYID == field || Field.TICKETDATA_ITILID == field) {

			// Priority and ITIL defaults both start from the first tblOptionen row, reading PriID,
			// ItiID and PrioSelection.
			ConnectionFactory connectionFactory = ServerPluginManager.getInstance()
					.getSingleInstance(ConnectionFactory.class);
			Connection con = null;
			Statement st = null;
			ResultSet rs = null;

			try {
				con = connectionFactory.getConnection();
				int prioSelection = -1;
				int prioId = -1;
				int itilId = -1;

				st = con.createStatement();
				rs = st.executeQuery("SELECT PriID, ItiID, PrioSelection FROM tblOptionen");
				rs.next();
				prioId = rs.getInt(1);
				itilId = rs.getInt(2);
				prioSelection = rs.getInt(3);
				if (Field.TICKETDATA_PRIORITYID == field) {
					if (targetUser == null) {
						throw new ServerDataException(new Exception("Missing User. targetUser should not be null!"));
					}
					// The priority may be replaced by an SLA priority of the target user's
					// building or group, as getPriorityEntry decides from PrioSelection.
					return getPriorityEntry(creationType, targetUser, supporterAccount, prioSelection, prioId);
				} else if (Field.TICKETDATA_ITILID == field) {
					return getItilInstanceForId(creationType, supporterAccount, itilId);

				}
			} catch (SQLException e) {
				throw new ServerDataException(e);
			} finally {
				ServerDataConnectorImpl.closeAll(con, st, rs);
			}

		} else if (Field.TICKETDATA_RESOURCEID == field) {
			// The resource default follows the target user's group, whose ResID names the
			// resource. A zero, missing or unknown resource yields id 0 with empty text, and a
			// user without a group gets null.
			if (targetUser == null) {
				throw new ServerDataException(new Exception("Missing User. targetUser should not be null!"));
			}
			Integer groupObj = targetUserOldModel.getValue(Field.USERDATA_GROUP, Integer.class);
			if (groupObj == null) {
				return null;
			}

			ConnectionFactory connectionFactory = ServerPluginManager.getInstance()
					.getSingleInstance(ConnectionFactory.class);
			Connection con = null;
			PreparedStatement st = null;
			ResultSet rs = null;

			try {
				con = connectionFactory.getConnection();

				st = con.prepareStatement("SELECT ResID FROM tblBenutzerGruppe WHERE BgrID = ?");
				st.setInt(1, groupObj.intValue());
				rs = st.executeQuery();

				if (rs.next()) {
					int resID = rs.getInt(1);
					if (resID > 0) {
						Resource resource = ServerUtilities.getOpenOrderController().getResource(resID);
						if (resource != null) {
							return new Entry(1, resID, resource.getDisplayValue());
						}
					}
				}
				return new Entry(1, 0, "", "");
			} catch (SQLException e) {
				throw new ServerDataException(e);
			} finally {
				ServerDataConnectorImpl.closeAll(con, st, rs);
			}

		} else if (Field.USERDATA_GROUP == field) {

			ConnectionFactory connectionFactory = ServerPluginManager.getInstance()
					.getSingleInstance(ConnectionFactory.class);
			Connection con = null;
			PreparedStatement st = null;
			ResultSet rs = null;

			try {
				con = connectionFactory.getConnection();

				// The user group default is always group 0. Its name becomes the display text, or
				// empty text if the row or name is missing.
				st = con.prepareStatement("SELECT GroupName FROM tblBenutzerGruppe WHERE BgrID = 0");
				rs = st.executeQuery();

				if (rs.next()) {
					String displayName = rs.getString(1);
					if (displayName != null) {
						return new Entry(6, 0, displayName);
					}
				}
			} catch (SQLException e) {
				throw new ServerDataException(e);
			} finally {
				ServerDataConnectorImpl.closeAll(con, st, rs);
			}

			return new Entry(6, 0, "");

		} else if (Field.USERDATA_LOCATION == field) {
			ConnectionFactory connectionFactory = ServerPluginManager.getInstance()
					.getSingleInstance(ConnectionFactory.class);
			Connection con = null;
			PreparedStatement st = null;
			ResultSet rs = null;

			try {
				con = connectionFactory.getConnection();

				// The location default is the building referenced by tblOptionen.GebID; without a
				// match it is id 0 with empty text.
				st = con.prepareStatement("SELECT tblGebaeude.GebID, GebBezeichnung FROM "
						+ "tblGebaeude INNER JOIN tblOptionen on tblGebaeude.GebID = tblOptionen.GebID");
				rs = st.executeQuery();

				if (rs.next()) {
					int gebID = rs.getInt(1);
					String displayName = rs.getString(2);
					if (displayName != null) {
						return new Entry(5, gebID, displayName);
					}
				}
			} catch (SQLException e) {
				throw new ServerDataException(e);
			} finally {
				ServerDataConnectorImpl.closeAll(con, st, rs);
			}
			return new Entry(5, 0, "");
		} else if (Field.USERDATA_LUMPSUM1 == field || Field.USERDATA_LUMPSUM2 == field
				|| Field.USERDATA_LUMPSUM3 == field) {
			// Lump sums default to 0.
			return new Entry(-1, 0, "0");
		}
		return null;
	}

	/**
	 * For priority or ITIL fields, returns the entry matching the default id stored in
	 * tblOptionen; getFormFields sends it only when option bits 1 and 8 are set. Priorities are
	 * searched in the full list, deleted ones included.
	 */
	private Entry getNotAllowedValue(Field field, UserAccount supporterAccount, ContextType creationType)
			throws ServerDataException {
		if (Field.TICKETDATA_PRIORITYID == field || Field.TICKETDATA_ITILID == field) {

			ConnectionFactory connectionFactory = ServerPluginManager.getInstance()
					.getSingleInstance(ConnectionFactory.class);
			Connection con = null;
			Statement st = null;
			ResultSet rs = null;

			try {
				con = connectionFactory.getConnection();
				int prioId = -1;
				int itilId = -1;

				st = con.createStatement();
				rs = st.executeQuery("SELECT PriID, ItiID FROM tblOptionen");
				rs.next();
				prioId = rs.getInt("PriID");
				itilId = rs.getInt("ItiId");

				if (Field.TICKETDATA_PRIORITYID == field) {
					ArrayList<Entry> allPriorities = getData(creationType, supporterAccount, 2, true);
					for (com.inet.helpdesk.core.model.general.Entry res : allPriorities) {
						if (res.getId() == prioId) {
							return res;
						}
					}
				} else if (Field.TICKETDATA_ITILID == field) {
					return getItilInstanceForId(creationType, supporterAccount, itilId);

				}
			} catch (SQLException e) {
				throw new ServerDataException(e);
			} finally {
				ServerDataConnectorImpl.closeAll(con, st, rs);
			}

		}
		return null;
	}

	/**
	 * Looks the id up in the full ITIL list for the account (type 7, deleted entries included) and
	 * returns null if it is absent.
	 */
	private Entry getItilInstanceForId(ContextType context, UserAccount account, int itilId) throws ServerDataException {
		ArrayList<Entry> allItil = getData(context, account, 7, true);
		for (Entry itil : allItil) {
			if (itil.getId() == itilId) {
				return itil;
			}
		}
		return null;
	}

	/**
	 * Picks the priority for a new ticket. PrioSelection 0 uses the default prioId; 1 runs the
	 * building SLA command and any other value the user-group command, both bound to the target
	 * user's id. A missing row or SLA_PriID of 0 falls back to prioId, so PrioSelection 2,
	 * SLA_PriID 0 and prioId 3 give priority 3. The id is then looked up among all priorities, and
	 * the result is null if none matches.
	 */
	private Entry getPriorityEntry(ContextType context, UserAccount targetUser, UserAccount supporterAccount,
			int prioSelection, int prioId) throws ServerDataException {

		int retval = 0;

		if (prioSelection != 0) {
			String command = null;

			if (prioSelection == 1) {
				command = "SlaGebPrio"; // Priority from building
			} else {
				command = "SlaBgrPrio"; // Priority from user group
			}

			Connection connection = null;
			PreparedStatement stm = null;
			ResultSet result = null;

			try {
				ConnectionFactory connectionFactory = ServerPluginManager.getInstance()
						.getSingleInstance(ConnectionFactory.class);
				connection = connectionFactory.getConnection();

				// The SQL text comes from the connection factory's command table under the chosen
				// name.
				stm = connection.prepareStatement((String) connectionFactory.getCommand(command));
				stm.setString(1, targetUser.getID().toString());
				result = stm.executeQuery();

				if (result == null) {
					return null;
				}

				if (result.next()) {
					retval = result.getInt("SLA_PriID");
				}
				if (retval == 0) {
					retval = prioId;
				}

			} catch (SQLException sqle) {
				throw new ServerDataException(sqle);
			} finally {
				ServerDataConnectorImpl.closeAll(connection, stm, result);
			}
		} else {
			retval = prioId;
		}

		ArrayList<Entry> allPriorities = getData(context, supporterAccount, 2, true);
		for (com.inet.helpdesk.core.model.general.Entry res : allPriorities) {
			if (res.getId() == retval) {
				return res;
			}
		}

		return null;
	}

	/**
	 * Turns the primary or secondary attribute of a row into an Entry and links it into the tree.
	 * Resources go under their parent resource, categories under their parent category, and
	 * anything else directly under root. Returns the new entry, or null for a category whose
	 * parent is not yet in the tree.
	 */
	private Entry addRowToEntry(Fetcher.Row row, Auftrag.Field keyType, boolean primary, boolean voidCounts, Entry root,
			UserAccount account, int userID, int keyTypeInt) {
		AuftragsAttribut key = primary ? row.getPrimaryAttribute() : row.getSecondaryAttribute();
		// The entry's type id is the caller's type id, which getNodeImageName uses to choose the
		// image.
		Entry res = new Entry(keyTypeInt, key.getKey(), key.getDisplayValue());

		res.setImageName(getNodeImageName(res));
		res.setDeleted(!key.isValid());
		// ITIL entries carry whether they are master types.
		if (keyType == Auftrag.Field.ITIL) {
			res.getDataFields().add(new DataField(Field.RESOURCE_ITILMASTERTYPE, ((Itil) key).isMasterType()));
		}

		if (keyType == Auftrag.Field.RESOURCE) {
			Resource currentRes = (Resource) key;

			// Writability is searched in both directions (0), through sub-resources and parents.
			res.setWriteable(isResourceWritable(currentRes.getKey(), userID, 0));

			Resource parentRes = currentRes.getParentResource();

			// A parent resource not found among root's children is created, added to root and
			// given the child, so later siblings attach to it through getChildByID.
			if (parentRes != null) {
				Entry pRes = root.getChildByID(parentRes.getKey());

				if (pRes != null) {
					pRes.addChild(res);
				} else {
					Entry presource = new Entry(Auftrag.Field.RESOURCE.ordinal(), parentRes.getKey(),
							parentRes.getDisplayValue());
					presource.setWriteable(isResourceWritable(parentRes.getKey(), userID, 0));
					presource.setDeleted(!parentRes.isValid());
					presource.addChild(res);
					presource.setImageName(getNodeImageName(presource));
					root.addChild(presource);
				}
			} else {
				root.addChild(res);
			}

		} else if (keyType == Auftrag.Field.KATEGORIE) {

			Category category = (Category) key;
			int parentID = category.getParentId();

			// Parents are found by id among category entries, and a parent id of 0 or less means a
			// top-level category. The string key is the backslash path, e.g. Hardware at the top
			// and Hardware\Printer for its child.
			Entry parent = parentID > 0 ? findEntry(root, parentID, 4) : root;
			if (parent == null) {
				return null;
			}
			if (parent == root) {
				res.setStringKey(res.getDisplayName());
			} else {
				res.setStringKey(parent.getStringKey() + "\\" + res.getDisplayName());
			}
			parent.addChild(res);
		} else {
			if (!keyType.isNumeric()) {
				res.setStringKey(key.getCompareString());
			}

			root.addChild(res);
		}
		return res;
	}

	/**
	 * Depth-first search for an entry by id. A level is abandoned as soon as a child of another
	 * type id appears, so only chains of the given type are searched.
	 */
	private Entry findEntry(Entry root, int id, int typeID) {
		for (Entry child : root.getChildren()) {
			if (child.getTypeId() != typeID) {
				return null;
			}
			if (child.getId() == id) {
				return child;
			}
			Entry result = findEntry(child, id, typeID);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Builds the resources tree the way addRowToEntry builds entries, except that categories are
	 * not nested. Nodes take order and unread counts from the row unless voidCounts is set, and
	 * they take the row's version; only resources are placed under a parent.
	 */
	private com.inet.helpdesk.core.model.resource.Resource addRowToResource(Fetcher.Row row, Auftrag.Field keyType,
			boolean primary, boolean voidCounts, com.inet.helpdesk.core.model.resource.Resource root, int userID,
			int keyTypeInt) {
		AuftragsAttribut key = primary ? row.getPrimaryAttribute() : row.getSecondaryAttribute();
		com.inet.helpdesk.core.model.resource.Resource res = new com.inet.helpdesk.core.model.resource.Resource(
				keyTypeInt, key.getKey(), key.getDisplayValue(), voidCounts ? 0 : row.getOrderCount(),
				voidCounts ? 0 : row.getUnreadCount());
		res.setVersion(row.getVersion());

		res.setImageName(getNodeImageName(res));
		res.setDeleted(!key.isValid());
		if (keyType == Auftrag.Field.ITIL) {
			res.getDataFields().add(new DataField(Field.RESOURCE_ITILMASTERTYPE, ((Itil) key).isMasterType()));
		}

		if (keyType != Auftrag.Field.RESOURCE) {

			if (!keyType.isNumeric()) {
				res.setStringKey(key.getCompareString());
			}

			root.addChild(res);
		} else {

			Resource currentRes = (Resource) key;

			res.setWriteable(isResourceWritable(currentRes.getKey(), userID, 0));

			Resource parentRes = currentRes.getParentResource();

			if (parentRes != null) {
				com.inet.helpdesk.core.model.resource.Resource pRes = root.getChildByID(parentRes.getKey());

				if (pRes != null) {
					pRes.addChild(res);
				} else {
					com.inet.helpdesk.core.model.resource.Resource presource = new com.inet.helpdesk.core.model.resource.Resource(
							Auftrag.Field.RESOURCE.ordinal(), parentRes.getKey(), parentRes.getDisplayValue(), 0, 0);
					presource.setWriteable(isResourceWritable(parentRes.getKey(), userID, 0));
					presource.setDeleted(!parentRes.isValid());
					presource.addChild(res);
					presource.setImageName(getNodeImageName(presource));
					root.addChild(presource);
				}
			} else {
				root.addChild(res);
			}
		}
		return res;
	}

	/**
	 * Chooses an icon per type id. Status (0), priority (2), classification (3) and ITIL (7) use
	 * the attribute's own image, and resources depend on the writable and readable flags. The ids
	 * 4, 5, 6, 8 and 9 use fixed images, with deleted location and user-group entries shown with
	 * the delete icon.
	 */
	@Override
	public String getNodeImageName(AbstractData res) {
		switch (res.getTypeId()) {
			case 0:
				Status status = ServerUtilities.getOpenOrderController().getAttribute(Status.class, res.getId());
				return status == null ? null : status.getImageName();
			case 1:
				if (res.isWriteable()) {
					return "resources_16.gif";
				} else if (res.isReadable()) {
					return "resources_read_16.gif";
				} else {
					return "resource_forign_16.gif";
				}
			case 2:
				Priority priority = ServerUtilities.getOpenOrderController().getPriority(res.getId());
				return priority == null ? null : priority.getImageName();
			case 3:
				Classification classification = ServerUtilities.getOpenOrderController()
						.getClassification(res.getId());
				return classification == null ? null : classification.getImageName();
			case 4:
				return "kategorie_16.gif";
			case 5:
				if (res.isDeleted()) {
					return "delete_16.gif";
				} else {
					return "folder_closed_16.gif";
				}

			case 6: // userGr
				if (res.isDeleted()) {
					return "delete_16.gif";
				} else {
					return "benutzergr_16.gif";
				}
			case 7:
				Itil itiltype = ServerUtilities.getOpenOrderController().getItilType(res.getId());
				return itiltype == null ? null : itiltype.getImageName();
			case 8: // free
				return "frei_16.gif";
			case 9: // user
				return "user_16.gif";
			default:
				// Any other type id is a provider id from init(). Language entries show the flag
				// named by their string key, so "de" gives "flags/de.png" and "xx" gives none.
				// Other fields ask each additional field setting in turn and use the first
				// non-null image.
				String fieldName = idToKey.get(res.getTypeId());
				if (Field.USERDATA_LANGUAGE.name().equals(fieldName)) {
					String val = res.getStringKey();
					if ("xx".equals(val)) {
						return null;
					}
					return "flags/" + val + ".png";
				}

				for (AdditionalFieldSetting additionalFieldSetting : additionalFieldSettings) {
					String imageName = additionalFieldSetting.getImageName(fieldName, res.getTypeId(), res.getId(),
							res.getStringKey());
					if (imageName != null) {
						return imageName;
					}
				}
		}
		return null;
	}

	/**
	 * Decides write access to a resource for a user. searchDirection 0 checks sub-resources and
	 * parents, 1 only sub-resources and 2 only parents, so the recursion never turns back. Holding
	 * both resource read and read-write permissions grants access at once. A membership in the
	 * resource itself decides immediately, by its full-access flag. Otherwise write access on any
	 * sub-resource or on the parent counts, and an unknown id gives false.
	 */
	@Override
	public boolean isResourceWritable(int resourceId, int userId, int searchDirection) {
		Resource resource = ServerUtilities.getOpenOrderController().getResource(resourceId);
		if (resource == null) {
			return false; // not found
		}

		UserAccount account = HDUsersAndGroups.getUserAccount(userId);
		if (SystemPermissionChecker.hasAnyPermission(account, HdPermissions.TICKET_RESOURCES_READ)
				&& SystemPermissionChecker.hasAnyPermission(account, HdPermissions.TICKET_RESOURCES_READ_WRITE)) {
			return true; // allow write all
		}

		ArrayList<ResourceMembership> resourceMembers = resource.getMembers();
		if (resourceMembers != null) {
			for (int i = 0; i < resourceMembers.size(); i++) {
				ResourceMembership resourceMembership = resourceMembers.get(i);
				if (resourceMembership.getMemberID() == userId) {
					if (resourceMembership.hasFullAccess()) {
						return true;
					}
					return false;
				}
			}
		}

		if (searchDirection != 2) {
			Resource[] subResources = resource.getSubResources();
			if (subResources != null) {
				for (Resource subResource : subResources) {
					if (isResourceWritable(subResource.getKey(), userId, 1)) {
						return true;
					}
				}
			}
		}

		if (searchDirection != 1) {
			Resource parentRes = resource.getParentResource();
			if (parentRes != null && isResourceWritable(parentRes.getKey(), userId, 2)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Builds the ticket tree of resources visible to the current user, grouped by the primary type
	 * and optionally by a secondary type below it. Users who are neither resource members nor hold
	 * resource read permission get null. The controller's resource list is requested with the
	 * negated onlyOwnResources flag.
	 */
	@Override
	public com.inet.helpdesk.core.model.resource.Resource getResources(boolean onlyOwnResources, int primaryType,
			int secondaryType) throws ServerDataException {
		UserAccount currentAccount = UserManager.getInstance().getCurrentUserAccount();
		if (currentAccount == null) {
			throw new ServerDataException(new IllegalArgumentException("No current user."));
		}
		if (HDUsersAndGroups.isResourceMember(currentAccount)
				|| SystemPermissionChecker.hasAnyPermission(currentAccount, HdPermissions.TICKET_RESOURCES_READ)) {
			int usrID = HDUsersAndGroups.getUserID(currentAccount);
			int[] visibleResources = ServerUtilities.getOpenOrderController().getResources(usrID, !onlyOwnResources);

			Auftrag.Field primaryField = OpenOrderController.getFieldForId(primaryType);
			if (primaryField == null) {
				throw new IllegalArgumentException("The primary grouping type '" + primaryType
						+ "' is invalid, cannot build orders tree");
			}

			Auftrag.Field secondaryField = OpenOrderController.getFieldForId(secondaryType);
			// -1 means no secondary grouping; any other id has to map to an order field.
			if (secondaryType != -1 && secondaryField == null) {
				throw new IllegalArgumentException("The secondary grouping type '" + secondaryType
						+ "' is invalid, cannot build orders tree");
			}

			Fetcher fetcher = ServerUtilities.getOpenOrderController().getTreeStructure(visibleResources, primaryField,
					secondaryField);

			com.inet.helpdesk.core.model.resource.Resource currentNode = null;
			com.inet.helpdesk.core.model.resource.Resource root = new com.inet.helpdesk.core.model.resource.Resource(-1,
					-1, "", 0, 0);

			// The version is read for the visible resources and stamped on the root after
			// building.
			int version = ServerUtilities.getOpenOrderController().getVersion(visibleResources);

			// A second level exists only when it differs from the primary type. Primary nodes then
			// get zero counts, while the secondary nodes keep the row counts.
			boolean secondLevel = secondaryType != -1 && secondaryType != primaryType;

			// read data...
			Fetcher.Row row;
			while ((row = fetcher.getNextRow()) != null) {
				AuftragsAttribut pa = row.getPrimaryAttribute();
				if (currentNode == null || currentNode.getId() != pa.getKey()
						|| (!primaryField.isNumeric() && !pa.getCompareString().equals(currentNode.getStringKey()))) {
					// create new parent...
					currentNode = addRowToResource(row, primaryField, true, secondLevel, root, usrID, primaryType);
				}
				// Each row adds one secondary node under the current primary node.
				if (secondLevel) {
					addRowToResource(row, secondaryField, false, false, currentNode, usrID, secondaryType);
				}
			}

			root.updateTreeData(null, currentAccount.getDisplayName());
			root.setVersion(version);
			return root;
		}

		return null;
	}

	/**
	 * Lists the dispatcher's open inquiries grouped by location (ORT), or returns null without the
	 * dispatcher permission. Each row becomes a node with its order and unread counts, and the
	 * root carries the version returned for 7.
	 */
	@Override
	public com.inet.helpdesk.core.model.resource.Resource getDispatcherResources(int sessionId)
			throws ServerDataException {
		UserAccount currentAccount = UserManager.getInstance().getCurrentUserAccount();
		if (currentAccount == null) {
			throw new ServerDataException(new IllegalArgumentException("No current user."));
		}
		if (SystemPermissionChecker.hasAnyPermission(currentAccount, HdPermissions.DISPATCHER)) {

			com.inet.helpdesk.core.model.resource.Resource root = new com.inet.helpdesk.core.model.resource.Resource(-1,
					-1, "", 0, 0);
			ResultSet inquiries = null;
			int version = ServerUtilities.conti.getVersion(7);
			try {
				inquiries = ServerUtilities.conti.getOffene(HDUsersAndGroups.getUserID(currentAccount), sessionId);
				DispatcherFetcher fetcher = new DispatcherFetcher(inquiries);
				Fetcher.Row row;
				while ((row = fetcher.getNextRow()) != null) {
					com.inet.helpdesk.core.model.resource.Resource res = new com.inet.helpdesk.core.model.resource.Resource(
							Auftrag.Field.ORT.ordinal(), row.getPrimaryAttribute().getKey(), row.getPrimaryAttribute()
							.getDisplayValue(), row.getOrderCount(), row.getUnreadCount());
					res.setImageName(getNodeImageName(res));
					res.setDeleted(false);

					root.addChild(res);
				}
			} catch (SQLException e) {
				throw new ServerDataException(e);
			} finally {
				// Only the result set is closed here, since this method opens no connection or
				// statement of its own.
				ServerDataConnectorImpl.closeAll(null, null, inquiries);
			}

			root.setVersion(version);
			return root;
		}
		return null;
	}

	/**
	 * Returns the type id for a field key: a registered provider id first, then fixed ids for the
	 * built-in attribute fields, else -1, including for names that are no Field constant. A
	 * provider registered for a built-in field therefore takes precedence.
	 */
	@Override
	public int getIDForField(String fieldKey) {
		Integer providerId = keyToId.get(fieldKey);

		if (providerId != null) {
			return providerId.intValue();
		}

		try {
			Field field = Field.valueOf(fieldKey);
			switch (field) {
				case TICKETDATA_RESOURCEID:
					return 1;
				case TICKETDATA_PRIORITYID:
					return 2;
				case TICKETDATA_ITILID:
					return 7;
				case TICKETDATA_CLASSIFICATIONID:
					return 3;
				case TICKETDATA_CATEGORY:
					return 4;
				case USERDATA_LOCATION:
					return 5;
				case USERDATA_GROUP:
					return 6;
				case TICKETDATA_STATUSID:
					return 0;
				default:
					return -1;
			}
		} catch (IllegalArgumentException e) {
			return -1;
		}
	}

	/**
	 * Marks resource nodes whose id is not in allowedIDs as unreadable, recursing through all
	 * children. A null set means access to all resources and changes nothing.
	 */
	private void updateResources(Entry parent, Set<Integer> allowedIDs) {

		if (allowedIDs == null) {
			// the user has access to all resources
			return;
		}
		if (parent.getTypeId() == Auftrag.Field.RESOURCE.ordinal() && !allowedIDs.contains(parent.getId())) {
			parent.setReadable(false);
		}

		if (parent.getChildren() != null) {
			for (Entry child : parent.getChildren()) {
				updateResources(child, allowedIDs);
			}
		}
	}

	/**
	 * Boxes the array into a set and keeps null as null, so the all-resources meaning survives.
	 */
	private Set<Integer> toSet(int[] keys) {

		if (keys == null) {
			return null;
		}

		Set<Integer> set = new HashSet<Integer>();
		for (int i : keys) {
			set.add(i);
		}
		return set;
	}

	/**
	 * Loads the additional field settings and registers the value providers.
	 */
	public void init() {

		// Collects the image hooks used by getNodeImageName.
		additionalFieldSettings.addAll(ServerPluginManager.getInstance().get(AdditionalFieldSetting.class));

		// Plugin providers take ids from 100, query-based providers start at the next multiple of
		// 100, and the built-in providers at the one after that. Example: three plugin providers
		// take 100 to 102, leaving id at 103, and (103+100)/100*100 gives 200; with no plugins,
		// 100 also becomes 200.
		int id = 100;

		List<ValueProvider> registered = ServerPluginManager.getInstance().get(ValueProvider.class);
		if (registered != null && registered.size() > 0) {
			for (ValueProvider provider : registered) {

				registerProvider(id, provider);

				id++;
			}
		}

		// Rounds up to the next multiple of 100 strictly above id. Ids passed for providers that
		// merged into an existing key remain unused.
		id = (id + 100) / 100 * 100;
		List<ValueProvider> manuell = QueryValueProvider.getQueryValueProviders();
		if (manuell != null && manuell.size() > 0) {
			for (ValueProvider provider : manuell) {
				registerProvider(id, provider);

				id++;
			}
		}

		id = (id + 100) / 100 * 100;
		// Built-in providers for ticket fields 1 to 3, automailing and the user language;
		// getNodeImageName maps the language provider's id back through idToKey.
		registerProvider(id++, new OrderFieldValuesProvider(Field.TICKETDATA_TICKETFIELD1));
		registerProvider(id++, new OrderFieldValuesProvider(Field.TICKETDATA_TICKETFIELD2));
		registerProvider(id++, new OrderFieldValuesProvider(Field.TICKETDATA_TICKETFIELD3));

		registerProvider(id++, new StaticValueProvider(Field.TICKETDATA_AUTOMAILING));
		registerProvider(id++, new KeyValueQueryValueProvider(null, Field.USERDATA_LANGUAGE));
	}

	/**
	 * A second provider for an already registered field key keeps the first id. The existing
	 * provider is wrapped in a CombinedValueProvider once, the new one is added and the
	 * combination is told its id, so the id passed in goes unused. A new key gets the id in all
	 * three maps.
	 */
	private void registerProvider(int id, ValueProvider provider) {
		Integer recentID = keyToId.get(provider.getFieldKey());
		if (recentID != null) {
			id = recentID;
			ValueProvider recentProvider = providers.get(id);
			if (!(recentProvider instanceof CombinedValueProvider)) {
				recentProvider = new CombinedValueProvider(recentProvider);
			}

			((CombinedValueProvider) recentProvider).addProvider(provider);
			recentProvider.notifyRegisteredId(id);
			providers.put(id, recentProvider);
		} else {
			provider.notifyRegisteredId(id);
			idToKey.put(id, provider.getFieldKey());
			keyToId.put(provider.getFieldKey(), id);
			providers.put(id, provider);
		}
	}

	@Override
	public ArrayList<AutoText> getAutoTexts(ContextType contextType, ActionType actionType, UserAccount supporter)
			throws ServerDataException {
		return getAutoTexts(contextType, actionType, supporter, null);
	}

	/**
	 * Reads the auto texts visible to the supporter for the context and action and fills their
	 * placeholders for the ticket. Group nodes come first, sorted case-insensitively, each holding
	 * its texts sorted by label, followed by the ungrouped texts sorted by label.
	 */
	@Override
	public ArrayList<AutoText> getAutoTexts(ContextType contextType, ActionType actionType, UserAccount supporter,
			Ticket ticket) throws ServerDataException {
		Connection connection = null;
		PreparedStatement stm = null;
		ResultSet result = null;

		HashMap<String, ArrayList<AutoText>> atMap = new HashMap<String, ArrayList<AutoText>>();

		try {
			ConnectionFactory connectionFactory = ServerPluginManager.getInstance()
					.getSingleInstance(ConnectionFactory.class);
			connection = connectionFactory.getConnection();

			stm = connection.prepareStatement(SQL_GET_AUTOTEXT);
			stm.setInt(1, HDUsersAndGroups.getUserID(supporter));
			result = stm.executeQuery();

			if (result == null) {
				return null;
			}

			while (result.next()) {
				int groupId = result.getInt("GruID");
				String group = result.getString("GruppeName");
				String label = result.getString("KurzText");
				String shortCut = result.getString("F3Text");
				String htmlContent = result.getString("LangText");
				int flags = result.getInt("Typ");
				// Typ bits: 8 visible to end users, 1 usable for creating or editing inquiries, 2
				// usable when editing tickets. A text lacking the bit for the current case is
				// skipped.
				boolean enduserVisisble = (flags & 8) == 8;
				boolean inquiryVisible = (flags & 1) == 1;
				boolean requestVisible = (flags & 2) == 2;
				if ((!enduserVisisble && contextType == ContextType.enduser)
						|| (contextType == ContextType.supporter
								&& ((!inquiryVisible && (actionType == ActionType.createInquiry || actionType == ActionType.editInquiry))
										|| (!requestVisible && actionType == ActionType.editTicket)))) {
					continue;
				}
				// Group id 0 means ungrouped; such texts gather under the empty key and are
				// appended after the groups.
				if (groupId == 0) {
					group = "";
				}
				ArrayList<AutoText> groupTexts = atMap.get(group);
				if (groupTexts == null) {
					groupTexts = new ArrayList<AutoText>();
					atMap.put(group, groupTexts);
				}
				AutoText entry = new AutoText();
				entry.setLabel(label);
				entry.setShortcutKey(shortCut);
				// Placeholders are filled per text with the thread locale, so the returned content
				// is ready to insert.
				entry.setHtmlContent(fillPlaceholders(htmlContent, ticket, supporter, ClientLocale.getThreadLocale()));
				groupTexts.add(entry);
			}

			TreeSet<String> groupSet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
			groupSet.addAll(atMap.keySet());
			ArrayList<AutoText> autoTexts = new ArrayList<AutoText>();
			for (String group : groupSet) {
				// The empty key holds the ungrouped texts, which are added after this loop without
				// a group node.
				if (group.length() == 0) {
					continue;
				}
				AutoText gEntry = new AutoText();
				gEntry.setLabel(group);
				gEntry.setGroup(true);
				autoTexts.add(gEntry);

				ArrayList<AutoText> childEntries = atMap.get(group);
				if (childEntries != null) {
					Collections.sort(childEntries, new Comparator<AutoText>() {
						@Override
						public int compare(AutoText o1, AutoText o2) {
							return o1.getLabel().compareToIgnoreCase(o2.getLabel());
						}
					});
					for (AutoText e : childEntries) {
						gEntry.addChild(e);
					}
				}
			}
			ArrayList<AutoText> childEntries = atMap.get("");
			if (childEntries != null) {
				Collections.sort(childEntries, new Comparator<AutoText>() {
					@Override
					public int compare(AutoText o1, AutoText o2) {
						return o1.getLabel().compareToIgnoreCase(o2.getLabel());
					}
				});
				for (AutoText e : childEntries) {
					autoTexts.add(e);
				}
			}
			return autoTexts;
		} catch (SQLException sqle) {
			throw new ServerDataException(sqle);
		} finally {
			ServerDataConnectorImpl.closeAll(connection, stm, result);
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * <b>Fills Placeholders with following structure:</b>
	 * <ul>
	 * <li> &lt;placeholder name="TYPE.VALUE"/> </li>
	 * <li> With Type as <code>ORDERREFERENZ</code> or <code>SELFREFERENZ</code></li>
	 * <li> The Value = The field key of all data to replace, specified in the {@link Field#getKey()} method. <br>
	 * Placeholders that are not supported result in an empty String <code>""</code> </li>
	 * </ul>
	 * </p>
	 */
	@SuppressWarnings("javadoc")
	@Override
	public String fillPlaceholders(String content, Ticket ticket, UserAccount supporter, Locale locale) {

		// The tag lengths, 19 and 3, are used to skip over the tags when cutting out the
		// placeholder name and the rest of the text.
		final int nextIndex1 = TEXTBAUSTEIN_START_TAG.length();
		final int nextIndex2 = TEXTBAUSTEIN_END_TAG.length();
		// The ticket owner's account is looked up once here, because ORDERREFERENZ user fields are
		// read from it.
		User ticketOwner = ticket == null ? null : ticket.getValue(Field.TICKETDATA_OWNER, User.class);
		UserAccount ticketOwnerAccount = ticketOwner == null ? null
				: HDUsersAndGroups.getUserAccount(ticketOwner.getUserID());

		int endIndex = 0;
		int startIndex = -1;

		// Each pass finds the next start tag after the previous one, and a replacement is spliced
		// in at that position before the search resumes one character later. Names that do not
		// split into exactly two dot-separated parts are left in place, as is a start tag without
		// an end tag.
		while ((startIndex = content.indexOf(TEXTBAUSTEIN_START_TAG, startIndex + 1)) >= 0) {
			endIndex = content.indexOf(TEXTBAUSTEIN_END_TAG, startIndex + nextIndex1);
			if (endIndex >= 0) {
				String placeHolder = content.substring(startIndex + nextIndex1, endIndex);
				String[] parts = placeHolder.split("\\.");

				if (parts.length == 2) {
					String type = parts[0];
					String fieldname = parts[1];
					String replacer = "";

					// ORDERREFERENZ looks up ticket or user fields by key, ignoring case, and
					// reads user data from the ticket owner. SELFREFERENZ looks up only user
					// fields and reads them from the supporter. Any other type becomes an empty
					// string, so a<placeholder name="FOO.bar"/>b turns into ab.
					if (TEXTBAUSTEIN_ORDERREF.equals(type)) {
						Field fieldToUse = null;
						for (Field field : Field.values()) {
							if (field.name().startsWith("TICKETDATA_") || field.name().startsWith("USERDATA_")) { //$NON-NLS-2$
								String key = field.getKey();
								if (key != null && key.equalsIgnoreCase(fieldname)) {
									fieldToUse = field;
									break;
								}
							}
						}
						replacer = getDisplayString(ticket, ticketOwnerAccount, supporter, fieldToUse, true, locale);
					} else if (TEXTBAUSTEIN_SUPPORTERREF.equals(type)) {
						Field fieldToUse = null;
						for (Field field : Field.values()) {
							if (field.name().startsWith("USERDATA_") && field.getKey() != null //$NON-NLS-2$
									&& field.getKey().equalsIgnoreCase(fieldname)) {
								fieldToUse = field;
								break;
							}
						}
						replacer = getDisplayString(ticket, ticketOwnerAccount, supporter, fieldToUse, false, locale);
					}

					content = content.substring(0, startIndex) + replacer
							+ content.substring(endIndex + nextIndex2);
				}
			}
		}
		return content;
	}

	/**
	 * Returns the display string of the given field, read from the ticket, the ticket owner or the supporter.
	 */
	private String getDisplayString(Ticket ticket, UserAccount ticketOwnerAccount, UserAccount supporterAccount,
			Field fieldToUse, boolean useTicketOwner, Locale locale) {
		// A field that matched no key, or a ticket field without a ticket, gives an empty string.
		Object value = null;
		if (fieldToUse != null) {
			if (fieldToUse.name().startsWith("TICKETDATA_")) {
				if (ticket != null) {
					// The order id is built by Mail.getTicketID from the bytes of the ticket id
					// written in decimal.
					if (Field.TICKETDATA_ORDERID == fieldToUse) {
						int ticketId = ticket.getId();
						value = Mail.getTicketID(String.valueOf(ticketId).getBytes());
					} else if (Field.TICKETDATA_PRIORITYID == fieldToUse) {
						value = "";
						Integer prioInt = ticket.getValue(fieldToUse, Integer.class);
						if (prioInt != null) {
							int prioId = prioInt.intValue();
							Priority prio = ServerUtilities.getOpenOrderController().getPriority(prioId);
							if (prio != null) {
								value = prio.getDisplayValue();
							}
						}
					} else {
						value = ticket.getValue(fieldToUse, fieldToUse.getClassType());
					}
				}
			} else if (fieldToUse.name().startsWith("USERDATA_")) {
				// Group and location ids are swapped for their display-name fields so the text
				// shows names rather than ids.
				if (Field.USERDATA_GROUP.equals(fieldToUse)) {
					fieldToUse = Field.USERDATA_GROUP_DISPLAYNAME;
				}
				if (Field.USERDATA_LOCATION.equals(fieldToUse)) {
					fieldToUse = Field.USERDATA_LOCATION_DISPLAYNAME;
				}

				if (useTicketOwner) {
					if (ticketOwnerAccount != null) {
						// Fields with a user-field mapping are read directly from the owner's
						// account. The display name and the location name are handled separately;
						// the location name comes from the location search tag's map, looked up by
						// the owner's location id.
						UserField<?> userField = HDFieldLocator.getUserFieldForDBKey(fieldToUse.getKey());
						if (userField != null) {
							value = ticketOwnerAccount.getValue(userField);
						} else if (Field.USERDATA_DISPLAYNAME.getKey().equalsIgnoreCase(fieldToUse.getKey())) {
							value = ticketOwnerAccount.getDisplayName();
						} else if (Field.USERDATA_LOCATION_DISPLAYNAME.getKey().equalsIgnoreCase(fieldToUse.getKey())) {
							Map<? extends Comparable<?>, String> locationData = HDUsersAndGroups.FIELD_LOCATION_ID
									.getSearchTag().getMapData();
							Integer locationId = (Integer) ticketOwnerAccount
									.getValue(HDUsersAndGroups.FIELD_LOCATION_ID);
							if (locationId != null) {
								value = locationData.get(locationId);
							}
						}
					}
				} else {
					// For the supporter, an IllegalArgumentException from the field lookup is
					// logged and yields an empty string.
					try {
						UserField<?> userField = HDFieldLocator.getUserFieldForDBKey(fieldToUse.getKey());
						if (userField != null) {
							value = supporterAccount.getValue(userField);
						} else if (Field.USERDATA_DISPLAYNAME.getKey().equalsIgnoreCase(fieldToUse.getKey())) {
							value = supporterAccount.getDisplayName();
						}
					} catch (IllegalArgumentException exc) {
						// most likly a not implemented user field. Do nothing will return empty String
						HDLogger.error(exc);
						value = "";
					}
				}
			}
		}

		// Arrays are joined with "; ", and dates are formatted with a medium date and short time
		// in the given locale; null becomes an empty string.
		if (value instanceof String[]) {
			StringBuilder b = new StringBuilder();
			String[] vals = (String[]) value;
			for (String val : vals) {
				if (b.length() > 0) {
					b.append("; ");
				}
				b.append(val);
			}
			value = b;
		}

		if (value instanceof Date) {
			value = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale)
					.format((Date) value);
		}
		return value == null ? "" : value.toString();
	}

	/**
	 * Returns the configured default font, or null when the database connection is not valid,
	 * there is no option row, the name is empty or the size is not positive.
	 */
	@Override
	public Font getDefaultFont() throws ServerDataException {

		Font defaultFont = null;
		ConnectionFactory connectionFactory = ServerPluginManager.getInstance()
				.getSingleInstance(ConnectionFactory.class);

		Connection con = null;
		Statement st = null;
		ResultSet rs = null;

		try {
			if (connectionFactory.isHelpDeskDatabaseConnectionValid()) {
				con = connectionFactory.getConnection();
				st = con.createStatement();
				rs = st.executeQuery("SELECT FontName, FontSize FROM tblOptionen");
				if (rs.next()) {
					String fontName = rs.getString("FontName");
					int fontSize = rs.getInt("FontSize");
					if (fontName != null && fontName.length() > 0 && fontSize > 0) {
						defaultFont = new Font(fontName, Font.PLAIN, fontSize);
					}
				}
			}
		} catch (SQLException e) {
			throw new ServerDataException(e);
		} finally {
			ServerDataConnectorImpl.closeAll(con, st, rs);
		}
		return defaultFont;
	}

	/**
	 * For end users, returns the list columns chosen by the UserColumns property of the Config
	 * options, after TicketFieldRemover plugins have removed fields; each number indexes
	 * TICKET_COLUMNS_ENDUSER. Other contexts get null.
	 */
	@Override
	public Field[] getDisplayableTicketFields(ContextType contextType) throws ServerDataException {
		if (contextType == ContextType.enduser) {
			ConnectionFactory connectionFactory = ServerPluginManager.getInstance()
					.getSingleInstance(ConnectionFactory.class);

			Connection con = null;
			Statement st = null;
			ResultSet rs = null;

			try {
				con = connectionFactory.getConnection();
				st = con.createStatement();
				rs = st.executeQuery("SELECT Config FROM tblOptionen");

				String userColumns = null;
				if (rs.next()) {
					String stringValue = rs.getString("Config");
					byte[] configProperties = null;
					if (stringValue != null) {
						configProperties = stringValue.getBytes();
					}
					if (configProperties != null && configProperties.length > 0) {
						Properties props = UtilityFunctions.loadConfigProperties(configProperties);

						userColumns = props.getProperty("UserColumns");
					}
				}
				// Default column set when nothing is configured: 0,1,3,2,4,5 gives ticket id,
				// attachments, status, subject, resource and inquiry date, in that order.
				if (userColumns == null || userColumns.length() == 0) {
					userColumns = "0,1,3,2,4,5";
				}

				String[] colsStr = userColumns.split(",");
				Field[] config = new Field[colsStr.length];
				for (int i = 0; i < colsStr.length; i++) {
					// Each number has to be an index into TICKET_COLUMNS_ENDUSER (0 to 21); a
					// non-number or out-of-range value throws an unchecked exception.
					config[i] = TICKET_COLUMNS_ENDUSER.get(Integer.parseInt(colsStr[i]));
				}

				// Copied into an ArrayList because a list from Arrays.asList cannot shrink, and
				// the plugins remove entries.
				List<Field> configFields = new ArrayList<Field>(Arrays.asList(config));
				List<TicketFieldRemover> fieldRemovers = ServerPluginManager.getInstance()
						.get(TicketFieldRemover.class);
				for (TicketFieldRemover provider : fieldRemovers) {
					provider.removeUnwantedFields(configFields);
				}
				config = configFields.toArray(new Field[0]);
				return config;

			} catch (SQLException e) {
				throw new ServerDataException(e);
			} finally {
				ServerDataConnectorImpl.closeAll(con, st, rs);
			}
		}
		return null;
	}

	/**
	 * Supporters always see supporter names. For end users the ShowBearb property of the Config
	 * options decides, and a missing row, empty config or missing property means false.
	 */
	@Override
	public boolean isSupporterNameDisplayable(ContextType contextType) throws ServerDataException {
		if (contextType == ContextType.enduser) {
			ConnectionFactory connectionFactory = ServerPluginManager.getInstance()
					.getSingleInstance(ConnectionFactory.class);

			Connection con = null;
			Statement st = null;
			ResultSet rs = null;

			try {
				con = connectionFactory.getConnection();
				st = con.createStatement();
				rs = st.executeQuery("SELECT Config FROM tblOptionen");

				if (!rs.next()) {
					return false;
				}
				String stringValue = rs.getString("Config");
				byte[] configProperties = null;
				if (stringValue != null) {
					configProperties = stringValue.getBytes();
				}
				if (configProperties == null || configProperties.length <= 0) {
					return false;
				}
				Properties props = UtilityFunctions.loadConfigProperties(configProperties);
				String showSupporter = props.getProperty("ShowBearb");
				if (showSupporter == null || showSupporter.length() == 0) {
					return false;
				}

				// Boolean.parseBoolean ignores case, so only "true" in any casing enables it.
				return Boolean.parseBoolean(showSupporter);

			} catch (SQLException e) {
				throw new ServerDataException(e);
			} finally {
				ServerDataConnectorImpl.closeAll(con, st, rs);
			}
		}
		return true;
	}

	/**
	 * Maps displayable fields to translated sort fields and orders them by SortField ordinal,
	 * whatever the input order; fields without a sort rule are ignored.
	 */
	@Override
	public List<TranslatedSortField> getSortableFields(ContextType contextType, Field[] displayableTicketFields) {
		ArrayList<TranslatedSortField> sortConfigs = new ArrayList<TranslatedSortField>();

		LocalizationBundle localization = ServerPluginManager.getInstance()
				.getSingleInstance(LocalizationBundle.class);
		TranslationTextConnector conFactory = ServerPluginManager.getInstance()
				.getSingleInstance(TranslationTextConnector.class);
		Localization instance = localization.getInstance(ClientLocale.getThreadLocale(), conFactory);

		for (Field field : displayableTicketFields) {
			switch (field) {
				case TICKETDATA_OWNER:
					sortConfigs.add(
							new TranslatedSortField(SortField.TICKETOWNER, instance.getTranslation("sort.owner")));
					break;
				case TICKETDATA_PRIORITYID:
					sortConfigs.add(new TranslatedSortField(SortField.PRIOID, instance.getTranslation("sort.prio")));
					break;
				case TICKETDATA_STATUSID:
					// The status column offers two sort options: unread, with a separate text for
					// end users, and the status itself.
					sortConfigs.add(new TranslatedSortField(SortField.UNREAD,
							instance.getTranslation(contextType == ContextType.enduser ? "sort.unread.enduser"
									: "sort.unread")));
					sortConfigs.add(new TranslatedSortField(SortField.STATUSID, instance.getTranslation("sort.state")));
					break;
				case TICKETDATA_LASTMODIFIED:
					sortConfigs.add(new TranslatedSortField(SortField.LASTMODIFIED,
							instance.getTranslation("sort.lastmodified")));
					break;
				case TICKETDATA_TICKETID:
					sortConfigs.add(
							new TranslatedSortField(SortField.TICKETID, instance.getTranslation("sort.ticketId")));
					break;
				case TICKETDATA_SUBJECT:
					sortConfigs.add(new TranslatedSortField(SortField.SUBJECT, instance.getTranslation("sort.subject")));
					break;
				default:
					break;
			}
		}
		// order fields based on sortField order.
		Collections.sort(sortConfigs, new Comparator<Sorting.TranslatedSortField>() {
			@Override
			public int compare(TranslatedSortField o1, TranslatedSortField o2) {
				return o1.getSortField().ordinal() - o2.getSortField().ordinal();
			}
		});
		return sortConfigs;
	}

	/**
	 * Returns reaktZeit from the option row, or 0 when there is none; try-with-resources closes
	 * the connection, statement and result set.
	 */
	@Override
	public int getDefaultReaktZeit() throws ServerDataException {
		ConnectionFactory connectionFactory = ServerPluginManager.getInstance()
				.getSingleInstance(ConnectionFactory.class);

		try (Connection con = connectionFactory.getConnection();
				Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("SELECT reaktZeit FROM tblOptionen")) {
			if (rs.next()) {
				return rs.getInt(1);
			}
			return 0;
		} catch (SQLException e) {
			throw new ServerDataException(e);
		}
	}
}
