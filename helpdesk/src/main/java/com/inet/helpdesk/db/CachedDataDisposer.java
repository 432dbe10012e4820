/*
 * Keeps in-memory caches of the helpdesk's reference tables, addressed by an integer type code
 * that indexes QUERY_NAMES, COL_NAMES, DELETED_COLS, the validator list and the lazily created
 * cachedHandlers array alike. getData and initDataHandler create one DataHandler per type, with a
 * builder from getDataBuilderForTyp; the dedicated builders are given the typed model maps that
 * getters such as getStatus or getAction read. checkForChanges and setInternChanges reload or mark
 * existing handlers when the server reports changes. Users are loaded apart from the handlers:
 * loadUsersData fills the users map while getValidUsersList polls a volatile flag until that load
 * ends.
 */
package com.inet.helpdesk.db;

import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.model.CategoryModel;
import com.inet.helpdesk.core.model.Classification;
import com.inet.helpdesk.core.model.Customer;
import com.inet.helpdesk.core.model.ModelObject;
import com.inet.helpdesk.core.model.Priority;
import com.inet.helpdesk.core.model.Resource;
import com.inet.helpdesk.core.model.StatusModel;
import com.inet.helpdesk.core.provider.HelpdeskDataProvider;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.db.databuilder.AbstractDataBuilder;
import com.inet.helpdesk.db.databuilder.ActionDataBuilder;
import com.inet.helpdesk.db.databuilder.ClassificationDataBuilder;
import com.inet.helpdesk.db.databuilder.CustomerDataBuilder;
import com.inet.helpdesk.db.databuilder.DbDataBuilder;
import com.inet.helpdesk.db.databuilder.ItilDataBuilder;
import com.inet.helpdesk.db.databuilder.PriorityDataBuilder;
import com.inet.helpdesk.db.databuilder.ResourceDataBuilder;
import com.inet.helpdesk.db.databuilder.StatusDataBuilder;
import com.inet.helpdesk.db.databuilder.UserDataBuilder;
import com.inet.helpdesk.db.databuilder.UsergroupDataBuilder;
import com.inet.helpdesk.db.dataprovider.CustomerDataProvider;
import com.inet.helpdesk.db.dataprovider.UsergroupDataProvider;
import com.inet.helpdesk.db.plugininterfaces.ModelObjectValidator;
import com.inet.helpdesk.db.validators.DefaultActionsValidator;
import com.inet.helpdesk.db.validators.DefaultStatusValidator;
import com.inet.helpdesk.db.validators.IdValidator;
import com.inet.helpdesk.dialogs.orderdata.model.ClassificationModel;
import com.inet.helpdesk.dialogs.orderdata.model.ItilModel;
import com.inet.helpdesk.dialogs.orderdata.model.PriorityModel;
import com.inet.helpdesk.dialogs.orderdata.model.ResourceModel;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.dialogs.orderdata.model.UsergroupModel;
import com.inet.helpdesk.plugin.PluginManager;
import com.inet.helpdesk.plugin.extensionpoint.CachedDataFilterByIDExtension;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import java.awt.Component;
import java.awt.EventQueue;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Zentrale Stelle, welcher alle, über die Datenbank dauerhaft zur Verfügung
 * stehenden Daten halten kann. I.d.R. ist dies über die komplette Laufzeit der
 * Anwendung ab Start.
 */
public class CachedDataDisposer implements HelpdeskDataProvider {

	/**
	 * Query name per type code, so valid codes run from 0 to 15; its length sizes cachedHandlers,
	 * dataChanged and the validator list, and getData rejects codes outside it.
	 */
	static final String[] QUERY_NAMES = { "StatusAll", "RessourcenAll", "PriorAll", "KlassenAll", "Betreff",
			"GebaeudeAll", "AlleBenutzerGruppen", "ItilAll", "AktionenAll", "GerTypen", "Lizenzen", "ImapAccounts",
			"SerienAufgaben", "QuickTicket", "Verk", "SLAEinst"};

