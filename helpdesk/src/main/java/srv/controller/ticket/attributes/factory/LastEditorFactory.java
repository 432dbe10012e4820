/*
 * Turns a last-editor name, read from a column chosen at construction, into a LastEditor
 * attribute. There is no fixed query. Each call builds a new instance, regardless of recent or
 * keyValueOnly.
 */
package srv.controller.ticket.attributes.factory;

import java.sql.ResultSet;
import java.sql.SQLException;

import srv.controller.ticket.Auftrag;
import srv.controller.ticket.attributes.LastEditor;

/**
 *
 * {@link AttributeFactory} for {@link LastEditor} instances.
 */
public class LastEditorFactory extends AttributeFactory<LastEditor> {

	private static final Auftrag.Field REF_FIELD = Auftrag.Field.LASTEDITOR;
	private String dbFeldKurz;

	public LastEditorFactory( String dbFeldKurz ) {
		this.dbFeldKurz = dbFeldKurz;
	}

	@Override
	public LastEditor createAttributeFromResult( LastEditor recent, ResultSet rs, boolean keyValueOnly ) throws SQLException {
		String name = getNameFromResult( rs );
		if( name == null ) {
			name = "";
		}
		// The key is the name's hashCode, so equal names share a key, and different names can
		// collide on the same key.
		return new LastEditor( name.hashCode(), name );
	}

	/**
	 * Reads the column given to the constructor instead of the field's configured key or name
	 * column.
	 */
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
