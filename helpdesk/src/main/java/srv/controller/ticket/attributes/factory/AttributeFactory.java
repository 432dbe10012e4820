package srv.controller.ticket.attributes.factory;

import java.sql.ResultSet;
import java.sql.SQLException;

import srv.controller.ticket.Auftrag;
import srv.controller.ticket.attributes.AuftragsAttribut;

/**
 *
 * Factory to generate AuftragsAttribute instances from ResultSets.
 *
 * @param <T>
 *            the type of the instance
 */
public abstract class AttributeFactory<T extends AuftragsAttribut> {

	/**
	 * Create the {@link AuftragsAttribut} instance and fill it with values from the passed ResultSet.
	 *
	 * @param recent
	 *            if not null it is filled with the new values and returned
	 * @param rs
	 *            ResultSet with the values
	 * @return the {@link AuftragsAttribut} instance
	 * @throws SQLException
	 */
	public abstract T createAttributeFromResult( T recent, ResultSet rs, boolean keyValueOnly ) throws SQLException;

	/**
	 * Gets the SQL with which can be queried the ResultSet for the createAttributeFromResult(ResultSet).
	 *
	 * @return SQL
	 */
	public abstract String getQuery();

	/**
	 * Get the {@link Auftrag.Field} value that describes this factoryID with this query.
	 *
	 * @return {@link Auftrag.Field}
	 */
	public abstract Auftrag.Field getFactoryField();

	/**
	 * Get the key column value from the ResultSet.
	 *
	 * @param rs
	 *            ResultSet
	 * @return key value
	 * @throws SQLException
	 *             an sql has occured
	 * @see Auftrag.Field#getKeyColumn()
	 */
	public int getKeyFromResult( ResultSet rs ) throws SQLException {
		// The key column is read as int. With JDBC, SQL NULL reads as 0 here.
		return rs.getInt( getFactoryField().getKeyColumn() );
	}

	/**
	 * Get the name column value from the ResultSet. If {@link Auftrag.Field#isNumeric()} is false then the value from the key
	 * column is returned.
	 *
	 * @param rs
	 *            {@link ResultSet} for the first column value
	 * @return name column value
	 * @throws SQLException
	 *             an sql error has occured
	 */
	public String getNameFromResult( ResultSet rs ) throws SQLException {
		// For non-numeric fields the key column itself holds the text, so it doubles as the name.
		return rs.getString( getFactoryField().isNumeric() ? getFactoryField().getNameColumn() : getFactoryField().getKeyColumn() );
	}

	/**
	 * Create a SQL query with a WHERE clause that you can query for a key ID.
	 *
	 * @return the SQL query
	 */
	public String getIDQuery() {
		// Appends the key filter to getQuery, so that query must be one that a WHERE clause can
		// directly follow. The single placeholder is bound to the key value.
		return getQuery() + " WHERE " + getFactoryField().getKeyColumn() + "=?";
	}

}