	/**
	 * Column names per type code, in the same order as QUERY_NAMES; each row is given to the
	 * type's DataHandler and, for types without a dedicated builder, to DbDataBuilder as well.
	 */
	public static final String[][] COL_NAMES = { { "Status", "StatusBezeichnung", "StaImage", "intern" },
			{ "ResID", "ResBezeichnung", null, "ParentRes", "Stundensatz", "Rechte", "Email", "Msg", "MsgText",
					"MsgVon", "MsgBis", "Eskalation" }, { "PriID", "PriBezeichnung", "PriImage", "DeadLine", "EskaZeit" },
			{ "KlaID", "KlassenName", "KlaImage" }, { "BetID", "Betreff", null, "ParentID", "UserInVis", "ResID" },
			{ "GebID", "GebBezeichnung", null, "Kommentar", "SLA_PriID" },
			{ "BgrID", "GroupName", null, "SLA_PriID", "ResID" },
			{ "ItiID", "ItilBezeichnung", "ItiImage", "masterTyp", "protectedContent", "Info" },
			{ "AktID", "AktBezeichnung", null, "intern", "Status", "PauschAdd", "PauschSelekt", "UserInVis", "spezial",
					"AktPauschale" }, { "GTyID", "Bezeichnung", "Symbol" }, { "LizID", "KurzBezeichnung" },
			{ "counter", "ImapAlias", null, "ImapName", "ImapAccount", "ImapKategorie", "Valid" },
			{ "SerID", "Aufgabenbez" }, { "QuiID", "Bezeichnung", null, null, null }, { "VerkID", "Name" },
			{ "SlaID", "Bezeichnung" } };

	/**
	 * Upper cap that getData applies to the two numeric priority values; for example, 2500 is
	 * replaced by 1000.0, while 600 and null are left as they are.
	 */
	public static final Double MAX_TIME_RANGE = new Double(1000.0);

	/** Gibt an welche Spalte als Löschkennzeichen angesehen werden soll */
	static final boolean[] DELETED_COLS = { true, true, true, false, false, true, true, true, true, false, true, false,
			false, false, false, true, false };

	/** TYPKENNZEICHEN für Statustabelle */
	public static final int STATUS = 0;

	/** TYPKENNZEICHEN für Resourcentabelle */
	public static final int RESOURCE = 1;

	/** TYPKENNZEICHEN für Prioritäten */
	public static final int PRIORITAET = 2;

	/** TYPKENNZEICHEN für Klassifizierungen */
	public static final int KLASSIFIZIERUNG = 3;

	/** TYPKENNZEICHEN für Kategorien */
	public static final int KATEGORIE = 4;

	/** TYPKENNZEICHEN für Orte (Gebäude, Kunden, etc.) */
	public static final int ORT = 5;

	/** TYPKENNZEICHEN für Benutzergruppen (Usergroup) */
	public static final int BENUTZERGRUPPE = 6;

	/** TYPKENNZEICHEN für ITIL-Templates */
	public static final int ITIL = 7;

	/** TYPKENNZEICHEN für Aktionen */
	public static final int AKTIONEN = 8;

	/** TYPKENNZEICHEN für GerätTypen */
	public static final int GERAETETYPEN = 9;

	/** TYPKENNZEICHEN für LizenzSchlüssel */
	public static final int GERAETE_LIZENZEN = 10;

	/** TYPKENNZEICHEN für Imapaccounts */
	public static final int IMAP = 11;

	/** TYPKENNZEICHEN für SerienTickets */
	public static final int SERIENAFG = 12;

	/** TYPKENNZEICHEN für Quicktickets */
	public static final int QUICKYS = 13;

	/** TYPKENNZEICHEN für Geräte-Verkäufer */
	public static final int GERAETE_VERKAEFER = 14;

	/** TYPKENNZEICHEN für Geräte-SLA-Einstellungen */
	public static final int GERAETE_SLA = 15;

	/** TYPKENNZEICHEN für User */
	public static final int USER = 17;

	/**
	 * flags for the loading state of the cached list of all user objects
	 */
	private volatile boolean usersLoading = true;
	/**
	 * Set inside the synchronized loadUsersData so that a second call starts no second load; it is
	 * reset to false when loading fails, so a later call retries. usersLoading starts as true so
	 * that getValidUsersList waits for the first load.
	 */
	private boolean userLoadingStarted = false;

	/**
	 * local instance of the class HelpDeskClient
	 */
	private HelpDeskClient clientInstance;

