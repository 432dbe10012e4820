/*
 * Builds or refreshes Classification attributes from rows of the "KlassenAll" command query. The
 * key is read only when a new instance is created. An existing instance only gets its display name
 * replaced if it differs. The image name is loaded only on full loads.
 */
package srv.controller.ticket.attributes.factory;

import java.sql.ResultSet;
import java.sql.SQLException;

import srv.ServerUtilities;
import srv.controller.ticket.Auftrag;
import srv.controller.ticket.attributes.Classification;

/**
 *
 * {@link AttributeFactory} for {@link Classification} instances.
 */
public class ClassificationFactory extends AttributeFactory<Classification> {

	private static final Auftrag.Field REF_FIELD = Auftrag.Field.KLASSIFIZIERUNG;

	@Override
	public Classification createAttributeFromResult( Classification recent, ResultSet rs, boolean keyValueOnly ) throws SQLException {
		String name = rs.getString( REF_FIELD.getNameColumn() );
		if( recent == null ) {
			int key = getKeyFromResult( rs );
			recent = new Classification( key, name );
		} else {
			recent.setDisplayNameIfDifferent( name );
		}
		// Key-value-only loads leave any previously set image name untouched.
		if( !keyValueOnly ) {
			recent.setImageName( rs.getString( "KlaImage" ) );
		}
		return recent;
	}

	@Override
	public String getQuery() {
		return (String)ServerUtilities.getJJServer().getCommand( "KlassenAll" );
	}

	@Override
	public Auftrag.Field getFactoryField() {
		return REF_FIELD;
	}

}
