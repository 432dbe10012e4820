package com.inet.helpdesk.db.databuilder;

import com.inet.helpdesk.core.model.Validatable;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.plugininterfaces.ModelObjectValidator;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.util.CommandHandler;

import inet.HelpDeskClient;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * This class knows how to construct the {@link DataObject}s usable in the
 * {@link ModelDataProvider}. Different instances of classes inheriting this
 * class are necessary to construct different {@link DataObject}s. Common to all
 * of them is that they get to a {@link ResultSet} and extract the data from it.
 * Additionally it has a map for the current data to facilitate the update of
 * the data instead of recreating it.
 */
public abstract class AbstractDataBuilder implements DataBuilder {
	/** Column flagging deleted objects */
	protected static final String FLAGGED_DELETED = "geloescht";
	/** Primary key column of users */
	protected static final String USER_PK = "UsrID";
	/** Primary key column of resources */
	protected static final String RESOURCE_PK = "ResID";
	/** Key column of customers */
	protected static final String CUSTOMER_KEY = "GebID";
	/** Primary key column of user groups */
	protected static final String USERGROUP_PK = "BgrID";
	/** Column of the SLA priority */
	protected static final String SLA_SETTINGS = "SLA_PriID";
	/** Common String for Emails */
	protected static final String EMAIL = "Email";

	/**
	 * Optional; when null or empty, checkAccessible leaves every object untouched.
	 */
	private ModelObjectValidator[] validators;

	private final String queryName;

	private final CommandHandler commandHandler;

	private final boolean isJavaCommand;

	private final HelpDeskClient logger;

	/**
	 * Cache of DataObjects by key, so repeated loads update existing objects instead of recreating
	 * them; when null, every row gets a fresh DataObject that is not kept.
	 */
	private TypespecificIntMap<DataObject> currentData;

	public AbstractDataBuilder(String queryName, boolean isJavaCommand, CommandHandler commandHandler,
							   HelpDeskClient logger) {
		this.queryName = queryName;
		this.isJavaCommand = isJavaCommand;
		this.commandHandler = commandHandler;
		this.logger = logger;
	}

	public void setObjectValidator(ModelObjectValidator[] validators) {
		this.validators = validators;
	}

	/**
	 * Access the {@link Validatable} aspect of the given {@link Validatable} and the other
	 * {@link DataObject}.
	 *
	 * @param toValidate the {@link Validatable} to be validated
	 * @param otherObject the coressponding {@link DataObject}
	 */
	protected void checkAccessible(Validatable toValidate, DataObject otherObject) {
		// Deleted objects are not validated. If any validator accepts the object, its current
		// validity stays. Only rejection by every validator marks both objects invalid. This never
		// sets valid to true, so callers must call it after setting the deleted-based validity, or
		// that step would undo the rejection.
		if (validators != null && validators.length > 0 && !toValidate.isDeleted()) {
			for (int i = 0; i < validators.length; i++) {
				if (validators[i].isAccepted(toValidate)) {
					return;
				}
			}
			toValidate.setValid(false);
			otherObject.setValid(false);
		}
	}

	/**
	 * @return the PSC needed for the objects of this builder
	 */
	public String getQueryName() {
		return queryName;
	}