	/**
	 * Variables that should contain cumulative information for elements
	 */
	private TypespecificIntMap<ResourceModel> resourceData = new TypespecificIntMap<ResourceModel>();
	/**
	 * Typed model maps keyed by id; each is given to its builder in getDataBuilderForTyp and read
	 * directly by the getters, which do not trigger any loading themselves.
	 */
	private TypespecificIntMap<PriorityModel> priorityData = new TypespecificIntMap<PriorityModel>();
	private TypespecificIntMap<ClassificationModel> classifications = new TypespecificIntMap<ClassificationModel>();
	private TypespecificIntMap<StatusModel> statusData = new TypespecificIntMap<StatusModel>();
	private TypespecificIntMap<ActionModel> actionData = new TypespecificIntMap<ActionModel>();
	private TypespecificIntMap<ItilModel> itilData = new TypespecificIntMap<ItilModel>();
	/**
	 * Filled by UserDataBuilder in loadUsersData and changed through addUser and removeUser; users
	 * have no entry in cachedHandlers.
	 */
	private TypespecificIntMap<UserModel> users = new TypespecificIntMap<UserModel>();
	/**
	 * Customer and user group data are held by provider objects rather than plain maps, and are
	 * handed to their builders in the same way.
	 */
	private CustomerDataProvider customerData = new CustomerDataProvider();
	private UsergroupDataProvider usergroupData = new UsergroupDataProvider();

	/**
	 * Set through setResourceMemberships and otherwise only returned by the getter.
	 */
	private ResourceMembershipHandler resourceMemberships;

	/**
	 * Orders action rows first by the absolute value of their first object, with ties broken
	 * lexically; for example, values -3 and 2 give a=3 and b=2, so the result is 1 and the second
	 * row comes first. Anything other than two DataObjects throws IllegalStateException.
	 */
	public static final Comparator<Object> ACTION_COMPARATOR = new Comparator<Object>() {
		@Override
		public int compare(Object o1, Object o2) {
			if (o1 instanceof DataObject && o2 instanceof DataObject) {
				int a = UtilFunctions.getAbsolutInt(((DataObject) o1).getObjects()[0]);
				int b = UtilFunctions.getAbsolutInt(((DataObject) o2).getObjects()[0]);

				if (a != b)
					return a - b;

				return HelpDeskClient.LEXICAL_COMPARATOR.compare(o1, o2);
			}
			throw new IllegalStateException("Can not Compare this Objects");
		}
	};

	/**
	 * Sorts model objects by name with the client's collator; getActionsList and getAllResources
	 * use it.
	 */
	public static final Comparator<ModelObject> DISPLAY_NAME_COMPARATOR = new Comparator<ModelObject>() {
		@Override
		public int compare(ModelObject o1, ModelObject o2) {
			return HelpDeskClient.getCollator().compare(o1.getName(), o2.getName());
		}
	};

	/**
	 * Entries on Table elements which are already downloaded by the application
	 */
	private DataHandler[] cachedHandlers;

	/**
	 * One validator array per type code, built by initValidators. addValidator swaps in a new,
	 * longer array, and a handler receives the array current at its creation, so a validator added
	 * later reaches only handlers created after it.
	 */
	private ArrayList<ModelObjectValidator[]> validators;

	/**
	 * Result of the latest changes() call per type; allocated together with cachedHandlers, so
	 * dataChanged(int) and checkForChanges require that at least one handler has been created.
	 */
	private boolean[] dataChanged;

	private LanguageDataProvider languageData = new LanguageDataProvider();

	/**
	 * Nothing is loaded here; each table is loaded on its first getData or initDataHandler call.
	 */
	public CachedDataDisposer(HelpDeskClient clientInstance) {
		this.clientInstance = clientInstance;
	}

	/**
	 * Hands the new client to every handler that already exists, so their later loads use it.
	 */
	public void replaceInstance(HelpDeskClient clientInstance) {
		this.clientInstance = clientInstance;
		if (cachedHandlers != null) {
			for (int i = 0; i < cachedHandlers.length; i++) {
				if (cachedHandlers[i] != null)
					cachedHandlers[i].setMainClass(clientInstance);
			}
		}
	}

