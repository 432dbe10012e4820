/*
 * Builds or refreshes Status attributes from rows of the "StatusAll" command query. The key is
 * read for every row but used only when creating a new instance. Full loads add the image name and
 * validity, and a geloescht value of 0 means valid.
 */
package srv.controller.ticket.attributes.factory;

import java.sql.ResultSet;
import java.sql.SQLException;

import srv.ServerUtilities;
import srv.controller.ticket.Auftrag;
import srv.controller.ticket.attributes.Status;

/**
 *
 * {@link AttributeFactory} for {@link Status} instances.
 */
public class StatusFactory extends AttributeFactory<Status> {

	private static final Auftrag.Field REF_FIELD = Auftrag.Field.STATUS;

	@Override
	public Status createAttributeFromResult( Status recent, ResultSet rs, boolean keyValueOnly ) throws SQLException {
		int key = getKeyFromResult( rs );
		String name = rs.getString( REF_FIELD.getNameColumn() );
		if( recent == null ) {
			recent = new Status( key, name );
		} else {
			recent.setDisplayNameIfDifferent( name );
		}
		// Key-value-only loads keep the previously loaded image and validity of an existing
		// instance.
		if( !keyValueOnly ) {
			recent.setImageName( rs.getString( "StaImage" ) );
			recent.setValidState( rs.getInt( "geloescht" ) == 0 );
		}
		return recent;
	}

	@Override
	public String getQuery() {
		return (String)ServerUtilities.getJJServer().getCommand( "StatusAll" );
	}

	@Override
	public Auftrag.Field getFactoryField() {
		return REF_FIELD;
	}

}
