package srv;

import com.inet.authentication.base.LoginManager;
import com.inet.helpdesk.core.HDLogger;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Base64;

/**
 * MultiResultSet returns an access answer and a registration answer, and
 * registers new users with the command 'regnew'.
 */
public class MultiResultSet extends AbstractResultSet {
	private String[] columnNames;
	private int[] columnDataTypes;
	private String fieldName;
	private String fieldValue;
	/**
	 * answerOne is always "access". answerTwo stays empty until a regnew runs, then becomes
	 * "EXISTING" or "YES".
	 */
	private String answerOne = "access";
	private String answerTwo = "";
	/**
	 * The position in NAMES is the index into values. executeCommand reads pwd at 0 and Username
	 * at 1, so reordering breaks registration.
	 */
	static final String[] NAMES = { "pwd", "Username", "Nachname", "Vorname", "Email", "Telefon", "Frei1", "Frei2",
			"Frei3", "Frei4", "Frei6" };

	private String[] values;
	private Connection con;

	/**
	 * Creates a MultiResultSet
	 * 
	 * @param con
	 */
	public MultiResultSet(Connection con) {
		this.con = con;
		values = new String[NAMES.length];
	}

	/**
	 * Gets answer depending on index
	 * 
	 * @param columnIndex
	 *            index to position (1, 2)
	 * @return Object
	 *            object String answer
	 */
	@Override
	public Object getObject(int columnIndex) throws SQLException {
		if (columnIndex == 1) {
			return answerOne;
		} else if (columnIndex == 2) {
			return answerTwo;
		}
		return null;
	}

	/**
	 * Sets String answer from parameter into parametercount
	 */
	@Override
	public void updateString(int columnIndex, String x) throws SQLException {
		// Column 1 carries a field name and column 2 its value. updateRow consumes the pair.
		if (columnIndex == 1) {
			fieldName = x;
		} else if (columnIndex == 2) {
			fieldValue = x;
		}
	}

	/**
	 * Stores the value for the named field, or executes the command if the name is 'cmd'
	 */
	@Override
	public void updateRow() throws SQLException {
		// Names not in NAMES are ignored without error. The name "cmd" runs the value as a command
		// instead of storing it.
		if (!"cmd".equals(fieldName)) {
			for (int i = 0; i < NAMES.length; i++) {
				if (NAMES[i].equals(fieldName)) {
					values[i] = fieldValue;
					return;
				}
			}
			return;
		}
		executeCommand(fieldValue);
	}

	/**
	 * Executes command 'regnew' to register new users
	 * 
	 * @param cmd
	 *            command which will be executed
	 */
	private void executeCommand(String cmd) throws SQLException {
		// Any command other than regnew does nothing.
		if ("regnew".equals(cmd)) {
			if (!LoginManager.isUserCanRegister()) {
				throw new SQLException("New Users are not allowed!");
			}
			Base64.Decoder decoder = Base64.getDecoder();
			// Username must be set before regnew and must hold Base64 of UTF-8 text.
			String username = new String(decoder.decode(values[1]), StandardCharsets.UTF_8);

			UserManager userManager = UserManager.getInstance();
			// If an active account with this name exists, answerTwo becomes "EXISTING" and no
			// account is created.
			UserAccount account = userManager.findActiveUserAccount("product", username);
			if(account != null) {
				answerTwo = "EXISTING";
				HDLogger.debug("Unsuccessful register for username: " + username);
			} else {
				final String token = values[0];
				LoginSettings loginSettings = new LoginSettings("product", username, token);
				try {
					account = userManager.createUserAccount(UserAccountType.Standard, new MutableUserData(), loginSettings);
					answerTwo = "YES";
				} catch (IllegalArgumentException ex) {
					// Rejected account data is reported to the caller as an SQLException.
					throw new SQLException(ex);
				}
			}
		}
	}

	/**
	 * Always returns true
	 * 
	 * @return boolean always true
	 */
	@Override
	public boolean next() throws SQLException {
		// next and previous always report a row, so a caller's read loop must stop by itself.
		return true;
	}

	/**
	 * Always returns true
	 * 
	 * @return boolean always true
	 */
	@Override
	public boolean previous() throws SQLException {
		return true;
	}

	/**
	 * Clears answer object
	 */
	@Override
	public void close() throws SQLException {
		// values is nulled here, so updateRow with a known name fails after close.
		columnDataTypes = null;
		values = null;
		columnNames = null;
	}

	/**
	 * Sets all columns in String array
	 * 
	 * @param columns
	 *            columns the column made up of String array
	 */
	public void setColumns(String[] columns) {
		columnNames = columns;
	}

	/**
	 * Sets column data types in integer array
	 * 
	 * @param columnDataTypes
	 *            data types which identify column
	 */
	public void setColumnTypes(int[] columnDataTypes) {
		this.columnDataTypes = columnDataTypes;
	}

	/**
	 * Gets Metadata for the columns
	 * 
	 * @return ResultSet meta data
	 */
	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		return new MyResultSetMetaData(columnDataTypes, columnNames);
	}

}