	/**
	 * Returns the Entries for a Columntype The could could be a Image, Type or
	 * simply a String
	 * 
	 * @param typ of a data
	 * @return the wished Data Representation
	 */
	@Deprecated
	public DataHandler getData( int typ, boolean isThread ) {
		// Codes outside the range of QUERY_NAMES yield null rather than an exception.
		if (typ < 0 || typ >= QUERY_NAMES.length)
			return null;

		// An existing but invalid handler is reloaded: through the client's startThread when
		// isThread is false, otherwise directly on the calling thread.
		if( cachedHandlers != null && cachedHandlers[typ] != null ) {
			if( cachedHandlers[typ].isInvalid() ) {
				if( !isThread ) {
					clientInstance.startThread( cachedHandlers[typ] );
				} else {
					cachedHandlers[typ].load();
				}
			}

		} else {
			// May also allocate the handler arrays and validators on the very first call.
			initDataHandler( typ, isThread );
		}

		// Rows are post-processed only while the handler reports isUnUsed, and only for the types
		// listed below.
		if (cachedHandlers[typ].isUnUsed()) {
			switch (typ) {
			case STATUS:
			case PRIORITAET:
			case KLASSIFIZIERUNG:
			case ITIL:
			case GERAETETYPEN:
				int[] daoKeys = cachedHandlers[typ].getAllKeys();
				for (int i = 0; i < daoKeys.length; i++) {
					DataObject dao = cachedHandlers[typ].getDao(daoKeys[i]);
					// The first object holds an image name; an empty name gets the blank 16x16
					// icon, so every row ends up with an icon.
					String imageName = dao.getObjects()[0].toString();
					if (imageName.length() > 0) {
						dao.setIcon(clientInstance.getImage(imageName));
					} else {
						dao.setIcon(ResourceCache.getResourceImage("leer16x16.gif"));
					}
					// For priorities, objects 1 and 2 are numbers that are capped at
					// MAX_TIME_RANGE.
					if (typ == PRIORITAET) {
						Number test = ((Number) dao.getObjects()[1]);
						if (test != null && test.doubleValue() > MAX_TIME_RANGE)
							dao.getObjects()[1] = MAX_TIME_RANGE;
						test = ((Number) dao.getObjects()[2]);
						if (test != null && test.doubleValue() > MAX_TIME_RANGE)
							dao.getObjects()[2] = MAX_TIME_RANGE;
					}
				}
				break;
			case IMAP:
				// An account whose fourth object equals Integer 1 is marked invalid; calling
				// equals on the constant also copes with a null object, which simply does not
				// match.
				Integer eins = 1;
				int[] numbers = cachedHandlers[typ].getAllKeys();
				for (int i = 0; i < numbers.length; i++) {
					DataObject accountDao = cachedHandlers[typ].getDao(numbers[i]);
					if (eins.equals(accountDao.getObjects()[3]))
						accountDao.setValid(false);
				}
				break;
			}
		}

		return cachedHandlers[typ];
	}

	public void initDataHandler( int typ, boolean isThread ) {
		// The first call sizes both arrays by QUERY_NAMES and builds the validators;
		// initValidators can rethrow an IllegalStateException for a failed login.
		if (cachedHandlers == null) {
			dataChanged = new boolean[QUERY_NAMES.length];
			cachedHandlers = new DataHandler[QUERY_NAMES.length];
			initValidators();
		}

		if (cachedHandlers[typ] == null) {

			// Before the action handler is created, the status handler is made to exist, created
			// with isThread true so it loads on this thread, and getDao(100) is called on it;
			// ActionDataBuilder also receives statusData.
			if (typ == AKTIONEN) {
				if (cachedHandlers[STATUS] == null)
					initDataHandler(STATUS, true);
				cachedHandlers[STATUS].getDao(100);
			}

			AbstractDataBuilder builder = getDataBuilderForTyp(typ);
			// The handler gets its type's columns, deletion flag and builder.
			cachedHandlers[typ] = new DataHandler(COL_NAMES[typ], DELETED_COLS[typ], builder);
			if (typ == AKTIONEN)
				cachedHandlers[typ].setComparator(ACTION_COMPARATOR);
			cachedHandlers[typ].setMainClass(clientInstance);
			// Status and priority rows are sorted by key, user groups need a zero value, resources
			// get icons only when membership data are available, and locations get open and closed
			// folder icons.
			switch (typ) {
			case STATUS:
			case PRIORITAET:
				cachedHandlers[typ].setKeySorting(true);
				break;
			case BENUTZERGRUPPE:
				cachedHandlers[typ].setNeedsZeroValue(true);
				break;
			case RESOURCE:
				if (clientInstance.areResourceMemberDataAvailable()) {
					cachedHandlers[typ].setIcons(ResourceCache.getResourceImage("resources_16.gif"),
							ResourceCache.getResourceImage("resources_16.gif"));
				}
				break;
			case ORT:
				cachedHandlers[typ].setIcons(ResourceCache.getResourceImage("folder_open_16.gif"),
						ResourceCache.getResourceImage("folder_closed_16.gif"));
			}
			// The validators exist at this point because they are built in the first block, before
			// any handler.
			cachedHandlers[typ].setObjectValidator(validators.get(typ));

			// The same choice of thread as in getData: the client's startThread when isThread is
			// false, otherwise loaded on this thread.
			if (!isThread) {
				clientInstance.startThread(cachedHandlers[typ]);
			} else {
				cachedHandlers[typ].load();
			}
		}
	}