	/**
	 * This method builds and returns a {@link Vector} of {@link DataObject}s of the specific
	 * type, for example dealing with {@link CustomerModel}s or {@link ResourceModel}s.
	 * <br>
	 * First it loads data from the SQL server using the {@link CommandHandler}, then
	 * it calls {@link #readData(ResultSet)} to construct a {@link DataObject}.
	 * <br>
	 * The calls to {@link #setLoadingState(boolean)} will be done before and after
	 * the queries.
	 *
	 * @return a {@link Vector} of {@link DataObject}s filled with the queries result
	 */
	@Override
	public Vector<DataObject> getData() {
		CommandHandler.StatementWrapper st = null;
		CommandHandler.PreparedStatementWrapper pst = null;
		ResultSet rs = null;
		Vector<DataObject> vec = new Vector<DataObject>();
		try {
			// ItilAll takes one parameter, the user id of the session owner; every other Java
			// command runs without parameters.
			if (isJavaCommand) {
				if (queryName.equals("ItilAll")) {
					pst = commandHandler.getPreparedStatement("HDS",
							queryName, 1, false);
					pst.setInt(1, logger.getSessionOwner().getUsrId());
				} else {
					pst = commandHandler.getPreparedStatement("HDS",
							queryName, 0, false);
				}
				rs = pst.executeQuery();
			} else {
				st = commandHandler.getStatement(
						"HDS", false);
				rs = st.executeQueryCommand(getQueryName());
			}
			// This is set only once the query has run, but the finally block always resets it, so
			// setLoadingState(false) can occur without a preceding true.
			setLoadingState(true);
			while (rs.next()) {
				vec.add(readData(rs));
			}
			// Runs once after all rows are read, so subclasses can relate rows to each other.
			finalDataValidation();
		} catch (Exception ex) {
			System.out.println(queryName);
			HelpDeskClient.stacktraceOut(ex, "DataHandler", logger);
			// Any failure yields null, not a partial or empty Vector; callers must handle null.
			return null;
		} finally {
			setLoadingState(false);
			try {
				rs.close();
			} catch (Exception ex) {
			}
			if (st != null) {
				try {
					st.close();
				} catch (Exception ex) {
				}
			}
			if (pst != null) {
				try {
					pst.close();
				} catch (Exception ex) {
				}
			}
		}
		return vec;
	}

	/**
	 * Set the current data before processing new data.
	 *
	 * @param currentData
	 */
	public void setCurrentData(TypespecificIntMap<DataObject> currentData) {
		this.currentData = currentData;
	}

	/**
	 * A switch to indicate if the {@link DataProvider} is loading data from
	 * the {@link Vector} of {@link DataObject}s or not. This method is called
	 * before and after loading the model objects. It can be used to optimize
	 * the data handling in the {@link DataProvider} if necessary.
	 *
	 * @param state true if data construction starts, false otherwise
	 */
	protected void setLoadingState(boolean state) {
	}

	/**
	 * Retrieve the next {@link DataObject} with the given key from the internal
	 * map or create a new one from scratch.
	 *
	 * @param key the key to be used to get the {@link DataObject}
	 * @param name a name for a new {@link DataObject}
	 * @param oldObjectAccount if we create a new {@link DataObject} we are not able to
	 * 		load all the data for creation, so we just define an array for the
	 * 		necessary number of objects
	 * @return the just read data stored in a new or already known {@link DataObject}
	 */
	protected DataObject getDataObject(int key, String name, int oldObjectAccount) {
		// An existing object is updated in place through changeData, so holders of that reference
		// see the new name.
		DataObject otherObject = currentData != null ? currentData.get(key) : null;
		if (otherObject == null) {
			// oldObjectAccount is the length of the new object's objects array, which subclasses
			// fill by position.
			otherObject = new DataObject(key, name, oldObjectAccount);
			if (currentData != null) {
				currentData.put(key, otherObject);
			}
		} else {
			otherObject.changeData(name);
		}
		return otherObject;
	}

	/**
	 * This method is called for each row of the query to read the object data from the
	 * {@link ResultSet} and process it to model a {@link DataObject}.
	 *
	 * @param rs the {@link ResultSet} to be used
	 * @return a {@link DataObject} filled with the {@link ResultSet} 's data
	 * @throws SQLException
	 */
	protected abstract DataObject readData(ResultSet rs) throws SQLException;

	/**
	 * Reads the object data from the {@link ResultSet} and processes it to a model object
	 * which will be already in the {@link ModelDataProvider}.
	 *
	 * @param rs the {@link ResultSet} to be used
	 */
	public abstract void readData(ResultSet rs, HelpDeskClient logger);

	/**
	 * If necessary, do some major data manipulation after the process was finished.
	 */
	protected abstract void finalDataValidation();
}
