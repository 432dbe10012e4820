/*
 * Turns a free-selection value, read from a column chosen at construction, into a UserDefined
 * attribute. There is no fixed query. A null value becomes an empty name. Each call returns a new
 * instance, ignoring recent and keyValueOnly.
 */
package srv.controller.ticket.attributes.factory;

import java.sql.ResultSet;
import java.sql.SQLException;

import srv.controller.ticket.Auftrag;
import srv.controller.ticket.attributes.UserDefined;

/**
 *
 * {@link AttributeFactory} for {@link UserDefined} instances.
 */
public class UserDefinedFactory extends AttributeFactory<UserDefined> {

	private static final Auftrag.Field REF_FIELD = Auftrag.Field.FREI;
	private String dbFeldKurz;

	public UserDefinedFactory( String dbFeldKurz ) {
		this.dbFeldKurz = dbFeldKurz;
	}

	@Override
	public UserDefined createAttributeFromResult( UserDefined recent, ResultSet rs, boolean keyValueOnly ) throws SQLException {
		String name = getNameFromResult( rs );
		if( name == null ) {
			name = "";
		}
		// The key is the name's hashCode, so equal texts map to the same key and different texts
		// can collide.
		return new UserDefined( name.hashCode(), name );
	}

	@Override
	public String getNameFromResult( ResultSet rs ) throws SQLException {
		return rs.getString( dbFeldKurz );
	}

	@Override
	public String getQuery() {
		return null; // Dynamisch
	}

	@Override
	public Auftrag.Field getFactoryField() {
		return REF_FIELD;
	}
}