	/**
	 * Requires that cachedHandlers has been allocated by an earlier getData or initDataHandler
	 * call.
	 */
	public boolean dataAccessible(int typ) {
		return cachedHandlers[typ] != null && !cachedHandlers[typ].isInvalid();
	}

	/**
	 * Parses a decimal string into bit flags, each bit marking one handler; for example, "5" is
	 * 0x1 plus 0x4 and marks status and actions, and the actions bit also notifies the main tab
	 * panel. A non-numeric text throws NumberFormatException, and the handler of every flagged
	 * type must already exist.
	 */
	public void setInternChanges(String flagsText) {
		int flags = Integer.parseInt(flagsText);
		if ((flags & 0x1) != 0)
			cachedHandlers[STATUS].markInternChange();
		if ((flags & 0x2) != 0)
			cachedHandlers[ORT].markInternChange();
		if ((flags & 0x4) != 0) {
			cachedHandlers[AKTIONEN].markInternChange();
			clientInstance.getMainTabPanel().actionsChanged();
		}
		if ((flags & 0x8) != 0)
			cachedHandlers[KATEGORIE].markInternChange();
		if ((flags & 0x20) != 0)
			cachedHandlers[PRIORITAET].markInternChange();
		if ((flags & 0x10) != 0)
			cachedHandlers[KLASSIFIZIERUNG].markInternChange();
		if ((flags & 0x40) != 0)
			cachedHandlers[RESOURCE].markInternChange();
		if ((flags & 0x800) != 0)
			cachedHandlers[ITIL].markInternChange();
		if ((flags & 0x400) != 0)
			cachedHandlers[GERAETE_SLA].markInternChange();
		if ((flags & 0x200) != 0)
			cachedHandlers[GERAETE_LIZENZEN].markInternChange();
		if ((flags & 0x100) != 0)
			cachedHandlers[GERAETE_VERKAEFER].markInternChange();
		if ((flags & 0x80) != 0)
			cachedHandlers[GERAETETYPEN].markInternChange();
		if ((flags & 0x1000) != 0)
			cachedHandlers[BENUTZERGRUPPE].markInternChange();
	}

	/**
	 * Changefunction to check if some data for tables which are already loaded has
	 * changed
	 * 
	 * @param props containing the checked value tripel
	 */
	public void checkForChanges(Properties props) {
		// Each type is checked with its own property; an absent property passes null to
		// reloadNeeded. A change to resources also refreshes the resource icons. Types not listed
		// here, such as serial tasks or quick tickets, are never reloaded by this method.
		changes(STATUS, props.getProperty("CHANGED_STATUS"));
		if (changes(RESOURCE, props.getProperty("CHANGED_RESSOURCE"))) {
			clientInstance.setResourceIcons();
		}
		changes(IMAP, props.getProperty("CHANGED_IMAP"));
		changes(PRIORITAET, props.getProperty("CHANGED_PRORITAET"));
		changes(KLASSIFIZIERUNG, props.getProperty("CHANGED_KLASSE"));
		changes(KATEGORIE, props.getProperty("CHANGED_KATEGORIE"));
		changes(ORT, props.getProperty("CHANGED_ORT"));
		changes(AKTIONEN, props.getProperty("CHANGED_AKTION"));
		changes(GERAETE_SLA, props.getProperty("CHANGED_SLA"));
		changes(GERAETETYPEN, props.getProperty("CHANGED_GERAETE_TYPEN"));
		changes(GERAETE_LIZENZEN, props.getProperty("CHANGED_LIZENZEN"));
		changes(GERAETE_VERKAEFER, props.getProperty("CHANGED_VERKAEFER"));
		changes(BENUTZERGRUPPE, props.getProperty("CHANGED_BENUTZERGRUPPE"));
		changes(ITIL, props.getProperty("CHANGED_ITIL"));
	}

	public boolean dataChanged(int typ) {
		return dataChanged[typ];
	}

