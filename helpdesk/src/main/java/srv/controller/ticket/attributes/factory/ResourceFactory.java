/*
 * Builds or refreshes Resource attributes from rows of the "RessourcenAll" command query. Full
 * loads also copy validity, parent resource, escalation id, email, hourly rate and the Msg value.
 */
package srv.controller.ticket.attributes.factory;

import java.sql.ResultSet;
import java.sql.SQLException;

import srv.ServerUtilities;
import srv.controller.ticket.Auftrag;
import srv.controller.ticket.attributes.Resource;

/**
 *
 * {@link AttributeFactory} for {@link Resource} instances.
 */
public class ResourceFactory extends AttributeFactory<Resource> {

	private static final Auftrag.Field REF_FIELD = Auftrag.Field.RESOURCE;

	@Override
	public Resource createAttributeFromResult( Resource recent, ResultSet rs, boolean keyValueOnly ) throws SQLException {
		int key = getKeyFromResult( rs );
		String name = rs.getString( REF_FIELD.getNameColumn() );
		if( recent == null ) {
			recent = new Resource( key, name );
		} else {
			recent.setDisplayNameIfDifferent( name );
		}
		if( !keyValueOnly ) {
			// A geloescht value of 0 marks the resource valid.
			recent.setValidState( rs.getInt( "geloescht" ) == 0 );

			recent.setParentID( rs.getInt( "ParentRes" ) );
			recent.setEscalationID( rs.getInt( "Eskalation" ) );
			recent.setEmail( rs.getString( "Email" ) );
			// The hourly rate is passed on as the raw driver object, so a SQL NULL arrives as null
			// rather than 0.
			recent.setHourlyRate( rs.getObject( "Stundensatz" ) );
			recent.setMsg( rs.getInt( "Msg" ) );
		}
		return recent;
	}

	@Override
	public String getQuery() {
		return (String)ServerUtilities.getJJServer().getCommand( "RessourcenAll" );
	}

	@Override
	public Auftrag.Field getFactoryField() {
		return REF_FIELD;
	}

}
