/*
 * Builds or refreshes Usergroup attributes from rows of the "AlleBenutzerGruppen" command query.
 * Full loads add validity, SLA priority id and the default authorisation resource id.
 */
package srv.controller.ticket.attributes.factory;

import java.sql.ResultSet;
import java.sql.SQLException;

import srv.ServerUtilities;
import srv.controller.ticket.Auftrag;
import srv.controller.ticket.attributes.Usergroup;

/**
 *
 * {@link AttributeFactory} for {@link Usergroup} instances.
 */
public class UserGroupFactory extends AttributeFactory<Usergroup> {

	private static final Auftrag.Field REF_FIELD = Auftrag.Field.BENUTZERGRUPPE;

	@Override
	public Usergroup createAttributeFromResult( Usergroup recent, ResultSet rs, boolean keyValueOnly ) throws SQLException {
		int key = getKeyFromResult( rs );
		String name = rs.getString( REF_FIELD.getNameColumn() );
		if( recent == null ) {
			recent = new Usergroup( key, name );
		} else {
			recent.setDisplayNameIfDifferent( name );
		}
		if( !keyValueOnly ) {
			// Group key 0 is always valid whatever its geloescht column holds. Any other group is
			// valid only when geloescht is 0.
			recent.setValidState( key == 0 || (rs.getInt( "geloescht" ) == 0) ); // 0 ist ein Spezialfall
			recent.setSLAID( rs.getInt( "SLA_PriID" ) );
			// Stored as the plain ResID integer. No Resource object is resolved here.
			recent.setDefaultAuthorisationResource( rs.getInt( "ResID" ) ); // id der defaultAuthorisationResource hier als int holen
		}
		return recent;
	}

	@Override
	public String getQuery() {
		return (String)ServerUtilities.getJJServer().getCommand( "AlleBenutzerGruppen" );
	}

	@Override
	public Auftrag.Field getFactoryField() {
		return REF_FIELD;
	}

}