	/**
	 * Changefunction to check if some data for tables which are already loaded has
	 * changed
	 * 
	 * @param typ  of an Element
	 * @param info is the changeIdentifier for the Row of this typ
	 * @return is a change occurred
	 */
	private boolean changes(int typ, String info) {
		// Only an existing handler whose reloadNeeded accepts the info is reloaded; its row count
		// is taken before the load so that the first event covers the old range and the second the
		// new one. For example, 10 rows before and 12 after give (1, 0, 10) and then (2, 0, 12).
		boolean aChange = (cachedHandlers[typ] != null) && (cachedHandlers[typ].reloadNeeded(info));
		if (aChange) {
			int sizeBefore = cachedHandlers[typ].getValidRowsCount();
			cachedHandlers[typ].load();
			cachedHandlers[typ].fireEvents(1, 0, sizeBefore);
			cachedHandlers[typ].fireEvents(2, 0, cachedHandlers[typ].getValidRowsCount());
		}
		// Overwritten on every check, so the flag only reflects the latest one.
		dataChanged[typ] = aChange;
		return aChange;
	}

	/**
	 * Null validators and codes beyond QUERY_NAMES are ignored; the validator list must already
	 * exist. For example, STATUS starts with its default validator, and adding one yields an array
	 * of two with the default first.
	 */
	public void addValidator(int typ, ModelObjectValidator aValidator) {
		if (typ >= QUERY_NAMES.length || aValidator == null)
			return;
		ModelObjectValidator[] dataValidators = validators.get(typ);
		ModelObjectValidator[] newValidators;
		if (dataValidators.length == 0) {
			newValidators = new ModelObjectValidator[] { aValidator };
		} else {
			newValidators = new ModelObjectValidator[dataValidators.length + 1];
			System.arraycopy(dataValidators, 0, newValidators, 0, dataValidators.length);
			newValidators[dataValidators.length] = aValidator;
		}
		validators.set(typ, newValidators);
	}

	/**
	 * Status and actions get a default validator and every other type an empty array; each plugin
	 * extension then adds an IdValidator with its ids for its type. Exceptions from the plugin
	 * lookup are only logged, except an IllegalStateException whose message starts with "login
	 * failed", which is rethrown to the caller.
	 */
	private void initValidators() throws IllegalStateException {
		validators = new ArrayList<ModelObjectValidator[]>();

		for (int i = 0; i < QUERY_NAMES.length; i++) {
			ModelObjectValidator val = getDefaultValidator(i);
			if (val != null) {
				validators.add(new ModelObjectValidator[] { val });
			} else {
				validators.add(new ModelObjectValidator[0]);
			}
		}

		try {
			PluginManager manager = clientInstance.getPluginManager();
			List<CachedDataFilterByIDExtension> extensions = manager
					.getExtensionsByPoint(CachedDataFilterByIDExtension.class);
			for (CachedDataFilterByIDExtension extension : extensions) {
				int type = extension.getType();
				int[] pluginValues = extension.getValues();
				addValidator(type, new IdValidator(pluginValues));
			}
		} catch (Exception ex) {
			if (ex instanceof IllegalStateException && ex.getMessage().startsWith("login failed"))
				throw (IllegalStateException) ex;
			HelpDeskClient.stacktraceOut(ex, "CachedDataDisposer", clientInstance);
		}

	}

	private ModelObjectValidator getDefaultValidator(int typ) {
		switch (typ) {
		case STATUS:
			return new DefaultStatusValidator();
		case AKTIONEN:
			return new DefaultActionsValidator();
		default:
			return null;
		}
	}

	/**
	 * Each call builds a fresh builder; for types with a dedicated builder it reads the result set
	 * into the same shared model maps the handlers use.
	 */
	public void updateItem(int itemTyp, ResultSet rs) {
		AbstractDataBuilder builder = getDataBuilderForTyp(itemTyp);
		builder.readData(rs, clientInstance);
	}

	/**
	 * Eight types get dedicated builders bound to the typed maps; every call creates a new builder
	 * object.
	 */
	AbstractDataBuilder getDataBuilderForTyp(int typ) {
		switch (typ) {

		case STATUS:
			return new StatusDataBuilder(statusData, clientInstance.getCommandHandler(), clientInstance);

		case RESOURCE:
			return new ResourceDataBuilder(resourceData, clientInstance.getCommandHandler(), clientInstance);

		case PRIORITAET:
			return new PriorityDataBuilder(priorityData, clientInstance.getCommandHandler(), clientInstance);

		case KLASSIFIZIERUNG:
			return new ClassificationDataBuilder(classifications, clientInstance.getCommandHandler(), clientInstance);

		case ORT:
			return new CustomerDataBuilder(customerData, clientInstance.getCommandHandler(), clientInstance);

		case BENUTZERGRUPPE:
			return new UsergroupDataBuilder(usergroupData, clientInstance.getCommandHandler(), clientInstance);

		case ITIL:
			return new ItilDataBuilder(itilData, clientInstance.getCommandHandler(), clientInstance);

		case AKTIONEN:
			return new ActionDataBuilder(actionData, statusData, clientInstance.getCommandHandler(), clientInstance);

		default:
			// the image accounts and the quick tickets are Java commands of the server (see StatementProvider)
			return new DbDataBuilder(COL_NAMES[typ], QUERY_NAMES[typ], DELETED_COLS[typ], typ == IMAP || typ == QUICKYS,
					clientInstance.getCommandHandler(), clientInstance);
		}
	}

