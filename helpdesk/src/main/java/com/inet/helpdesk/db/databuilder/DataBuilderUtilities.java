package com.inet.helpdesk.db.databuilder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Each eval method reads one column and writes it into objects, so model and DataObject get the
 * same value. objects needs a slot at arrayPosition, or an ArrayIndexOutOfBoundsException follows.
 */
public class DataBuilderUtilities {

	/**
	 * Gets the data from the given column of the {@code ResultSet} and returns it.
	 * The data is also stored in the {@code DataObject}'s array at the given
	 * position.
	 *
	 * @param rs            the {@link ResultSet} to use
	 * @param columnName    the name of the column in the {@code ResultSet}'s
	 *                      {@link ResultSetMetaData} to use
	 * @param arrayPosition the {@code int}'s position in the {@code DataObject}
	 *                      's data array
	 * @param objects       a collection of {@link Object}s to be enriched by the data
	 * @return the {@code int} data
	 * @throws SQLException
	 */
	protected static int evalInt(ResultSet rs, String columnName,
								 int arrayPosition, Object[] objects) throws SQLException {
		// getInt yields 0 for SQL NULL, so NULL and 0 cannot be told apart here.
		int value = rs.getInt(columnName);
		objects[arrayPosition] = value;
		return value;
	}

	/**
	 * Gets the data from the given column of the {@code ResultSet} and returns it.
	 * The data is also stored in the {@code DataObject}'s array at the given
	 * position.
	 *
	 * @param rs            the {@link ResultSet} to use
	 * @param columnName    the name of the column in the {@code ResultSet}'s
	 *                      {@link ResultSetMetaData} to use
	 * @param arrayPosition the {@code boolean}'s position in the {@code DataObject}
	 *                      's data array
	 * @param objects       a collection of {@link Object}s to be enriched by the data
	 * @return the {@code boolean} data
	 * @throws SQLException
	 */
	protected static boolean evalbooleanFlag(ResultSet rs, String columnName,
											 int arrayPosition, Object[] objects) throws SQLException {
		// The raw int is stored, not the boolean; any non-zero value counts as true, e.g. 2
		// returns true and stores 2.
		int value = rs.getInt(columnName);
		objects[arrayPosition] = value;
		return value != 0;
	}

	/**
	 * Gets the data from the given column of the {@code ResultSet} and returns it.
	 * The data is also stored in the {@code DataObject}'s array at the given
	 * position.
	 *
	 * @param rs            the {@link ResultSet} to use
	 * @param columnName    the name of the column in the {@code ResultSet}'s
	 *                      {@link ResultSetMetaData} to use
	 * @param arrayPosition the {@code Timestamp}'s position in the {@code DataObject}
	 *                      's data array
	 * @param objects       a collection of {@link Object}s to be enriched by the data
	 * @return the {@code Timestamp} data
	 * @throws SQLException
	 */
	protected static Timestamp evalTimestamp(ResultSet rs, String columnName,
											 int arrayPosition, Object[] objects) throws SQLException {
		// SQL NULL is stored and returned as null.
		Timestamp value = rs.getTimestamp(columnName);
		objects[arrayPosition] = value;
		return value;
	}

	/**
	 * Gets the data from the given column of the {@code ResultSet} and returns it.
	 * The data is also stored in the {@code DataObject}'s array at the given
	 * position.
	 *
	 * @param rs            the {@link ResultSet} to use
	 * @param columnName    the name of the column in the {@code ResultSet}'s
	 *                      {@link ResultSetMetaData} to use
	 * @param arrayPosition the {@code String}'s position in the {@code DataObject}
	 *                      's data array
	 * @param objects       a collection of {@link Object}s to be enriched by the data
	 * @return the {@code String} data
	 * @throws SQLException
	 */
	protected static String evalString(ResultSet rs, String columnName,
									   int arrayPosition, Object[] objects) throws SQLException {
		// SQL NULL becomes "", so this method never writes null into the array.
		String value = getNotNullString(rs.getString(columnName));
		objects[arrayPosition] = value;
		return value;
	}

	/**
	 * Gets the data from the given column of the {@code ResultSet} and returns it.
	 * The data is also stored in the {@code DataObject}'s array at the given
	 * position.
	 *
	 * @param rs            the {@link ResultSet} to use
	 * @param columnName    the name of the column in the {@code ResultSet}'s
	 *                      {@link ResultSetMetaData} to use
	 * @param arrayPosition the {@code Number}'s position in the {@code DataObject}
	 *                      's data array
	 * @param objects       a collection of {@link Object}s to be enriched by the data
	 * @return the {@code Number} data
	 * @throws SQLException
	 */
	protected static Number evalNumber(ResultSet rs, String columnName,
									   int arrayPosition, Object[] objects) throws SQLException {
		// NULL stays null; a column whose value is not a Number throws a ClassCastException.
		Number value = (Number) rs.getObject(columnName);
		objects[arrayPosition] = value;
		return value;
	}

	/**
	 * Returns an empty {@code String} if the {@code String} to be tested is
	 * {@code null} or the {@code String} itself.
	 */
	protected static String getNotNullString(String in) {
		if (in == null) {
			return "";
		}
		return in;
	}

}