	/**
	 * Sorts the current content of actionData by name and copies it into a new list; no loading is
	 * triggered, so the list holds only actions that are already cached.
	 */
	public ArrayList<ActionModel> getActionsList() {
		List<ActionModel> list = actionData.getValueList();
		Collections.sort(list, DISPLAY_NAME_COMPARATOR);
		ArrayList<ActionModel> output = new ArrayList<ActionModel>(list.size());
		for (int i = 0; i < list.size(); i++) {
			output.add(list.get(i));
		}
		return output;
	}

	/**
	 * Method which collects allknown Actions from the Database Table Actions and
	 * makes them available to other programs
	 * 
	 * @return a sorted list of known Actions
	 */
	public List<ActionModel> getAllActions() {
		return getActionsList();
	}

	/**
	 * method which should return an Action with a specified Key
	 * 
	 * @param actionId KEY of the wished Action
	 * @return the Action
	 */
	public ActionModel getAction(int actionId) {
		// Makes sure the action handler exists and is loaded on this thread, then reads the model
		// from actionData; the DataObject returned by getDao is not used.
		getData(AKTIONEN, true).getDao(actionId);
		return actionData.get(actionId);
	}

	/**
	 * Collects allknown Resources form the Database Table Resources and makes them
	 * available to the client
	 * 
	 * @return a sorted list of the not deleted Resources
	 */
	public List<Resource> getAllResources() {
		// Sorting happens before filtering, so the deleted resources are dropped from an already
		// sorted list.
		List<ResourceModel> allResouces = resourceData.getValueList();
		Collections.sort(allResouces, DISPLAY_NAME_COMPARATOR);
		ArrayList<Resource> output = new ArrayList<Resource>(allResouces.size());
		for (Resource res : allResouces) {
			if (!res.isDeleted()) {
				output.add(res);
			}
		}
		return output;
	}
	
	public Resource getResource(int resourceId) {
		return resourceData.get(resourceId);
	}
	
	public Priority getPriority(int priorityId) {
		return priorityData.get(priorityId);
	}

	public Classification getClassification(int classificationId) {
		return classifications.get(classificationId);
	}

	public ItilModel getItilTyp(int itilID) {
		return itilData.get(itilID);
	}

	public StatusModel getStatus(int status) {
		return statusData.get(status);
	}

	/**
	 * The category from the cached categories (tblBetreff): its full path is built from the parents
	 * (column ParentID).
	 * @param categoryID the id of the category
	 * @return the category, null if it is not cached
	 */
	public CategoryModel getCategory(int categoryID) {
		// Uses getData with isThread false. The path is built by following the parent id in object
		// 0 and putting each parent's name with a backslash in front; for example, "Printer" with
		// parent "Hardware", whose parent id is 0, gives "Hardware\Printer".
		DataHandler categories = getData(KATEGORIE, false);
		DataObject dao = categories.getDao(categoryID);
		if (dao == null) {
			return null;
		}
		String name = dao.getDisplayString();
		StringBuilder path = new StringBuilder(name);
		java.util.Set<Integer> visited = new java.util.HashSet<>();
		visited.add(categoryID);
		DataObject current = dao;
		while (current.getObjects() != null && current.getObjects()[0] instanceof Number) {
			int parentID = ((Number) current.getObjects()[0]).intValue();
			// The walk stops at a parent id of 0 or less, at an id already seen, which guards
			// against cycles, or at a parent that is not cached.
			if (parentID <= 0 || !visited.add(parentID) || (current = categories.getDao(parentID)) == null) {
				break;
			}
			path.insert(0, current.getDisplayString() + '\\');
		}
		return new CategoryModel(categoryID, name, path.toString());
	}

	@Override
	public UserModel getUser(int userID) {
		return users.get(userID);
	}

	public void removeUser(int userID) {
		users.remove(userID);
	}

	/**
	 * Keyed by getUsrId, so an existing user with the same id is replaced.
	 */
	public void addUser(UserModel user) {
		users.put(user.getUsrId(), user);
	}

	/**
	 * Starts the load if needed, then blocks, polling every 200 ms until usersLoading turns false,
	 * whether the load ran inline or on another thread.
	 */
	public Vector<UserModel> getValidUsersList() {
		if (!userLoadingStarted) {
			loadUsersData();
		}
		while (usersLoading) {
			try {
				Thread.sleep(200);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if (!userLoadingStarted) {
		}
		// Users flagged as deleted are left out of the result.
		List<UserModel> list = users.getValueList();
		Vector<UserModel> valid = new Vector<UserModel>();
		for (UserModel user : list) {
			if (!user.isDeleted()) {
				valid.add(user);
			}
		}
		return valid;
	}

	/**
	 * Synchronized, so only one caller can set userLoadingStarted. On the event dispatch thread
	 * the load is handed to the client's startThread; on any other thread it runs inline. Both the
	 * success path and the failure path clear usersLoading, so waiting callers always leave their
	 * loop.
	 */
	public synchronized void loadUsersData() {
		if (userLoadingStarted) {
			return;
		}
		userLoadingStarted = true;
		usersLoading = true;
		Runnable run = new Runnable() {
			@Override
			public void run() {
				try {
					new UserDataBuilder(users, clientInstance.getCommandHandler(), clientInstance,
							CachedDataDisposer.this).getData();
					usersLoading = false;
				} catch (Throwable ex) {
					userLoadingStarted = false;
					usersLoading = false;
					HelpDeskClient.stacktraceOut(ex, "CacheUserData", clientInstance);
				}
			}
		};
		try {
			if (EventQueue.isDispatchThread()) {
				clientInstance.startThread(run);
			} else {
				run.run();
			}
		} catch (Exception ex) {
			HelpDeskClient.stacktraceOut(ex, "CacheUserData", clientInstance);
		}
	}

	public UsergroupModel getUsergroup(int groupId) {
		return usergroupData.getUsergroup(groupId);
	}

	public Customer getCustomer(int customerId) {
		return customerData.getCustomer(customerId);
	}

	/**
	 * Copies the tree recursively, replacing each node's DataObject with the ResourceModel cached
	 * under its key; the root is called with a null parent and its copy is returned.
	 */
	private DefaultMutableTreeNode getResourcesObjectNodes(DefaultMutableTreeNode copyNode,
			DefaultMutableTreeNode parentNode) {
		DataObject dao = (DataObject) copyNode.getUserObject();
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(resourceData.get(dao.getKeyValue()));
		if (parentNode != null)
			parentNode.add(node);
		for (int i = 0; i < copyNode.getChildCount(); i++) {
			getResourcesObjectNodes((DefaultMutableTreeNode) copyNode.getChildAt(i), node);
		}
		return node;
	}

	@Override
	public DefaultMutableTreeNode getResourcesNodes() {
		return getResourcesObjectNodes(clientInstance.getResourceRootNode(), null);
	}

	public Vector<DataObject> getLanguageData(Component callerLockComponent) {
		return languageData.getLanguageChoice(clientInstance, callerLockComponent);
	}

	/**
	 * Requires an existing resource handler; it is blocked before the memberships are completed
	 * against resourceData for the session owner.
	 */
	public void setResourceMemberships(ResourceMembershipHandler resourceMemberships) {
		this.resourceMemberships = resourceMemberships;
		cachedHandlers[RESOURCE].block();
		resourceMemberships.completeMembershipSetting(resourceData, clientInstance.getSessionOwner());
	}

	public ResourceMembershipHandler getResourceMemberships() {
		return resourceMemberships;
	}

	public Comparator<String> getStringComparator() {
		return HelpDeskClient.LEXICAL_STRING_COMPARATOR;
	}

	/**
	 * Places non-internal actions before internal ones and sorts by name within each group; for
	 * example, an internal first id against a non-internal second returns 1. Both ids must be
	 * present in actionData.
	 */
	public Comparator<Integer> getActionComparator() {
		return new Comparator<Integer>() {
			@Override
			public int compare(Integer id1, Integer id2) {
				ActionModel action1 = actionData.get(id1);
				ActionModel action2 = actionData.get(id2);
				if (action1.isIntern() != action2.isIntern())
					return action1.isIntern() ? 1 : -1;
				return HelpDeskClient.LEXICAL_STRING_COMPARATOR.compare(action1.getName(), action2.getName());
			}
		};
	}
}
